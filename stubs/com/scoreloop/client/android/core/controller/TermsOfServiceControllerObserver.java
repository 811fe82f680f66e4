// Stand-in for the ScoreLoop SDK's TermsOfServiceControllerObserver (com.scoreloop.client.android.core.controller).
package com.scoreloop.client.android.core.controller;

public interface TermsOfServiceControllerObserver
{
	void termsOfServiceControllerDidFinish(TermsOfServiceController controller, Boolean accepted);
}
