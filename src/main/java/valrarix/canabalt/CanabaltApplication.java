/*
 * Process-wide startup hook: when the application is created it publishes itself as the shared
 * context for both game and engine globals, then records whether the device reports telephony
 * support.
 */
package valrarix.canabalt;

import android.app.Application;
import android.content.pm.PackageManager;

import com.scoreloop.client.android.core.model.Client;

import valrarix._engine30.AppContext;
import valrarix.canabalt.engine.Global;

public class CanabaltApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Global.context must be set before anything reads it, such as the credit preferences in
		// CanabaltGlobal.
		Global.context = this;
		AppContext.setContext(Global.context);
		
		CanabaltGlobal.deviceHasRingtones = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		CanabaltGlobal.isBlackberryVersion = false;
		
		if (CanabaltGlobal.isBlackberryVersion)
		{
			Client.init(Global.context,"YOUR_SCORELOOP_GAME_SECRET", null);
		}
	}
}
