// Stand-in for the ScoreLoop SDK's AchievementsController (com.scoreloop.client.android.core.controller):
// the session's achievements; the stand-in defines no awards, so the list is empty.
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Achievement;

import java.util.ArrayList;
import java.util.List;

public class AchievementsController extends RequestController
{
	private List<Achievement> achievements = new ArrayList<Achievement>();

	public AchievementsController(RequestControllerObserver observer)
	{
		super(observer);
	}

	public void loadAchievements()
	{
		achievements = new ArrayList<Achievement>(session().getAchievements());
		respond();
	}

	public List<Achievement> getAchievements()
	{
		return achievements;
	}
}
