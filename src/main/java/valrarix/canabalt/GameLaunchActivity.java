/*
 * Runs the title screen: an optional headphones intro panel, then a title menu with sliding
 * sub-screens for scores, options, and an about page reached from options. onCreate looks up the
 * views and attaches listener objects that call back into this activity. It also restores volumes,
 * music track, HD and vibration flags from the "ApplicationPrefs" file into the static GameEngine
 * and GameSettings state. The ready flag blocks play, the profile picker and the entry into each
 * sub-screen until the intro finishes or is skipped. menuState records which screen is showing, so
 * the back key can undo the last slide. Score lists are requested through ScoreLoader and
 * displayed by onScoresLoaded, while onStart and onStop pair receiver registration with starting
 * and stopping the title music.
 */
package valrarix.canabalt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import valrarix.canabalt.engine.GameEngine;

import java.util.ArrayList;
import java.util.Arrays;

public class GameLaunchActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener, MenuActionListener {
	ImageView headphonesImage;
	TextView headphonesText;
	Handler handler;
	long introStartTime;
	/**
	 * These runnables are built during field initialization and each holds this activity; they
	 * only run once posted to handler, which onCreate assigns, so nothing may post them before
	 * onCreate.
	 */
	Runnable headphonesFadeTask = new HeadphonesFadeRunnable(this);
	RelativeLayout menusLayout; // shown once the intro is done
	RelativeLayout titleMenu;
	RelativeLayout titleBar; // header showing the title of the current menu screen
	TextView titleText;
	Button scoresButton;
	Button aboutButton;
	Button optionsButton;
	private Button musicButton;
	private TextView musicLabel;
	private Button agentButton;
	private RelativeLayout aboutMenu;
	private RelativeLayout optionsMenu;
	Button aboutBackButton;
	Button optionsBackButton;
	private RelativeLayout highScoresMenu;
	Button scoresBackButton;
	private ListView scoresList;
	private TextView scoresLoadingText;
	private TextView scoresErrorText;
	private TextView scoresErrorShadowText;
	private SeekBar soundSeekBar;
	private SeekBar musicSeekBar;
	private Button hdButton;
	private Button vibrationButton;
	Runnable menuSlideTask = new MenuSlideRunnable(this);
	private Button scoresLocalButton;
	private Button scoresDailyButton;
	private Button scoresWeeklyButton;
	private Button scoresMonthlyButton;
	private Button scoresEverButton;
	/**
	 * The receiver is registered in onStart and unregistered in onStop, so broadcasts matching the
	 * custom action are received only while the activity is started.
	 */
	private final ScoresLoadedReceiver scoresLoadedReceiver = new ScoresLoadedReceiver(this);
	private final IntentFilter scoresLoadedFilter = new IntentFilter("valrarix.canabalt.ACTION_LOADED");
	/**
	 * Although static, it is reset to true at the start of every onCreate before the intent extra
	 * is read, so no value carries over from an earlier instance.
	 */
	private static boolean showIntro = true;
	Runnable introTimeoutTask = new IntroTimeoutRunnable(this);
	/**
	 * Set just before the gameplay activity is started and cleared again in onResume; onStop reads
	 * it to skip stopping the music during that hand-off.
	 */
	private boolean resumed = false;
	/**
	 * The same receiver object is registered in onStart for both the screen-on and the screen-off
	 * action.
	 */
	private final ScreenStateReceiver screenStateReceiver = new ScreenStateReceiver(this);

	/**
	 * The engine volume changes only when unmuting is true; with false the call has no effect at
	 * all.
	 */
	public static void applyMusicVolume(int volume, boolean unmuting) {
		if (unmuting) {
			GameEngine.audio.setVolume(volume);
		}
	}

	/**
	 * Posting menuSlideTask after the slide-down animation's own duration makes the follow-up step
	 * start when the slide ends, and it stays in step if the animation resource's length is
	 * changed.
	 */
	static void showMenus(GameLaunchActivity activity) {
		activity.menusLayout.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.translate_down);
		activity.menusLayout.startAnimation(animation);
		activity.handler.postDelayed(activity.menuSlideTask, animation.getDuration());
	}

	/**
	 * The text is set before the bar is revealed, so the 700 ms entry animation never shows the
	 * previous screen's title.
	 */
	static void showTitleBar(GameLaunchActivity activity, int titleResId) {
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.enter_top);
		animation.setDuration(700L);
		activity.titleText.setText(titleResId);
		activity.titleBar.setVisibility(View.VISIBLE);
		activity.titleBar.startAnimation(animation);
	}

	static void selectScores(GameLaunchActivity activity, ScorePeriod scorePeriod) {
		activity.selectScoreType(scorePeriod);
	}

	/**
	 * Exactly the tab for the requested period is disabled and the other four enabled, so the
	 * active period can't be requested again by a click; for DAILY, the local, weekly, monthly and
	 * all-time tabs stay usable.
	 */
	private void selectScoreType(ScorePeriod scorePeriod) {
		boolean localEnabled = scorePeriod != ScorePeriod.LOCAL;
		boolean dailyEnabled = scorePeriod != ScorePeriod.DAILY;
		boolean weeklyEnabled = scorePeriod != ScorePeriod.WEEKLY;
		boolean monthlyEnabled = scorePeriod != ScorePeriod.MONTHLY;
		boolean everEnabled = scorePeriod != ScorePeriod.ALL_TIME;
		
		scoresLocalButton.setClickable(localEnabled);
		scoresLocalButton.setEnabled(localEnabled);
		scoresDailyButton.setClickable(dailyEnabled);
		scoresDailyButton.setEnabled(dailyEnabled);
		scoresWeeklyButton.setClickable(weeklyEnabled);
		scoresWeeklyButton.setEnabled(weeklyEnabled);
		scoresMonthlyButton.setClickable(monthlyEnabled);
		scoresMonthlyButton.setEnabled(monthlyEnabled);
		scoresEverButton.setClickable(everEnabled);
		scoresEverButton.setEnabled(everEnabled);
		
		// Any period not listed leaves the header text unchanged.
		if (scorePeriod == ScorePeriod.LOCAL)
			titleText.setText(R.string.score_title_local);
		else if (scorePeriod == ScorePeriod.DAILY)
			titleText.setText(R.string.score_title_daily);
		else if (scorePeriod == ScorePeriod.WEEKLY)
			titleText.setText(R.string.score_title_weekly);
		else if (scorePeriod == ScorePeriod.MONTHLY)
			titleText.setText(R.string.score_title_monthly);
		else if (scorePeriod == ScorePeriod.ALL_TIME)
			titleText.setText(R.string.score_title_ever);
		
		// Hide the score panel and show the loading panel.
		setScoresListVisible(false);
		// An error left from an earlier load is hidden too, so only the loading label shows until
		// onScoresLoaded chooses between list and error.
		setScoresErrorVisible(false);
		setScoresLoadingVisible(true);
		
		// Nothing is read back here; the panels change again only when onScoresLoaded runs.
		ScoreLoader.load(this, scorePeriod);
	}

	/**
	 * INVISIBLE instead of GONE keeps the list's layout space reserved while it is hidden.
	 */
	private void setScoresListVisible(boolean visible) {
		if (visible) {
			scoresList.setVisibility(View.VISIBLE);
		}
		else {
			scoresList.setVisibility(View.INVISIBLE);
		}
	}

	// Saves the sound volume when a left/right key is released on the sound seek bar.
	static boolean onSoundSeekBarKey(GameLaunchActivity activity, int keyCode, KeyEvent event) {
		// Only the release of a left or right D-pad key saves, so a held key that repeats presses
		// does not write preferences on every step; returning false leaves the event unconsumed,
		// so the seek bar still handles it and moves.
		if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
			activity.saveSoundVolume();
		}
		return false;
	}

	/**
	 * The duration overrides the length from the animation resource; callers pass 700 when
	 * returning to the title menu and 300 for moves between options and about.
	 */
	private void hideTitleBar(int duration) {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.exit_top);
		animation.setDuration(duration);
		titleBar.startAnimation(animation);
		titleBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * A new TitleMenuShownRunnable is created on each call and posted for when the fade-in's
	 * duration has passed; unlike the task fields, it is not reused.
	 */
	static void showTitleMenu(GameLaunchActivity activity) {
		activity.titleMenu.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
		activity.titleMenu.startAnimation(animation);
		activity.handler.postDelayed(new TitleMenuShownRunnable(activity), animation.getDuration());
	}

	private void setScoresLoadingVisible(boolean visible) {
		if (visible) {
			scoresLoadingText.setVisibility(View.VISIBLE);
		}
		else {
			scoresLoadingText.setVisibility(View.INVISIBLE);
		}
	}

	// Saves the music volume when a left/right key is released on the music seek bar.
	static boolean onMusicSeekBarKey(GameLaunchActivity activity, int keyCode, KeyEvent event) {
		// Same key rule as the sound handler, but it only stores the music value through
		// saveMusicVolume.
		if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
			activity.saveMusicVolume();
		}
		return false;
	}

	/**
	 * The same string resource goes to the label and its shadow copy, so the two layers can't show
	 * different messages.
	 */
	private void showScoresError(int resId) {
		setScoresErrorVisible(true);
		scoresErrorText.setText(resId);
		scoresErrorShadowText.setText(resId);
	}

	/**
	 * One fade-out animation object drives both the image and its text, and headphonesFadeTask is
	 * posted for when that fade's duration has elapsed.
	 */
	static void hideHeadphones(GameLaunchActivity activity) {
		Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
		activity.headphonesImage.startAnimation(animation);
		activity.headphonesImage.setVisibility(View.INVISIBLE);
		activity.headphonesText.startAnimation(animation);
		activity.headphonesText.setVisibility(View.INVISIBLE);
		activity.handler.postDelayed(activity.headphonesFadeTask, animation.getDuration());
	}

	private void setScoresErrorVisible(boolean visible) {
		if (visible) {
			scoresErrorText.setVisibility(View.VISIBLE);
			scoresErrorShadowText.setVisibility(View.VISIBLE);
		}
		else {
			scoresErrorText.setVisibility(View.INVISIBLE);
			scoresErrorShadowText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Only the music button and its now-playing label are affected; the main menu buttons keep
	 * their visibility.
	 */
	final void setTitleButtonsVisible(boolean visible) {
		int visibility = visible? View.VISIBLE : View.INVISIBLE;
		musicButton.setVisibility(visibility);
		musicLabel.setVisibility(visibility);
	}

	private void setVibrationChecked(boolean checked) {
		// The checkbox state is shown only by swapping the button background between the on and
		// off drawables.
		vibrationButton.setBackgroundResource(checked ? R.drawable.pixel_checkbox_button_on : R.drawable.pixel_checkbox_button_off);
	}

	// Switches to the next of the three title music tracks and plays it.
	static void cycleMusic(GameLaunchActivity activity) {
		// The index wraps over three tracks, so index 2 becomes (2 + 1) % 3 = 0; musicTitles must
		// have at least three entries for the lookup below.
		GameSettings.musicIndex = (GameSettings.musicIndex + 1) % 3;
		SharedPreferences.Editor ed = activity.getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE).edit();
		ed.putInt("pref_music", GameSettings.musicIndex);
		// commit writes synchronously, so the new track index is stored before playback of that
		// track's "_title" music starts.
		ed.commit();
		activity.updateMusicLabel();
		GameEngine.audio.playMusic(GameSettings.musicTitles[GameSettings.musicIndex] + "_title");
	}

	private void setHdChecked(boolean checked) {
		hdButton.setBackgroundResource(checked ? R.drawable.pixel_checkbox_button_on : R.drawable.pixel_checkbox_button_off);
	}

	static void setReady(GameLaunchActivity activity) {
		activity.ready = true;
	}

	static void showTitleButtons(GameLaunchActivity activity) {
		activity.setTitleButtonsVisible(true);
	}

	/**
	 * Reads the agent name from the ProfileManager singleton, so ProfileManager.init must have run
	 * first, as onCreate does.
	 */
	private void updateAgentName() {
		agentButton.setText(ProfileManager.getInstance().agentName);
	}

	final void showAgentButton() {
		// Both checks matter: the first avoids replaying the entry animation on a button already
		// shown, and the second keeps it hidden during the intro and while a sub-screen has
		// replaced the title menu.
		if (agentButton.getVisibility() == View.INVISIBLE && titleMenu.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.enter_top);
			animation.setDuration(300L);
			agentButton.setVisibility(View.VISIBLE);
			agentButton.startAnimation(animation);
		}
	}

	private void hideAgentButton() {
		// Only a visible button is animated out, so repeated calls, for example on focus loss
		// after the profile picker opened, do not replay the exit.
		if (agentButton.getVisibility() == View.VISIBLE) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.exit_top);
			animation.setDuration(300L);
			agentButton.startAnimation(animation);
			agentButton.setVisibility(View.INVISIBLE);
		}
	}

	final void updateMusicLabel() {
		// An index outside 0 to 2 leaves the previous label text in place.
		if (GameSettings.musicIndex == 0)
			musicLabel.setText(R.string.nowplaying_machrunner);
		else if (GameSettings.musicIndex == 1)
			musicLabel.setText(R.string.nowplaying_run);
		else if (GameSettings.musicIndex == 2)
			musicLabel.setText(R.string.nowplaying_daringescape);
	}

	final void saveSoundVolume() {
		// The value is read from the seek bar itself, so both the drag path and the key-release
		// path save the same current progress.
		int volume = soundSeekBar.getProgress();
		SharedPreferences prefs = getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("sound_volume", volume);
		ed.commit();
		// The live engine volume changes only after the preference is committed, so the stored and
		// active values match.
		GameEngine.screen.setSoundVolume(volume);

		int handle = GameEngine.screen.findWindow("window2");
		GameEngine.screen.closeWindow(handle);
		handle = GameEngine.screen.findWindow("window1");
		GameEngine.screen.closeWindow(handle);
		GameEngine.screen.applyChanges();
	}

	final void saveMusicVolume() {
		// The value is only persisted; the engine audio volume is not changed here.
		int volume = musicSeekBar.getProgress();
		SharedPreferences prefs = getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("music_volume", volume);
		ed.commit();
	}

	public final void startGame() {
		// Ignored until the intro has finished or been skipped.
		if (!ready) return;

		final View v = findViewById(R.id.Main);
		// The aspect ratio comes from the root view's measured size; for an 800 by 480 view it is
		// 800 / 480 ≈ 1.667.
		float aspect = (float)v.getWidth() / v.getHeight();
		
		// With that aspect the world width is 320 × 1.667 ≈ 533.3 units.
		GameEngine.screenWidth = 320.0F * aspect;
		GameEngine.camera.setAspect(aspect);
		
		// A swipe threshold of 50 world units is converted to pixels: 50 / 533.3 × 800 = 75 px,
		// and the height ratio is 480 × 0.15625 = 75 px as well.
		GameSettings.swipeDistance = 50.0F / GameEngine.screenWidth * v.getWidth();
		GameSettings.swipeHeightRatio = v.getHeight() * 0.15625F;
		
		// Set before the new activity starts, so the onStop that follows keeps the title music
		// playing.
		resumed = true;
		
		startActivity(new Intent(this, GamePlayActivity.class));
	}

	public final void showRingtoneDialog(int track) {
		String ringtoneFileName;
		String ringtoneText;
		int notificationNameResId;
		int resId;
		// Track numbers match the music index order used by updateMusicLabel; any other value
		// returns without showing a dialog.
		switch (track) {
		case 0:
			ringtoneText = getString(R.string.ringtone_machrunner);
			ringtoneFileName = "canabalt-machrunner.mp3";
			notificationNameResId = R.string.ringtone_machrunner_displayname;
			resId = R.raw.machrunner;
			break;
		case 1:
			ringtoneText = "Canabalt - " + getString(R.string.ringtone_run);
			ringtoneFileName = "canabalt-run.mp3";
			notificationNameResId = R.string.ringtone_run_displayname;
			resId = R.raw.run;
			break;
		case 2:
			ringtoneText = getString(R.string.ringtone_daringescape);
			ringtoneFileName = "canabalt-daringescape.mp3";
			notificationNameResId = R.string.ringtone_daringescape_displayname;
			resId = R.raw.daringescape;
			break;
		default:
			return;
		}
		
		// The dialog can't be cancelled, so back or an outside tap won't close it; only the
		// positive listener, which gets the file name, raw resource and display-name id, or the
		// negative listener ends it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The placeholder is replaced with a plain string replace, not format, so every literal
		// "%s" in the message takes the track text.
		builder.setMessage(getString(R.string.options_ringtone_install).replace("%s", ringtoneText))
		       .setCancelable(false)
		       .setPositiveButton("确定", new RingtoneInstallListener(this, this, ringtoneFileName, resId, notificationNameResId))
		       .setNegativeButton("取消", new RingtoneCancelListener(this));
		AlertDialog installPrompt = builder.create();
		installPrompt.show();
	}

	@Override public final void onScoresLoaded(int error, ScoreEntry[] scores) {
		// The loading label is hidden on every outcome before one of the branches below decides
		// what to show.
		setScoresLoadingVisible(false);

		// An empty array always shows the no-data message, whatever the error code; anything else
		// that fails is logged and shown as a connection error. For example, error 0 with zero
		// entries gives no data, error 5 with null scores gives a connection error, and error 5
		// with three entries also gives a connection error.
		if (error != 0 || scores == null || scores.length <= 0) {
			if (scores != null && scores.length == 0) {
				showScoresError(R.string.score_no_data);
			}
			else {
				Log.w("Canabalt", "Could not connect to server.  Error " + error + ".");
				showScoresError(R.string.connection_error);
			}
		}
		else {
			// The array is copied into a resizable list for the adapter, and a new adapter
			// replaces any earlier one on each successful load.
			final ArrayList<ScoreEntry> scoreList = new ArrayList<ScoreEntry>(Arrays.asList(scores));
			ScoreListAdapter scoreListAdapter = new ScoreListAdapter(this, this, scoreList);
			scoresList.setAdapter(scoreListAdapter);
			setScoresListVisible(true);
		}
	}

	public final void showProfilePicker() {
		if (!ready) return;
		Intent profilePickerIntent = new Intent(this, ProfilePickerActivity.class);
		startActivity(profilePickerIntent);
		// The agent button is hidden because the profile picker covers this screen.
		hideAgentButton();
	}

	/**
	 * Moves from the title menu to scores: title slides out left, scores slides in from the right,
	 * and a ScoresSlideOutRunnable follows 300 ms later.
	 */
	public final void showScores() {
		// scores        
		if (!ready) return;
		GameEngine.logEvent("View/Scores");
		// The scores and scores-back buttons are made non-clickable so a second tap can't start
		// another transition; none of the methods here makes them clickable again.
		scoresButton.setClickable(false);
		scoresBackButton.setClickable(false);
		setTitleButtonsVisible(false);
		Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.exit_left);
		titleMenu.startAnimation(animation1);
		highScoresMenu.setVisibility(View.VISIBLE);
		Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.enter_right);
		highScoresMenu.startAnimation(animation2);
		titleMenu.setVisibility(View.INVISIBLE);
		hideAgentButton();
		handler.postDelayed(new ScoresSlideOutRunnable(this), 300L);
		menuState = MENU_SCORES;
		// The screen always opens on the local tab and starts a fresh load each time.
		selectScoreType(ScorePeriod.LOCAL);
	}

	/**
	 * Reverses showScores; the ScoresReturnRunnable is posted at 1200 ms, after the 700 ms
	 * title-bar exit, and menuState goes back to the title so back then leaves normally.
	 */
	public final void hideScores() {
		// scores return backbutton
		scoresButton.setClickable(false);
		aboutButton.setClickable(false);
		optionsButton.setClickable(false);
		scoresBackButton.setClickable(false);
		highScoresMenu.setVisibility(View.VISIBLE);
		Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.exit_right);
		highScoresMenu.startAnimation(animation1);
		titleMenu.setVisibility(View.VISIBLE);
		Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.enter_left);
		titleMenu.startAnimation(animation2);
		highScoresMenu.setVisibility(View.INVISIBLE);
		handler.postDelayed(new ScoresReturnRunnable(this), 1200L);
		hideTitleBar(700);
		showAgentButton();
		menuState = MENU_TITLE;
	}

	/**
	 * Entered from the options screen, not the title menu: options slides out left while about
	 * slides in from the right, followed by runnables at 300 ms and 1000 ms.
	 */
	public final void showAbout() {
		// about
		if (!ready) return;
		GameEngine.logEvent("View/About");
		aboutButton.setClickable(false);
		aboutBackButton.setClickable(false);
		optionsBackButton.setClickable(false);
		Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.exit_left);
		optionsMenu.startAnimation(animation1);
		aboutMenu.setVisibility(View.VISIBLE);
		Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.enter_right);
		aboutMenu.startAnimation(animation2);
		optionsMenu.setVisibility(View.INVISIBLE);
		hideTitleBar(300);
		handler.postDelayed(new AboutSlideRunnable(this), 300);
		handler.postDelayed(new AboutSettleRunnable(this), 1000);
		menuState = MENU_ABOUT;
	}

	/**
	 * Back from about returns to options, which is why menuState becomes MENU_OPTIONS rather than
	 * MENU_TITLE.
	 */
	public final void hideAbout() {
		// about return backbutton
		aboutButton.setClickable(false);
		aboutBackButton.setClickable(false);
		optionsBackButton.setClickable(false);
		aboutMenu.setVisibility(View.VISIBLE);
		Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.exit_right);
		aboutMenu.startAnimation(animation1);
		optionsMenu.setVisibility(View.VISIBLE);
		Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.enter_left);
		optionsMenu.startAnimation(animation2);
		aboutMenu.setVisibility(View.INVISIBLE);
		handler.postDelayed(new AboutReturnRunnable(this), 1200L);
		hideTitleBar(300);
		handler.postDelayed(new AboutHideRunnable(this), 300);
		menuState = MENU_OPTIONS;
	}

	/**
	 * Moves from the title menu to options with the same slide and timing pattern as showAbout,
	 * hiding the music controls and agent button that belong to the title menu.
	 */
	public final void showOptions() {
		// options
		if (!ready) return;
		GameEngine.logEvent("View/Options");
		aboutButton.setClickable(false);
		optionsButton.setClickable(false);
		optionsBackButton.setClickable(false);
		setTitleButtonsVisible(false);
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.exit_left);
		titleMenu.startAnimation(animation);
		optionsMenu.setVisibility(View.VISIBLE);
		Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.enter_right);
		optionsMenu.startAnimation(animation1);
		titleMenu.setVisibility(View.INVISIBLE);
		hideAgentButton();
		handler.postDelayed(new OptionsSlideRunnable(this), 300);
		handler.postDelayed(new OptionsSettleRunnable(this), 1000);
		menuState = MENU_OPTIONS;
	}

	/**
	 * Reverses showOptions; the agent button is shown again as soon as the title menu becomes
	 * visible.
	 */
	public final void hideOptions() {
		// options return backbutton
		scoresButton.setClickable(false);
		aboutButton.setClickable(false);
		optionsButton.setClickable(false);
		optionsBackButton.setClickable(false);
		optionsMenu.setVisibility(View.VISIBLE);
		Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.exit_right);
		optionsMenu.startAnimation(animation1);
		titleMenu.setVisibility(View.VISIBLE);
		Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.enter_left);
		titleMenu.startAnimation(animation2);
		optionsMenu.setVisibility(View.INVISIBLE);
		handler.postDelayed(new OptionsReturnRunnable(this), 1200L);
		hideTitleBar(700);
		showAgentButton();
		menuState = MENU_TITLE;
	}

	public final void onSoundVolumeChanged() {
		// sound volume seeker
		saveSoundVolume();
	}

	public final void onMusicVolumeChanged() {
		// music volume seeker
		saveMusicVolume();
	}

	public final void toggleVibration() {
		// vibration toggle
		SharedPreferences prefs = getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);
		// The stored value defaults to true, so the first toggle on a fresh install turns
		// vibration off.
		boolean vibrationEnabled = !prefs.getBoolean("vibration", true);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("vibration", vibrationEnabled);
		prefsEditor.commit();
		GameEngine.vibrationEnabled = vibrationEnabled;
		// A 60 ms pulse gives feedback right after the engine flag is updated.
		GameEngine.vibrate(60L);
		// vibrationButton is only assigned when the device supports vibration, and otherwise its
		// whole row is hidden, so this runs only through that button.
		setVibrationChecked(vibrationEnabled);
	}

	public final void toggleHdGraphics() {
		// HD graphics toggle
		SharedPreferences prefs = getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);
		// Default true as well, so a first toggle turns HD graphics off.
		boolean hdEnabled = !prefs.getBoolean("pref_hdgraphics", true);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putBoolean("pref_hdgraphics", hdEnabled);
		// Committing this key also fires onSharedPreferenceChanged on this activity, which sets
		// the checkbox from the stored value.
		prefsEditor.commit();
		GameEngine.setHdGraphics(hdEnabled);
		setHdChecked(hdEnabled);
	}

	@Override public void onBackPressed() {
		// Each sub-screen state runs its own hide method, so back undoes exactly one slide; the
		// title state and any unknown value fall through to the default back behaviour.
		switch (menuState) {
			case MENU_TITLE:
				super.onBackPressed();
				break;
			case MENU_ABOUT:
				hideAbout();
				break;
			case MENU_SCORES:
				hideScores();
				break;
			case MENU_OPTIONS:
				hideOptions();
				break;
			default:
				super.onBackPressed();
				break;
		}
	}
	
	/**
	 * Possible values of menuState; every show and hide method sets one of them so that back knows
	 * which screen is showing.
	 */
	private static final int MENU_TITLE = 0;
	private static final int MENU_SCORES = 1;
	private static final int MENU_ABOUT = 2;
	private static final int MENU_OPTIONS = 3;
	
	private int menuState = MENU_TITLE;

	/**
	 * False until the intro ends through setReady or is skipped in onCreate; the navigation
	 * methods return early while it is false.
	 */
	boolean ready = false;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.title_screen);
		
		final SharedPreferences applicationPrefs = getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);
		// Registered on the same preference file that the toggles commit to, so those commits call
		// back into onSharedPreferenceChanged.
		applicationPrefs.registerOnSharedPreferenceChangeListener(this);

		handler = new Handler();

		headphonesImage = (ImageView)findViewById(R.id.headphones);
		headphonesText = (TextView)findViewById(R.id.headphones_text);
		// The subwoofer variant swaps the intro picture and text and, further down, hides the
		// ringtone row.
		if (GameSettings.isSubwoofer) {
			headphonesImage.setImageResource(R.drawable.subwoofer);
			headphonesText.setText(R.string.subwoofer_text);
		}
		menusLayout = (RelativeLayout)findViewById(R.id.menus);
		menusLayout.setVisibility(View.INVISIBLE);

		titleMenu = (RelativeLayout)findViewById(R.id.title_menu);
		titleMenu.setVisibility(View.INVISIBLE);

		// Play button
		final Button buttonPlay = (Button)findViewById(R.id.play_button);
		buttonPlay.setOnClickListener(new PlayButtonListener(this));
		// Initial focus on Play lets D-pad devices act on the menu right away.
		buttonPlay.requestFocus();

		// Scores button
		scoresButton = (Button)findViewById(R.id.scores_button);
		scoresButton.setOnClickListener(new ScoresButtonListener(this));

		// About button
		aboutButton = (Button)findViewById(R.id.about_button);
		aboutButton.setOnClickListener(new AboutButtonListener(this));

		// Options button
		optionsButton = (Button)findViewById(R.id.options_button);
		optionsButton.setOnClickListener(new OptionsButtonListener(this));

		// Music button
		musicButton = (Button)findViewById(R.id.music_button);
		musicButton.setOnClickListener(new MusicButtonListener(this));

		// Music label
		musicLabel = (TextView)findViewById(R.id.music_label);
		final SharedPreferences musicPrefs = getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);
		// Without a saved choice the track at index 1 is used.
		GameSettings.musicIndex = musicPrefs.getInt("pref_music", 1);
		updateMusicLabel();

		// Title header
		titleBar = (RelativeLayout)findViewById(R.id.title_bar);
		titleBar.setVisibility(View.INVISIBLE);

		// Title text
		titleText = (TextView)findViewById(R.id.title);

		// Agent button
		agentButton = (Button)findViewById(R.id.agent_button);
		agentButton.setOnClickListener(new AgentButtonListener(this));
		agentButton.setVisibility(View.INVISIBLE);
		// Initialised with the application context before updateAgentName, which reads from the
		// instance.
		ProfileManager.init(GameLaunchActivity.this.getApplicationContext());
		updateAgentName();
		ServiceInitializer.init(getApplicationContext());

		// High scores menu
		highScoresMenu = (RelativeLayout)findViewById(R.id.high_scores_menu);
		highScoresMenu.setVisibility(View.INVISIBLE);

		// High scores list
		scoresList = (ListView)findViewById(R.id.scores_list);

		// Show local scores, or scores for the past day.
		scoresLocalButton = (Button)findViewById(R.id.scores_local);
		scoresLocalButton.setOnClickListener(new ScoresLocalListener(this));
		scoresDailyButton = (Button)findViewById(R.id.scores_daily);
		scoresDailyButton.setOnClickListener(new ScoresDailyListener(this));

		// Show scores for the past week.
		scoresWeeklyButton = (Button)findViewById(R.id.scores_weekly);
		scoresWeeklyButton.setOnClickListener(new ScoresWeeklyListener(this));

		// Show scores for the past month.
		scoresMonthlyButton = (Button)findViewById(R.id.scores_monthly);
		scoresMonthlyButton.setOnClickListener(new ScoresMonthlyListener(this));

		// Show all scores.
		scoresEverButton = (Button)findViewById(R.id.scores_ever);
		scoresEverButton.setOnClickListener(new ScoresEverListener(this));

		// Back button
		scoresBackButton = (Button)findViewById(R.id.scores_back);
		scoresBackButton.setOnClickListener(new ScoresBackListener(this));

		// Loading text view
		scoresLoadingText = (TextView)findViewById(R.id.scores_loading);

		// Error text view
		scoresErrorText = (TextView)findViewById(R.id.scores_error);
		scoresErrorShadowText = (TextView)findViewById(R.id.scores_error_shadow);
		
		// About menu
		aboutMenu = (RelativeLayout)findViewById(R.id.about_menu);
		aboutMenu.setVisibility(View.INVISIBLE);

		// Back button
		aboutBackButton = (Button)findViewById(R.id.about_back);
		aboutBackButton.setOnClickListener(new AboutBackListener(this));

		// Thanks list
		// hide the thanks labels with empty names
		TextView currentThanksText;
		// Only the seventh and eighth thanks rows are checked; an empty person label is removed
		// with its reason label, and GONE frees their space.
		currentThanksText = (TextView)findViewById(R.id.about_thanks_people_07);
		if (currentThanksText.getText().equals("")) {
			currentThanksText.setVisibility(View.GONE);
			currentThanksText = (TextView)findViewById(R.id.about_thanks_reasons_07);
			currentThanksText.setVisibility(View.GONE);
		}
		currentThanksText = (TextView)findViewById(R.id.about_thanks_people_08);
		if (currentThanksText.getText().equals("")) {
			currentThanksText.setVisibility(View.GONE);
			currentThanksText = (TextView)findViewById(R.id.about_thanks_reasons_08);
			currentThanksText.setVisibility(View.GONE);
		}

		// Options menu
		optionsMenu = (RelativeLayout)findViewById(R.id.options_menu);
		optionsMenu.setVisibility(View.INVISIBLE);

		// Back button
		optionsBackButton = (Button)findViewById(R.id.options_back);
		optionsBackButton.setOnClickListener(new OptionsBackListener(this));

		// Sound volume
		soundSeekBar = (SeekBar)findViewById(R.id.options_sound_seekbar);
		soundSeekBar.setOnSeekBarChangeListener(new SoundSeekListener(this));
		soundSeekBar.setOnKeyListener(new SoundKeyListener(this));
		// Both volumes default to 100 when nothing is stored yet.
		final int soundVolume = applicationPrefs.getInt("sound_volume", 100);
		soundSeekBar.setProgress(soundVolume);

		// Music volume
		musicSeekBar = (SeekBar)findViewById(R.id.options_music_seekbar);
		musicSeekBar.setOnSeekBarChangeListener(new MusicSeekListener(this));
		musicSeekBar.setOnKeyListener(new MusicKeyListener(this));
		final int musicVolume = applicationPrefs.getInt("music_volume", 100);
		musicSeekBar.setProgress(musicVolume);
		// The saved music volume is applied to the engine at startup, before any title music is
		// played in onStart.
		GameEngine.audio.setVolume(musicVolume);

		// High definition graphics
		hdButton = (Button)findViewById(R.id.options_hd_button);
		hdButton.setOnClickListener(new HdButtonListener(this));
		setHdChecked(applicationPrefs.getBoolean("pref_hdgraphics", true));

		// Vibration
		final boolean vibrationEnabled = applicationPrefs.getBoolean("vibration", true);
		final Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		GameEngine.setVibrator(vibrator);
		GameEngine.vibrationEnabled = vibrationEnabled;
		// When vibration is unsupported the button is never looked up, so vibrationButton stays
		// null and the whole option row is removed.
		if (GameEngine.supportsVibration()) {
			vibrationButton = (Button)findViewById(R.id.options_vibration_button);
			vibrationButton.setOnClickListener(new VibrationButtonListener(this));

			setVibrationChecked(vibrationEnabled);
		}
		else {
			View vibrationLayout = findViewById(R.id.options_vibration);
			vibrationLayout.setVisibility(View.GONE);
		}

		// Ringtones
		if (GameSettings.isSubwoofer) {
			View ringtoneLayout = findViewById(R.id.options_ringtones);
			ringtoneLayout.setVisibility(View.GONE);
		}
		final Button ringtoneRun = (Button)findViewById(R.id.options_ringtones_run);
		ringtoneRun.setOnClickListener(new RunRingtoneListener(this));
		final Button ringtoneMachRunner = (Button)findViewById(R.id.options_ringtones_machrunner);
		ringtoneMachRunner.setOnClickListener(new MachRunnerRingtoneListener(this));
		final Button ringtoneDaringEscape = (Button)findViewById(R.id.options_ringtones_daringescape);
		ringtoneDaringEscape.setOnClickListener(new DaringEscapeRingtoneListener(this));
		
		// The local scores are loaded once at startup, so the scores screen already has a request
		// under way.
		selectScoreType(ScorePeriod.LOCAL);
		
		// Decide whether the headphones intro should be displayed.
		final Intent intent = getIntent();
		// The intro is shown unless the launching intent carries a ShowIntro extra set to false.
		showIntro = true;
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				showIntro = extras.getBoolean("ShowIntro", true);
			}
		}
		if (showIntro) {
			introStartTime = System.currentTimeMillis();
			// When the intro is disabled no timeout is posted, so nothing in this method makes the
			// screen ready on that path.
			if (GameSettings.introEnabled) {
				handler.postDelayed(introTimeoutTask, 2500L);
			}
		}
		else {
			// Skipping the intro shows the menus at once without animation and sets ready
			// directly.
			headphonesImage.setVisibility(View.INVISIBLE);
			headphonesText.setVisibility(View.INVISIBLE);
			menusLayout.setVisibility(View.VISIBLE);
			titleMenu.setVisibility(View.VISIBLE);
			showAgentButton();
			ready = true;
		}

		// "Game launched" event.
		GameEngine.logEvent("Launched");
	}

	@Override protected void onResume() {
		super.onResume();
		// Cleared on every return, so a later onStop that does not come from startGame stops the
		// music.
		resumed = false;
	}

	@Override public void onSharedPreferenceChanged(SharedPreferences applicationPrefs, String key) {
		// Only two keys are handled: a profile change refreshes the agent name, and an HD change
		// refreshes its checkbox; other keys are ignored.
		if (key.equals("profile_list")) {
			updateAgentName();
		}
		if (key.equals("pref_hdgraphics")) {
			setHdChecked(applicationPrefs.getBoolean("pref_hdgraphics", true));
		}
	}

	@Override public void onStart() {
		super.onStart();
		// Receivers are registered here and removed in onStop, keeping the two calls paired over
		// the visible lifetime.
		registerReceiver(scoresLoadedReceiver, scoresLoadedFilter);
		registerReceiver(screenStateReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		registerReceiver(screenStateReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		// The title variant of the current track restarts on each start, including when returning
		// from gameplay or the profile picker.
		GameEngine.audio.playMusic(GameSettings.musicTitles[GameSettings.musicIndex] + "_title");
	}

	@Override public void onStop() {
		unregisterReceiver(scoresLoadedReceiver);
		unregisterReceiver(screenStateReceiver);
		// Music keeps playing only when this stop follows startGame, since onResume clears the
		// flag on every other return.
		if (!resumed) {
			GameEngine.audio.stop();
		}
		super.onStop();
	}

	@Override public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The agent button follows window focus, so dialogs and other activities covering the
		// window hide it and regaining focus shows it again, subject to the checks in
		// showAgentButton.
		if (hasFocus)
			showAgentButton();
		else
			hideAgentButton();
	}

}
