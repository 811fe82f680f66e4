/*
 * Checks the local high-score table that the scores screen's LOCAL tab reads. The table keeps the
 * best 100 distances for each game type and player count, sorted highest first, and gives the same
 * result after the scores are reloaded from storage.
 */
package valrarix.canabalt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Platform;

@RunWith(RobolectricTestRunner.class)
public class ScoreManagerTest {
	private static SemiSecretServer.HighScore[] local(GameType type, int players) {
		// The lambda needs an effectively final holder; result[0] is read right after the call, so
		// it is set only if the callback runs before getHighScores returns.
		final SemiSecretServer.HighScore[][] result = new SemiSecretServer.HighScore[1][];
		// The scores screen's LOCAL tab asks this way.
		SemiSecretServer.getHighScores((status, scores) -> result[0] = scores,
				new SemiSecretServer.ScoreRequest(SemiSecretServer.ScoreType.LOCAL, type, players));
		return result[0];
	}

	@Test
	public void localListKeepsBestHundredPerTypeAndPlayersAcrossReload() {
		Platform.startup(null);
		ProfileManager.loadProfiles(Global.context);
		ScoreManager.loadScores(Global.context);
		ProfileManager.Profile profile = ProfileManager.getActiveProfile();
		// 102 runs with distances 0, 10, ..., 1010 in a scrambled order.
		for (int i = 0; i < 102; i++)
			ScoreManager.addScore(profile, (i * 37 % 102) * 10, GameType.LEGS, 1);
		ScoreManager.addScore(profile, 5, GameType.LEGS, 2);

		for (int reload = 0; reload < 2; reload++) {
			SemiSecretServer.HighScore[] scores = local(GameType.LEGS, 1);
			assertEquals(100, scores.length);
			for (int i = 0; i < 100; i++)
				assertEquals(1010 - i * 10, scores[i].score);
			assertEquals(profile.agentName, scores[0].username);
			assertEquals(1, local(GameType.LEGS, 2).length);
			assertEquals(0, local(GameType.FAST, 1).length);
			// Reloading at the end of the first pass makes the second pass check what was stored.
			ScoreManager.loadScores(Global.context);
		}
	}
}
