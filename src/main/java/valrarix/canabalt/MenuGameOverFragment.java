/*
 * Shows the game-over menu after a run, with a menu-style transition in and out. Once the activity
 * exists, it records the player's distance as a score for the active profile and saves the
 * profiles, and the created view shows the formatted epitaph. The scores, about, achievements and
 * options buttons transition to their menu fragments. Quit (resultCode 1) and retry (resultCode 2)
 * transition to a null destination, which onTransitionOutComplete turns into finishing the
 * fragment with that code. The in and out animations come from one shared getTransition that adds
 * three cues to the given AnimationCue root; back acts as retry.
 */
package valrarix.canabalt;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import valrarix.canabalt.ui.AnimationCue;
import valrarix.canabalt.ui.AnimationCueView;
import valrarix.canabalt.ui.FragmentInflatorFactory;
import valrarix.canabalt.ui.TextView;
import valrarix.canabalt.ui.Utility;

public class MenuGameOverFragment extends MenuFragment
{
	/**
	 * Static so MenuGameOverFreeFragment can reuse it. It formats the string resource chosen by
	 * CanabaltGlobal.epitaphTextId, passing the player's distance as its only format argument.
	 */
	public static String getEpitaph(Resources resources)
	{
		String epitaph = resources.getString(CanabaltGlobal.epitaphTextId);
		return String.format(epitaph, CanabaltGlobal.getPlayersDistance());
	}
	
	public void onLeaderboardsClicked(View view)
	{
		playTransitionOut(MenuScoresFragment.class);
	}

	public void onAboutClicked(View view)
	{
		playTransitionOut(MenuAboutFragment.class);
	}

	public void onAchievementsClicked(View view)
	{
		playTransitionOut(MenuAchievementsFragment.class);
	}

	public void onOptionsClicked(View view)
	{
		playTransitionOut(MenuOptionsFragment.class);
	}
	
	public void onQuitClicked(View view)
	{
		// Profiles are saved before the out transition starts. The transition uses a null
		// destination, which onTransitionOutComplete treats as the signal to finish the fragment
		// with this code.
		resultCode = 1;
		ProfileManager.saveProfiles();
		playTransitionOut(null);
	}

	public void onRetryClicked(View view)
	{		
		// Retry does not save profiles here; the score was already stored and saved in
		// onActivityCreated.
		resultCode = 2;
		playTransitionOut(null);
	}
	
	@Override
	public boolean onBackPressed()
	{
		// Returning true reports back as handled, so it never falls through to default navigation
		// and always means retry.
		onRetryClicked(null);
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		ProfileManager.Profile profile = ProfileManager.getActiveProfile();
		// The score is added and saved on each onActivityCreated call, using the distance, game
		// type and active player count held in CanabaltGlobal.
		ScoreManager.addScore(profile, CanabaltGlobal.getPlayersDistance(), CanabaltGlobal.gameType, CanabaltGlobal.playersActive);
		
		ProfileManager.saveProfiles();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LayoutInflater menuInflater = FragmentInflatorFactory.inflatorFor(inflater, this);
		// attachToRoot is false because the fragment machinery attaches the returned view to the
		// container itself.
		View view = menuInflater.inflate(R.layout.menu_gameover, container, false);
		
		TextView epitaphView = (TextView)view.findViewById(R.id.menu_gameover_epitaph);
		epitaphView.setText(getEpitaph(getResources()));
		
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
		// Focus goes to retry only when arriving straight from gameplay, so directional input
		// starts on the retry button.
		if(GamePlayFragment.class == source)
		{
			View button = getView().findViewById(R.id.menu_gameover_button_retry);
			button.requestFocus();
		}
		
		System.gc();
	}
	
	@Override
	protected void onTransitionOutComplete(Class<? extends Fragment> dest)
	{
		// A non-null destination means another menu fragment replaces this one, so only quit and
		// retry finish the fragment.
		if(null == dest)
			CanabaltActivity.finishFragment(getActivity(), this, resultCode);
	}
	
	/**
	 * Adds three cues to root, using the same offsets for IN and OUT with from and to swapped, so
	 * OUT replays IN backwards. For example, IN moves the top row on Y from -1 to 0, and OUT moves
	 * it from 0 to -1. The start visibility is VISIBLE for IN and INVISIBLE for OUT.
	 */
	private void getTransition(View rootView, AnimationCue root, TransitionType type)
	{
		boolean animIn = TransitionType.IN == type;
		
		int startVisibility = (animIn) ? View.VISIBLE : View.INVISIBLE;
		View button;
		float fromX;
		float toX;
		float fromY;
		float toY;
		Animation animation;
		AnimationCueView cue;
		
		// top row buttons slide in from the top
		button = rootView.findViewById(R.id.menu_gameover_button_achievements);
		fromY = (animIn ? -1 : 0);
		toY = (animIn ? 0 : -1); 
		// The animation is built from the achievements button, but the cue applies this one
		// Animation to all four top-row buttons.
		animation = Utility.newAnimTranslate(button, 0, 0, fromY, toY);
		animation.setDuration(250);
		animation.setInterpolator(new DecelerateInterpolator());
			
		cue = new AnimationCueView(startVisibility, animation);
		cue.addView(button);
		cue.addView(rootView.findViewById(R.id.menu_gameover_button_scores));
		cue.addView(rootView.findViewById(R.id.menu_gameover_button_about));
		cue.addView(rootView.findViewById(R.id.menu_gameover_button_options));
		root.addCue(cue);
		
		// quit button slides in
    	button = rootView.findViewById(R.id.menu_gameover_button_quit);
    	// Quit uses negative X offsets and retry uses positive ones, so the two buttons enter and
    	// leave from opposite sides.
    	fromX = (animIn ? -1 : 0);
    	toX = (animIn ? 0 : -1); 
    	animation = Utility.newAnimTranslate(button, fromX, toX, 0, 0);
    	animation.setDuration(250);
    	animation.setInterpolator(new DecelerateInterpolator());
    	    				
        cue = new AnimationCueView(startVisibility, animation);
        cue.addView(button);
        root.addCue(cue);

    	// retry button slides in
    	button = rootView.findViewById(R.id.menu_gameover_button_retry);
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
