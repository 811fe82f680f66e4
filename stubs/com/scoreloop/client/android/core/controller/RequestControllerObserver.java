// Stand-in for the ScoreLoop SDK's RequestControllerObserver (com.scoreloop.client.android.core.controller).
package com.scoreloop.client.android.core.controller;

public interface RequestControllerObserver
{
	void requestControllerDidReceiveResponse(RequestController requestController);
	void requestControllerDidFail(RequestController requestController, Exception exception);
}
