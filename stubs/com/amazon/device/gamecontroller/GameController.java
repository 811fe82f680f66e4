// Stand-in for the Amazon game controller API (com.amazon.device.gamecontroller.GameController):
// no controller is ever connected.
package com.amazon.device.gamecontroller;

import android.content.Context;

public class GameController
{
	public static class PlayerNumberNotFoundException extends Exception
	{
		public PlayerNumberNotFoundException(String message)
		{
			super(message);
		}
	}

	public static void init(Context context)
	{
	}

	public static int getPlayerCount()
	{
		return 0;
	}

	public static int getPlayerNumber(int deviceId) throws PlayerNumberNotFoundException
	{
		throw new PlayerNumberNotFoundException("no controller with device id " + deviceId);
	}
}
