// Stand-in for the OUYA ODK's OuyaInputMapper (tv.ouya.console.api): with no OUYA controller
// connected there is no input to remap, so every event takes the normal path.
package tv.ouya.console.api;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class OuyaInputMapper
{
	public static void init(Activity activity)
	{
	}

	public static void shutdown(Activity activity)
	{
	}

	public static boolean shouldHandleInputEvent(KeyEvent event)
	{
		return false;
	}

	public static boolean shouldHandleInputEvent(MotionEvent event)
	{
		return false;
	}

	public static boolean dispatchKeyEvent(Activity activity, KeyEvent event)
	{
		return false;
	}

	public static boolean dispatchGenericMotionEvent(Activity activity, MotionEvent event)
	{
		return false;
	}
}
