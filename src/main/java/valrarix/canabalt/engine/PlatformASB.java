/*
 * Platform for a TV device with a game controller library: initialises that library, counts
 * attached TV remotes and keeps the count current through an InputManager listener. That count and
 * the library's player count decide whether keys map to left and right by key code or by device.
 */
package valrarix.canabalt.engine;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.input.InputManager;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.amazon.device.gamecontroller.GameController;

import java.util.HashSet;
import java.util.Set;

@TargetApi(16)
public class PlatformASB extends Platform
{
	private InputDeviceListener inputDeviceListener = new InputDeviceListener();
	/**
	 * inputTVRemoteIds holds the ids of remotes added, so a removal can be matched by id alone.
	 */
	private int inputTVRemoteCount = 0;
	private final Set<Integer> inputTVRemoteIds = new HashSet<Integer>();
	
	
	
	
	public PlatformASB(PlatformStartupCallback callback)
	{
		super(callback);
		GameController.init(Global.context);
		
		InputManager im = (InputManager)Global.context.getSystemService(Context.INPUT_SERVICE);
		// Devices present at construction are classified here; later ones arrive through the
		// listener.
		int[] inputDeviceIds = im.getInputDeviceIds();
		int inputDeviceCount = inputDeviceIds.length;

		for (int i = 0; i < inputDeviceCount; i++)
		{
			addInputDevice(im.getInputDevice(inputDeviceIds[i]));
		}
		
		im.registerInputDeviceListener(inputDeviceListener, null);
	}
	
	@Override
	public boolean isOnTV()
	{
		return true;
	}
	
	@Override
	public boolean isTouchable()
	{
		return false;
	}
	
	@Override
	public boolean isInputKeyLeft(KeyEvent keyEvent)
	{
	    InputDevice device = keyEvent.getDevice();
	    int playerCount = GameController.getPlayerCount();
	    
	    // A remote with exactly one controller never gives left; with more than one input in
	    // total, players below 2, including unnumbered devices read as 0, use any mapped key as
	    // left and player 2 uses them as right; otherwise the base mapping applies.
	    if(isTVRemote(device) && (1 == playerCount))
	    {
	    	return false; //TV remote alongside a single controller only drives the right input
	    }
	    else if(playerCount + inputTVRemoteCount > 1)
	    {
	    	return (getPlayerNumber(device) < 2) && (super.isInputKeyLeft(keyEvent) || super.isInputKeyRight(keyEvent)); //Either key counts in this case.
	    }
	    else
	    {
	    	return super.isInputKeyLeft(keyEvent);
	    }
	}
	
	@Override
	public boolean isInputKeyRight(KeyEvent keyEvent)
	{
	    InputDevice device = keyEvent.getDevice();
	    int playerCount = GameController.getPlayerCount();
	    
	    // Mirror of isInputKeyLeft: a remote with one controller turns any mapped key into right.
	    if(isTVRemote(device) && (1 == playerCount))
	    {
	    	return (super.isInputKeyLeft(keyEvent) || super.isInputKeyRight(keyEvent));
	    }
	    else if(playerCount + inputTVRemoteCount > 1)
	    {
	    	return (2 == getPlayerNumber(device)) && (super.isInputKeyLeft(keyEvent) || super.isInputKeyRight(keyEvent)); //Either key counts here.
	    }
	    else
	    {
	    	return super.isInputKeyRight(keyEvent);
	    }
	}
	
	/**
	 * Gamepads are only logged; only devices passing isTVRemote are counted.
	 */
	private void addInputDevice(InputDevice device)
	{
	    if (isGamepad(device))
	    {
	        Log.d("CanabaltEngine", "Found Gamepad");
	    }
	    else if(isTVRemote(device))
	    {
	        Log.d("CanabaltEngine", "Found Remote");
	        inputTVRemoteIds.add(device.getId());
	        inputTVRemoteCount++;
	    }
	}

	private void removeInputDevice(InputDevice device)
	{
	    if (device == null)
	    {
	        return;
	    }
	    
	    if (isGamepad(device))
	    {
	        Log.d("CanabaltEngine", "Removed Gamepad");
	    }
	    else if(isTVRemote(device))
	    {
	        Log.d("CanabaltEngine", "Removed Remote");
	        inputTVRemoteCount--;
	    }
	}
	
	private static int getPlayerNumber(InputDevice device)
	{
		try
		{
			return GameController.getPlayerNumber(device.getId());
		}
		catch (GameController.PlayerNumberNotFoundException e)
		{
			// Devices without an assigned player number read as 0.
			return 0;
		}
	}
	
	/**
	 * True only when every bit of mask is set in i, so a gamepad needs both the gamepad and
	 * joystick source bits.
	 */
	private static boolean testMask(int i, int mask)
	{
	    return (mask == (i & mask));
	}
	
	private static boolean isGamepad(InputDevice device)
	{
	    return testMask(device.getSources(), InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
	}
	
	private static boolean isTVRemote(InputDevice device)
	{
	    return testMask(device.getSources(), InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_DPAD) && (device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC);
	}
	
	private class InputDeviceListener implements InputManager.InputDeviceListener
	{
		private final InputManager im = (InputManager)Global.context.getSystemService(Context.INPUT_SERVICE);
		
		
		@Override
		public void onInputDeviceAdded(int deviceId)
		{
			addInputDevice(im.getInputDevice(deviceId));
		}

		@Override
		public void onInputDeviceChanged(int deviceId)
		{
		}

		@Override
		public void onInputDeviceRemoved(int deviceId)
		{
		    // Remotes are matched by the id recorded when added; any other device is looked up and
		    // classified, and a null lookup is ignored.
		    if (inputTVRemoteIds.remove(deviceId))
		    {
		        Log.d("CanabaltEngine", "Removed Remote");
		        inputTVRemoteCount--;
		    }
		    else
		    {
		        removeInputDevice(im.getInputDevice(deviceId));
		    }
		}
	}
}
