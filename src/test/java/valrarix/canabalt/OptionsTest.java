package valrarix.canabalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	@Test
	public void changedSettingsAreSavedAndShownWhenReopened() {
		ActivityController<CanabaltActivity> controller = CityNavigationTest.toCity();
		CanabaltActivity activity = controller.get();
		SharedPreferences prefs = activity.getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);
		View options = openOptions(activity);

		CheckBox vibration = (CheckBox) options.findViewById(R.id.menu_options_vibration_button);
		boolean vibrate = !vibration.isChecked();
		vibration.performClick();
		assertEquals(vibrate, prefs.getBoolean("vibration", !vibrate));

		// An arrow key moves the music bar; its release saves the volume.
		SeekBar music = (SeekBar) options.findViewById(R.id.options_music_seekbar);
		int before = music.getProgress();
		music.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		music.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		int volume = music.getProgress();
		assertTrue(volume < before);
		assertEquals(volume, prefs.getInt("music_volume", -1));

		assertTrue(options.findViewById(R.id.menu_sub_back).performClick());
		options = openOptions(activity);
		assertEquals(vibrate, ((CheckBox) options.findViewById(R.id.menu_options_vibration_button)).isChecked());
		assertEquals(volume, ((SeekBar) options.findViewById(R.id.options_music_seekbar)).getProgress());
		controller.pause().stop().destroy();
	}

	private static View openOptions(CanabaltActivity activity) {
		assertTrue(Launch.waitForButton(activity, MenuCityFragment.class, R.id.menu_city_nav_button_options).performClick());
		Launch.waitForButton(activity, MenuOptionsFragment.class, R.id.menu_sub_back);
		return Launch.top(activity).getView();
	}
}
