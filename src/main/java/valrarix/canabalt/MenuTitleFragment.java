/*
 * Title screen. Releasing a left or right key, or any touch-down, leaves the screen: on
 * PlatformOuya it goes to the profile screen, and on other platforms to the city menu. Back shuts
 * the platform down and then defers to the base class. On TV or non-touch devices the prompt text
 * is swapped for its button variant when the view is built. The incoming transition slides the
 * skyline from a resource animation and fades the logo and prompt on a cue chained to it. The
 * outgoing one fades the logo over 900 ms while the skyline and prompt slide away over 1000 ms.
 */
package valrarix.canabalt;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.InputControlFragment;
import valrarix.canabalt.engine.PlatformOuya;
import valrarix.canabalt.ui.AnimationCue;
import valrarix.canabalt.ui.AnimationCueView;
import valrarix.canabalt.ui.TextView;
import valrarix.canabalt.ui.Utility;

public class MenuTitleFragment extends MenuFragment {
    private static final String TAG = MenuTitleFragment.class.getSimpleName();
    
	@Override
	public boolean onBackPressed() {
		// Shutdown runs first, then the superclass result decides whether the back press counts as
		// handled.
		Global.platform.shutdown();
		return super.onBackPressed();
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event, InputControlFragment.Result<Boolean> result) {
		// Starts true so the advancing branch reports the key as consumed, both through the return
		// value and through result.value.
		boolean onKeyUp = true;
		
		if (Global.platform.isInputKeyLeft(event) || Global.platform.isInputKeyRight(event)) {
			advance();
			result.value = true;
		} else {
			// Any other key is left to the base class, and its return value is passed on
			// unchanged.
			onKeyUp = super.onKeyUp(keyCode, event, result);
		}
		
		return onKeyUp;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, InputControlFragment.Result<Boolean> result) {
		boolean onTouch = true;
		
		// Only the initial press advances, while move and up events go to the base class, so one
		// tap starts one transition.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			advance();
			result.value = true;
		} else {
			onTouch = super.onTouchEvent(event, result);
		}
		
		return onTouch;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_title, container, false);
		// The layout's default prompt is replaced when the device is a TV or reports no touch
		// support.
		if (Global.platform.isOnTV() ||
			!Global.platform.isTouchable()) {
			TextView pressAButton = (TextView) view.findViewById(R.id.menu_title_prompt);
			pressAButton.setText(R.string.menu_title_prompt_button);
		}
		return view;
	}
	
	@Override
	protected void getTransitionIn(Class<? extends Fragment> source, AnimationCue root)
	{
		View view = getView();
		
		// The skyline uses the translate_down resource animation and ends visible.
		AnimationCueView cueView = new AnimationCueView(View.VISIBLE, R.anim.translate_down, getActivity());
		cueView.addView(view.findViewById(R.id.menu_title_skyline));
		
		AnimationCueView cueViewFade = new AnimationCueView(View.VISIBLE, R.anim.fade_in, getActivity());
		cueViewFade.addView(view.findViewById(R.id.menu_title_logo));
		cueViewFade.addView(view.findViewById(R.id.menu_title_prompt));
		
		root.addCue(cueView);
		// The fade cue hangs off the skyline cue instead of root, the same nesting
		// MenuTitleFreeFragment uses so that a cue follows once its parent's motion is done.
		cueView.addCue(cueViewFade);
	}
	
	@Override
	protected void getTransitionOut(Class<? extends Fragment> dest, AnimationCue root)
	{
		View view = getView();
		
		AlphaAnimation fade_anim = new AlphaAnimation(1.0f, 0.0f);
		fade_anim.setDuration(900);
		AnimationCueView cue_fade = new AnimationCueView(View.INVISIBLE, fade_anim);
		cue_fade.addView(view.findViewById(R.id.menu_title_logo));
		
		// The last offset pair runs from 0.0 to 0.5 over 1000 ms with acceleration, so the motion
		// speeds up as it leaves. The prompt is added to the same cue and moves with the skyline.
		Animation translate_anim = Utility.newAnimTranslate(
				view.findViewById(R.id.menu_title_skyline),
				0, 0, 0.0f, 0.5f);
		translate_anim.setDuration(1000);
		translate_anim.setInterpolator(new AccelerateInterpolator());
		AnimationCueView cue_translate = new AnimationCueView(View.INVISIBLE, translate_anim);
		cue_translate.addView(view.findViewById(R.id.menu_title_skyline));
		cue_translate.addView(view.findViewById(R.id.menu_title_prompt));

		// Both outgoing cues go straight onto root with no nesting, unlike the incoming
		// transition, so the 900 ms fade and 1000 ms slide are not chained to each other.
		root.addCue(cue_fade);
		root.addCue(cue_translate);
	}

	@Override
	protected void onTransitionInComplete(Class<? extends Fragment> source) {
		Activity activity = getActivity();
		View content = activity.findViewById(android.R.id.content);
		// Once the title has fully come in, the activity's content background is set to the city
		// menu colour.
		content.setBackgroundResource(R.color.menu_city_color_bg);
	}
	
	private void advance() {
		// The destination is chosen by platform type: a PlatformOuya instance goes to the profile
		// screen, and every other platform goes to the city menu.
		if (Global.platform instanceof PlatformOuya) {
			playTransitionOut(MenuOuyaProfileFragment.class);
		} else {
			playTransitionOut(MenuCityFragment.class);
		}
	}
}
