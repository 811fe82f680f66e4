/*
 * Spawns pooled sprites from a group, either in one burst or one at a time on a timer. start arms
 * the emitter and hides every sprite. Each update first advances the active sprites, then in burst
 * mode emits the whole quota at once, or in continuous mode emits one sprite per elapsed delay
 * until the quota is reached. emitObject takes the next unused slot and randomizes its position,
 * velocity and spin from the configured ranges.
 */
package valrarix.canabalt;

import valrarix._engine30.GlobalRand;
import valrarix._engine30.Vector3;
import valrarix.canabalt.engine.Sprite;

public class SpriteEmitter<Type extends Sprite> extends SpriteGroup<Type> {

	//parameters
	protected boolean on = false;
	private boolean explode = true;
	private float timer = 0f;
	private float delay = .1f;
	private final Vector3 emitVelocityMin = new Vector3(-100, -100, 0);
	private final Vector3 emitVelocityMax = new Vector3(100, 100, 0);
	private float emitGravity = 400;
	private final Vector3 emitDrag = new Vector3();
	private float emitAngleMin = -360;
	private float emitAngleMax = 360;
	/**
	 * Cap on active sprites; start sets it to the pool size when given zero.
	 */
	private int objectsLimit = 0;
	
	public SpriteEmitter(Class<Type> type, int objectsCountMax) {
		super(type, objectsCountMax);
	}

	@Override
	public void update(float timeDeltaS) {
		super.update(timeDeltaS);
		
		if(explode) {
			timer += timeDeltaS;

			// In burst mode nothing is emitted once the timer passes the delay, so the burst fires
			// only on an update reached before then.
			if(delay > 0 && timer > delay) {
				on = false;
				return;
			}

			if(on) {
				on = false;

				int objectsCount = objectsLimit > 0 ? objectsLimit : objectsCountMax;

				for(int i = 0; i < objectsCount; i++)
					emitObject();
			}
		}
	
		if(on) {
			timer += timeDeltaS;
			
			// Any leftover time stays on the timer; e.g. a delay of 0.6 and a 1.3 s step emit two
			// sprites and leave 0.1 s.
			while(timer > delay && (objectsLimit > 0 ? objectsCountActive < objectsLimit : true)) {
				timer -= delay;
				emitObject();
			}
		}
	}

	public void setEmitVelocityMin(float x, float y, float z) {
		emitVelocityMin.set(x, y, z);
	}

	public void setEmitVelocityMax(float x, float y, float z) {
		emitVelocityMax.set(x, y, z);
	}
	
	public void setEmitAngleRange(float min, float max) {
		emitAngleMin = min;
		emitAngleMax = max;
	}

	public void setEmitDelay(float delay) {
		this.delay = delay;
	}

	public void setEmitGravity(float gravity) {
		emitGravity = gravity;
	}

	public void start(boolean explode, int quantity) {
		this.explode = explode;
		objectsCountActive = 0;
		visible = true;
		on = true;
		timer = 0f;
		
		if(quantity == 0)
			objectsLimit = objectsCountMax;
		else
			objectsLimit = quantity;

		// A negative delay is stored as its magnitude, so -3 becomes 3.
		if(delay < 0)
			delay = -delay;
		
		for(int i = 0; i < objectsCountMax; i++)
			objects[i].visible = false;
	}

	private void emitObject() {
		// Each call consumes one slot, so callers must keep objectsCountActive below the array
		// length. The sprite is centered on the emitter's position, then offset by a random amount
		// within the emitter's size.
		Type object = objects[objectsCountActive++];

		object.position.x = position.x - object.size.x / 2 + GlobalRand.floatRange(0, size.x);
		object.position.y = position.y - object.size.y / 2 + GlobalRand.floatRange(0, size.y);
		object.position.z = position.z - object.size.z / 2 + GlobalRand.floatRange(0, size.z);
		object.visible = true;

		object.velocity.x = GlobalRand.floatRange(emitVelocityMin.x, emitVelocityMax.x);
		object.velocity.y = GlobalRand.floatRange(emitVelocityMin.y, emitVelocityMax.y);
		object.velocity.z = GlobalRand.floatRange(emitVelocityMin.z, emitVelocityMax.z);

		object.acceleration.y = emitGravity;

		object.angularVelocity = GlobalRand.floatRange(emitAngleMin, emitAngleMax);

		//randomize angle if moving
		if(object.angularVelocity != 0)
			object.angle = GlobalRand.floatRange(-180, 180);

		object.drag.set(emitDrag);
	}
}
