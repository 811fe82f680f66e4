/*
 * Hosts swappable menu screens inside one fragment and shows one at a time. onCreate builds a
 * ProfilePicker and a ProfileCreator, maps each by its class and makes the picker current.
 * onCreateView stacks every menu's view in one RelativeLayout and hides all but the picker. Menus
 * switch by passing a class key to setMenu and close the fragment through requestFragmentExit.
 * Back presses and resume reach only the current menu.
 */
package valrarix.canabalt;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.InputControlFragment;

import java.util.HashMap;

public class ProfileFragment extends Fragment implements InputControlFragment {
	private static final String TAG=ProfileFragment.class.getSimpleName();
	
	/**
	 * Base for one screen in the fragment. init must run first, because setMenu,
	 * requestFragmentExit, isResumed, getString and getResources all go through the stored
	 * fragment or activity. viewRoot stays null until createView runs, so setVisible depends on
	 * it.
	 */
	public static abstract class Menu {
		private Activity activity=null;
		private ProfileFragment fragment=null;
		private View viewRoot=null;
		
		public final void init(Activity activity, ProfileFragment fragment) {
			this.activity=activity;
			this.fragment=fragment;
		}
		
		public final void createView(LayoutInflater inflater, ViewGroup container) {
			viewRoot=onCreateView(inflater, container);
		}
		
		protected abstract View onCreateView(LayoutInflater inflater, ViewGroup container);
		
		public void onActivityCreated(Bundle savedInstanceState) {
			
		}
		
		public void onResume() {
			
		}
		
		/**
		 * GONE rather than INVISIBLE means a hidden menu takes no space in the shared layout. The
		 * subclass hook then runs, for example to move focus.
		 */
		public void setVisible(boolean visible) {
			viewRoot.setVisibility(visible?View.VISIBLE:View.GONE);
			onVisibilityChanged(visible);
		}
		
		public View getViewRoot() { return viewRoot; }
		
		/**
		 * The fragment returns this value straight out of its own onBackPressed.
		 */
		public abstract boolean onBackPressed();
		
		protected void setMenu(Class<? extends Menu> menuClass) {
			fragment.setMenu(menuClass);
		}
		
		protected void requestFragmentExit() {
			fragment.onRequestFragmentExit();
		}
		
		protected void onVisibilityChanged(boolean visible) {
			
		}
		
		protected Activity getActivity() { return activity; }
		protected Resources getResources() { return activity.getResources(); }
		
		protected boolean isResumed() {
			return fragment.isResumed();
		}
		
		protected String getString(int resId) {
			return fragment.getString(resId);
		}
	}
	
	/**
	 * Holds one instance per menu class. Only classes registered in onCreate can be switched to.
	 */
	private HashMap<Class<? extends Menu>, Menu> menus=new HashMap<Class<? extends Menu>, Menu>();
	private Menu profileMenuCurrent=null;
	
	private void onRequestFragmentExit() {
		profileMenuCurrent.setVisible(false);
		CanabaltActivity.finishFragment(getActivity(), this, -1);
	}
	
	private void setMenu(Class<? extends Menu> menuClass) {
		// Switching to the menu already shown does nothing, so its view is not hidden and shown
		// again.
		if (profileMenuCurrent.getClass() != menuClass) {
			profileMenuCurrent.setVisible(false);
			profileMenuCurrent=menus.get(menuClass);
			profileMenuCurrent.setVisible(true);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ProfilePicker profilePicker=new ProfilePicker();
		menus.put(ProfilePicker.class, profilePicker);
		profilePicker.init(getActivity(), this);
		
		ProfileCreator profileCreator=new ProfileCreator();
		menus.put(ProfileCreator.class, profileCreator);
		profileCreator.init(getActivity(), this);
		
		// The picker starts as current, and onCreateView picks the same menu for initial
		// visibility, so the two agree.
		profileMenuCurrent=profilePicker;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		RelativeLayout fragmentRoot=new RelativeLayout(getActivity());
		fragmentRoot.setLayoutParams(container.getLayoutParams());
		fragmentRoot.setVisibility(View.VISIBLE);
		
		// All menu views overlap in the same RelativeLayout, so visibility alone decides which one
		// shows. Only the picker starts visible, whatever order the map yields.
		for (Menu menu : menus.values()) {
			menu.createView(inflater, container);
			fragmentRoot.addView(menu.getViewRoot());
			Class menuClass=menu.getClass();
			menu.setVisible(ProfilePicker.class == menuClass);
		}
		
		return fragmentRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		CanabaltActivity.getFragmentTransitionSource(getActivity());
		
		// Every menu gets this call, not just the current one. ProfilePicker uses it to load
		// profiles and fill its list.
		for (Menu menu : menus.values()) {
			menu.onActivityCreated(savedInstanceState);
		}
	}
	
	@Override
	public void onResume() {
		// A hidden menu gets no onResume. Only the menu current at resume time is told.
		profileMenuCurrent.onResume();
		super.onResume();
	}

	@Override
	public boolean onBackPressed() {
		return profileMenuCurrent.onBackPressed();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event, Result<Boolean> result) { return false; }

	@Override
	public boolean onTouchEvent(MotionEvent event, Result<Boolean> result) { return false; }

	@Override
	public boolean dispatchTouchEvent(MotionEvent event, Result<Boolean> result) { return false; }
	
	/**
	 * Unlike the other input hooks, which return false, this one returns true after storing the
	 * platform's translation of the event in result.arg and setting executeSuper.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event, Result<Boolean> result) {
		result.arg=Global.platform.translateKeyEvent(event);
		result.executeSuper=true;
		return true;
	}
}
