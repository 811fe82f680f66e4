/*
 * Hosts the game's screens as a stack of fragments added into the content view, and sends back,
 * key and touch events to the top fragment when it is an InputControlFragment before falling back
 * to the default handling. The top fragment is found through the name of the newest back-stack
 * entry, which startFragment also uses as the fragment's tag. startFragment and finishFragment
 * record the class of the fragment being left and a result code; onBackStackChanged uses them when
 * the stack shrinks, giving the class to a MenuFragment's transition and the code to a
 * GamePlayFragment. onCreate sets the global display scale and camera aspect, applies the stored
 * screen-size preference as margins, and keeps the activity in a static field that the OUYA input
 * mapper uses until onDestroy clears it.
 */
package valrarix.canabalt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.InputControlFragment;
import valrarix.canabalt.ui.Utility;

import tv.ouya.console.api.OuyaFacade;
import tv.ouya.console.api.OuyaInputMapper;

public class CanabaltActivity extends FragmentActivity implements FragmentManager.OnBackStackChangedListener
	{
	private static final String					TAG								= CanabaltActivity.class.getSimpleName();

	// OUYA singleton
	public static FragmentActivity				sActivity						= null;

	// Fragment transitions
	private boolean								navigationExpected				= false;
	/**
	 * Result code that onBackStackChanged passes to a GamePlayFragment on top after a pop;
	 * startFragment resets it to RESULT_OK.
	 */
	private int									resultCode						= Activity.RESULT_OK;
	/**
	 * Class of the fragment left by the pending transition, or null when none is pending; whoever
	 * reads it sets it back to null.
	 */
	private Class<? extends Fragment>			source							= null;

	/**
	 * Back-stack size seen at the previous change, so a pop can be told apart from a push.
	 */
	private int									lastBackStackCount				= 0;

	/**
	 * Reacts only to the "screensize" key. The stored value is a percentage, turned into equal
	 * margins on each side so the content shrinks around the centre; e.g. 90 on a 1280-wide window
	 * gives (1280 - 1152) / 2 = 64 pixels left and right. If the content's layout params are not
	 * margin params, nothing changes. It reads Global.windowWidth and windowHeight, so it needs
	 * onCreate to have set them first.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener	prefsListener	= new SharedPreferences.OnSharedPreferenceChangeListener()
		{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
			{
			if (TextUtils.equals("screensize", key))
				{
				int screenSizeDefault = VersionDefinition.getPrefScreenSizeDefault(sharedPreferences);
				int prefProgress = sharedPreferences.getInt("screensize", screenSizeDefault);
				float prefPercentage = prefProgress / 100.0f;

				ViewGroup content = (ViewGroup)findViewById(android.R.id.content);
				ViewGroup.LayoutParams contentParams = content.getLayoutParams();

				if (contentParams instanceof ViewGroup.MarginLayoutParams)
					{
					ViewGroup.MarginLayoutParams contentParamsMargin = (ViewGroup.MarginLayoutParams)contentParams;
					int offsetX = (int)(((Global.windowWidth - (Global.windowWidth * prefPercentage)) / 2.0f));
					int offsetY = (int)(((Global.windowHeight - (Global.windowHeight * prefPercentage)) / 2.0f));
					contentParamsMargin.setMargins(offsetX, offsetY, offsetX, offsetY);
					content.requestLayout();
					}
				}
			}
		};

	/**
	 * Starts the requested fragment.  The previously active fragment is remembered.
	 */
	public static void startFragment(FragmentActivity activity, Class<? extends Fragment> fragmentClass)
		{
		// A null activity makes the call do nothing.
		if (activity != null)
			{
			// Remember the fragment being left, unless a transition source is
			// already pending.
			if (activity instanceof CanabaltActivity)
				{
				CanabaltActivity ca = (CanabaltActivity)activity;
				// When a source is already set and not yet read, it and the result code are kept,
				// so the first transition of a chain is the one reported.
				if (ca.source == null)
					{
					Fragment curFrag = ca.getCurrentFragment();
					if (curFrag != null)
						{
						ca.source = curFrag.getClass();
						}
					else
						{
						ca.source = null;
						}
					ca.resultCode = Activity.RESULT_OK;
					}
				}

			try
				{
				// The class needs a public no-argument constructor. If creation fails the trace is
				// printed and no fragment is added, but the source recorded above stays set.
				Fragment fragment = fragmentClass.newInstance();

				FragmentManager fragmentManager = activity.getSupportFragmentManager();
				// The tag and the back-stack entry name are the same string, which is what lets
				// getCurrentFragment and isCurrentFragment map the top entry back to its fragment.
				fragmentManager.beginTransaction().add(android.R.id.content, fragment, fragmentClass.toString()).addToBackStack(fragmentClass.toString()).commit();
				}
			catch (Exception e)
				{
				e.printStackTrace();
				}
			}
		}

	/**
	 * Ends the presently running fragment.
	 */
	public static void finishFragment(FragmentActivity activity, Fragment fragment, int newResultCode)
		{
		if (activity != null)
			{
			// Remember the fragment being left, unless a transition source is
			// already pending.
			if (activity instanceof CanabaltActivity)
				{
				CanabaltActivity ca = (CanabaltActivity)activity;
				if (ca.source == null)
					{
					Fragment curFrag = ca.getCurrentFragment();
					if (curFrag != null)
						{
						ca.source = curFrag.getClass();
						}
					else
						{
						ca.source = null;
						}
					ca.resultCode = newResultCode;
					}
				}

			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			// The removal is committed and the stack is popped. The drop in the entry count then
			// reaches onBackStackChanged, which hands resultCode to the fragment now on top.
			fragmentManager.beginTransaction().remove(fragment).commit();
			fragmentManager.popBackStack();
			}
		}

	/**
	 * True only when the given fragment is the same object as the one tagged with the top
	 * back-stack entry's name; false for a null activity or an empty stack.
	 */
	public static boolean isCurrentFragment(FragmentActivity activity, Fragment fragment)
		{
		boolean isCurrentFragment = false;

		if (activity != null)
			{
			Fragment currentFragment = null;
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			int count = fragmentManager.getBackStackEntryCount();
			if (count > 0)
				{
				FragmentManager.BackStackEntry topBackStackEntry = fragmentManager.getBackStackEntryAt(count - 1);
				if (topBackStackEntry != null)
					{
					currentFragment = fragmentManager.findFragmentByTag(topBackStackEntry.getName());
					}
				}
			if (currentFragment != null && currentFragment == fragment)
				{
				isCurrentFragment = true;
				}
			}

		return isCurrentFragment;
		}

	public static Class<? extends Fragment> getFragmentTransitionSource(FragmentActivity activity)
		{
		Class<? extends Fragment> ret = null;

		// Reading the source also clears it, so only one caller gets it.
		if (activity instanceof CanabaltActivity)
			{
			ret = ((CanabaltActivity)activity).source;
			((CanabaltActivity)activity).source = null;
			}

		return ret;
		}

	@Override
	protected void onStart()
		{
		super.onStart();
		GooglePlayGamesManager.onStart(this);
		}

	@Override
	protected void onStop()
		{
		super.onStop();
		GooglePlayGamesManager.onStop(this);
		}

	@Override
	public void onBackPressed()
		{
		// The fragment gets the first chance to use back. If it declines, super pops one entry;
		// when that leaves the stack empty, the second super call runs the default back action.
		Fragment currentFragment = getCurrentFragment();

		boolean handled = false;
		if (currentFragment != null && currentFragment instanceof InputControlFragment)
			{
			handled = ((InputControlFragment)currentFragment).onBackPressed();
			}

		if (!handled)
			{
			super.onBackPressed();

			if (getSupportFragmentManager().getBackStackEntryCount() == 0)
				{
				super.onBackPressed();
				}
			}
		}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
		{
		// The fragment may consume the key outright. Otherwise it may give a translated KeyEvent
		// in result.arg for the default handling.
		Fragment currentFragment = getCurrentFragment();
		if (currentFragment != null && currentFragment instanceof InputControlFragment)
			{
			InputControlFragment.Result<Boolean> result = new InputControlFragment.Result<Boolean>();
			((InputControlFragment)currentFragment).dispatchKeyEvent(keyEvent, result);
			// Keys the fragment leaves to the default handling (BACK among them) go to super, in
			// the platform's translation when the fragment gives one.
			if (!result.executeSuper)
				return result.value != null && result.value.booleanValue();
			if (result.arg instanceof KeyEvent)
				keyEvent = (KeyEvent)result.arg;
			}

		// The key code comes from the event and not the parameter, so a translated event carries
		// its own code.
		return super.onKeyDown(keyEvent.getKeyCode(), keyEvent);
		}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
		{
		Fragment currentFragment = getCurrentFragment();
		if (currentFragment != null && currentFragment instanceof InputControlFragment)
			{
			InputControlFragment.Result<Boolean> result = new InputControlFragment.Result<Boolean>();
			// The event is consumed only when the fragment reports handling it and sets a true
			// value; in every other case normal dispatch goes on.
			if (((InputControlFragment)currentFragment).dispatchTouchEvent(event, result) && result.value != null && result.value.booleanValue())
				return true;
			}

		return super.dispatchTouchEvent(event);
		}

	@Override
	public boolean onTouchEvent(MotionEvent event)
		{
		Fragment currentFragment = getCurrentFragment();
		if (currentFragment != null && currentFragment instanceof InputControlFragment)
			{
			InputControlFragment.Result<Boolean> result = new InputControlFragment.Result<Boolean>();
			// When the fragment claims the event, its value decides the return, and a null value
			// counts as false.
			if (((InputControlFragment)currentFragment).onTouchEvent(event, result))
				return result.value != null && result.value.booleanValue();
			}

		return super.onTouchEvent(event);
		}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent keyEvent)
		{
		boolean handled;

		// The gamepad B button acts as back on release.
		if (keyCode == KeyEvent.KEYCODE_BUTTON_B)
			{
			onBackPressed();
			handled = true;
			}
		else
			{
		    Fragment currentFragment = getCurrentFragment();
		    // The fragment first sees the raw event through dispatchKeyEvent. That result is not
		    // read; onKeyUp below gets its own Result.
		    if (currentFragment != null && currentFragment instanceof InputControlFragment)
		        {
				InputControlFragment.Result<Boolean> result = new InputControlFragment.Result<Boolean>();
		        ((InputControlFragment)currentFragment).dispatchKeyEvent(keyEvent, result);
		        }

			// Check to see if the fragment is handling this.
			if (currentFragment != null && currentFragment instanceof InputControlFragment)
				{
				InputControlFragment.Result<Boolean> result = new InputControlFragment.Result<Boolean>();
				// When the fragment returns true without asking for super, result.value is unboxed
				// directly, so the fragment must set it.
				if (((InputControlFragment)currentFragment).onKeyUp(keyCode, keyEvent, result) == true)
					{
					// This fragment has handled the key code.
					handled = result.executeSuper ? super.onKeyUp(keyCode, keyEvent) : result.value.booleanValue();
					}
				else
					{
					// Match the default behavior since we're not intercepting all events here.
					handled = super.onKeyUp(keyCode, keyEvent);
					}
				}
			else
				{
				// Match the default behavior since we're not intercepting all events here.
				handled = super.onKeyUp(keyCode, keyEvent);
				}
			}

		return handled;
		}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	    {
	    // Before onCreate stores the activity, or after onDestroy clears it, events skip the OUYA
	    // mapper.
	    if (sActivity == null)
	        {
	        return super.dispatchKeyEvent(event);
	        }

	    if (OuyaInputMapper.shouldHandleInputEvent(event))
	        {
			return OuyaInputMapper.dispatchKeyEvent(sActivity, event);
	        }

	    return super.dispatchKeyEvent(event);
	    }

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event)
	    {
	    if (sActivity == null)
	        {
	        return super.dispatchGenericMotionEvent(event);
	        }

	    if (OuyaInputMapper.shouldHandleInputEvent(event))
	        {
			return OuyaInputMapper.dispatchGenericMotionEvent(sActivity, event);
	        }

	    return super.dispatchGenericMotionEvent(event);
	    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
		{
		// Gaining focus resets navigationExpected. A loss of focus while it is false is reported
		// to a MenuFragment on top as unexpected.
		if (hasFocus)
			{
			navigationExpected = false;
			onFocusGained();
			}
		else if (!navigationExpected)
			{
			onFocusLostUnexpected();
			}

		super.onWindowFocusChanged(hasFocus);
		}

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		// Initialize utility items.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(displayMetrics);

		// The layout is based on a 480x320 screen (aspect 1.5). A narrower screen raises the base
		// height instead: 1024x768 has aspect 1.333, deviation 0.889, base height 360, scale 768 /
		// 360 = 2.13. A 1920x1080 screen keeps 320 and gets scale 3.375.
		float defaultWidth = 480.0f;
		float defaultHeight = 320.0f;
		float defaultAspect = defaultWidth / defaultHeight;
		float screenAspect = displayMetrics.widthPixels / (float)displayMetrics.heightPixels;
		if (screenAspect < defaultAspect)
			{
			float deviation = screenAspect / defaultAspect;
			defaultHeight /= deviation;
			}

		Utility.scale = displayMetrics.heightPixels / defaultHeight;

		Global.windowWidth = displayMetrics.widthPixels;
		Global.windowHeight = displayMetrics.heightPixels;

		// The camera aspect never drops below 1.5, so the horizontal extent is at least 320 * 1.5
		// = 480.
		float cameraAspect = Math.max(screenAspect, defaultAspect);
		Global.cameraExtentX = 320.0f * cameraAspect;
		Global.camera.setAspectRatio(cameraAspect);

		// The globals are set before super.onCreate, so fragments restored during it already see
		// them.
		super.onCreate(savedInstanceState);

		// Preference initialization and tracking.  We need to update the layout as soon as possible.
		SharedPreferences prefs = getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);
		// Runs the listener once at once, so the stored screen size is applied before any change
		// happens.
		prefsListener.onSharedPreferenceChanged(prefs, "screensize");

		// Initialize the activity.
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.addOnBackStackChangedListener(this);
		// A fresh launch starts at the splash fragment. On re-creation the fragment manager
		// restores the existing stack instead.
		if (savedInstanceState == null)
			startFragment(this, MenuSplashFragment.class);

		// OUYA support.
		sActivity = this;

		FrameLayout fl = (FrameLayout)findViewById(android.R.id.content);
		if (fl != null)
			fl.setKeepScreenOn(true);

		OuyaInputMapper.init(sActivity);
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
		{
		// Activity results go to Google Play Games only while it is enabled, and to the OUYA
		// facade only once it is initialized.
		if (GooglePlayGamesManager.getGooglePlayGamesEnabled())
			{
			GooglePlayGamesManager.onActivityResult(requestCode, resultCode, data);
			}

		// OUYA support.
		OuyaFacade ouyaFacade = OuyaFacade.getInstance();
		if (ouyaFacade.isInitialized())
			{
			ouyaFacade.processActivityResult(requestCode, resultCode, data);
			}

		super.onActivityResult(requestCode, resultCode, data);
		}

	@Override
	protected void onDestroy()
		{
		// OUYA support.
		if (sActivity != null)
			{
			OuyaInputMapper.shutdown(sActivity);
			sActivity = null;
			}

		getSupportFragmentManager().removeOnBackStackChangedListener(this);

		// Music is stopped only when the activity ends outside an expected navigation.
		if (!navigationExpected)
			{
			Global.musicPlayer.stop();
			}

		GooglePlayGamesManager.onDestroy(this);

		SharedPreferences prefs = getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);
		prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);

		super.onDestroy();
		}

	/**
	 * Called on the activity when the fragment stack has changed.  When the stack has
	 * been popped, the fragment that is now on top is notified.
	 */
	@Override
	public void onBackStackChanged()
		{
		int newBackStackCount = getSupportFragmentManager().getBackStackEntryCount();
		// Only a shrinking stack notifies the new top fragment; a push just updates the stored
		// count.
		if (newBackStackCount < lastBackStackCount)
			{
			// The stack has been popped.
			Fragment currentFragment = getCurrentFragment();
			if (currentFragment != null)
				{
				if (currentFragment instanceof MenuFragment)
					{
					// The source is read and cleared before the transition plays, so a later pop
					// without a new source passes null.
					Class<? extends Fragment> source = this.source;
					this.source = null;
					((MenuFragment)currentFragment).playTransitionIn(source);
					}
				if (currentFragment instanceof GamePlayFragment)
					{
					((GamePlayFragment)currentFragment).onBackStackChanged(resultCode);
					}
				}
			}

		// Keep count of the current back stack.
		lastBackStackCount = newBackStackCount;
		}

	protected void onFocusGained()
		{
		Fragment currentFragment = getCurrentFragment();
		if (currentFragment != null && currentFragment instanceof MenuFragment)
			((MenuFragment)currentFragment).onFocusGained();
		}

	protected void onFocusLostUnexpected()
		{
		Fragment currentFragment = getCurrentFragment();
		if (currentFragment != null && currentFragment instanceof MenuFragment)
			((MenuFragment)currentFragment).onFocusLostUnexpected();
		}

	/**
	 * Returns the fragment whose tag matches the newest back-stack entry's name, or null when the
	 * stack is empty.
	 */
	private Fragment getCurrentFragment()
		{
		FragmentManager fragmentManager = getSupportFragmentManager();
		int count = fragmentManager.getBackStackEntryCount();
		if (count > 0)
			{
			FragmentManager.BackStackEntry topBackStackEntry = fragmentManager.getBackStackEntryAt(count - 1);
			if (topBackStackEntry != null)
				{
				return fragmentManager.findFragmentByTag(topBackStackEntry.getName());
				}
			}
		return null;
		}
	}
