/*
 * Feeds 51 obstacle hits to a fresh active profile. It checks that OBSTACLES unlocks at the 50th
 * hit and that the unlock listener fires once. The profiles are then saved, the manager's users
 * map is cleared and everything is reloaded, and the hit count and unlock must remain while WALKER
 * stays locked.
 */
package valrarix.canabalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import valrarix.canabalt.engine.AchievementManager;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Platform;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
	@Test
	public void fiftyObstacleHitsUnlockOnceAndTheUnlockSurvivesRestart() throws Exception {
		Platform.startup(null);
		ProfileManager.loadProfiles(Global.context);
		Achievements.initialize(null);
		// A new profile, so unlocks of earlier tests do not count.
		int index = ProfileManager.addProfile(new ProfileManager.Profile());
		ProfileManager.setActiveProfile(index);
		List<UUID> unlocked = new ArrayList<UUID>();
		AchievementManager.setUnlockListener(unlocked::add);
		try {
			// Hits 1 to 49 must leave the achievement locked, and hits 50 and 51 must find it
			// unlocked; the 51st hit checks that crossing the threshold again adds no second
			// unlock.
			for (int hit = 1; hit <= 51; hit++) {
				Achievements.onPlayerHitObstacle();
				assertEquals(hit >= 50, Achievements.OBSTACLES.isUnlocked());
			}
		} finally {
			// Cleared in finally so that a failed assertion does not leave this list collecting
			// unlocks from later tests.
			AchievementManager.setUnlockListener(null);
		}
		assertEquals(1, unlocked.size());
		ProfileManager.saveProfiles();
		Launch.waitFor("achievements stored", () -> Global.context.getSharedPreferences("achievements", 0).contains("achievements"));

		// A restart: achievements and profiles are read again from what was stored.
		Field users = AchievementManager.class.getDeclaredField("users");
		users.setAccessible(true);
		synchronized (users.get(null)) {
			((Map<?, ?>) users.get(null)).clear();
		}
		ProfileManager.loadProfiles(ProfileManagerTest.restarted());
		Achievements.initialize(null);
		assertEquals(51, ProfileManager.getActiveProfile().statsObstaclesHit);
		assertTrue(Achievements.OBSTACLES.isUnlocked());
		assertFalse(Achievements.WALKER.isUnlocked());
	}
}
