/*
 * Runs a background character through a cycle of idle, walking and firing. Firing plays a one-shot
 * animation and starts a smoke column from a static pool of emitters shared by all walkers. update
 * advances the state by timers, then checks whether the walker has left the camera on the left; if
 * so, it moves the walker further along x with a random facing and a short wait before its next
 * shot. setSmokeEmitters must be called before any walker fires.
 */
package valrarix.canabalt;

import valrarix._engine30.GlobalRand;
import valrarix.canabalt.engine.Global;

public class Walker extends Character {
	private final static int ANIMCOUNT = 3;

	private final static int ANIM_IDLE = 0;
	private final static int ANIM_WALK = 1;
	private final static int ANIM_FIRE = 2;

	private static SmokeEmitter[] smokeEmitters;

	private float walkTimer;
	private float idleTimer;
	private boolean firing;

	public Walker() {
		super(ANIMCOUNT);

		addAnimation(ANIM_IDLE,		0, 0,	1, true);
		addAnimation(ANIM_WALK,		0, 5,	8, true);
		addAnimation(ANIM_FIRE,		6, 11,	8, false);

		setModel(Global.modelManager.get("walker"));

		position.set(-500, GlobalRand.floatRange(40, 50), 0);

		scrollFactor.set(.1f, .15f, 0);

		model.getMaterial(true).setShaderProgram("morph");

		reset();
	}

	public static void setSmokeEmitters(SmokeEmitter[] emitters) {
		smokeEmitters = emitters;
	}

	/**
	 * Afterwards both timers are zero and firing is off, so update changes no state until the
	 * off-screen check sets walkTimer.
	 */
	public void reset() {
		position.set(-500, GlobalRand.floatRange(40, 50), position.z);

		setAnimation(ANIM_IDLE);

		dynamic = false;
		firing = false;
		walkTimer = 0;
		idleTimer = 0;

		setScaleFromDepth();
	}

	@Override
	public void update(float timeDeltaS) {
		// After a wrap, walkTimer is only a wait: the animation stays idle and the walker fires
		// when it runs out.
		if(walkTimer > 0) {
			walkTimer -= timeDeltaS;

			//change to fire
			if(walkTimer <= 0)
				fire();
		} else if (firing) {
			//if firing and done, then setup for next idle
			if(isAnimFinished()) {
				firing = false;
				idleTimer = GlobalRand.floatRange(1, 3);
				setAnimation(ANIM_IDLE);
				dynamic = false;
				
			}
		} else if (idleTimer > 0) {
			idleTimer -= timeDeltaS;

			//change to either walk or fire
			if(idleTimer <= 0) {
				if(GlobalRand.flipCoin()) {
					walkTimer = GlobalRand.floatRange(2, 6);
					setAnimation(ANIM_WALK);

					velocity.x = mirrorX ? -40 : 40;

					dynamic = true;
				} else {
					fire();
				}
			}
		}

		//increase size and see if we need to flip
		cullMax.x += size.x;

		if(Global.camera.cullLeft(cullMax) < 0) {
			walkTimer = GlobalRand.floatRange(0, 2);
			mirrorX = GlobalRand.flipCoin();

			position.x +=
					Global.cameraExtentX +
					size.x * 2 +
					GlobalRand.floatRange(0, Global.cameraExtentX);
		}

		super.update(timeDeltaS);
	}

	private void fire() {
		setAnimation(ANIM_FIRE);
		firing = true;
		velocity.x = 0;
		dynamic = false;

		SmokeEmitter emitter = getNextSmokeEmitter();

		if(emitter != null) {
			// Smoke starts 10 units in from the left when mirrored and 22 in from the right
			// otherwise, at y plus the walker's height.
			float offsetX = mirrorX ? 10 : size.x - (22);
			float offsetY = size.y;
			float posX = position.x + offsetX;
			float posY = position.y + offsetY;

			emitter.reset(posX, posY);
			emitter.start(false, 0);
		}
	}

	private static SmokeEmitter getNextSmokeEmitter() {
		SmokeEmitter found = null;

		for(int i = 0; i < smokeEmitters.length; i++) {
			SmokeEmitter emitter = smokeEmitters[i];

			//quick recycle
			if(emitter.isExpired())
				return emitter;

			// When no emitter is expired, the hidden one furthest right is reused; null means
			// every emitter is still in use and no smoke is shown.
			if(!emitter.visible && (found == null || emitter.position.x > found.position.x))
				found = emitter;
		}

		return found;
	}
}
