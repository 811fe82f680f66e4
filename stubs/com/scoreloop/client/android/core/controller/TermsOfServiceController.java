// Stand-in for the ScoreLoop SDK's TermsOfServiceController (com.scoreloop.client.android.core.controller):
// asking for the terms counts as the user accepting them.
package com.scoreloop.client.android.core.controller;

import android.app.Activity;

import com.scoreloop.client.android.core.model.Session;
import com.scoreloop.client.android.core.model.TermsOfService;

public class TermsOfServiceController
{
	private final TermsOfServiceControllerObserver observer;

	public TermsOfServiceController(TermsOfServiceControllerObserver observer)
	{
		this.observer = observer;
	}

	public void query(Activity activity)
	{
		Session.getCurrentSession().getUsersTermsOfService().setStatus(TermsOfService.Status.ACCEPTED);
		observer.termsOfServiceControllerDidFinish(this, Boolean.TRUE);
	}
}
