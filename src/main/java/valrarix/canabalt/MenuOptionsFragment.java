/*
 * Provides an options submenu that reads and writes settings in the private "ApplicationPrefs"
 * shared preferences and applies them to the running engine through Global and CanabaltGlobal.
 * onCreateView loads saved values into the music and sound seek bars and the HD checkbox, then
 * hides rows that do not apply and retargets the back button's focus to match. The inner listener
 * classes save seek bar values when a touch drag ends or a left/right D-pad key is released, and
 * save each toggle as it changes, all with a synchronous commit. The music button cycles through
 * three tracks. Each ringtone button opens a confirmation dialog before installing a bundled raw
 * resource as the ringtone.
 */
package valrarix.canabalt;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import valrarix._engine30.Utility;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.ui.AnimationCue;
import valrarix.canabalt.ui.CheckBox;
import valrarix.canabalt.ui.FragmentInflatorFactory;
import valrarix.canabalt.ui.TextView;

public class MenuOptionsFragment extends MenuSubFragment
{
	/**
	 * Music volume is applied live on every user-driven progress change. It is written to
	 * preferences only when a drag ends or a D-pad key is released, not on every step.
	 */
	private class MusicSeekbarListener implements SeekBar.OnSeekBarChangeListener, View.OnKeyListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			// The fromUser filter ignores the programmatic setProgress in onCreateView, so
			// restoring the saved volume does not change the player's volume again.
			if(fromUser)
				Global.musicPlayer.setVolume(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			setVolume();
		}
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			// The seek bar changes its own progress on key-down, so saving on key-up reads the
			// updated value. Returning false leaves the key unconsumed, so the seek bar still
			// handles it.
			if((KeyEvent.KEYCODE_DPAD_LEFT == keyCode || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) && KeyEvent.ACTION_UP == event.getAction())
				setVolume();
			
			return false;
		}
		
		private void setVolume()
		{
			// Reads the progress from the view rather than from callback arguments, because the
			// touch and key paths supply different parameters.
			View view = getView();
			SeekBar seekBar = (SeekBar)view.findViewById(R.id.options_music_seekbar);

			SharedPreferences prefs = getActivity().getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEdit = prefs.edit();

			prefsEdit.putInt("music_volume", seekBar.getProgress());

			prefsEdit.commit();
		}
	};

	/**
	 * Unlike music, sound volume reaches the sound manager only when setVolume runs, on drag end
	 * or key-up; dragging alone changes nothing audible.
	 */
	private class SoundSeekbarListener implements SeekBar.OnSeekBarChangeListener, View.OnKeyListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			setVolume();
		}
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			if((KeyEvent.KEYCODE_DPAD_LEFT == keyCode || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) && KeyEvent.ACTION_UP == event.getAction())
				setVolume();
			
			return false;
		}
		
		private void setVolume()
		{
			View view = getView();
			SeekBar seekBar = (SeekBar)view.findViewById(R.id.options_sound_seekbar);
			
			int volume = seekBar.getProgress();
			Global.soundManager.setVolume(volume);
			
			SharedPreferences prefs = getActivity().getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEdit = prefs.edit();

			prefsEdit.putInt("sound_volume", volume);

			prefsEdit.commit();
	        
			// play a sound - feedback for the user
			
			int optionsTestSound = Global.soundManager.find("window2");
	        // Both test sounds are looked up by name and played, and submit is called once after
	        // the two plays.
	        Global.soundManager.play(optionsTestSound);
			
			optionsTestSound = Global.soundManager.find("window1");
            Global.soundManager.play(optionsTestSound);
            
            Global.soundManager.submit();
		}
	};
	
	private class ScreenSizeSeekbarListener implements SeekBar.OnSeekBarChangeListener, View.OnKeyListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			setScreenSize();
		}
		
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			if((KeyEvent.KEYCODE_DPAD_LEFT == keyCode || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) && KeyEvent.ACTION_UP == event.getAction())
				setScreenSize();
			
			return false;
		}
		
		private void setScreenSize()
		{
			SeekBar seekBar = (SeekBar)(getView().findViewById(R.id.options_screensize_seekbar));
			
			// Progress is offset by 90 when saved: progress 0 stores 90 and progress 10 stores
			// 100. onCreateView subtracts 90 when restoring.
			int screenSize = seekBar.getProgress() + 90;
			
			SharedPreferences prefs = getActivity().getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEdit = prefs.edit();

			prefsEdit.putInt("screensize", screenSize);
			prefsEdit.commit();
		}
	};
	
	private class HDToggleListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			SharedPreferences prefs = getActivity().getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEdit = prefs.edit();

			// The preference is saved before Global.setHD applies the new mode.
			prefsEdit.putBoolean("pref_hdgraphics", isChecked);
			prefsEdit.commit();
			
			Global.setHD(isChecked);
		}
	};
	
	private class VibrateToggleListener implements CompoundButton.OnCheckedChangeListener
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// The in-memory flag is set first, and the saved value is read back from it, so the
			// two always match.
			Global.vibrationEnabled = isChecked;

			SharedPreferences prefs = getActivity().getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEdit = prefs.edit();

			prefsEdit.putBoolean("vibration", Global.vibrationEnabled);
			prefsEdit.commit();
			
			// play a quick buzz
			
			Global.vibrate(60);
		}
	};
	
	public void onMusicButtonClicked(View view)
	{
		// Cycles 0, 1, 2 and back to 0; for example, 2 becomes (2 + 1) % 3 = 0. The three values
		// match the three labels in refreshMusicLabel.
		CanabaltGlobal.currentMusic = (CanabaltGlobal.currentMusic + 1) % 3;
		
		SharedPreferences prefs = getActivity().getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt("pref_music", CanabaltGlobal.currentMusic);
		prefsEditor.commit();
		
		CanabaltGlobal.playMusic(CanabaltGlobal.currentMusic);
		
		refreshMusicLabel(getView());
	}
	
	public void onRingtoneButtonClicked(View view)
	{
		int id = view.getId();
		// The ringtone buttons map to the same indices as the music tracks: machrunner 0, run 1,
		// daringescape 2. A view with any other id does nothing.
		if(R.id.options_ringtones_run == id)
			installRingtone(1);
		else if(R.id.options_ringtones_daringescape == id)
			installRingtone(2);
		else if(R.id.options_ringtones_machrunner == id)
			installRingtone(0);
	}
	
	@Override
	protected void onTransitionInComplete(Class<? extends Fragment> source)
	{
		View rootView = getView();
		View view = rootView.findViewById(R.id.menu_options_list);
		// The options list is shown only after the in transition finishes and hidden before the
		// out cues are built, so it stays out of view while the menu slides.
		view.setVisibility(View.VISIBLE);
		
		super.onTransitionInComplete(source);
	}
	
	@Override
	protected void getTransitionOut(Class<? extends Fragment> dest, AnimationCue root)
	{
		View rootView = getView();
		View view = rootView.findViewById(R.id.menu_options_list);
		view.setVisibility(View.INVISIBLE);
		
		super.getTransitionOut(dest, root);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = FragmentInflatorFactory.inflatorFor(inflater, this).inflate(R.layout.menu_options, container, false);
		
		SharedPreferences prefs = getActivity().getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);

		// music seekbar
		
		SeekBar seekBar = (SeekBar)view.findViewById(R.id.options_music_seekbar);
		MusicSeekbarListener listener = new MusicSeekbarListener();
		seekBar.setOnSeekBarChangeListener(listener);
		// Listeners are attached before setProgress, but restoring a value writes nothing. The
		// music listener ignores non-user changes, and the sound listener has an empty
		// onProgressChanged.
		seekBar.setOnKeyListener(listener);
		
		// A volume that was never saved defaults to 100.
		int musicVolume = prefs.getInt("music_volume", 100);
		seekBar.setProgress(musicVolume);
		
		// sound seekbar
		
		seekBar = (SeekBar)view.findViewById(R.id.options_sound_seekbar);
		SoundSeekbarListener sfxListener = new SoundSeekbarListener();
		seekBar.setOnSeekBarChangeListener(sfxListener);
		seekBar.setOnKeyListener(sfxListener);
		
		int soundVolume = prefs.getInt("sound_volume", 100);
		seekBar.setProgress(soundVolume);

		refreshMusicLabel(view);
		
		// hd button
		
		CheckBox checkBox = (CheckBox)view.findViewById(R.id.menu_options_hd_button);
		boolean hd = Global.isHD();
		checkBox.setChecked(hd);		
		// The listener is attached after setChecked, so loading the current HD state does not fire
		// HDToggleListener and rewrite the preference.
		checkBox.setOnCheckedChangeListener(new HDToggleListener());
		
		// handle focus sequence adjustments chasing the back button location
		
		Button backButton = (Button)view.findViewById(R.id.menu_sub_back);
		
		// hide ringtones if we're running on a TV device
		// or the device has no ringtones
		
		boolean hideRingtones = Global.platform.isOnTV() || CanabaltGlobal.deviceHasRingtones == false;
		// When ringtones are hidden, the back button's up and right focus point at the vibration
		// checkbox. The vibration and screen-size branches below may overwrite this target with
		// the HD button when those rows are also hidden.
		if(hideRingtones)
		{
			View row = view.findViewById(R.id.menu_options_ringtone_row);
			row.setVisibility(View.GONE);

			// need to point focus at left-most row's element
			backButton.setNextFocusUpId(R.id.menu_options_vibration_button);
            backButton.setNextFocusRightId(R.id.menu_options_vibration_button);
		}
		
		// vibration
		
		if(Global.hasVibrator())
		{
			CheckBox vibrationCheckBox = (CheckBox)view.findViewById(R.id.menu_options_vibration_button);
			boolean vibrate = Global.vibrationEnabled;
			vibrationCheckBox.setChecked(vibrate);
			// As with HD, the listener is attached after the initial setChecked, so loading the
			// state does not save it again or buzz.
			vibrationCheckBox.setOnCheckedChangeListener(new VibrateToggleListener());
		}
		else
		{
			View row = view.findViewById(R.id.menu_options_vibration_row);
			row.setVisibility(View.GONE);
			
			if(hideRingtones)
			{
				// need to point focus at left-most row's element
				backButton.setNextFocusUpId(R.id.menu_options_hd_button);
	            backButton.setNextFocusRightId(R.id.menu_options_hd_button);
			}
		}
		
		if(Global.platform.isOnTV())
		{
			SeekBar screenSizeSeekbar = (SeekBar)view.findViewById(R.id.options_screensize_seekbar);
			ScreenSizeSeekbarListener screenSizeListener = new ScreenSizeSeekbarListener();
			screenSizeSeekbar.setOnSeekBarChangeListener(screenSizeListener);
			screenSizeSeekbar.setOnKeyListener(screenSizeListener);
			
			int screenSizeDefault = VersionDefinition.getPrefScreenSizeDefault(prefs);
			// The stored size, or the version's default, is shifted down by 90 to a progress
			// value, reversing setScreenSize; for example, stored 100 becomes progress 10.
			int screenSize = prefs.getInt("screensize", screenSizeDefault) - 90;
			screenSizeSeekbar.setProgress(screenSize);
		}
		else
		{
			View row = view.findViewById(R.id.menu_options_screensize_row);
			row.setVisibility(View.GONE);
			
			if(hideRingtones)
			{
				// need to point focus at left-most row's element
				backButton.setNextFocusUpId(R.id.menu_options_hd_button);
	            backButton.setNextFocusRightId(R.id.menu_options_hd_button);
			}
		}
		
		return view;
	}
	
	private void refreshMusicLabel(View rootView)
	{		
		TextView textView = (TextView)rootView.findViewById(R.id.menu_options_music_text);

		// A currentMusic value outside 0 to 2 leaves the label's existing text unchanged.
		if(CanabaltGlobal.currentMusic == 0)
			textView.setText(R.string.nowplaying_machrunner);
		else if(1 == CanabaltGlobal.currentMusic)
			textView.setText(R.string.nowplaying_run);
		else if(2 == CanabaltGlobal.currentMusic)
			textView.setText(R.string.nowplaying_daringescape);
	}
	
	private void installRingtone(final int ringtone)
	{
		final int displayNameId;
		final int resourceId;
		final String fileName;
		String message;
		
		// Each case picks the dialog text, output file name, display name and raw audio resource;
		// an unknown index returns before any dialog is built.
		switch(ringtone)
		{
		case 0:
			message = getString(R.string.ringtone_machrunner);
			fileName = "canabalt-machrunner.mp3";
			displayNameId = R.string.ringtone_machrunner_displayname;
			resourceId = R.raw.machrunner;
			break;
		
		case 1:
			// Only the run ringtone gets the "Canabalt - " prefix in its dialog message.
			message = "Canabalt - " + getString(R.string.ringtone_run);
			fileName = "canabalt-run.mp3";
			displayNameId = R.string.ringtone_run_displayname;
			resourceId = R.raw.run;
			break;
			
		case 2:
			message = getString(R.string.ringtone_daringescape);
			fileName = "canabalt-daringescape.mp3";
			displayNameId = R.string.ringtone_daringescape_displayname;
			resourceId = R.raw.daringescape;
			break;
			
		default:
			return;
		}
		
		
        // The context is captured as a final local so the anonymous OK listener can use it after
        // this method returns.
        final Context context = getActivity();
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // replace inserts the message literally at "%s", so no other part of the string is read as
        // a format specifier.
        String dialogMessage = getString(R.string.options_ringtone_install).replace("%s", message);
        builder.setMessage(dialogMessage)
               .setCancelable(false)
               .setPositiveButton("OK", new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                	   Uri uri = Utility.installRingtone(context, fileName, resourceId, displayNameId);
                	   // Utility.setRingtone runs only when installRingtone returns a non-null
                	   // uri.
                	   if(uri != null)
                		   Utility.setRingtone(context, uri, context.getString(R.string.options_ringtone_installed), "Couldn't set ringtone!");
                	   
                	   // The dialog is closed whether or not installing and setting the ringtone
                	   // succeeded.
                	   dialog.cancel();
                   }
               })
               .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
               {
                   public void onClick(DialogInterface dialog, int id)
                   {
                        dialog.cancel();
                   }
               });
        
        AlertDialog alert = builder.create();
        alert.show();
	}
}
