/*
 * An obstacle sprite that sits on the track until an active player first overlaps it. The hit
 * makes that player stumble and keeps 70% of their forward speed, plays a random hit sound, and
 * launches the obstacle spinning and blinking under gravity. The two models and the hit sound ids
 * are statics loaded by the first constructor. reset re-rolls the model variant and depth, so an
 * instance can be placed again.
 */
package valrarix.canabalt;

import valrarix._engine30.GlobalRand;
import valrarix.canabalt.engine.Entity;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Model;
import valrarix.canabalt.engine.Sprite;

public class Obstacle extends Sprite
{
	private static Model models;
	private static Model modelsAlt;
	/**
	 * A value of -1 means the ids are not looked up yet. The first constructor fills all three.
	 */
	private static final int soundHit[] = { -1, -1, -1 };

	private boolean dead;
	
	public Obstacle()
	{
		offset.y = 16;
		
		if (null == models)
		{
			models = Global.modelManager.get("obstacles");
			modelsAlt = Global.modelManager.get("obstacles2");
		}
		
		if (soundHit[0] < 0)
		{
			for (int i = 0; i < soundHit.length; ++i)
				soundHit[i] = Global.soundManager.find("obstacle" + (i + 1));
		}
		
		reset(false);
	}
	
	public void reset(boolean useAltModel)
	{
		setModel(useAltModel ? modelsAlt : models);
		size.y = 2;
		this.tileVariant = GlobalRand.intRange(0, model.getVariantsCount());
		// Lifts the sprite by its new height so it stands on the y the caller placed it at. Each
		// call to reset subtracts again.
		position.y -= size.y;
		position.z = GlobalRand.floatRange(12, 20);
		
		dead = false;
		visible = true;
		angle = 0;
		angularVelocity = 0;
		velocity.set(0, 0, 0);
		acceleration.set(0, 0, 0);
		dynamic = false;
	}
	
	@Override
	public void update(float timeDeltaS)
	{
		for (int i = 0; i < CanabaltGlobal.playersActive; ++i)
		{
			Player player = CanabaltGlobal.players[i];
			
			// dead latches on the first hit, so later players in the same loop, and later frames,
			// pass through.
			if (!dead && overlaps(player))
			{
				dead = true;
				player.stumble();
				// Keeps 70% of forward speed, e.g. 400 becomes 280.
				player.velocity.x *= 0.7f;
				Global.soundManager.play(soundHit[GlobalRand.intRange(0, soundHit.length)]);
				velocity.set(player.velocity.x + GlobalRand.floatRange(-50, 50), -120, -60);
				acceleration.y = 320;
				angularVelocity = GlobalRand.floatRange(-360, 360);
				dynamic = true;
				Achievements.onPlayerHitObstacle();
			}
		}
		
		super.update(timeDeltaS);
		
		// Flipping visibility every frame after the hit makes the falling obstacle blink.
		if (dead)
			visible = !visible;
	}
	
	@Override
	public void hitBottom(Entity entity, float splitDeltaS)
	{
		// Bounces back at a quarter of the vertical speed, e.g. 120 downward becomes 30 upward.
		velocity.y = -velocity.y / 4;
	}
}
