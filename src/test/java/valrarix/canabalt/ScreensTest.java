/*
 * Opens every menu screen in turn on one launched activity and checks that each has the views its
 * code looks up. Each row of SCREENS pairs a fragment class with an array of view ids, stored as
 * Object and cast when used; a new screen needs only a new row. For each row, the test starts the
 * fragment, waits until it is on top and resumed, and looks up every id in its view. It then opens
 * the profile screen again to check its starting state: the picker visible, the creator hidden.
 */
package valrarix.canabalt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/** Each screen class with views its code looks up or binds. */
	private static final Object[][] SCREENS = {
		{ MenuCityFragment.class, new int[] { R.id.menu_city_view, R.id.menu_city_nav_button_play, R.id.menu_city_nav_button_profile, R.id.menu_city_nav_checkbox_2p } },
		{ MenuScoresFragment.class, new int[] { R.id.menu_scores_list, R.id.menu_scores_buttons, R.id.menu_sub_back } },
		{ MenuAboutFragment.class, new int[] { R.id.menu_about_scroll, R.id.about_thanks_people_01, R.id.menu_sub_back } },
		{ MenuAchievementsFragment.class, new int[] { R.id.menu_achievements_list, R.id.menu_sub_title, R.id.menu_sub_back } },
		{ MenuOptionsFragment.class, new int[] { R.id.options_music_seekbar, R.id.options_sound_seekbar, R.id.menu_options_hd_button, R.id.menu_options_vibration_button, R.id.menu_sub_back } },
		{ ProfileFragment.class, new int[] { R.id.profilepicker_accountlist, R.id.profilecreator_agentname_edittext, R.id.profilecreator_agentname_nextbutton } },
		{ MenuPauseFragment.class, new int[] { R.id.menu_pause_button_resume, R.id.menu_pause_button_quit, R.id.menu_pause_button_options } },
		{ MenuGameOverFragment.class, new int[] { R.id.menu_gameover_epitaph, R.id.menu_gameover_button_retry, R.id.menu_gameover_button_quit } },
		{ MenuTitleFreeFragment.class, new int[] { R.id.menu_title_free_credits, R.id.menu_title_free_upgrade, R.id.menu_title_free_play } },
		{ MenuUpsellFragment.class, new int[] { R.id.menu_upsell_praise, R.id.menu_upsell_button_cancel, R.id.menu_upsell_button_purchase } },
		{ MenuPauseFreeFragment.class, new int[] { R.id.menu_pause_free_credits, R.id.menu_pause_button_resume, R.id.menu_pause_button_quit } },
		{ MenuGameOverFreeFragment.class, new int[] { R.id.menu_gameover_free_credits_msg, R.id.menu_gameover_free_button_retry, R.id.menu_gameover_free_button_quit } },
		{ MenuOuyaProfileFragment.class, new int[] { R.id.menu_ouyaprofile_edit, R.id.menu_ouyaprofile_msg, R.id.menu_ouyaprofile_continue } },
	};

	@Test
	@SuppressWarnings("unchecked")
	public void eachScreenOpensInTheLauncherWithItsViews() {
		ActivityController<CanabaltActivity> controller = Launch.toTitle();
		CanabaltActivity activity = controller.get();
		CanabaltGlobal.epitaphTextId = R.string.epitaph_fell; // set by the game when a player dies
		for (Object[] screen : SCREENS) {
			// The unchecked cast is sound as long as every row's first element is a Fragment
			// class.
			final Class<? extends Fragment> screenClass = (Class<? extends Fragment>) screen[0];
			CanabaltActivity.startFragment(activity, screenClass);
			// Waiting for the resumed state as well means the fragment's view exists before it is
			// searched.
			Launch.waitFor(screenClass.getSimpleName(), () -> screenClass.isInstance(Launch.top(activity)) && Launch.top(activity).isResumed());
			View view = Launch.top(activity).getView();
			for (int id : (int[]) screen[1])
				assertNotNull(screenClass.getSimpleName() + " " + activity.getResources().getResourceEntryName(id), view.findViewById(id));
		}
		// The profile screen opens on its picker; the creator waits hidden in the same layout.
		CanabaltActivity.startFragment(activity, ProfileFragment.class);
		// The profile screen is started afresh here, so its initial visibility is checked, not the
		// state left by the loop.
		Launch.waitFor("profile", () -> Launch.top(activity) instanceof ProfileFragment && Launch.top(activity).isResumed());
		View view = Launch.top(activity).getView();
		// isShown is true only if the view and all of its ancestors are visible and attached.
		assertTrue(view.findViewById(R.id.profilepicker_accountlist).isShown());
		assertFalse(view.findViewById(R.id.profilecreator_agentname_edittext).isShown());
		controller.pause().stop().destroy();
	}
}
