/*
 * Exercises the options screen opened from the city. A toggled vibration box and a moved music bar
 * are saved to ApplicationPrefs and shown again on reopening. The Music button switches the
 * playing track, and the choice holds after a new launch. The run ringtone dialog installs the
 * track only on OK, and on a TV without a touchscreen, D-pad moves reach the options list.
 * openOptions clicks the city's Options button and returns the options view once its back button
 * takes input.
 */
package valrarix.canabalt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import valrarix.canabalt.engine.Global;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	@Test
	public void changedSettingsAreSavedAndShownWhenReopened() {
		ActivityController<CanabaltActivity> controller = CityNavigationTest.toCity();
		CanabaltActivity activity = controller.get();
		SharedPreferences prefs = activity.getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);
		View options = openOptions(activity);

		CheckBox vibration = (CheckBox) options.findViewById(R.id.menu_options_vibration_button);
		// The expected state is the opposite of the box's current one, whatever that was; the
		// read's default is the opposite again, so a missing key fails the assertion.
		boolean vibrate = !vibration.isChecked();
		vibration.performClick();
		assertEquals(vibrate, prefs.getBoolean("vibration", !vibrate));

		// An arrow key moves the music bar; its release saves the volume.
		SeekBar music = (SeekBar) options.findViewById(R.id.options_music_seekbar);
		int before = music.getProgress();
		// One DPAD_LEFT press must lower the bar's progress, and the saved music_volume must equal
		// the new value.
		music.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		music.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		int volume = music.getProgress();
		assertTrue(volume < before);
		assertEquals(volume, prefs.getInt("music_volume", -1));

		assertTrue(options.findViewById(R.id.menu_sub_back).performClick());
		// The second opening must show the flipped box and the lowered volume.
		options = openOptions(activity);
		assertEquals(vibrate, ((CheckBox) options.findViewById(R.id.menu_options_vibration_button)).isChecked());
		assertEquals(volume, ((SeekBar) options.findViewById(R.id.options_music_seekbar)).getProgress());
		controller.pause().stop().destroy();
	}

	@Test
	public void pickedTrackPlaysAndStaysAfterARestart() {
		ActivityController<CanabaltActivity> controller = CityNavigationTest.toCity();
		CanabaltActivity activity = controller.get();
		// The default track plays; Music picks the next one, in its menu or its run version.
		assertTrue(Launch.playing().startsWith("run"));
		openOptions(activity).findViewById(R.id.menu_options_music_button).performClick();
		// Music switches to a track whose name starts with daringescape, and the wait allows time
		// for the switch.
		Launch.waitFor("next track", () -> Launch.playing() != null && Launch.playing().startsWith("daringescape"));
		// Destroying the activity must leave no track playing.
		controller.pause().stop().destroy();
		assertNull(Launch.playing());

		// A second launch to the title must play the track picked before.
		controller = Launch.toTitle();
		Launch.waitFor("picked track after a restart", () -> Launch.playing() != null && Launch.playing().startsWith("daringescape"));
		controller.pause().stop().destroy();
	}

	@Test
	public void ringtoneOkSetsTheInstalledTrackAndCancelSetsNothing() throws Exception {
		// A phone: the application starts on a device with telephony, which has ringtones.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// The application's onCreate runs again now that telephony is reported, before the
		// activity is built.
		RuntimeEnvironment.getApplication().onCreate();
		ActivityController<CanabaltActivity> controller = CityNavigationTest.toCity();
		CanabaltActivity activity = controller.get();
		ContentResolver resolver = activity.getContentResolver();
		View run = openOptions(activity).findViewById(R.id.options_ringtones_run);
		assertTrue(run.isShown());
		run.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		try (Cursor rows = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(0, rows.getCount());
		}

		run.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE);
		try (Cursor row = resolver.query(ringtone, new String[] { MediaStore.MediaColumns.TITLE, MediaStore.Audio.Media.IS_RINGTONE }, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(activity.getString(R.string.ringtone_run_displayname), row.getString(0));
			assertEquals(1, row.getInt(1));
		}
		try (InputStream copy = resolver.openInputStream(ringtone); InputStream track = activity.getResources().openRawResource(R.raw.run)) {
			assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
		}
		assertEquals(activity.getString(R.string.options_ringtone_installed), ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
	}

	@Test
	public void dpadReachesTheControlsOnATv() {
		ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packageManager.setSystemFeature("com.google.android.tv", true);
		// Both features are set before the activity is built; the checks below expect TV mode and
		// no touch mode.
		packageManager.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
		ActivityController<CanabaltActivity> controller = CityNavigationTest.toCity();
		CanabaltActivity activity = controller.get();
		View decor = activity.getWindow().getDecorView();
		assertTrue(Global.platform.isOnTV());
		assertFalse(decor.isInTouchMode());
		View list = openOptions(activity).findViewById(R.id.menu_options_list);
		// The window gives the focus afresh (its first focusable view, as when it takes focus
		// again), then D-pad down moves it until it is on one of the controls.
		decor.clearFocus();
		// Moves down at most four times, and the loop stops as soon as the focus is inside the
		// options list.
		for (int i = 0; i < 4 && !within(list, decor.findFocus()); i++)
			dpadDown(decor);
		assertTrue("focus on " + decor.findFocus(), within(list, decor.findFocus()));
		controller.pause().stop().destroy();
	}

	/** The window system's part for D-pad down: a focus search from the focused view moves the focus. */
	private static void dpadDown(View decor) {
		// When no view lies below, focusSearch gives null and the focus stays where it is.
		View next = decor.findFocus().focusSearch(View.FOCUS_DOWN);
		if (next != null)
			next.requestFocus(View.FOCUS_DOWN);
	}

	private static boolean within(View group, View view) {
		// Climbs parents until it meets group or a parent that is not a View; a null view, as when
		// nothing has focus, gives false.
		while (view != null && view != group)
			view = view.getParent() instanceof View ? (View) view.getParent() : null;
		return view != null;
	}

	private static View openOptions(CanabaltActivity activity) {
		assertTrue(Launch.waitForButton(activity, MenuCityFragment.class, R.id.menu_city_nav_button_options).performClick());
		// The back button being enabled marks the options screen's transition in as finished.
		Launch.waitForButton(activity, MenuOptionsFragment.class, R.id.menu_sub_back);
		return Launch.top(activity).getView();
	}
}
