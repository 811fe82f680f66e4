// Stand-in for the ScoreLoop SDK's Session (com.scoreloop.client.android.core.model): one local
// user; its terms, scores and achievements are kept in memory.
package com.scoreloop.client.android.core.model;

import java.util.ArrayList;
import java.util.List;

public class Session
{
	private static final Session currentSession = new Session();

	private final User user = new User("local_user", "Player");
	private final TermsOfService termsOfService = new TermsOfService();
	private final List<Score> scores = new ArrayList<Score>();
	private final List<Achievement> achievements = new ArrayList<Achievement>();

	public static Session getCurrentSession()
	{
		return currentSession;
	}

	public User getUser()
	{
		return user;
	}

	public TermsOfService getUsersTermsOfService()
	{
		return termsOfService;
	}

	public List<Score> getScores()
	{
		return scores;
	}

	public List<Achievement> getAchievements()
	{
		return achievements;
	}
}
