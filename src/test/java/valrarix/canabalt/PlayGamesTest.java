/*
 * Drives the launcher through Google Play Games: the first test signs in from the profile picker,
 * then checks that a recorded score reaches the scores screen's online list, that an achievement
 * unlocks online, and that signing out through the settings screen ends the session. The second
 * test checks that two overlapping activities share one sign-in, so tearing down the older one
 * leaves the newer one able to submit. The sign-in state is static in GooglePlayGamesManager and
 * outlives each activity. So each test ends in a finally block that answers the settings screen
 * with RESULT_RECONNECT_REQUIRED, which signs out before the next test runs.
 */
package valrarix.canabalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.achievement.Achievement;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
	@Test
	public void signInFromProfileTakesScoresAndAchievementsOnlineUntilSignOut() {
		ActivityController<CanabaltActivity> controller = CityNavigationTest.toCity();
		CanabaltActivity activity = controller.get();
		try {
			// The picker's sign-in button signs in, links an online profile, and returns to the city.
			assertTrue(Launch.waitForButton(activity, MenuCityFragment.class, R.id.menu_city_nav_button_profile).performClick());
			// The sign-in button is on the picker that the city's profile button opened; once it
			// completes, the city is on top again.
			assertTrue(Launch.waitForButton(activity, ProfileFragment.class, R.id.profilepicker_googlegamessignin).performClick());
			Launch.waitForButton(activity, MenuCityFragment.class, R.id.menu_city_nav_button_profile);
			assertTrue(GooglePlayGamesManager.isSignedIn());
			ProfileManager.Profile profile = ProfileManager.getActiveProfile();
			assertTrue(profile.online);
			// A linked profile stores the signed-in player's id, so the online profile is tied to
			// this Play Games account.
			assertEquals(GooglePlayGamesManager.getCurrentPlayer().getPlayerId(), profile.googlePlayGamesID);

			// A finished run's score, as game over records it, goes to the leaderboard the scores' "everyone" tab loads.
			ScoreManager.addScore(profile, 1234, CanabaltGlobal.gameType, CanabaltGlobal.playersActive);
			assertTrue(Launch.waitForButton(activity, MenuCityFragment.class, R.id.menu_city_nav_button_leaderboards).performClick());
			ListView list = (ListView) Launch.waitForButton(activity, MenuScoresFragment.class, R.id.menu_scores_list);
			// The local adapter is kept so the wait below can tell when the online result has
			// replaced it.
			ListAdapter local = list.getAdapter();
			// A radio button reports no click listener; pressing it checks it, which sends the request.
			RadioButton everyone = (RadioButton) Launch.waitForButton(activity, MenuScoresFragment.class, R.id.menu_scores_button_everyone);
			everyone.performClick();
			assertTrue(everyone.isChecked());
			// A different adapter means the everyone request answered; isShown also requires the
			// list to be visible again.
			Launch.waitFor("online scores", () -> list.isShown() && list.getAdapter() != local);
			// Only the single score submitted above is on the leaderboard, so exactly one row
			// comes back.
			assertEquals(1, list.getAdapter().getCount());
			SemiSecretServer.HighScore row = (SemiSecretServer.HighScore) list.getAdapter().getItem(0);
			assertEquals(1234, row.score);
			assertEquals(GooglePlayGamesManager.getCurrentPlayer().getDisplayName(), row.username);
			assertTrue(Launch.waitForButton(activity, MenuScoresFragment.class, R.id.menu_sub_back).performClick());

			// The 50th obstacle hit unlocks its achievement online as well.
			for (int hit = 0; hit < 50; hit++)
				Achievements.onPlayerHitObstacle();
			// The callback puts the status first and then every achievement's state; the wait
			// below treats the status key as the sign that the load finished.
			Map<String, Integer> online = new HashMap<String, Integer>();
			GooglePlayGamesManager.doLoadAchievements(result -> {
				online.put("status", result.getStatus().getStatusCode());
				for (Achievement achievement : result.getAchievements())
					online.put(achievement.getAchievementId(), achievement.getState());
			});
			Launch.waitFor("achievements loaded", () -> online.containsKey("status"));
			// State 0 is the Play Games Achievement.STATE_UNLOCKED value for this achievement id.
			assertEquals(Integer.valueOf(0), online.get("CgkI5v7zjb8YEAIQCQ"));

			// Signed in, the city's profile button opens the Play Games settings; signing out there ends the session.
			assertTrue(Launch.waitForButton(activity, MenuCityFragment.class, R.id.menu_city_nav_button_profile).performClick());
		} finally {
			// This runs even when an assertion above failed; the settings intent exists only if
			// the last click opened it.
			ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
			if (settings != null)
				shadowOf(activity).receiveResult(settings.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
			controller.pause().stop().destroy();
		}
		assertFalse(GooglePlayGamesManager.isSignedIn());
	}

	@Test
	public void aNewerScreenKeepsItsConnectionWhenAnOlderOneCloses() {
		ActivityController<CanabaltActivity> older = Launch.toTitle();
		// Signing in through the older activity makes it the one holding the connection when the
		// newer one starts.
		GooglePlayGamesManager.doSignIn(older.get(), null);
		Launch.waitFor("signed in", GooglePlayGamesManager::isSignedIn);
		// A second launch starts a newer screen before the older one stops and closes.
		older.pause();
		ActivityController<CanabaltActivity> newer = Robolectric.buildActivity(CanabaltActivity.class).setup();
		try {
			// Submission is retried until it returns true, which shows that the newer activity has
			// its own working connection.
			Launch.waitFor("newer screen connected", () -> GooglePlayGamesManager.doSubmitScore("newer screen", 1));
			older.stop().destroy();
			// Submitting succeeds after the older activity is destroyed, so that activity's
			// teardown did not close the shared connection.
			assertTrue(GooglePlayGamesManager.doSubmitScore("newer screen", 2));
		} finally {
			// Settings are opened and answered here just as in the first test, so the static
			// session ends before the next test.
			GooglePlayGamesManager.doShowSettings(newer.get());
			ShadowActivity.IntentForResult settings = shadowOf(newer.get()).getNextStartedActivityForResult();
			shadowOf(newer.get()).receiveResult(settings.intent, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
			newer.pause().stop().destroy();
		}
	}
}
