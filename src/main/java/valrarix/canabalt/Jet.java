/*
 * A background jet flies past at random intervals. It scrolls with parallax factors 0.425 and 0.3
 * and moves left at 1200 per second. reset parks it at x -500 and waits 12 to 16 seconds. update
 * counts time and, once the wait is over, moves the jet ahead of the lead player, shakes the
 * camera, plays the flyby sound and picks a new wait of 10 to 30 seconds.
 */
package valrarix.canabalt;

import valrarix._engine30.GlobalRand;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Sprite;

public class Jet extends Sprite
{
	private float timeElapsed;
	private float timeToSpawn;
	private int soundFlyby = Global.soundManager.find("flyby");
	
	public Jet()
	{
		setModel(Global.modelManager.get("jet"));
		
		scrollFactor.set(0.425f, 0.3f, 0f);
		position.set(-500.f, 0.f, 0.f);
		dynamic = true;
		reset();
	}
	
	public void reset()
	{
		position.x = -500.f;
		position.y = 0.f;
		timeElapsed = 0.f;
		timeToSpawn = GlobalRand.floatRange(12.f, 16.f);
		setScaleFromDepth();
		// Depth is capped at 800 after setScaleFromDepth, so the scale is worked out from the
		// unclamped z.
		position.z = Math.min(position.z, 800f);
		
		velocity.set(-1200f, 0f, 0f);
	}
	
	@Override
	public void update(float timeDeltaS)
	{
		timeElapsed += timeDeltaS;
		
		if (timeElapsed > timeToSpawn)
		{
			Player player = CanabaltGlobal.playerInLead();
			// The lead player's x is divided by scaleHD and cameraExtentX is added, which puts the
			// jet to the right of the view before it sweeps left.
			position.set(player.position.x / scaleHD + Global.cameraExtentX,
					GlobalRand.floatRange(-20.f, 100.f),
					position.z);
			Global.camera.startQuake(1.5f, 0.02f);
			Global.soundManager.play(soundFlyby);
			timeElapsed = 0.f;
			timeToSpawn = GlobalRand.floatRange(10.f, 30.f);
		}
		
		super.update(timeDeltaS);
	}
}
