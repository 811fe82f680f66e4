/*
 * Shows a game-over menu variant built around free retry credits, offering only quit and retry.
 * The view shows the shared epitaph, a credits message chosen from the distance and the remaining
 * credits, and a remaining-credits count. Retry spends a credit through
 * CanabaltGlobal.useFreeCredit, refreshes the count and transitions out with result 2; quit saves
 * profiles and uses result 1. This variant adds no score. Its transition always animates quit, but
 * animates retry only when credits are available (IN) or the button is still visible (OUT).
 */
package valrarix.canabalt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import valrarix.canabalt.engine.Global;
import valrarix.canabalt.ui.AnimationCue;
import valrarix.canabalt.ui.AnimationCueView;
import valrarix.canabalt.ui.FragmentInflatorFactory;
import valrarix.canabalt.ui.TextView;
import valrarix.canabalt.ui.Utility;

import java.util.Locale;

public class MenuGameOverFreeFragment extends MenuFragment
{	
	public void onQuitClicked(View view)
	{
		resultCode = 1;
		ProfileManager.saveProfiles();
		playTransitionOut(null);
	}

	public void onRetryClicked(View view)
	{		
		resultCode = 2;
		// The credit is spent and the label refreshed before the out transition, so the lowered
		// count is on screen while the menu animates away.
		CanabaltGlobal.useFreeCredit();
		updateCreditsText(getView());
		playTransitionOut(null);
	}
	
	@Override
	public boolean onBackPressed()
	{
		// Back retries while credits remain and quits otherwise, and in both cases reports the key
		// as handled.
		if(CanabaltGlobal.getFreeCredits() > 0)
			onRetryClicked(null);
		else
			onQuitClicked(null);
		
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LayoutInflater menuInflater = FragmentInflatorFactory.inflatorFor(inflater, this);
		View view = menuInflater.inflate(R.layout.menu_gameover_free, container, false);
		
		TextView textView;
		
		textView = (TextView)view.findViewById(R.id.menu_gameover_epitaph);
		textView.setText(MenuGameOverFragment.getEpitaph(getResources()));

		textView = (TextView)view.findViewById(R.id.menu_gameover_free_credits_msg);
		// The distance check comes first, so it wins even with no credits left. Distance 5200 with
		// 0 credits shows the unlocked text. Distance 4800 with 0 credits shows the tomorrow text.
		// Distance 4800 with credits left keeps the layout's own text.
		if(CanabaltGlobal.getPlayersDistance() >= 5000)
			textView.setText(R.string.free_credits_unlocked);
		else if(CanabaltGlobal.getFreeCredits() == 0)
			textView.setText(R.string.free_credits_tomorrow);
		// Called with the freshly inflated view, because getView() is not yet available inside
		// onCreateView.
		updateCreditsText(view);
				
		return view;		
	}
	
	@Override
	protected void getTransitionIn(Class<? extends Fragment> source, AnimationCue root)
	{
		getTransition(getView(), root, TransitionType.IN);
	}
	
	@Override
	protected void getTransitionOut(Class<? extends Fragment> dest, AnimationCue root)
	{
		getTransition(getView(), root, TransitionType.OUT);
	}
	
	@Override
	protected void onTransitionInComplete(Class<? extends Fragment> source)
	{
		if(GamePlayFragment.class == source)
		{
			View button = getView().findViewById(R.id.menu_gameover_free_button_retry);
			button.requestFocus();
		}
		
		System.gc();
	}
	
	private void getTransition(View rootView, AnimationCue root, TransitionType type)
	{
		boolean animIn = TransitionType.IN == type;
		
		int startVisibility = (animIn) ? View.VISIBLE : View.INVISIBLE;
		View button;
		float fromX;
		float toX;
		Animation animation;
		AnimationCueView cue;
		
		// quit button slides in
    	button = rootView.findViewById(R.id.menu_gameover_free_button_quit);
    	fromX = (animIn ? -1 : 0);
    	toX = (animIn ? 0 : -1); 
    	animation = Utility.newAnimTranslate(button, fromX, toX, 0, 0);
    	animation.setDuration(250);
    	animation.setInterpolator(new DecelerateInterpolator());
    	    				
        cue = new AnimationCueView(startVisibility, animation);
        cue.addView(button);
        root.addCue(cue);

    	// retry button slides in
    	button = rootView.findViewById(R.id.menu_gameover_free_button_retry);
    	
    	// OUT checks the button's visibility rather than the credit count, because retry may just
    	// have spent the last credit. For example, with 1 credit, retry drops the count to 0, but
    	// the visible button still gets its out cue.
    	boolean hadFreeCredits = (button.getVisibility() == View.VISIBLE);
    	if(	(TransitionType.IN == type && CanabaltGlobal.getFreeCredits() > 0) ||
    		(TransitionType.OUT == type && hadFreeCredits))
    	{
	    	fromX = (animIn ? 1 : 0);
	    	toX = (animIn ? 0 : 1); 
	    	animation = Utility.newAnimTranslate(button, fromX, toX, 0, 0);
	    	animation.setDuration(250);
	    	animation.setInterpolator(new DecelerateInterpolator());
	    	    				
	        cue = new AnimationCueView(startVisibility, animation);
	        cue.addView(button);
	        root.addCue(cue);
    	}
	}
	
	private void updateCreditsText(View view)
	{
		// Locale.US keeps the count in ASCII digits on any device locale. The text is the label
		// string, a space, then the number, such as the label followed by "3".
		String creditsText = String.format(Locale.US, "%s %d", Global.context.getString(R.string.free_credits_remaining), CanabaltGlobal.getFreeCredits());
		TextView textView = (TextView)view.findViewById(R.id.menu_gameover_free_credits);
		textView.setText(creditsText);
	}
}
