package valrarix.canabalt.engine;

import valrarix.canabalt.SpriteGroup;

/**
 * Separates solid objects from solid blocks (the blocks are not moved), Flixel style: first along x
 * with the vertical extents from before the step, so an object that was above a block lands on it
 * rather than hitting its side, then along y. An overlap is resolved only when it is no deeper than
 * this step's relative motion plus a small bias; an object left deeper inside (placed there) goes
 * out through the nearest face.
 */
public final class CollisionManager {
	private static final float BIAS = 4.0f;
	private static final float TOUCH = 0.01f;

	public static void collideGroup(SpriteGroup<? extends Sprite> group, Entity[] blocks) {
		final Sprite[] objects = group.getObjects();
		for (int i = 0; i < group.getActiveCount(); i++) {
			if (objects[i].visible)
				collideObject(objects[i], blocks);
		}
	}

	/**
	 * blocks may hold nulls.
	 */
	public static void collideObject(Entity obj, Entity[] blocks) {
		if (!obj.solid)
			return;
		for (Entity block : blocks) {
			if (block != null && block.solid && block != obj)
				separate(obj, block);
		}
	}

	private static void separate(Entity o, Entity b) {
		final float ow = o.size.x, oh = o.size.y, bw = b.size.x, bh = b.size.y;
		final float bx = b.position.x, by = b.position.y;
		final float dx = o.movedX - b.movedX, dy = o.movedY - b.movedY;

		// x: swept horizontal extents, vertical extents before the step
		float ox = o.position.x, oy = o.position.y;
		float oyPrev = oy - o.movedY, byPrev = by - b.movedY;
		if (dx != 0 && oyPrev + oh > byPrev + TOUCH && oyPrev < byPrev + bh - TOUCH
				&& Math.max(ox, ox - o.movedX) + ow > Math.min(bx, bx - b.movedX)
				&& Math.min(ox, ox - o.movedX) < Math.max(bx, bx - b.movedX) + bw) {
			final float max = Math.abs(o.movedX) + Math.abs(b.movedX) + BIAS;
			if (dx > 0) {
				final float overlap = ox + ow - bx;
				if (overlap > 0 && overlap <= max) {
					o.position.x -= overlap;
					o.hitLeft(b, b.velocity.x);
				}
			} else {
				final float overlap = bx + bw - ox;
				if (overlap > 0 && overlap <= max) {
					o.position.x += overlap;
					if (o.velocity.x < b.velocity.x)
						o.velocity.x = b.velocity.x;
				}
			}
		}

		// y: horizontal extents now, swept vertical extents
		ox = o.position.x;
		if (dy != 0 && ox + ow > bx && ox < bx + bw
				&& Math.max(oy, oyPrev) + oh > Math.min(by, byPrev)
				&& Math.min(oy, oyPrev) < Math.max(by, byPrev) + bh) {
			final float max = Math.abs(o.movedY) + Math.abs(b.movedY) + BIAS;
			if (dy > 0) {
				final float overlap = oy + oh - by;
				if (overlap > 0 && overlap <= max) {
					o.position.y -= overlap;
					o.hitBottom(b, b.velocity.y);
				}
			} else {
				final float overlap = by + bh - oy;
				if (overlap > 0 && overlap <= max) {
					o.position.y += overlap;
					if (o.velocity.y < b.velocity.y)
						o.velocity.y = b.velocity.y;
				}
			}
		}

		if (!o.overlaps(b))
			return;
		oy = o.position.y;
		final float up = oy + oh - by, down = by + bh - oy, left = ox + ow - bx, right = bx + bw - ox;
		final float least = Math.min(Math.min(up, down), Math.min(left, right));
		if (least == up) {
			o.position.y -= up;
			o.hitBottom(b, b.velocity.y);
		} else if (least == left) {
			o.position.x -= left;
			o.hitLeft(b, b.velocity.x);
		} else if (least == down) {
			o.position.y += down;
		} else {
			o.position.x += right;
		}
	}
}
