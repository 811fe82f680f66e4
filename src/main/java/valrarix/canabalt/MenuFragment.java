/*
 * Serves as the base for menu screens, running one animated transition at a time. While a cue
 * plays, every enabled Button or ImageButton in the view tree is disabled. Subclasses fill the
 * AnimationCue in getTransitionIn or getTransitionOut and react in the matching completion hooks.
 * The in transition starts from onViewCreated, using the source CanabaltActivity reports. An out
 * transition ends by calling onTransitionOutComplete, which by default finishes this fragment, and
 * then starting the destination.
 */
package valrarix.canabalt;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.InputControlFragment;
import valrarix.canabalt.ui.AnimationCue;

import java.util.LinkedList;

public abstract class MenuFragment extends Fragment implements InputControlFragment
{
	////////// INNER TYPES

	protected static enum TransitionType { IN, OUT }

	////////// FIELDS

	private static final String TAG = MenuFragment.class.getSimpleName();

	/**
	 * Passed to CanabaltActivity.finishFragment when this fragment is finished.
	 */
	protected int resultCode = Activity.RESULT_OK;

	private boolean navigationExpected = false;

	/**
	 * True from the start of playTransition until its cue finishes; isTransitionAllowed rejects
	 * new transitions meanwhile.
	 */
	private boolean transitionPlaying = false;

	/**
	 * Records the button that had focus when an out transition began. It is never cleared, so
	 * every later finished cue on this fragment requests focus for it again.
	 */
	private View desiredFocus = null;

	////////// INPUT CONTROL FRAGMENT INTERFACE

	@Override
	public boolean onBackPressed() { return false; }

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event, Result<Boolean> result) { return false; }

	@Override
	public boolean onTouchEvent(MotionEvent event, Result<Boolean> result) { return false; }

	@Override
	public boolean dispatchTouchEvent(MotionEvent event, Result<Boolean> result) { return false; }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event, Result<Boolean> result)
	{
		// The key is handed on as Global.platform's translation, and executeSuper is set as well.
		result.arg = Global.platform.translateKeyEvent(event);
		result.executeSuper = true;
		return true;
	}

	/**
	 * Focus regained resumes CanabaltGlobal.currentMusic; an unexpected loss only pauses the
	 * shared player.
	 */
	public void onFocusGained() { CanabaltGlobal.playMusic(CanabaltGlobal.currentMusic); }

	public void onFocusLostUnexpected() { Global.musicPlayer.pause(); }

	////////// MENU FRAGMENT INTERFACE

	public final void playTransitionIn(Class<? extends Fragment> source) { playTransition(TransitionType.IN, source); }

	protected void getTransitionIn(Class<? extends Fragment> source, AnimationCue root) {}

	protected void onTransitionInComplete(Class<? extends Fragment> source) {}

	protected void getTransitionOut(Class<? extends Fragment> dest, AnimationCue root) {}

	/**
	 * By default a finished out transition finishes this fragment; overriding subclasses decide
	 * for themselves.
	 */
	protected void onTransitionOutComplete(Class<? extends Fragment> dest) { CanabaltActivity.finishFragment(getActivity(), this, resultCode); }

	protected final void playTransitionOut(Class<? extends Fragment> dest) { playTransition(TransitionType.OUT, dest); }

	protected final boolean isTransitionAllowed()
	{
		final Activity activity = getActivity();
		// A transition needs no other transition in progress and an attached activity that is not
		// finishing.
		return !transitionPlaying && activity != null && !activity.isFinishing();
	}

	////////// PRIVATE METHODS

	@Override // Fragment
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		final FragmentActivity activity = getActivity();
		final Class<? extends Fragment> source = CanabaltActivity.getFragmentTransitionSource(activity);
		// Runs after the view exists, so subclasses can look up their views in getTransitionIn.
		playTransition(TransitionType.IN, source);
	}

	private void playTransition(final TransitionType type, final Class<? extends Fragment> target)
	{
		if (!isTransitionAllowed()) { return; }

		// Set before the cue is built, so any nested call to playTransition returns at once.
		transitionPlaying = true;

		final LinkedList<View> disabledViews = disableButtons(type);

		final AnimationCue cue = new AnimationCue();

		if (TransitionType.IN == type) { getTransitionIn(target, cue); }
		else { getTransitionOut(target, cue); }

		// Buttons are re-enabled, but regain focusability only after an in transition. Focus is
		// restored before the completion hook, and for an out transition the target starts last,
		// unless it is null.
		final AnimationCue.Listener listener = new AnimationCue.Listener()
		{
			@Override
			public void onCueFinished()
			{
				transitionPlaying = false;

				for (final View view : disabledViews)
				{
					view.setEnabled(true);
					if (type == TransitionType.IN) { view.setFocusable(true); }
				}

				if (desiredFocus != null) { desiredFocus.requestFocus(); }

				if (TransitionType.IN == type)
				{
					onTransitionInComplete(target);
				}
				else
				{
					onTransitionOutComplete(target);
					navigationExpected = true;

					if (target != null) { CanabaltActivity.startFragment(getActivity(), target); }
				}
			}
		};
		cue.addListener(listener);

		cue.play();
	}

	private LinkedList<View> disableButtons(TransitionType type)
	{
		// Buttons are collected in one pass and disabled in a second, so the same list can restore
		// them later.
		final LinkedList<View> disabledViews = new LinkedList<View>();

		final View v = getView();
		if (v != null) { disableButtons(v, disabledViews, type); }

		for (final View view : disabledViews)
		{
			view.setEnabled(false);
			view.setFocusable(false);
		}

		return disabledViews;
	}

	private void disableButtons(View view, LinkedList<View> disabledViews, TransitionType type)
	{
		if (view instanceof Button || view instanceof ImageButton)
		{
			// Only buttons that are already enabled are recorded, so buttons that were disabled
			// before the transition stay disabled afterward.
			if (view.isEnabled()) { disabledViews.add(view); }
			if (TransitionType.OUT == type && view.isFocused()) { desiredFocus = view; }
		}
		else if (view instanceof ViewGroup)
		{
			final ViewGroup parent = (ViewGroup)view;
			final int childCount = parent.getChildCount();
			for (int childIndex = 0; childIndex < childCount; childIndex++)
			{ disableButtons(parent.getChildAt(childIndex), disabledViews, type); }
		}
	}
}
