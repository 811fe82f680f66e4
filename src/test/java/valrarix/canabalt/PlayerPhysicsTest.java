/*
 * Runs the player's physics against the real game world. Setup opens the game screen on the
 * launched activity, finds its GamePlayThread among the live threads, waits until it blocks, and
 * reads its private ring of three building segments through reflection. Each test then moves time
 * forward with step and presses or releases through the activity's touch dispatch. One test jumps
 * the first gap and lands on the next roof; the other never presses, hits the next wall, falls,
 * and reaches the game-over menu.
 */
package valrarix.canabalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import valrarix.canabalt.engine.Entity;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.RendererInput;
import valrarix.canabalt.engine.RendererQueue;

/**
 * The game screen builds its world (players, buildings) as the program does. With no surface the
 * renderer never takes a frame, so the game thread stays parked after its first frame and the test
 * steps the same thread's frames itself at 60 per second.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerPhysicsTest {
	private ActivityController<CanabaltActivity> controller;
	private GamePlayThread game;
	/**
	 * This queue receives what onDraw enqueues; step empties and clears it every frame so it can
	 * be reused.
	 */
	private final RendererQueue queue = new RendererQueue(200);
	/**
	 * This is the same static player object the game updates, so its fields show the live state.
	 */
	private final Player player = CanabaltGlobal.players[0];
	private Sequence[] seqs;

	@Before
	public void startGame() throws Exception {
		controller = Launch.toTitle();
		CanabaltGlobal.gameType = GameType.ORIGIN;
		CanabaltGlobal.playersActive = 1;
		CanabaltGlobal.epitaphTextId = 0;
		// Static state can carry over from earlier tests, so game type, player count, epitaph and
		// input are set to a known start.
		Global.inputL = Global.inputR = Global.inputLDebounced = Global.inputRDebounced = false;
		CanabaltActivity.startFragment(controller.get(), GamePlayFragment.class);
		// Idling the main looper commits the fragment start, and that creates the game thread.
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof GamePlayThread)
				game = (GamePlayThread) t;
		// The thread must be parked before the test steps frames itself; otherwise two threads
		// would update the same world.
		Launch.waitFor("game thread parked", () -> game.getState() == Thread.State.WAITING);
		Field field = GamePlayThread.class.getDeclaredField("seqs");
		field.setAccessible(true);
		seqs = (Sequence[]) field.get(game);
	}

	@After
	public void stopGame() {
		Global.inputL = Global.inputR = false;
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop().destroy();
	}

	@Test
	public void runsOnTheRoofAndJumpsAcrossTheGap() {
		Entity floor = seqs[0].getCollision()[0];
		Entity nextRoof = seqs[1].getCollision()[0];
		float startX = player.position.x;
		// 60 frames at 1/60 s each is one second of running.
		step(60);
		assertTrue(player.onFloor);
		// The player stands on the roof when the bottom edge (y plus height) equals the roof's
		// top, within 0.01.
		assertEquals(floor.position.y, player.position.y + player.size.y, 0.01f);
		assertTrue("runs", player.position.x > startX + 100);

		// Press as the player reaches the end of the opening building; release once airborne.
		while (player.position.x + player.size.x < seqs[0].position.x + seqs[0].size.x)
			step(1);
		// The press lands on the frame where the player's right edge reaches the opening
		// building's right edge.
		touch(MotionEvent.ACTION_DOWN);
		step(3);
		assertFalse("leaves the roof", player.onFloor);
		assertTrue("rises", player.position.y + player.size.y < floor.position.y);
		touch(MotionEvent.ACTION_UP);
		// The loop allows at most 120 frames (two seconds) to land.
		for (int i = 0; i < 120 && !player.onFloor; i++)
			step(1);
		assertTrue("lands", player.onFloor);
		assertEquals(nextRoof.position.y, player.position.y + player.size.y, 0.01f);
		assertTrue(player.position.x > nextRoof.position.x);
		assertEquals("landing with the input released re-arms the jump", 0, player.jump, 0);
		assertFalse(player.dead);
		assertEquals("", player.epitaphString);
		// The building left behind has been laid again, after the last one.
		assertEquals(3, seqs[0].getId());
		assertTrue(seqs[0].position.x > seqs[2].position.x + seqs[2].size.x);
	}

	@Test
	public void missesTheNextRoofFallsAndDies() {
		Entity nextRoof = seqs[1].getCollision()[0];
		boolean left = false;
		// The loop runs at most 600 frames (ten seconds) and stops on death.
		for (int i = 0; i < 600 && !player.dead; i++) {
			step(1);
			// Once set, left stays true, so a later onFloor would mean the player landed again.
			left |= !player.onFloor;
			assertFalse("never lands again", left && player.onFloor);
			// Death before the player's y passes 484 fails the test.
			assertTrue("alive until below the screen", player.position.y > 484 || !player.dead);
		}
		assertTrue(CanabaltGlobal.arePlayersDead());
		assertTrue("stopped at the next building's wall", player.position.x + player.size.x <= nextRoof.position.x + 0.01f);
		assertEquals("hit", player.epitaphString);
		// Idling the main looper lets the game's death handling set the epitaph text id before it
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.string.epitaph_hit_start, CanabaltGlobal.epitaphTextId);
		Launch.waitFor("game over menu", () -> Launch.top(controller.get()) instanceof MenuGameOverFragment);
	}

	/** Runs frames as the game thread does: update, draw (the renderer drains the queue), debounce. */
	private void step(int frames) {
		for (int i = 0; i < frames; i++) {
			// Each update advances a fixed 1/60 s, so frame counts map straight to seconds.
			game.onUpdate(1 / 60f);
			game.onDraw(queue);
			for (RendererInput input; (input = queue.next()) != null;)
				queue.recycle(input);
			queue.clear();
			// The debounced flags hold for one frame only; clearing them here keeps one touch from
			// counting as several presses.
			Global.inputLDebounced = Global.inputRDebounced = false;
		}
	}

	private void touch(int action) {
		// Both times are 0, the position is (10, 10) and there are no meta keys.
		controller.get().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
	}
}
