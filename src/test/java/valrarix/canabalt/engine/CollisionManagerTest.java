package valrarix.canabalt.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A moving solid object against a fixed solid block, stepped as the game loop does: update, then collide. */
public class CollisionManagerTest {
	private final Entity block = new Entity();
	private final Entity[] blocks = { null, block };	// the game's block lists hold nulls

	private Entity mover(float x, float y, float w, float h, float vx, float vy) {
		block.solid = block.fixed = true;
		Entity e = new Entity();
		e.solid = e.dynamic = true;
		e.position.set(x, y, 0);
		e.size.set(w, h, 0);
		e.velocity.set(vx, vy, 0);
		return e;
	}

	private static void step(Entity e, Entity[] blocks, float dt) {
		e.update(dt);
		CollisionManager.collideObject(e, blocks);
	}

	@Test
	public void fallingObjectLandsOnTheTop() {
		block.position.set(0, 100, 0);
		block.size.set(200, 32, 0);
		// Falls under gravity and comes to rest on the top, landing again each step.
		Entity e = mover(50, 0, 16, 18, 0, 0);
		e.acceleration.y = 1200;
		for (int i = 0; i < 60; i++)
			step(e, blocks, 1 / 60f);
		assertTrue(e.onFloor);
		assertEquals(100, e.position.y + e.size.y, 0.001f);
		assertEquals(0, e.velocity.y, 0);

		// The longest step (0.05 s) at 1000 carries a thin object past the whole 32-high slab: still lands.
		Entity fast = mover(50, 97, 8, 2, 0, 1000);
		step(fast, blocks, 0.05f);
		assertTrue(fast.onFloor);
		assertEquals(100, fast.position.y + fast.size.y, 0.001f);

		// Coming down over the top corner while moving forward lands on the roof instead of hitting its side.
		block.position.set(100, 100, 0);
		Entity corner = mover(80, 80, 16, 18, 300, 300);
		step(corner, blocks, 1 / 60f);
		assertTrue(corner.onFloor);
		assertEquals(300, corner.velocity.x, 0);
		assertEquals(100, corner.position.y + corner.size.y, 0.001f);

		// Off the far edge the object no longer stands on anything.
		Entity off = mover(290, 82, 16, 18, 300, 0);
		off.acceleration.y = 1200;
		step(off, blocks, 1 / 60f);
		assertTrue(off.onFloor);
		for (int i = 0; i < 10; i++)
			step(off, blocks, 1 / 60f);
		assertFalse(off.onFloor);
	}

	@Test
	public void sideAndUndersideStopMotionWithoutLanding() {
		block.position.set(100, 0, 0);
		block.size.set(50, 100, 0);
		Entity e = mover(0, 50, 16, 18, 300, 0);
		for (int i = 0; i < 30; i++)
			step(e, blocks, 1 / 60f);
		assertEquals(100, e.position.x + e.size.x, 0.001f);
		assertEquals(0, e.velocity.x, 0);
		assertEquals(50, e.position.y, 0);
		assertFalse(e.onFloor);

		// Jumping into a ceiling (the hallway's upper block) stops the rise at its underside.
		Entity up = mover(110, 120, 16, 18, 0, -300);
		for (int i = 0; i < 10; i++)
			step(up, blocks, 1 / 60f);
		assertEquals(100, up.position.y, 0.001f);
		assertEquals(0, up.velocity.y, 0);
		assertFalse(up.onFloor);
	}
}
