/*
 * Dove that sits still until the player passes a per-dove trigger point, then flies off with
 * random upward and sideways motion. DoveGroup places each dove and calls reset, which picks that
 * point between the group's left edge and halfway to the dove. After the tracked player has passed
 * the dove and it lies left of the camera's cull line, it is hidden and stops updating.
 */
package valrarix.canabalt;

import valrarix._engine30.GlobalRand;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Material;
import valrarix.canabalt.engine.RendererDrawable;

class Dove extends Character
{
	private static final int ANIM_IDLE = 0;
	private static final int ANIM_FLY = 1;
	
	public Dove()
	{
		super(2);
		
		setModel(Global.modelManager.get("dove"));
		
		Material material = Global.materialManager.newMaterial("instance_sd_blend");
		material.setBlended(true);
		material.setDiffuseTexture("tiles");
		material.setShaderProgram("instance");
		model.setMaterial(false, material);
		model.setMaterial(true, material);
		
		addAnimation(ANIM_IDLE, 3, 3, 15, false);
		addAnimation(ANIM_FLY, 0, 2, 15, true);
	}
	
	public void reset(float groupPositionX)
	{
		setAnimation(ANIM_IDLE);
		
		velocity.set(0.0f, 0.0f, 0.0f);
		acceleration.set(0.0f, 0.0f, 0.0f);
		dynamic = false;
		
		// E.g. group at 1000 and dove at 1200 give a triggerX between 1000 and 1100.
		triggerX = GlobalRand.floatRange(0, (position.x - groupPositionX) * 0.5f) + groupPositionX;
		mirrorX = GlobalRand.flipCoin();
		
		visible = true;
		
	}
	
	@Override
	public void update(float timeDeltaS)
	{
		final float playerPositionX = CanabaltGlobal.playerProxy.position.x;
		
		if (playerPositionX > triggerX)
		{
			if (!dynamic)
			{
				trigger();
			}
			
			if (playerPositionX > position.x)
			{
				calcWorldPos();
				// Returns before super.update, so a dove out of view neither moves nor animates.
				if (Global.camera.cullLeft(RendererDrawable.translationScratch) < 0)
				{
					visible = false;
					return;
				}
			}
		}
		
		super.update(timeDeltaS);
	}
	
	
	public void trigger()
	{
		// The dynamic guard keeps repeated triggers, from DemoMgr or the trigger point, from
		// re-rolling the flight.
		if (!dynamic)
		{
			setAnimation(ANIM_FLY);
			
			velocity.y = GlobalRand.floatRange(-50, -100);
			acceleration.y = GlobalRand.floatRange(-50, -350);
			
			final float trailPlayer = 300;
			// Sideways acceleration is random up to the lead player's x speed minus 300, with
			// mirrorX picking its sign; z motion is the y and x values tripled.
			final float maxPlayerCatchupSpeed = CanabaltGlobal.playerInLead().velocity.x - trailPlayer;
			float catchupSpeed = GlobalRand.floatRange(0, maxPlayerCatchupSpeed);
			acceleration.x = mirrorX ? catchupSpeed : -catchupSpeed;
			
			velocity.z = velocity.y * 3.0f;
			acceleration.z = acceleration.x * 3.0f;
			
			dynamic = true;
		}
	}
	
	
	private float triggerX;
}
