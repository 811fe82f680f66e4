package valrarix.canabalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;
import java.util.List;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Platform;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {
	/** The app after a restart: a new application object over the preferences the last run stored. */
	static Context restarted() {
		return new ContextWrapper(RuntimeEnvironment.getApplication()) {
			@Override
			public Context getApplicationContext() {
				return this;
			}
		};
	}

	@Test
	public void createdProfileKeepsNameAndBestScoresAfterRestart() {
		// What the splash loads, then the profile creator's steps.
		Platform.startup(null);
		ProfileManager.loadProfiles(Global.context);
		ScoreManager.loadScores(Global.context);
		UUID guest = ProfileManager.getActiveProfile().localID;
		ProfileManager.Profile profile = new ProfileManager.Profile();
		profile.agentName = "Rook";
		profile.online = false;
		int index = ProfileManager.addProfile(profile);
		ProfileManager.saveProfiles();
		ProfileManager.setActiveProfile(index);
		// Two finished runs, saved as the game-over screen does; the shorter one leaves the best.
		ScoreManager.addScore(ProfileManager.getActiveProfile(), 1200, GameType.BOMBS, 2);
		ScoreManager.addScore(ProfileManager.getActiveProfile(), 800, GameType.BOMBS, 2);
		ProfileManager.saveProfiles();
		// Opening the picker loads again but keeps the objects in use.
		ProfileManager.loadProfiles(Global.context);
		assertSame(profile, ProfileManager.getActiveProfile());

		ProfileManager.loadProfiles(restarted());
		ProfileManager.Profile loaded = ProfileManager.getActiveProfile();
		assertNotSame(profile, loaded);
		assertEquals("Rook", loaded.agentName);
		assertEquals(profile.localID, loaded.localID);
		assertEquals(1200, loaded.getScore(GameType.BOMBS, 2));
		assertEquals(0, loaded.getScore(GameType.BOMBS, 1));
		List<ProfileManager.Profile> list = ProfileManager.getProfileList();
		assertEquals(2, list.size());
		assertSame(loaded, list.get(0));
		// The guest, last in the list, keeps the localID its achievements are stored under.
		assertEquals(-1, list.get(1).id);
		assertEquals(guest, list.get(1).localID);
	}
}
