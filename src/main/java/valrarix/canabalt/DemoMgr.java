/*
 * Scripted collapse of one building: reset binds the building and its collision entity and spreads
 * the gib emitter across the building's top. Each update checks whether the leading player has
 * reached the building's left edge; if so and the building is above y 480, it shakes the camera,
 * plays the crumble sound, starts debris, sets both entities falling and triggers the doves. Once
 * the building passes y 480 the flag clears, and the emitter keeps following the building's y
 * throughout.
 */
package valrarix.canabalt;

import valrarix.canabalt.engine.Entity;
import valrarix.canabalt.engine.Global;

public class DemoMgr
{
	public DemoMgr(DoveGroup doves, GibEmitter emitter)
	{
		this.doves = doves;
		this.emitter = emitter;
	}
	
	public void reset(Building building, Entity collision)
	{
		this.building = building;
		this.collision = collision;
		
		emitter.reset();
		emitter.position.set(building.position);
		emitter.position.z -= 1.0f;
		emitter.size.set(building.size.x, 40.0f, 0.0f);
		emitter.setEmitDelay(0.02f);
		emitter.setEmitGravity(400.0f);
		emitter.setEmitAngleRange((float)Math.toRadians(-720.0), (float)Math.toRadians(720.0));
		emitter.setEmitVelocityMin(-200.0f, -120.0f, -30.0f);
		emitter.setEmitVelocityMax(200.0f, 0.0f, -80.0f);
		
		collapsing = false;
	}
	
	public void update(float timeDeltaS)
	{
		if (!collapsing)
		{
			Player player = CanabaltGlobal.playerInLead();
			if (player.position.x + player.size.x >= building.position.x)
			{
				if (building.position.y < 480.0f)
				{
					collapsing = true;
					
					Global.camera.startQuake(3.0f, 0.01f);
					
					Global.soundManager.play(soundCrumble);
					
					emitter.start(false, 0);
					
					// Building and collision get identical motion values so they fall in step.
					building.maxVelocity.y = 300.0f;
					building.velocity.y = 60.0f;
					building.acceleration.y = 40.0f;
					building.dynamic = true;
					
					collision.maxVelocity.y = 300.0f;
					collision.velocity.y = 60.0f;
					collision.acceleration.y = 40.0f;
					collision.dynamic = true;
					
					doves.trigger();
				}
			}
		}
		else if (building.position.y > 480.0f)
		{
			collapsing = false;
		}
		
		emitter.position.y = building.position.y;
		emitter.update(timeDeltaS);
	}
	
	private Building building;
	private final GibEmitter emitter;
	private Entity collision;
	private final int soundCrumble = Global.soundManager.find("crumble");
	private final DoveGroup doves;
	private boolean collapsing;
}
