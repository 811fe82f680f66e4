package valrarix.canabalt.engine;

import valrarix._engine30.Matrix4;
import valrarix._engine30.Vector3;

/**
 * Base game object, Flixel style: position is the top-left of the hitbox of the given size, y grows
 * downward, offset shifts the drawn mesh up-left of the hitbox. update moves dynamic objects;
 * CollisionManager separates solid objects from fixed blocks and calls the hit methods.
 */
public class Entity {
	private static final float depthUnit = 694.69f;	// distance of the camera from z = 0

	public final Vector3 position = new Vector3();
	public final Vector3 size = new Vector3();
	public final Vector3 offset = new Vector3();
	public final Vector3 velocity = new Vector3();
	public final Vector3 acceleration = new Vector3();
	public final Vector3 drag = new Vector3();
	public final Vector3 maxVelocity = new Vector3(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
	public final Vector3 scrollFactor = new Vector3(1, 1, 1);
	public final Vector3 cullMin = new Vector3();
	public final Vector3 cullMax = new Vector3();

	public float angle;
	public float angularVelocity;
	public float angularDrag;
	public float scaleHD = 1;

	public boolean visible = true;
	public boolean solid;
	public boolean fixed;
	public boolean dynamic;
	public boolean onFloor;
	public boolean mirrorX;

	// Distance moved by the last update, read by CollisionManager.
	float movedX, movedY;

	/**
	 * Clears onFloor; when dynamic, applies acceleration (or drag when there is none), clamps to
	 * maxVelocity and moves.
	 */
	public void update(float timeDeltaS) {
		onFloor = false;
		movedX = 0;
		movedY = 0;
		if (!dynamic)
			return;
		velocity.x = computeVelocity(velocity.x, acceleration.x, drag.x, maxVelocity.x, timeDeltaS);
		velocity.y = computeVelocity(velocity.y, acceleration.y, drag.y, maxVelocity.y, timeDeltaS);
		velocity.z = computeVelocity(velocity.z, acceleration.z, drag.z, maxVelocity.z, timeDeltaS);
		angularVelocity = computeVelocity(angularVelocity, 0, angularDrag, Float.MAX_VALUE, timeDeltaS);
		angle += angularVelocity * timeDeltaS;
		movedX = velocity.x * timeDeltaS;
		movedY = velocity.y * timeDeltaS;
		position.add(movedX, movedY, velocity.z * timeDeltaS);
	}

	private static float computeVelocity(float v, float accel, float drag, float max, float dt) {
		if (accel != 0) {
			v += accel * dt;
		} else if (drag != 0) {
			float d = drag * dt;
			v = (v - d > 0) ? v - d : (v + d < 0) ? v + d : 0;
		}
		return (v > max) ? max : (v < -max) ? -max : v;
	}

	public void render(RendererQueue renderQueue) {
	}

	/**
	 * Landed on contact, whose vertical velocity is given: rides along with it.
	 */
	public void hitBottom(Entity contact, float velocityY) {
		onFloor = true;
		velocity.y = velocityY;
	}

	/**
	 * Ran into the side of contact, whose horizontal velocity is given.
	 */
	public void hitLeft(Entity contact, float velocityX) {
		velocity.x = velocityX;
	}

	public boolean overlaps(Entity e) {
		return position.x + size.x > e.position.x && position.x < e.position.x + e.size.x
				&& position.y + size.y > e.position.y && position.y < e.position.y + e.size.y;
	}

	public boolean isMirrored() {
		return mirrorX;
	}

	/**
	 * Puts the object at the depth where the perspective (HD) camera shows the parallax of
	 * scrollFactor.x, and the scale that keeps its on-screen size.
	 */
	public void setScaleFromDepth() {
		scaleHD = 1.0f / scrollFactor.x;
		position.z = depthUnit * (scaleHD - 1.0f);
	}

	/**
	 * World translation of the drawn mesh into RendererDrawable.translationScratch. SD moves the
	 * object by the scroll times its scroll factor; HD puts it where, seen from its depth, it
	 * shows at the same place as in SD.
	 */
	public void calcWorldPos() {
		final float s = worldScale();
		final Vector3 scroll = Global.scroll;
		RendererDrawable.translationScratch.set(
				-scroll.x + (position.x - offset.x + scroll.x * scrollFactor.x) * s,
				160.0f - scroll.y + (position.y - offset.y - 160.0f + scroll.y * scrollFactor.y) * s,
				position.z);
	}

	/**
	 * Cull box from the world translation and the size; call calcWorldPos first.
	 */
	public void calcCullBox() {
		final float s = worldScale();
		cullMin.set(RendererDrawable.translationScratch);
		cullMax.set(size);
		cullMax.multiply(s);
		cullMax.add(cullMin);
	}

	/**
	 * RendererDrawable.transformScratch = camera × translation × rotation(angle) × scale, mirrored in
	 * x when mirrorX; rotation and mirroring are about the centre of the size. Call calcWorldPos
	 * first.
	 */
	public void calcWorldTransform() {
		final float s = worldScale();
		final float sx = mirrorX ? -s : s;
		final double rad = Math.toRadians(angle);
		final float cos = (float) Math.cos(rad), sin = (float) Math.sin(rad);
		final float cx = size.x * 0.5f, cy = size.y * 0.5f;
		final Vector3 t = RendererDrawable.translationScratch;
		final float[] m = RendererDrawable.transformScratch._m;
		m[0] = cos * sx;  m[4] = -sin * s; m[8] = 0;  m[12] = t.x + s * cx - (m[0] * cx + m[4] * cy);
		m[1] = sin * sx;  m[5] = cos * s;  m[9] = 0;  m[13] = t.y + s * cy - (m[1] * cx + m[5] * cy);
		m[2] = 0;         m[6] = 0;        m[10] = s; m[14] = t.z;
		m[3] = 0;         m[7] = 0;        m[11] = 0; m[15] = 1;
		Matrix4.matrixMultiply(RendererDrawable.transformScratch, Global.cameraMatrix, RendererDrawable.transformScratch);
	}

	// Size factor of the drawn object: 1 in SD, its distance from the camera relative to z = 0 in HD.
	private float worldScale() {
		return Global.isHD() ? (position.z + depthUnit) / depthUnit : 1.0f;
	}
}
