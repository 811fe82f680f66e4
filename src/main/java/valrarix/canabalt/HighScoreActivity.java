/*
 * Shows a high-score screen with five period tabs, a title, a loading label, a two-part error
 * label and a score list. Each tab's click listener receives this activity. A show method resets
 * every tab, makes only its own tab unclickable, sets the title and calls loadScores. loadScores
 * hides the error, shows the loading label and passes the period and this activity to ScoreLoader.
 * onScoresLoaded, which overrides the listener interface, hides the loading label and then either
 * fills the list through ScoreAdapter or shows the error pair.
 */
package valrarix.canabalt;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class HighScoreActivity extends Activity implements
		MenuActionListener {
	/**
	 * Static, so every instance shares it; each onCreate loads the font again and overwrites it.
	 */
	static Typeface typeface = null;

	TextView titleText;

	private TextView loadingText;
	private TextView connectionErrorText;
	private TextView connectionErrorShadowText;

	Button localButton;
	Button dailyButton;
	Button weeklyButton;
	Button monthlyButton;
	Button everButton;

	private Button backButton;

	private ListView scoresList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.highscores);

		// The font has to be loaded before the text views below are bound, because each of them is
		// given it as soon as it is found.
		typeface = Typeface.createFromAsset(this.getAssets(), "fonts/Flixel.ttf");

		titleText = (TextView) this.findViewById(R.id.scores_title);
		titleText.setTypeface(typeface);

		loadingText = (TextView) this.findViewById(R.id.scores_loading);
		loadingText.setTypeface(typeface);

		connectionErrorText = (TextView) this.findViewById(R.id.scores_connection_error);
		connectionErrorText.setTypeface(typeface);

		connectionErrorShadowText = (TextView) this.findViewById(R.id.scores_connection_error_shadow);
		connectionErrorShadowText.setTypeface(typeface);

		localButton = (Button) findViewById(R.id.scores_local);
		localButton.setOnClickListener(new LocalClickListener(this));

		dailyButton = (Button) findViewById(R.id.scores_daily);
		dailyButton.setOnClickListener(new DailyClickListener(this));

		weeklyButton = (Button) findViewById(R.id.scores_weekly);
		weeklyButton.setOnClickListener(new WeeklyClickListener(this));

		monthlyButton = (Button) findViewById(R.id.scores_monthly);
		monthlyButton.setOnClickListener(new MonthlyClickListener(this));

		everButton = (Button) findViewById(R.id.scores_ever);
		everButton.setOnClickListener(new EverClickListener(this));

		backButton = (Button) findViewById(R.id.scores_back);
		backButton.setOnClickListener(new BackClickListener(this));

		scoresList = (ListView) findViewById(R.id.scores_list);

		// Runs last because it reads the button and title fields and, through loadScores, the
		// loading and error views, all of which must already be bound.
		initTabs();
	}

	private void loadScores(ScorePeriod period) {
		// Clears the error from a failed earlier request so that it never shows at the same time
		// as the loading label.
		setErrorVisible(false);
		setLoadingVisible(true);

		ScoreLoader.load(this, period);
	}

	/**
	 * The error text and its shadow always switch together; INVISIBLE keeps their layout space, so
	 * the list does not shift when they appear.
	 */
	private void setErrorVisible(boolean visible) {
		if (visible) {
			connectionErrorText.setVisibility(View.VISIBLE);
			connectionErrorShadowText.setVisibility(View.VISIBLE);
		} else {
			connectionErrorText.setVisibility(View.INVISIBLE);
			connectionErrorShadowText.setVisibility(View.INVISIBLE);
		}
	}

	private void setLoadingVisible(boolean loadingVisible) {
		if (loadingVisible) {
			loadingText.setVisibility(View.VISIBLE);
		} else {
			loadingText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Opening state: the local tab is unclickable, the local title is set, and the LOCAL period is
	 * loaded.
	 */
	final void initTabs() {
		// Every show method repeats these same five resets, so adding a tab means changing
		// onCreate and all five methods.
		localButton.setBackgroundResource(R.drawable.high_scores_local);
		dailyButton.setBackgroundResource(R.drawable.high_scores_daily);
		weeklyButton.setBackgroundResource(R.drawable.high_scores_weekly);
		monthlyButton.setBackgroundResource(R.drawable.high_scores_monthly);
		everButton.setBackgroundResource(R.drawable.high_scores_forever);

		// The tab being shown is the only one that cannot be clicked, so its listener cannot fire
		// again for the period already on screen.
		localButton.setClickable(false);
		dailyButton.setClickable(true);
		weeklyButton.setClickable(true);
		monthlyButton.setClickable(true);
		everButton.setClickable(true);

		titleText.setText(R.string.score_title_local);

		loadScores(ScorePeriod.LOCAL);
	}

	/**
	 * Same steps as initTabs; only the disabled tab, the title string and the period differ.
	 */
	final void showDailyScores() {
		localButton.setBackgroundResource(R.drawable.high_scores_local);
		dailyButton.setBackgroundResource(R.drawable.high_scores_daily);
		weeklyButton.setBackgroundResource(R.drawable.high_scores_weekly);
		monthlyButton.setBackgroundResource(R.drawable.high_scores_monthly);
		everButton.setBackgroundResource(R.drawable.high_scores_forever);

		localButton.setClickable(true);
		dailyButton.setClickable(false);
		weeklyButton.setClickable(true);
		monthlyButton.setClickable(true);
		everButton.setClickable(true);

		titleText.setText(R.string.score_title_daily);

		loadScores(ScorePeriod.DAILY);
	}

	final void showWeeklyScores() {
		localButton.setBackgroundResource(R.drawable.high_scores_local);
		dailyButton.setBackgroundResource(R.drawable.high_scores_daily);
		weeklyButton.setBackgroundResource(R.drawable.high_scores_weekly);
		monthlyButton.setBackgroundResource(R.drawable.high_scores_monthly);
		everButton.setBackgroundResource(R.drawable.high_scores_forever);

		localButton.setClickable(true);
		dailyButton.setClickable(true);
		weeklyButton.setClickable(false);
		monthlyButton.setClickable(true);
		everButton.setClickable(true);

		titleText.setText(R.string.score_title_weekly);

		loadScores(ScorePeriod.WEEKLY);
	}

	final void showMonthlyScores() {
		localButton.setBackgroundResource(R.drawable.high_scores_local);
		dailyButton.setBackgroundResource(R.drawable.high_scores_daily);
		weeklyButton.setBackgroundResource(R.drawable.high_scores_weekly);
		monthlyButton.setBackgroundResource(R.drawable.high_scores_monthly);
		everButton.setBackgroundResource(R.drawable.high_scores_forever);

		localButton.setClickable(true);
		dailyButton.setClickable(true);
		weeklyButton.setClickable(true);
		monthlyButton.setClickable(false);
		everButton.setClickable(true);

		titleText.setText(R.string.score_title_monthly);

		loadScores(ScorePeriod.MONTHLY);
	}

	final void showEverScores() {
		localButton.setBackgroundResource(R.drawable.high_scores_local);
		dailyButton.setBackgroundResource(R.drawable.high_scores_daily);
		weeklyButton.setBackgroundResource(R.drawable.high_scores_weekly);
		monthlyButton.setBackgroundResource(R.drawable.high_scores_monthly);
		everButton.setBackgroundResource(R.drawable.high_scores_forever);

		localButton.setClickable(true);
		dailyButton.setClickable(true);
		weeklyButton.setClickable(true);
		monthlyButton.setClickable(true);
		everButton.setClickable(false);

		titleText.setText(R.string.score_title_ever);

		// The ever tab maps to ScorePeriod.ALL_TIME, not to a period with a matching name.
		loadScores(ScorePeriod.ALL_TIME);
	}

	@Override
	public final void onScoresLoaded(int error, ScoreEntry[] entries) {
		// The loading label is hidden first, whatever the outcome.
		setLoadingVisible(false);

		// Success needs both a zero error and a non-null array. An empty array passes and shows an
		// empty list. A null array with error 0 takes the error branch and logs "Error 0".
		if (error == 0 && entries != null) {
			// new ArrayList copies the fixed-size list from Arrays.asList, so the adapter receives
			// a growable list that the caller's array does not back.
			ScoreAdapter adapter = new ScoreAdapter(this, this,
					new ArrayList<ScoreEntry>(Arrays.asList(entries)));
			scoresList.setAdapter(adapter);
		} else {
			// On failure the adapter is not replaced, so the list from an earlier load stays
			// visible under the error text.
			Log.w("Canabalt", "Could not connect to server.  Error " + error + ".");
			setErrorVisible(true);
		}
	}
}
