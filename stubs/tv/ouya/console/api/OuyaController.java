// Stand-in for the OUYA ODK's OuyaController (tv.ouya.console.api): no OUYA controller is connected.
package tv.ouya.console.api;

import android.content.Context;

public class OuyaController
{
	private final int playerNum;

	private OuyaController(int playerNum)
	{
		this.playerNum = playerNum;
	}

	public static void init(Context context)
	{
	}

	public static OuyaController getControllerByPlayer(int player)
	{
		return null;
	}

	public static OuyaController getControllerByDeviceId(int deviceId)
	{
		return null;
	}

	public int getPlayerNum()
	{
		return playerNum;
	}
}
