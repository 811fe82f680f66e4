// Stand-in for Play services' GooglePlayServicesUtil (com.google.android.gms.common): the
// stand-in services are part of the app, so they are always available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil
{
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}
}
