/*
 * Walks from the city screen through picking the FAST site and the two-player box, checking that
 * each choice updates CanabaltGlobal and the name and best-distance labels. It then starts the run
 * and waits until both runners move. The @After method puts the static game type and player count
 * back, since these tests change shared statics.
 */
package valrarix.canabalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CityChoiceTest {
	@After
	public void backToDefaults() {
		CanabaltGlobal.gameType = GameType.ORIGIN;
		CanabaltGlobal.playersActive = 1;
	}

	@Test
	public void siteAndTwoPlayerChoiceReachTheRun() throws Exception {
		ActivityController<CanabaltActivity> controller = CityNavigationTest.toCity();
		CanabaltActivity activity = controller.get();
		// Distinct one- and two-player bests, 120 and 340, show which player count the best label
		// reads: 120m after picking FAST, and 340m once two players are on.
		ProfileManager.getActiveProfile().setScore(GameType.FAST, 1, 120);
		ProfileManager.getActiveProfile().setScore(GameType.FAST, 2, 340);
		View city = Launch.top(activity).getView();
		TextView name = (TextView) city.findViewById(R.id.menu_city_nav_info_name);
		TextView best = (TextView) city.findViewById(R.id.menu_city_nav_info_progress_text);
		assertEquals(activity.getString(GameType.ORIGIN.name), name.getText().toString());

		// The site at the bottom middle is FAST.
		city.findViewById(R.id.menu_city_button_bm).performClick();
		assertSame(GameType.FAST, CanabaltGlobal.gameType);
		assertEquals(activity.getString(GameType.FAST.name), name.getText().toString());
		assertEquals("120m", best.getText().toString());

		CompoundButton twoPlayers = (CompoundButton) city.findViewById(R.id.menu_city_nav_checkbox_2p);
		twoPlayers.performClick();
		assertEquals(2, CanabaltGlobal.playersActive);
		assertEquals("340m", best.getText().toString());

		assertTrue(Launch.waitForButton(activity, MenuCityFragment.class, R.id.menu_city_nav_button_play).performClick());
		Launch.waitFor("game", () -> Launch.top(activity) instanceof GamePlayFragment);
		Launch.giveSurface(activity);
		// Both runners are stepped, the second only because the run has two players.
		float start0 = CanabaltGlobal.players[0].position.x, start1 = CanabaltGlobal.players[1].position.x;
		// Each runner's start x is taken once the surface exists, and the wait passes only when
		// both runners have moved past their start.
		Launch.waitFor("both run", () -> CanabaltGlobal.players[0].position.x > start0 && CanabaltGlobal.players[1].position.x > start1);
		// The choices made on the city screen must still be in force once the run is going.
		assertSame(GameType.FAST, CanabaltGlobal.gameType);
		assertEquals(2, CanabaltGlobal.playersActive);
		controller.pause().stop().destroy();
	}
}
