// Stand-in for the ScoreLoop SDK's AchievementController (com.scoreloop.client.android.core.controller).
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Achievement;

public class AchievementController extends RequestController
{
	private Achievement achievement;

	public AchievementController(RequestControllerObserver observer)
	{
		super(observer);
	}

	public void setAchievement(Achievement achievement)
	{
		this.achievement = achievement;
	}

	public void submitAchievement()
	{
		// Sends nothing; the SDK submits it online.
		achievement.submitted();
		respond();
	}
}
