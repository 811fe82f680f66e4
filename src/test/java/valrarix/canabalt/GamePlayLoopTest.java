/*
 * Loads the game to the title and checks that every model the game objects ask for is present. It
 * then starts the play screen, gives it a surface and lets the game thread run a player with no
 * input until death. A second test draws a frame on a new RendererBackend before any queue exists
 * and expects no buffer swap. modelNames builds the model list from fixed names plus numbered and
 * per-side series.
 */
package valrarix.canabalt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.RendererBackend;

@RunWith(RobolectricTestRunner.class)
public class GamePlayLoopTest {
	@Test
	public void gameThreadRunsUntilThePlayerDies() throws Exception {
		ActivityController<CanabaltActivity> controller = Launch.toTitle();
		CanabaltActivity activity = controller.get();
		for (String name : modelNames())
			assertNotNull(name, Global.modelManager.get(name));
		assertTrue(Global.modelManager.get("player_male").getVariantsCount() >= 38);
		assertNotNull(Global.materialManager.find("tiles_trans"));
		// Each building tile type keeps its own rows.
		assertNotSame(Global.modelManager.get("roof1_left_cracked").getMesh(false, 0), Global.modelManager.get("roof2_left_cracked").getMesh(false, 0));

		CanabaltActivity.startFragment(activity, GamePlayFragment.class);
		// Idling the main looper lets the fragment transaction run, so the game view exists when
		// giveSurface looks it up by id.
		shadowOf(Looper.getMainLooper()).idle();
		Launch.giveSurface(activity);

		// Two samples are taken a second apart, and the distance must grow between them while the
		// game thread runs with the surface in place.
		Thread.sleep(1000);
		int distance = CanabaltGlobal.players[0].getDistance();
		Thread.sleep(1000);
		assertTrue("distance grows", CanabaltGlobal.players[0].getDistance() > distance);
		// With no input the player runs into a wall or falls.
		Launch.waitFor("player dies", CanabaltGlobal::arePlayersDead);
		// Runs whatever the main thread has queued by the end of the run before the activity is
		// torn down.
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop().destroy();
	}

	@Test
	public void aFrameDrawnBeforeTheGamesFirstQueueDrawsNothing() {
		// The render thread may draw as soon as the surface exists, before the game thread hands over a queue.
		RendererBackend renderer = new RendererBackend();
		renderer.onDrawFrame();
		assertFalse(renderer.isBufferSwapNeeded());
	}

	/** Every model name the game objects ask the model manager for. */
	private static List<String> modelNames() {
		List<String> names = new ArrayList<String>(Arrays.asList(("player_male player_female walker dove smoke demo_gibs obstacles "
				+ "obstacles2 shard_0 hall_left hall_right giant_leg_top giant_leg_bottom jet bomb billboard_post2 crane2_filled crane3 "
				+ "crane4 crane5 mothership_filled dark_tower_filled volcano_base drill_fortress dome_city background_trimmed "
				+ "midground1_trimmed midground2_trimmed girder_tall bar font_m font_p hud_pause ac_trimmed skylight access "
				+ "reservoir_trimmed escape dishes_trimmed pipe1 pipe2 ibeam_clamp billboard_dmg1_filled billboard_dmg2_filled "
				+ "billboard_dmg3_filled").split(" ")));
		for (int i = 0; i < 10; i++)
			names.add("font_" + i);
		for (int i = 0; i < 4; i++)
			names.addAll(Arrays.asList("door" + i, "window" + i));
		// One pass over 1 to 7 covers three series with their own ranges: antenna1 to antenna6,
		// square and sliver shards 1 to 5, and hall_window_3 to hall_window_7.
		for (int i = 1; i <= 7; i++) {
			if (i <= 6)
				names.add("antenna" + i + "_trimmed");
			if (i <= 5)
				names.addAll(Arrays.asList("shard_" + i + "_square", "shard_" + i + "_sliver"));
			if (i >= 3)
				names.add("hall_window_" + i);
		}
		// For each side: roofs 1 to 6, walls 1 to 4 and floors 1 to 2, with cracked forms for
		// roofs and walls; the middle side has no billboard_middle or rear catwalk.
		for (String side : new String[] { "left", "middle", "right" }) {
			for (int i = 1; i <= 6; i++) {
				names.addAll(Arrays.asList("roof" + i + "_" + side, "roof" + i + "_" + side + "_cracked"));
				if (i <= 4)
					names.addAll(Arrays.asList("wall" + i + "_" + side, "wall" + i + "_" + side + "_cracked"));
				if (i <= 2)
					names.add("floor" + i + "_" + side);
			}
			names.addAll(Arrays.asList("crane1_" + side, "ibeam_" + side, "billboard_catwalk_" + side,
					"billboard_top_" + side, "billboard_bottom_" + side));
			if (!side.equals("middle"))
				names.addAll(Arrays.asList("billboard_middle_" + side, "billboard_catwalk_" + side + "_rear"));
		}
		return names;
	}
}
