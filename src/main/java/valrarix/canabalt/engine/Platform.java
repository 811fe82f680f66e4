/*
 * Picks at startup which Platform becomes Global.platform, testing devices in order and falling
 * back to this base class. The base class reads TV and touchscreen support once from
 * PackageManager, sorts key events into pause, left and right inputs, and rewrites selected scan
 * codes for one subclass. purchase always reports no purchase.
 */
package valrarix.canabalt.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;

import valrarix._engine30.AppContext;

import java.util.Locale;

import tv.ouya.console.api.OuyaFacade;

public class Platform
{
	public interface PlatformStartupCallback
	{
		void onStartupComplete();
		Activity getStartupActivity();
	}
	
	public interface PlatformPurchaseCallback
	{
		void onPurchaseComplete(boolean purchased);
		Activity getPurchaseActivity();
	}
	
	private static final String TAG = Platform.class.getSimpleName();
	private final boolean isOnTV;
	private final boolean isTouchable;
	
	
	
	
	/**
	 * The first matching test wins: the console facade check, then a model starting with
	 * gamestick, then a model starting with AFT from the matching manufacturer.
	 */
	public static void startup(PlatformStartupCallback callback)
	{
		if(OuyaFacade.isRunningOnOUYASupportedHardware(AppContext.getContext()))
		{
			Global.track("Platform/Ouya");
			Global.platform = new PlatformOuya(callback);
		}
		else if(Build.MODEL.toLowerCase(Locale.US).startsWith("gamestick"))
		{
			Global.track("Platform/GameStick");
			Global.platform = new PlatformGameStick(callback);
		}
		else if(Build.MODEL.startsWith("AFT") && TextUtils.equals(Build.MANUFACTURER, "Amazon"))
		{
			Global.track("Platform/ASB");
			Global.platform = new PlatformASB(callback);
		}
		else
		{
			Global.track("Platform/Android");
			Global.platform = new Platform(callback);
		}
	}
	
	public Platform(Platform.PlatformStartupCallback callback)
	{
		PackageManager pm = Global.context.getPackageManager();
		isOnTV = pm.hasSystemFeature("com.google.android.tv");
		isTouchable = pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
		
		// The callback fires inside this constructor, so in a subclass it runs before the subclass
		// constructor body.
		if(callback != null)
		{
			callback.onStartupComplete();
		}
	}
	
	/**
	 * Only clears the global reference, so later reads of Global.platform see null.
	 */
	public void shutdown()
	{
		Global.platform = null;
	}
	
	public boolean isFreeVersion()
	{
		return false;
	}
	
	public boolean isOnTV()
	{
		return isOnTV;
	}
	
	public boolean isTouchable()
	{
		return isTouchable;
	}
	
	public boolean isPauseKey(KeyEvent keyEvent)
	{
		switch(keyEvent.getKeyCode())
		{
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_BUTTON_START:
		
		case KeyEvent.KEYCODE_ESCAPE:
		
		case KeyEvent.KEYCODE_BREAK:
			
			return true;
			
		default:
			return false;
		}
	}
	
	/**
	 * Up, left, right, space and the left shoulder buttons count as left; none of these keys is
	 * also in isInputKeyRight.
	 */
	public boolean isInputKeyLeft(KeyEvent keyEvent)
	{
		switch(keyEvent.getKeyCode())
		{
		case KeyEvent.KEYCODE_BUTTON_L1:
		case KeyEvent.KEYCODE_BUTTON_L2:
		
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_SPACE:
		
			return true;
			
		default:
			return false;
		}
	}
	
	public boolean isInputKeyRight(KeyEvent keyEvent)
	{
		switch(keyEvent.getKeyCode())
		{
		case KeyEvent.KEYCODE_BUTTON_A:
		case KeyEvent.KEYCODE_BUTTON_B:
		case KeyEvent.KEYCODE_BUTTON_C:
		case KeyEvent.KEYCODE_BUTTON_X:
		case KeyEvent.KEYCODE_BUTTON_Y:
		case KeyEvent.KEYCODE_BUTTON_Z:
		case KeyEvent.KEYCODE_BUTTON_R1:
		case KeyEvent.KEYCODE_BUTTON_R2:
		
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
		
			return true;
			
		default:
			return false;
		}
	}
	
	public boolean isIgnoredKey(KeyEvent keyEvent)
	{
		return false;
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	public KeyEvent translateKeyEvent(KeyEvent event)
	{
	    // Only on PlatformGameStick with API 9 or later; everywhere else the event is returned
	    // unchanged.
	    if(this instanceof PlatformGameStick && android.os.Build.VERSION.SDK_INT >= 9)
	    {
	        int scancode = event.getScanCode();
	        int keyCode = -1;
	            
	        // Map raw controller scan codes to key codes
	        switch (scancode)
	        {
	            case 304:
	            
	                keyCode = KeyEvent.KEYCODE_DPAD_CENTER;
	                break;
	            
	            case 305:
	            
	                keyCode = KeyEvent.KEYCODE_BACK;
	                break;
	            
	            case 307:
	            
	                keyCode = KeyEvent.KEYCODE_BUTTON_X;
	                break;
	            
	            case 308:
	            
	                keyCode = KeyEvent.KEYCODE_BUTTON_Y;
	                break;
	            
	            // Scan codes other than the four mapped ones pass through untouched.
	            default:
	            	return event;
	        }
	    
	        // The copy keeps every field of the original event except the key code.
	        return new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), keyCode, event.getRepeatCount(), event.getMetaState(), event.getDeviceId(), event.getScanCode(), event.getFlags(), event.getSource());
	    }
	    
	    return event;
	}

	
	/**
	 * Reports failure to the callback synchronously, then returns false.
	 */
	public boolean purchase(PlatformPurchaseCallback callback)
	{
		if(callback != null)
		{
			callback.onPurchaseComplete(false);
		}
		
		return false;
	}
}
