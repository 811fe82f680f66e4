// Stand-in for Play Games' Leaderboards API (com.google.android.gms.games.leaderboard).
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;

/**
 * Only these three calls exist here; Play Games also offers an intent for a single board and
 * immediate submits that return a result.
 */
public interface Leaderboards
{
	interface LoadScoresResult extends Releasable, Result
	{
		Leaderboard getLeaderboard();
		LeaderboardScoreBuffer getScores();
	}

	void submitScore(GoogleApiClient client, String leaderboardId, long score);

	PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults);

	Intent getAllLeaderboardsIntent(GoogleApiClient client);
}
