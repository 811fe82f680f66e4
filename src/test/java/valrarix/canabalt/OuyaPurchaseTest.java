package valrarix.canabalt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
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

		// Started again, the game reads its stored purchase status: still free.
		launchToFreeTitle().pause().stop().destroy();
	}

	@Test
	public void freePlaySpendsACreditAndStartsTheRunWithoutTheNameScreen() {
		// The OUYA name screen follows only the full title; the stand-in's store cannot make the game paid.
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
