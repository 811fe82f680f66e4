package valrarix.canabalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import valrarix.canabalt.engine.InputControlFragment;

@RunWith(RobolectricTestRunner.class)
public class CityNavigationTest {
	/** From the title to the city by the title's own key handler, once the city's IN cue has let its buttons go. */
	static ActivityController<CanabaltActivity> toCity() {
		ActivityController<CanabaltActivity> controller = Launch.toTitle();
		// The title's IN cue ends by giving the content its background; only then does it take input.
		Launch.waitFor("title in", () -> controller.get().findViewById(android.R.id.content).getBackground() != null);
		KeyEvent key = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(((MenuTitleFragment) Launch.top(controller.get())).onKeyUp(key.getKeyCode(), key, new InputControlFragment.Result<Boolean>()));
		Launch.waitForButton(controller.get(), MenuCityFragment.class, R.id.menu_city_nav_button_play);
		return controller;
	}

	@Test
	public void cityButtonsOpenTheirScreensAndBackReturns() {
		ActivityController<CanabaltActivity> controller = toCity();
		CanabaltActivity activity = controller.get();
		Object[][] subMenus = { { R.id.menu_city_nav_button_leaderboards, MenuScoresFragment.class },
				{ R.id.menu_city_nav_button_about, MenuAboutFragment.class },
				{ R.id.menu_city_nav_button_achievements, MenuAchievementsFragment.class },
				{ R.id.menu_city_nav_button_options, MenuOptionsFragment.class } };
		for (Object[] subMenu : subMenus) {
			@SuppressWarnings("unchecked")
			Class<? extends Fragment> screen = (Class<? extends Fragment>) subMenu[1];
			assertTrue(Launch.waitForButton(activity, MenuCityFragment.class, (Integer) subMenu[0]).performClick());
			assertTrue(Launch.waitForButton(activity, screen, R.id.menu_sub_back).performClick());
			// The city stayed underneath and replays its IN cue.
			Launch.waitForButton(activity, MenuCityFragment.class, R.id.menu_city_nav_button_play);
			assertFalse(screen.getSimpleName() + " gone", activity.getSupportFragmentManager().getFragments().stream().anyMatch(screen::isInstance));
		}

		// Profile opens the picker; its create row (the guest, last) leads to the creator, whose Next makes and
		// activates the agent and returns to the city.
		assertTrue(Launch.waitForButton(activity, MenuCityFragment.class, R.id.menu_city_nav_button_profile).performClick());
		ListView list = (ListView) Launch.waitForButton(activity, ProfileFragment.class, R.id.profilepicker_accountlist);
		assertTrue(list.performItemClick(null, list.getCount() - 1, 0));
		View creator = Launch.top(activity).getView();
		assertTrue(creator.findViewById(R.id.profilecreator_agentname_edittext).isShown());
		((EditText) creator.findViewById(R.id.profilecreator_agentname_edittext)).setText("Runner");
		assertTrue(creator.findViewById(R.id.profilecreator_agentname_nextbutton).performClick());
		TextView profile = (TextView) Launch.waitForButton(activity, MenuCityFragment.class, R.id.menu_city_nav_button_profile);
		assertEquals("Runner", profile.getText().toString());

		// Play replaces the city with the game.
		assertTrue(Launch.waitForButton(activity, MenuCityFragment.class, R.id.menu_city_nav_button_play).performClick());
		Launch.waitFor("game", () -> Launch.top(activity) instanceof GamePlayFragment);
		assertFalse(activity.getSupportFragmentManager().getFragments().stream().anyMatch(MenuCityFragment.class::isInstance));
		controller.pause().stop().destroy();
	}
}
