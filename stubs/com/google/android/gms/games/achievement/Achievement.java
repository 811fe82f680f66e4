// Stand-in for Play Games' Achievement (com.google.android.gms.games.achievement): one achievement
// as the stand-in service knows it. State 0 is unlocked.
package com.google.android.gms.games.achievement;

public final class Achievement
{
	public static final int STATE_UNLOCKED = 0;

	private final String achievementId;
	private final int state;
	private final long lastUpdatedTimestamp;

	public Achievement(String achievementId, int state, long lastUpdatedTimestamp)
	{
		this.achievementId = achievementId;
		this.state = state;
		this.lastUpdatedTimestamp = lastUpdatedTimestamp;
	}

	public String getAchievementId()
	{
		return achievementId;
	}

	public int getState()
	{
		return state;
	}

	public long getLastUpdatedTimestamp()
	{
		return lastUpdatedTimestamp;
	}
}
