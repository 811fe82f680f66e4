/*
 * Free-play title screen. It shows the remaining free credits, an upgrade button that opens the
 * upsell screen, and a play button that spends one credit and starts an HD game of type ORIGIN.
 * Transitions take one of two forms. The skyline form slides the skyline and fades the logo and
 * credit texts; it is used when arriving from the splash or upsell screen and when leaving for
 * upsell. Otherwise a short navigation slide of the upgrade and play buttons runs. The play button
 * slides in only while credits remain and slides out only if it is visible, and after the
 * transition in, focus moves to it.
 */
package valrarix.canabalt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import valrarix.canabalt.engine.Global;
import valrarix.canabalt.ui.AnimationCue;
import valrarix.canabalt.ui.AnimationCueView;
import valrarix.canabalt.ui.FragmentInflatorFactory;
import valrarix.canabalt.ui.TextView;
import valrarix.canabalt.ui.Utility;

import java.util.Locale;

public class MenuTitleFreeFragment extends MenuFragment
{
    public void onUpgradeClicked(View view) {
    	playTransitionOut(MenuUpsellFragment.class);
    }
    
    public void onPlayClicked(View view) {
    	// Game settings are written and the credit is spent before the text refresh, so the screen
    	// shows the reduced count while it transitions out.
    	CanabaltGlobal.gameType = GameType.ORIGIN;
    	Global.setHD(true);
    	CanabaltGlobal.useFreeCredit();
    	updateCreditsText(getView());
    	
    	playTransitionOut(GamePlayFragment.class);
    }
    
	@Override
	public boolean onBackPressed() {
		Global.platform.shutdown();
		return super.onBackPressed();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = FragmentInflatorFactory.inflatorFor(inflater, this).inflate(R.layout.menu_title_free, container, false);

		// With zero credits left, the daily-credits line switches to the tomorrow message. The
		// remaining-count line is still filled in below whatever the count.
		if (CanabaltGlobal.getFreeCredits() == 0) {
			TextView creditsDaily = (TextView)view.findViewById(R.id.menu_title_free_credits_daily);
			creditsDaily.setText(R.string.free_credits_tomorrow);
		}

		updateCreditsText(view);
		
		return view;
	}
	
	@Override
	protected void getTransitionIn(Class<? extends Fragment> source, AnimationCue root)
	{
		View view = getView();
		
		// The skyline entry runs only when coming from the splash or upsell screen. From any other
		// source, the logo and credit texts are shown at once, since the navigation transition
		// does not animate them.
		if (MenuSplashFragment.class == source ||
			MenuUpsellFragment.class == source) {
			getSkylineTransition(view, root, TransitionType.IN);
		} else {
			view.findViewById(R.id.menu_title_logo).setVisibility(View.VISIBLE);
			view.findViewById(R.id.menu_title_free).setVisibility(View.VISIBLE);
			view.findViewById(R.id.menu_title_free_credits).setVisibility(View.VISIBLE);
			view.findViewById(R.id.menu_title_free_credits_daily).setVisibility(View.VISIBLE);
			getNavTransition(view, root, TransitionType.IN);
		}
	}

	@Override
	protected void getTransitionOut(Class<? extends Fragment> dest, AnimationCue root)
	{
		// Only leaving for upsell runs the skyline exit, which pairs with the skyline entry on
		// return from upsell; every other destination gets the navigation slide alone.
		if (MenuUpsellFragment.class == dest) {
			getSkylineTransition(getView(), root, TransitionType.OUT);
		} else {
			getNavTransition(getView(), root, TransitionType.OUT);
		}
	}

	@Override
	protected void onTransitionInComplete(Class<? extends Fragment> source) {
		View view = getView();
		view.findViewById(R.id.menu_title_free_play).requestFocus();
	}
	
	private void getSkylineTransition(View rootView, AnimationCue root, TransitionType type)
	{
		boolean in = TransitionType.IN == type;
		int visibility = in ? View.VISIBLE : View.INVISIBLE;
		
		View view = rootView.findViewById(R.id.menu_title_skyline);
		// Entry slides the last offset pair from -1 to 0 over 2000 ms, while exit goes from 0 to
		// -0.75 over 1250 ms.
		Animation transitionAnim = Utility.newAnimTranslate(view, 0, 0, in ? -1.0f : 0.0f, in ? 0.0f : -0.75f);
		transitionAnim.setInterpolator(new DecelerateInterpolator());
		transitionAnim.setDuration(in ? 2000 : 1250);
		AnimationCueView transitionCue = new AnimationCueView(visibility, transitionAnim);
		transitionCue.addView(view);
		
		Animation fadeAnim = new AlphaAnimation(in ? 0.0f : 1.0f, in ? 1.0f : 0.0f);
		// The texts fade in over 1000 ms but fade out in 500 ms.
		fadeAnim.setDuration(in ? 1000 : 500);
		AnimationCueView fadeCue = new AnimationCueView(visibility, fadeAnim);
		fadeCue.addView(rootView.findViewById(R.id.menu_title_logo));
		fadeCue.addView(rootView.findViewById(R.id.menu_title_free));
		fadeCue.addView(rootView.findViewById(R.id.menu_title_free_credits));
		fadeCue.addView(rootView.findViewById(R.id.menu_title_free_credits_daily));

		root.addCue(transitionCue);
		if (in) {
			// fade and navigation follow once the skyline has slid in
			transitionCue.addCue(fadeCue);
			getNavTransition(rootView, transitionCue, type);
		} else {
			// On exit, the fade and navigation cues go onto root beside the skyline cue instead of
			// waiting for it.
			root.addCue(fadeCue);
			getNavTransition(rootView, root, type);
		}
	}
	
	private void getNavTransition(View rootView, AnimationCue root, TransitionType type)
	{
		boolean in = TransitionType.IN == type;
		int visibility = in ? View.VISIBLE : View.INVISIBLE;
		
		View view;
		Animation slideAnim;
		
		view = rootView.findViewById(R.id.menu_title_free_upgrade);
		// The upgrade button always slides on the first offset pair, entering from -1 to 0 and
		// leaving back to -1.
		slideAnim = Utility.newAnimTranslate(view, in ? -1.0f : 0.0f, in ? 0.0f : -1.0f, 0, 0);
		slideAnim.setDuration(250);
		slideAnim.setInterpolator(new DecelerateInterpolator());
		AnimationCueView slideCue = new AnimationCueView(visibility, slideAnim);
		slideCue.addView(view);
		root.addCue(slideCue);
		
		view = rootView.findViewById(R.id.menu_title_free_play);
		// On exit, visibility is checked so that a play button that is not showing is left out
		// instead of being slid away.
		boolean isVisible = view.getVisibility() == View.VISIBLE;
		if ((TransitionType.IN == type && CanabaltGlobal.getFreeCredits() > 0) ||
			(TransitionType.OUT == type && isVisible)) {
			// The play button enters from +1, the side opposite the upgrade button's -1, and
			// leaves the same way.
			slideAnim = Utility.newAnimTranslate(view, in ? 1.0f : 0.0f, in ? 0.0f : 1.0f, 0, 0);
			slideAnim.setDuration(250);
			slideAnim.setInterpolator(new DecelerateInterpolator());
			slideCue = new AnimationCueView(visibility, slideAnim);
			slideCue.addView(view);
			root.addCue(slideCue);
		}
	}
	
	private void updateCreditsText(View view) {
		// Locale.US fixes how %d formats the count whatever the device locale. The result is the
		// remaining-credits string, one space, then the number, so three credits ends in " 3".
		String creditsString = String.format(Locale.US, "%s %d",
				Global.context.getString(R.string.free_credits_remaining),
				CanabaltGlobal.getFreeCredits());
		TextView creditsView = (TextView)view.findViewById(R.id.menu_title_free_credits);
		creditsView.setText(creditsString);
	}
}
