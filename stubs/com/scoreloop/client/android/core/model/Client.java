// Stand-in for the ScoreLoop SDK's Client (com.scoreloop.client.android.core.model): the stand-in's
// session is local and needs no set-up.
package com.scoreloop.client.android.core.model;

import android.content.Context;

public class Client
{
	public static void init(Context context, String gameSecret, Object observer)
	{
	}
}
