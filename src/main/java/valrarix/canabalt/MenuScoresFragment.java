/*
 * Shows a high-score table that the player filters with a group of radio buttons. Each checked
 * button sets a score type and, depending on platform and sign-in state, a score domain, rewrites
 * the title and sends a request to SemiSecretServer. The shared scoresListener then fills the list
 * through HighScoreArrayAdapter or shows a message. onCreateView prunes or hides the buttons for
 * the current platform, and onActivityCreated checks the local button so the first request goes
 * out without user input. The slide transitions animate whichever buttons survived the pruning.
 */
package valrarix.canabalt;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import valrarix.canabalt.engine.Global;
import valrarix.canabalt.ui.AnimationCue;
import valrarix.canabalt.ui.AnimationCueView;
import valrarix.canabalt.ui.FragmentInflatorFactory;
import valrarix.canabalt.ui.RadioButton;
import valrarix.canabalt.ui.TextView;
import valrarix.canabalt.ui.Utility;

import java.util.ArrayList;
import java.util.Arrays;

public class MenuScoresFragment extends MenuSubFragment
{
	RadioGroup buttons;
	
	/**
	 * One listener serves every request and looks up the current view on each callback instead of
	 * holding one.
	 */
	private final SemiSecretServerHighScoreListener scoresListener = new SemiSecretServerHighScoreListener() {
		@Override
		public void onGetHighScoresComplete(int error, SemiSecretServer.HighScore[] highScores) {
			View view = getView();
			// Rows are shown only with no error and at least one score. An empty array gives the
			// no-data message even when error is nonzero, while a null array, or an error with
			// rows, gives the connection message.
			if (error == 0 && highScores != null && highScores.length > 0) {
				// Must come before the list is made visible, because showMessage also hides the
				// list.
				showMessage(view, 0);
				ArrayList<SemiSecretServer.HighScore> array = new ArrayList<SemiSecretServer.HighScore>(Arrays.asList(highScores));
				HighScoreArrayAdapter adapter = new HighScoreArrayAdapter(getActivity(), array);
				ListView scoreList = (ListView)view.findViewById(R.id.menu_scores_list);
				scoreList.setAdapter(adapter);
				scoreList.setVisibility(View.VISIBLE);
			} else if (highScores != null && highScores.length == 0) {
				showMessage(view, R.string.score_no_data);
			} else {
				Log.w("Canabalt", "Could not connect to server.  Error " + error + ".");
				showMessage(view, R.string.connection_error);
			}
		}
	};

	/**
	 * Maps the checked button id to a score type and title, then requests scores for it; any
	 * unmatched id, the local button included, falls through to the local type.
	 */
	private class ScoreButtonCheckedListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			View view = getView();
			if (R.id.menu_scores_button_friends == checkedId) {
				savedType = SemiSecretServer.ScoreType.ALL_TIME;
				setTitleText(view, R.string.score_title_ever);
				// The domain changes only when this platform condition holds; otherwise the value
				// from an earlier selection, GLOBAL at first, is sent unchanged.
				if ((CanabaltGlobal.isBlackberryVersion && ScoreLoopManager.getTOSAccepted()) || GooglePlayGamesManager.isSignedIn())
					savedDomain = SemiSecretServer.ScoreDomain.FRIENDS;
			} else if (R.id.menu_scores_button_everyone == checkedId) {
				savedType = SemiSecretServer.ScoreType.ALL_TIME;
				setTitleText(view, R.string.score_title_ever);
				if ((CanabaltGlobal.isBlackberryVersion && ScoreLoopManager.getTOSAccepted()) || GooglePlayGamesManager.isSignedIn())
					savedDomain = SemiSecretServer.ScoreDomain.GLOBAL;
			} else if (R.id.menu_scores_button_daily == checkedId) {
				savedType = SemiSecretServer.ScoreType.DAILY;
				setTitleText(view, R.string.score_title_daily);
				if (CanabaltGlobal.isBlackberryVersion && ScoreLoopManager.getTOSAccepted())
					savedDomain = SemiSecretServer.ScoreDomain.GLOBAL;
			} else if (R.id.menu_scores_button_weekly == checkedId) {
				savedType = SemiSecretServer.ScoreType.WEEKLY;
				setTitleText(view, R.string.score_title_weekly);
				if (CanabaltGlobal.isBlackberryVersion	&& ScoreLoopManager.getTOSAccepted())
					savedDomain = SemiSecretServer.ScoreDomain.GLOBAL;
			} else if (R.id.menu_scores_button_monthly == checkedId) {
				savedType = SemiSecretServer.ScoreType.MONTHLY;
				setTitleText(view, R.string.score_title_monthly);
				if (CanabaltGlobal.isBlackberryVersion && ScoreLoopManager.getTOSAccepted())
					savedDomain = SemiSecretServer.ScoreDomain.GLOBAL;
			} else if (R.id.menu_scores_button_forever == checkedId) {
				savedType = SemiSecretServer.ScoreType.ALL_TIME;
				setTitleText(view, R.string.score_title_ever);
				if (CanabaltGlobal.isBlackberryVersion	&& ScoreLoopManager.getTOSAccepted())
				savedDomain = SemiSecretServer.ScoreDomain.GLOBAL;
			} else {
				savedType = SemiSecretServer.ScoreType.LOCAL;
				setTitleText(view, R.string.score_title_local);
				if (CanabaltGlobal.isBlackberryVersion && ScoreLoopManager.getTOSAccepted())
					savedDomain = SemiSecretServer.ScoreDomain.GLOBAL;
			}
			
			// Local scores get no loading message, so the message area keeps whatever it showed
			// before.
			if (R.id.menu_scores_button_local != checkedId) {
				showMessage(view, R.string.loading);
			}
			
			// The request also carries the current game mode and player count, so one button gives
			// a different table in each mode.
			SemiSecretServer.ScoreRequest request = new SemiSecretServer.ScoreRequest(savedType, savedDomain, CanabaltGlobal.gameType, CanabaltGlobal.playersActive);
			SemiSecretServer.getHighScores(scoresListener, request);
		}
	}
	
	/**
	 * Builds one row per score with rank, name and distance; no row reacts to taps because
	 * isEnabled returns false for every position.
	 */
	private class HighScoreArrayAdapter extends ArrayAdapter<SemiSecretServer.HighScore> {
		
	    private final ArrayList<SemiSecretServer.HighScore> scores;
	    
	    public HighScoreArrayAdapter(Context context, ArrayList<SemiSecretServer.HighScore> scores) {
	        super(context, R.layout.menu_scores_listitem, scores);
	        this.scores = scores;
	    }
	    
	    @Override
	    public boolean isEnabled(int position)
	    {
	    	return false;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	    	View v = convertView;
	    	SemiSecretServer.HighScore highScore = scores.get(position);
	    	// A recycled row is reused and only its texts are rewritten; a new one is inflated
	    	// without being attached to the parent.
	    	if (v == null) {
	    		LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    		v = vi.inflate(R.layout.menu_scores_listitem, parent, false);
	    	}
	    	
	    	TextView textView;
	    	textView = (TextView)v.findViewById(R.id.score_place);
	    	if (textView != null) {
	    		// Rank is one-based: position 0 shows "1." and position 9 shows "10.".
	    		textView.setText((position + 1) + ".");
	    	}
    		textView = (TextView)v.findViewById(R.id.score_agent);
    		if (textView != null) {
    			textView.setText(highScore != null ? highScore.username : "");
    		}
    		textView = (TextView)v.findViewById(R.id.score_distance);
    		if (textView != null) {
    			// A null entry leaves name and distance blank; otherwise the score gets a metre
    			// suffix, so 1234 shows as "1234m".
    			textView.setText(highScore != null ? highScore.score + "m" : "");
    		}
	    	
	    	return v;
	    }
	}
	
	private SemiSecretServer.ScoreType savedType = SemiSecretServer.ScoreType.LOCAL;
	private SemiSecretServer.ScoreDomain savedDomain = SemiSecretServer.ScoreDomain.GLOBAL;
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		LayoutInflater inflator = FragmentInflatorFactory.inflatorFor(inflater, this);
		View view = inflator.inflate(R.layout.menu_scores, container, false);
		
		buttons = (RadioGroup)view.findViewById(R.id.menu_scores_buttons);
		// The listener is set before any button is checked, so the check in onActivityCreated
		// triggers a request.
		buttons.setOnCheckedChangeListener(new ScoreButtonCheckedListener());
		
		RadioButton daily = (RadioButton)view.findViewById(R.id.menu_scores_button_daily);
		RadioButton forever = (RadioButton)view.findViewById(R.id.menu_scores_button_forever);
		RadioButton everyone = (RadioButton)view.findViewById(R.id.menu_scores_button_everyone);
		RadioButton weekly = (RadioButton)view.findViewById(R.id.menu_scores_button_weekly);
		RadioButton monthly = (RadioButton)view.findViewById(R.id.menu_scores_button_monthly);
		
		boolean doSubwooferHack = false;
		
		// With the terms accepted, the BlackBerry layout keeps daily and forever in place of the
		// other intervals, and focus is relinked so down from daily lands on forever and up from
		// forever returns to daily.
		if (CanabaltGlobal.isBlackberryVersion) {
			if (ScoreLoopManager.getTOSAccepted()) {
				// Move the forever button to where the weekly button was, then remove the weekly and monthly buttons.
				forever.setPositionY(weekly.getPositionY());
				buttons.removeView(weekly);
				buttons.removeView(monthly);
				
				daily.setNextFocusDownId(R.id.menu_scores_button_forever);
				forever.setNextFocusUpId(R.id.menu_scores_button_daily);
			} else {
				doSubwooferHack = true;
			}
		} else {
			// Signed in to Google Play Games, all interval buttons are removed, and down focus on
			// everyone points to itself so focus cannot leave the group downward.
			if (GooglePlayGamesManager.getGooglePlayGamesEnabled() && GooglePlayGamesManager.isSignedIn()) {
				buttons.removeView(daily);
				buttons.removeView(weekly);
				buttons.removeView(monthly);
				buttons.removeView(forever);
				
				everyone.setNextFocusDownId(everyone.getId());
			} else {
				doSubwooferHack = true;
			}
		}
		
		// In the remaining cases the whole group is made invisible, which also makes getTransition
		// skip the slide; onActivityCreated still checks the local button, so local scores are
		// requested.
		if (doSubwooferHack)
			buttons.setVisibility(View.INVISIBLE);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Checking here fires ScoreButtonCheckedListener and so the first score request; it relies
		// on onCreateView having set buttons.
		buttons.check(R.id.menu_scores_button_local);
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	protected void getTransitionIn(Class<? extends Fragment> source, AnimationCue root)
	{
		super.getTransitionIn(source, root);
		View view = getView();
		getTransition(view, TransitionType.IN, root);
	}
	
	@Override
	protected void getTransitionOut(Class<? extends Fragment> dest, AnimationCue root)
	{
		View view = getView();
		
		// Hide the list and the message before sliding out.
		view.findViewById(R.id.menu_scores_list).setVisibility(View.INVISIBLE);
		showMessage(view, 0);
		
		super.getTransitionOut(dest, root);
		getTransition(view, TransitionType.OUT, root);
	}
	
	/**
	 * Builds one slide cue for the button views still in the layout and adds it to root, but only
	 * when the button group is visible.
	 */
	private void getTransition(View rootView, TransitionType type, AnimationCue root)
	{
		boolean in = TransitionType.IN == type;
		int visibility = in ? View.VISIBLE : View.INVISIBLE;

		View buttons = rootView.findViewById(R.id.menu_scores_buttons);
		if (buttons.getVisibility() == View.VISIBLE) {
			View local = rootView.findViewById(R.id.menu_scores_button_local);
			// Start and end values swap between in and out, so the out slide is the in slide
			// reversed; every button shares this one Animation.
			Animation slideAnim = Utility.newAnimTranslate(local, in ? 1 : 0, in ? 0 : 1, 0, 0);
			slideAnim.setDuration(250);
			slideAnim.setInterpolator(new DecelerateInterpolator());
			AnimationCueView slideCue = new AnimationCueView(visibility, slideAnim);
			// The local button is added without a null check since no branch removes it; the rest
			// are checked because onCreateView may have removed them.
			slideCue.addView(local);
			
			local = rootView.findViewById(R.id.menu_scores_button_friends);
			if (local != null) {
				slideCue.addView(local);
			}
			local = rootView.findViewById(R.id.menu_scores_button_everyone);
			if (local != null) {
				slideCue.addView(local);
			}
			local = rootView.findViewById(R.id.menu_scores_button_daily);
			if (local != null) {
				slideCue.addView(local);
			}
			local = rootView.findViewById(R.id.menu_scores_button_weekly);
			if (local != null) {
				slideCue.addView(local);
			}
			local = rootView.findViewById(R.id.menu_scores_button_monthly);
			if (local != null) {
				slideCue.addView(local);
			}
			local = rootView.findViewById(R.id.menu_scores_button_forever);
			if (local != null) {
				slideCue.addView(local);
			}
			root.addCue(slideCue);
		}
	}
	
	/**
	 * A message id of 0 hides the message view instead of setting text. In both cases the list is
	 * hidden, so a caller that wants the list must show it afterwards.
	 */
	private void showMessage(View rootView, int message) {
		TextView messageView = (TextView)rootView.findViewById(R.id.menu_scores_message);
		if (message == 0) {
			messageView.setVisibility(View.INVISIBLE);
		} else {
			messageView.setText(message);
			messageView.setVisibility(View.VISIBLE);
		}
		rootView.findViewById(R.id.menu_scores_list).setVisibility(View.INVISIBLE);
	}
	
	private void setTitleText(View rootView, int id)
	{
		String interval = Global.context.getString(id);
		String mode = Global.context.getString(CanabaltGlobal.gameType.name);
		// For example, interval text "A", mode text "B" and two active players give "A: B (2P)";
		// with one player the suffix is empty.
		String title = String.format("%s: %s%s", interval, mode, (CanabaltGlobal.playersActive > 1 ? " (2P)" : ""));
		TextView view = (TextView)rootView.findViewById(R.id.menu_sub_title);
		view.setText(title);
	}
}
