// Stand-in for Play Games' Achievements API (com.google.android.gms.games.achievement).
package com.google.android.gms.games.achievement;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Releasable;
import com.google.android.gms.common.api.Result;

/**
 * Only unlock and load exist here; Play Games' Achievements also offers increment, reveal and an
 * intent for the achievements screen.
 */
public interface Achievements
{
	interface LoadAchievementsResult extends Releasable, Result
	{
		AchievementBuffer getAchievements();
	}

	void unlock(GoogleApiClient client, String id);

	PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload);
}
