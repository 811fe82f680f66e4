/*
 * Listens for the console menu broadcast and, when it appears, kills the registered game fragment
 * once, clearing the reference so later broadcasts do nothing.
 */
package valrarix.canabalt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OuyaMenuReceiver extends BroadcastReceiver
{
	public static GamePlayFragment gameFragment = null;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent.getAction().equals("tv.ouya.intent.action.OUYA_MENU_APPEARING"))
		{
			if (gameFragment != null)
			{
				gameFragment.kill();
				gameFragment = null;
			}
		}
	}
}
