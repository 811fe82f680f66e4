// Stand-in for the ScoreLoop SDK's UserController (com.scoreloop.client.android.core.controller).
package com.scoreloop.client.android.core.controller;

public class UserController extends RequestController
{
	public UserController(RequestControllerObserver observer)
	{
		super(observer);
	}

	public void loadUser()
	{
		respond();
	}
}
