// Stand-in for the ScoreLoop SDK's SearchList (com.scoreloop.client.android.core.model): which
// scores a list holds. The one local user is everyone's only buddy, so only the time window differs.
package com.scoreloop.client.android.core.model;

public class SearchList
{
	private final long windowMs;

	private SearchList(long windowMs)
	{
		this.windowMs = windowMs;
	}

	public static SearchList getTwentyFourHourScoreSearchList()
	{
		return new SearchList(24L * 60 * 60 * 1000);
	}

	public static SearchList getBuddiesScoreSearchList()
	{
		return new SearchList(Long.MAX_VALUE);
	}

	public static SearchList getGlobalScoreSearchList()
	{
		return new SearchList(Long.MAX_VALUE);
	}

	public boolean contains(Score score)
	{
		return System.currentTimeMillis() - score.getDate().getTime() <= windowMs;
	}
}
