/*
 * Options screen. onCreate reads the saved music and sound volumes from the "ApplicationPrefs"
 * preferences into two seek bars and wires the HD and vibration checkboxes. It also hides the
 * ringtone and vibration rows when they cannot be used and routes the back button's focus around
 * them. The music button cycles GameData.musicMode, saves it, applies it and refreshes the
 * now-playing label. Ringtone buttons open a confirmation dialog whose OK and Cancel listeners
 * receive this activity. The options list is shown only after the enter transition finishes and
 * hidden before the leave animation starts.
 */
package valrarix.canabalt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import valrarix.canabalt.platform.AppContext;
import valrarix.canabalt.ui.AnimationGroup;
import valrarix.canabalt.ui.CheckBox;
import valrarix.canabalt.ui.TextView;

public class MenuOptionsActivity extends BaseOptionsActivity {
	/**
	 * Only modes 0, 1 and 2 have a label; any other value leaves the text as it was.
	 */
	private void updateMusicText() {
		TextView music = (TextView)findViewById(R.id.menu_options_music_text);
		
		if(GameData.musicMode == 0)
			music.setText(R.string.nowplaying_machrunner);
		else if(1 == GameData.musicMode)
			music.setText(R.string.nowplaying_run);
		else if(2 == GameData.musicMode)
			music.setText(R.string.nowplaying_daringescape);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.menu_options; 
	}
    
    @Override
    protected void onEnterFinished(Class enterFrom) {
    	// The list is made visible before the base class handling, once the enter transition is
    	// over.
    	findViewById(R.id.menu_options_list).setVisibility(View.VISIBLE);
    	super.onEnterFinished(enterFrom);
    }

	@Override
	protected void animateOut(Class leaveTo, AnimationGroup buttonAnimations) {
		// The list is hidden before the base class builds the leave animations, so it is already
		// invisible while the buttons move out.
		findViewById(R.id.menu_options_list).setVisibility(View.INVISIBLE);
		super.animateOut(leaveTo, buttonAnimations);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	// This is the same preferences file that onMusicButtonClicked writes to; the mode 0 used
    	// there is the same value as MODE_PRIVATE.
    	SharedPreferences prefs = getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);
    	
    	// initialize seek bars
    	SeekBar music = (SeekBar)findViewById(R.id.options_music_seekbar);
    	// Each listener object handles both progress changes and key events on its bar.
    	MusicSeekListener musicListener = new MusicSeekListener(this);
    	music.setOnSeekBarChangeListener(musicListener);
    	music.setOnKeyListener(musicListener);
    	// A volume that was never saved defaults to 100.
    	int musicVolume = prefs.getInt("music_volume", 100);
    	music.setProgress(musicVolume);
    	
    	SeekBar sound = (SeekBar)findViewById(R.id.options_sound_seekbar);
    	SoundSeekListener soundListener = new SoundSeekListener(this);
    	sound.setOnSeekBarChangeListener(soundListener);
    	sound.setOnKeyListener(soundListener);
    	int soundVolume = prefs.getInt("sound_volume", 100);
    	sound.setProgress(soundVolume);
    	
		updateMusicText();

    	CheckBox hd = (CheckBox)findViewById(R.id.menu_options_hd_button);
    	hd.setChecked(AppContext.isHdEnabled());
    	hd.setOnCheckedChangeListener(new HdCheckListener(this));
    	
    	/* set visibility of optional features */
    	
    	Button back = (Button)findViewById(R.id.menu_sub_back);
    	// Ringtones are hidden when the platform reports them unsupported or when the game data
    	// does not allow them.
    	boolean hideRingtones = AppContext.ringtones.isUnsupported() || !GameData.ringtonesAllowed;
    	
		if(hideRingtones) {
			findViewById(R.id.menu_options_ringtone_row).setVisibility(View.GONE);
			// With the ringtone row gone, back's up and right focus go to the vibration checkbox.
			// If vibration is also unsupported, the branch below replaces this with the HD
			// checkbox.
			back.setNextFocusUpId(R.id.menu_options_vibration_button);
			back.setNextFocusRightId(R.id.menu_options_vibration_button);
		}
    	
    	if(AppContext.isVibrationSupported())
    	{
    		CheckBox vibration = (CheckBox)findViewById(R.id.menu_options_vibration_button);
    		vibration.setChecked(AppContext.vibrationEnabled);
    		vibration.setOnCheckedChangeListener(new VibrationCheckListener(this));
    	} else {
    		findViewById(R.id.menu_options_vibration_row).setVisibility(View.GONE);
    		if(hideRingtones) {
    			back.setNextFocusUpId(R.id.menu_options_hd_button);
    			back.setNextFocusRightId(R.id.menu_options_hd_button);
    		}
    	}
    }
	
	/**
	 * Maps each ringtone button to a track index (run 1, daring escape 2, mach runner 0); an
	 * unknown id does nothing.
	 */
	public void onRingtoneButtonClicked(View view) {
		int id = view.getId();
		
		if(R.id.options_ringtones_run == id)
			promptRingtoneInstall(1);
		else if(R.id.options_ringtones_daringescape == id)
			promptRingtoneInstall(2);
		else if(R.id .options_ringtones_machrunner == id)
			promptRingtoneInstall(0);
	}
	
	/**
	 * Indexes outside 0 to 2 return before any dialog is built. Only the run ringtone gets the
	 * "Canabalt - " prefix on its shown name.
	 */
	private void promptRingtoneInstall(int which) {
		String ringtoneName = null;
		String trackName = null;
		int displayNameResId = 0;
		int audioResId = 0;
		
		if(which == 0) {
			ringtoneName = getString(R.string.ringtone_machrunner);
			trackName = "canabalt-machrunner.mp3";
			displayNameResId = R.string.ringtone_machrunner_displayname;
			audioResId = R.raw.machrunner;
		}
		else if(which == 1) {
			ringtoneName = "Canabalt - " + getString(R.string.ringtone_run);
			trackName = "canabalt-run.mp3";
			displayNameResId = R.string.ringtone_run_displayname;
			audioResId = R.raw.run;
		}
		else if(which == 2) {
			ringtoneName = getString(R.string.ringtone_daringescape);
			trackName = "canabalt-daringescape.mp3";
			displayNameResId = R.string.ringtone_daringescape_displayname;
			audioResId = R.raw.daringescape;
		}
		else
			return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The placeholder is replaced as literal text, so any other % in the resource stays as it
		// is.
		String msg = getString(R.string.options_ringtone_install).replace("%s", ringtoneName);
		// The dialog is not cancelable, so it closes only through OK or Cancel.
		builder.setMessage(msg)
		       .setCancelable(false)
		       .setPositiveButton("OK", new RingtoneInstallListener(this, this, trackName, audioResId, displayNameResId))
		       .setNegativeButton("Cancel", new RingtoneCancelListener(this));
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void onMusicButtonClicked(View view) {
		// Cycles 0, 1, 2, then back to 0, so mode 2 becomes 0. The new mode is committed
		// synchronously under "pref_music" before it is applied and the label is refreshed.
		GameData.musicMode = (GameData.musicMode + 1) % 3;
		SharedPreferences prefs = getSharedPreferences(
				"ApplicationPrefs", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("pref_music", GameData.musicMode);
		editor.commit();

		GameData.applyMusic(GameData.musicMode);
		
		updateMusicText();
	}
}
