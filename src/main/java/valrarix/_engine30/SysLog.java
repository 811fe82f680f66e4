/*
 * Sends debug and verbose messages to android.util.Log under the single tag "Engine".
 */
package valrarix._engine30;

import android.util.Log;

/**
 * Engine log wrapper.
 */
public final class SysLog
{
	public static final String TAG = "Engine";

	public static void writeD(String msg)
	{
		Log.d(TAG, msg);
	}

	public static void writeV(String msg)
	{
		Log.v(TAG, msg);
	}
}
