package valrarix.canabalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import tv.ouya.console.api.OuyaFacade;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.PlatformOuya;

@RunWith(RobolectricTestRunner.class)
public class OuyaPurchaseTest {
	@After
	public void leaveOuya() {
		OuyaFacade.setRunningOnOUYASupportedHardware(false);
		OuyaFacade.setPurchasedProduct(null);
	}

	/** The full version's product id, as PlatformOuya asks the store for it. */
	private static String fullVersionId() throws Exception {
		Field field = PlatformOuya.class.getDeclaredField("CANABALT_FULL_VERSION_ID");
		field.setAccessible(true);
		return (String) field.get(null);
	}

	/** Presses A on the full title until the next screen is on top, as a player with a controller would. */
	private static void pressAOnTitle(CanabaltActivity activity, Class<?> next) {
		Launch.waitFor(next.getSimpleName(), () -> {
			if (Launch.top(activity) instanceof MenuTitleFragment) {
				View decor = activity.getWindow().getDecorView();
				decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
				decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
			}
			return next.isInstance(Launch.top(activity));
		});
	}

	@Test
	public void paidOuyaAsksForANameOnceThenGoesToTheCity() throws Exception {
		OuyaFacade.setRunningOnOUYASupportedHardware(true);
		OuyaFacade.setPurchasedProduct(fullVersionId());
		// The splash loads the stored profiles once per process; each start here reads them as a new process would.
		ProfileManager.loadProfiles(ProfileManagerTest.restarted());
		ActivityController<CanabaltActivity> controller = Launch.toTitle();
		CanabaltActivity activity = controller.get();
		assertTrue(Global.platform instanceof PlatformOuya);
		assertFalse(Global.platform.isFreeVersion());
		pressAOnTitle(activity, MenuOuyaProfileFragment.class);
		View next = Launch.waitForButton(activity, MenuOuyaProfileFragment.class, R.id.menu_ouyaprofile_continue);
		TextView name = (TextView) activity.findViewById(R.id.menu_ouyaprofile_edit);
		name.setText("1abc");
		next.performClick();
		assertEquals(activity.getString(R.string.profilecreator_error_blankagentname_text),
				((TextView) activity.findViewById(R.id.menu_ouyaprofile_msg)).getText().toString());
		assertTrue(Launch.top(activity) instanceof MenuOuyaProfileFragment);
		name.setText("Runner");
		next.performClick();
		// On OUYA the city keeps its profile button hidden; it still carries the active profile.
		Launch.waitForButton(activity, MenuCityFragment.class, R.id.menu_city_nav_button_play);
		assertEquals("Runner", ProfileManager.getActiveProfile().agentName);
		assertEquals("Runner", ((TextView) activity.findViewById(R.id.menu_city_nav_button_profile)).getText().toString());
		controller.pause().stop().destroy();

		// Started again, the active profile has an id: the name screen passes straight on to the city.
		ProfileManager.loadProfiles(ProfileManagerTest.restarted());
		controller = Launch.toTitle();
		CanabaltActivity again = controller.get();
		pressAOnTitle(again, MenuOuyaProfileFragment.class);
		Launch.waitFor("city", () -> {
			if (Launch.top(again) instanceof MenuOuyaProfileFragment)
				assertFalse("name asked again", again.findViewById(R.id.menu_ouyaprofile).isShown());
			return Launch.top(again) instanceof MenuCityFragment;
		});
		assertEquals("Runner", ((TextView) again.findViewById(R.id.menu_city_nav_button_profile)).getText().toString());
		controller.pause().stop().destroy();
	}

	@Test
	public void aCompletedPurchaseMakesTheGamePaidAndShowsTheFullTitle() throws Exception {
		OuyaFacade.setRunningOnOUYASupportedHardware(true);
		ActivityController<CanabaltActivity> controller = launchToFreeTitle();
		CanabaltActivity activity = controller.get();
		OuyaFacade.setPurchasedProduct(fullVersionId());
		activity.findViewById(R.id.menu_title_free_upgrade).performClick();
		Launch.waitForButton(activity, MenuUpsellFragment.class, R.id.menu_upsell_button_purchase).performClick();
		Launch.waitFor("full title", () -> Launch.top(activity) instanceof MenuTitleFragment);
		assertFalse(Global.platform.isFreeVersion());
		controller.pause().stop().destroy();
	}

	private static ActivityController<CanabaltActivity> launchToFreeTitle() {
		ActivityController<CanabaltActivity> controller = Robolectric.buildActivity(CanabaltActivity.class).setup();
		Launch.waitForButton(controller.get(), MenuTitleFreeFragment.class, R.id.menu_title_free_upgrade);
		assertTrue(Global.platform instanceof PlatformOuya);
		assertTrue(Global.platform.isFreeVersion());
		return controller;
	}

	@Test
	public void unpaidOuyaIsFreeAndAFailedPurchaseKeepsItFree() {
		OuyaFacade.setRunningOnOUYASupportedHardware(true);
		ActivityController<CanabaltActivity> controller = launchToFreeTitle();
		CanabaltActivity activity = controller.get();
		activity.findViewById(R.id.menu_title_free_upgrade).performClick();
		Launch.waitForButton(activity, MenuUpsellFragment.class, R.id.menu_upsell_button_purchase).performClick();
		// The store answers on the main thread; the upsell screen stays.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Launch.top(activity) instanceof MenuUpsellFragment);
		assertTrue(Global.platform.isFreeVersion());
		controller.pause().stop().destroy();
		// Closed mid-quote, the upsell's next fade finds no screen and ends its cycle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

		// Started again, the game reads its stored purchase status: still free.
		launchToFreeTitle().pause().stop().destroy();
	}

	@Test
	public void freePlaySpendsACreditAndStartsTheRunWithoutTheNameScreen() {
		// The OUYA name screen follows only the full title; unpaid, Play goes straight to the run.
		OuyaFacade.setRunningOnOUYASupportedHardware(true);
		ActivityController<CanabaltActivity> controller = launchToFreeTitle();
		CanabaltActivity activity = controller.get();
		assertEquals(5, CanabaltGlobal.getFreeCredits());
		CanabaltGlobal.gameType = GameType.BOMBS;
		Launch.waitForButton(activity, MenuTitleFreeFragment.class, R.id.menu_title_free_play).performClick();
		Launch.waitFor("run", () -> Launch.top(activity) instanceof GamePlayFragment);
		assertEquals(4, CanabaltGlobal.getFreeCredits());
		assertEquals(GameType.ORIGIN, CanabaltGlobal.gameType);
		Launch.giveSurface(activity);
		Launch.waitFor("player runs", () -> CanabaltGlobal.getPlayersDistance() > 0);
		controller.pause().stop().destroy();
	}
}
