/*
 * Drives the launcher activity with touches and keys sent to the window's decor view. The tests
 * cover splash to title to city, a submenu and BACK, pausing and resuming a run, a run that jumps
 * into game over and lists its score, and a jump held into game over being released on retry. The
 * helpers click or tap inside Launch.waitFor, so input reaches a screen only once it accepts it.
 * toRun returns a controller whose first player has already covered some distance.
 */
package valrarix.canabalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import valrarix.canabalt.engine.Global;

/** The start, touch, keys and BACK through the launcher activity, as the system delivers them. */
@RunWith(RobolectricTestRunner.class)
public class InputFlowTest {
	@Test
	public void splashThenTitleTapToCityBackFromSubMenu() {
		// Only create runs before the back stack listener is added, so the splash and title
		// transactions that follow are all recorded.
		ActivityController<CanabaltActivity> controller = Robolectric.buildActivity(CanabaltActivity.class).create();
		CanabaltActivity activity = controller.get();
		List<String> seen = new ArrayList<String>();
		activity.getSupportFragmentManager().addOnBackStackChangedListener(() -> {
			if (Launch.top(activity) != null)
				seen.add(Launch.top(activity).getClass().getSimpleName());
		});
		controller.start().postCreate(null).resume().visible();
		Launch.waitFor("title", () -> Launch.top(activity) instanceof MenuTitleFragment);
		assertEquals(Arrays.asList("MenuSplashFragment", "MenuTitleFragment"), seen);
		toCity(activity);
		click(activity, R.id.menu_city_nav_button_about, MenuAboutFragment.class);
		// An enabled back button marks the end of the about screen's transition in, and BACK is
		// sent only after that.
		Launch.waitFor("about in", () -> activity.findViewById(R.id.menu_sub_back).isEnabled());
		key(activity, KeyEvent.KEYCODE_BACK);
		Launch.waitFor("back to city", () -> Launch.top(activity) instanceof MenuCityFragment);
		controller.pause().stop().destroy();
	}

	@Test
	public void pauseKeyPausesAndResumeContinues() throws Exception {
		ActivityController<CanabaltActivity> controller = toRun();
		CanabaltActivity activity = controller.get();
		int keyCode = KeyEvent.KEYCODE_BUTTON_START;
		// Confirms that the platform treats BUTTON_START as its pause key before the key is sent
		// through the window.
		assertTrue(Global.platform.isPauseKey(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
		key(activity, keyCode);
		Launch.waitFor("pause", () -> Launch.top(activity) instanceof MenuPauseFragment);
		int distance = CanabaltGlobal.players[0].getDistance();
		Thread.sleep(500);
		assertEquals("paused", distance, CanabaltGlobal.players[0].getDistance());
		click(activity, R.id.menu_pause_button_resume, GamePlayFragment.class);
		Launch.waitFor("distance grows", () -> CanabaltGlobal.players[0].getDistance() > distance);
		controller.pause().stop().destroy();
	}

	@Test
	public void runJumpsEndsInGameOverAndScoreIsListed() {
		ActivityController<CanabaltActivity> controller = toRun();
		CanabaltActivity activity = controller.get();
		assertEquals("run", Launch.playing());
		Global.inputR = false;
		// A press at three quarters of the width and mid-height sets inputR, and its release
		// clears it; with no further input the run ends.
		touch(activity, MotionEvent.ACTION_DOWN, Global.windowWidth * 3 / 4, Global.windowHeight / 2);
		assertTrue("touch jumps", Global.inputR);
		touch(activity, MotionEvent.ACTION_UP, Global.windowWidth * 3 / 4, Global.windowHeight / 2);
		assertFalse(Global.inputR);
		Launch.waitFor("game over", () -> Launch.top(activity) instanceof MenuGameOverFragment);
		int distance = CanabaltGlobal.getPlayersDistance();
		click(activity, R.id.menu_gameover_button_scores, MenuScoresFragment.class);
		assertEquals(R.id.menu_scores_button_local, ((RadioGroup) activity.findViewById(R.id.menu_scores_buttons)).getCheckedRadioButtonId());
		ListView list = (ListView) activity.findViewById(R.id.menu_scores_list);
		boolean listed = false;
		// The loop stops at once if the list has no adapter; listed becomes true if any row's
		// score equals the run's distance.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			listed |= ((SemiSecretServer.HighScore) list.getAdapter().getItem(i)).score == distance;
		assertTrue("distance " + distance + " listed", listed);
		Launch.waitFor("scores in", () -> activity.findViewById(R.id.menu_sub_back).isEnabled());
		key(activity, KeyEvent.KEYCODE_BACK);
		Launch.waitFor("back to game over", () -> Launch.top(activity) instanceof MenuGameOverFragment);
		controller.pause().stop().destroy();
	}

	@Test
	public void jumpHeldIntoGameOverIsReleasedOnRetry() {
		ActivityController<CanabaltActivity> controller = toRun();
		CanabaltActivity activity = controller.get();
		Player player = CanabaltGlobal.players[0];
		// The press stays down from the run into game over and is released only on the game over
		// screen.
		touch(activity, MotionEvent.ACTION_DOWN, Global.windowWidth * 3 / 4, Global.windowHeight / 2);
		Launch.waitFor("game over", () -> Launch.top(activity) instanceof MenuGameOverFragment);
		touch(activity, MotionEvent.ACTION_UP, Global.windowWidth * 3 / 4, Global.windowHeight / 2);
		float end = player.position.x;
		click(activity, R.id.menu_gameover_button_retry, GamePlayFragment.class);
		assertFalse("released", Global.inputL || Global.inputR);
		Launch.waitFor("new run", () -> player.position.x < end);
		// top keeps the smallest y seen over 0.6 s, held in an array because the lambda cannot
		// assign a local; the later assertion allows it to be at most 5 below the roof's y.
		float[] top = { player.position.y };
		long start = System.currentTimeMillis();
		Launch.waitFor("0.6 s", () -> {
			top[0] = Math.min(top[0], player.position.y);
			return System.currentTimeMillis() - start > 600;
		});
		Launch.waitFor("on the roof", () -> player.onFloor);
		float roof = player.position.y;
		assertTrue("no jump by itself, top " + top[0] + " roof " + roof, top[0] > roof - 5);
		// A tap in the left quarter must also work, bringing y more than 5 below the roof's y.
		touch(activity, MotionEvent.ACTION_DOWN, Global.windowWidth / 4, Global.windowHeight / 2);
		touch(activity, MotionEvent.ACTION_UP, Global.windowWidth / 4, Global.windowHeight / 2);
		Launch.waitFor("the other half's tap jumps", () -> player.position.y < roof - 5);
		controller.pause().stop().destroy();
	}

	private static void toCity(CanabaltActivity activity) {
		// The tap at (10, 10) is repeated on each poll while the title is on top, so a tap sent
		// before the title takes input is retried.
		Launch.waitFor("city", () -> {
			if (Launch.top(activity) instanceof MenuTitleFragment)
				touch(activity, MotionEvent.ACTION_DOWN, 10, 10);
			return Launch.top(activity) instanceof MenuCityFragment;
		});
	}

	private static ActivityController<CanabaltActivity> toRun() {
		ActivityController<CanabaltActivity> controller = Launch.toTitle();
		CanabaltActivity activity = controller.get();
		toCity(activity);
		click(activity, R.id.menu_city_nav_button_play, GamePlayFragment.class);
		// Idling the looper lets the game screen's view be built before giveSurface looks up the
		// game view; the run counts as started once the first player has any distance.
		shadowOf(Looper.getMainLooper()).idle();
		Launch.giveSurface(activity);
		Launch.waitFor("running", () -> CanabaltGlobal.players[0].getDistance() > 0);
		return controller;
	}


	/** Clicks the button once it takes input, as a player would, until the screen shows. */
	private static void click(CanabaltActivity activity, int id, Class<?> screen) {
		Launch.waitFor(screen.getSimpleName(), () -> {
			View button = activity.findViewById(id);
			// The button is clicked only while it is enabled, shown and its screen is not yet on
			// top, so no further click is sent once the screen appears.
			if (button != null && button.isEnabled() && button.isShown() && !screen.isInstance(Launch.top(activity)))
				button.performClick();
			return screen.isInstance(Launch.top(activity));
		});
	}

	private static void touch(CanabaltActivity activity, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.getWindow().getDecorView().dispatchTouchEvent(event);
		event.recycle();
	}

	private static void key(CanabaltActivity activity, int keyCode) {
		View decor = activity.getWindow().getDecorView();
		// Sends a down event and then an up event, both through the decor view, as the system
		// delivers a key press.
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}
}
