// Stand-in for the ScoreLoop SDK's RequestController (com.scoreloop.client.android.core.controller):
// requests are answered at once from the local session.
package com.scoreloop.client.android.core.controller;

import com.scoreloop.client.android.core.model.Session;

public abstract class RequestController
{
	private final RequestControllerObserver observer;

	protected RequestController(RequestControllerObserver observer)
	{
		this.observer = observer;
	}

	protected Session session()
	{
		return Session.getCurrentSession();
	}

	protected void respond()
	{
		observer.requestControllerDidReceiveResponse(this);
	}
}
