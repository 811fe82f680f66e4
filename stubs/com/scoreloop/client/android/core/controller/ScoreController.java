// Stand-in for the ScoreLoop SDK's ScoreController (com.scoreloop.client.android.core.controller):
// a submitted score joins the session's scores.
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Score;

public class ScoreController extends RequestController
{
	public ScoreController(RequestControllerObserver observer)
	{
		super(observer);
	}

	public void submitScore(Score score)
	{
		score.submitted(session().getUser());
		session().getScores().add(score);
		respond();
	}
}
