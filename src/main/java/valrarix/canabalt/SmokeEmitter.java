/*
 * Runs one smoke column from a pool of 15 sprites, emitted in continuous mode one per 0.6 s with a
 * y velocity of -15, an x velocity within ±3 and a spin within ±30 degrees given in radians. reset
 * places the column and computes its lifetime. update ages it and hides it once that lifetime
 * passes or it leaves view; otherwise it runs the base emitter. Walker reuses columns that are
 * expired or hidden.
 */
package valrarix.canabalt;

import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Material;
import valrarix.canabalt.engine.Model;

public class SmokeEmitter extends SpriteEmitter<Smoke> {
	private static float spawnRate = .6f;
	private static float spawnVelocityY = -15;

	private boolean expired;
	private float ageThreshold;
	private float age;
	
	private final float cullSizeX;
	private final float cullPosOffsetX;

	public SmokeEmitter() {
		super(Smoke.class, 15);
		
		Model model = Global.modelManager.get("smoke");
		
		Material material = Global.materialManager.newMaterial("instance_sd");
		material.setDiffuseTexture("tiles");
		material.setBlended(true);
		material.setShaderProgram("instance");
		
		model.setMaterial(false, material);
		model.setMaterial(true, material);

		for(int i = 0; i < objects.length; i++) {
			Smoke smoke = new Smoke();
			objects[i] = smoke;

			smoke.setModel(model);
			smoke.scrollFactor.set(.1f, .05f, 0);
			smoke.setScaleFromDepth();
		}

		cullSizeX = objects[0].size.x * 3;
		cullPosOffsetX = cullSizeX / 2; 
		
		setEmitDelay(spawnRate);
		setEmitVelocityMin(-3, spawnVelocityY, 0);
		setEmitVelocityMax(3, spawnVelocityY, 0);
		setEmitAngleRange((float)Math.toRadians(-30f), (float)Math.toRadians(30f));
		setEmitGravity(0);

		drag.set(0, 0, 0);

		scrollFactor.set(.1f, .05f, 0);
		
		setScaleFromDepth();
	}

	public void reset(float posX, float posY) {
		position.x = posX;
		position.y = posY;
		visible = true;
		
		age = 0;
		
		// Lifetime is the time to spawn the whole pool plus the time a puff takes to cover its
		// height plus posY at 15 per second; e.g. 15 sprites give 9 s, and a distance of 150 adds
		// 10 s, for 19 s.
		float timeLastSpawn = spawnRate * objects.length;
		float timeVisible = (objects[0].size.y + posY) / Math.abs(spawnVelocityY);
		ageThreshold = timeLastSpawn + timeVisible;
		expired = false;
	}

	@Override
	public void update(float timeDeltaS) {
		age += timeDeltaS;

		if(age > ageThreshold) {
			expired = true;
			visible = false;
		} else {
			// The cull box is built with a temporary width of three sprites, shifted left by half
			// of it, then the position and zero width are restored.
			size.x = cullSizeX;
			position.x -= cullPosOffsetX;
			calcWorldPos();
			calcCullBox();
			position.x += cullPosOffsetX;
			size.x = 0;

			// Once the player is past the box, leaving the left of the view expires the column for
			// good; before that, being off the right only hides it.
			if(CanabaltGlobal.playerProxy.position.x > cullMax.x) {
				visible = Global.camera.cullLeft(cullMax) > 0;
				expired = visible ? false : true;
			} else {
				visible = Global.camera.cullRight(cullMin) > 0;
			}

			if(!expired)
				super.update(timeDeltaS);
		}
	}
	
	public boolean isExpired() {
		return expired;
	}
}
