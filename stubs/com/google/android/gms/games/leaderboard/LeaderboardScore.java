// Stand-in for Play Games' LeaderboardScore (com.google.android.gms.games.leaderboard).
package com.google.android.gms.games.leaderboard;

/**
 * Only the name and raw score are kept; Play Games' scores also carry a rank and a formatted
 * score.
 */
public final class LeaderboardScore
{
	private final String scoreHolderDisplayName;
	private final long rawScore;

	public LeaderboardScore(String scoreHolderDisplayName, long rawScore)
	{
		this.scoreHolderDisplayName = scoreHolderDisplayName;
		this.rawScore = rawScore;
	}

	public String getScoreHolderDisplayName()
	{
		return scoreHolderDisplayName;
	}

	public long getRawScore()
	{
		return rawScore;
	}
}
