// Stand-in for Play services' ConnectionResult (com.google.android.gms.common): the outcome of a
// connection attempt; the stand-in's connections do not fail, so none carries a resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult
{
	public static final int SUCCESS = 0;

	private final int errorCode;

	public ConnectionResult(int errorCode)
	{
		this.errorCode = errorCode;
	}

	public int getErrorCode()
	{
		return errorCode;
	}

	public boolean hasResolution()
	{
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		throw new IntentSender.SendIntentException("no resolution for error " + errorCode);
	}
}
