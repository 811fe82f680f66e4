package valrarix.canabalt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import valrarix.canabalt.engine.Global;

/** Starts the launcher activity as the system does and plays the window system's part. */
final class Launch {
	private Launch() {}

	/** Creates and shows the launcher activity with the window focus, then lets time pass until the splash has given way to the title. */
	static ActivityController<CanabaltActivity> toTitle() {
		mediaDecoder();
		ActivityController<CanabaltActivity> controller = Robolectric.buildActivity(CanabaltActivity.class).setup().windowFocusChanged(true);
		waitFor("title", () -> top(controller.get()) instanceof MenuTitleFragment);
		return controller;
	}

	/**
	 * The device's media decoder, which Robolectric leaves to the test: each data source decodes as a
	 * ten-minute track, longer than any run here (with one-second tracks, the shadow's looping piled up
	 * messages in the main looper until the tests slowed to a crawl and ran out of memory).
	 */
	static void mediaDecoder() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	/** The raw resource that the game's music player is playing, or null while it plays none. */
	static String playing() {
		MediaPlayer player = ReflectionHelpers.getField(Global.musicPlayer, "player");
		return player != null && player.isPlaying() ? ReflectionHelpers.getField(Global.musicPlayer, "musicName") : null;
	}

	/** Lets the main looper and the app's threads run until the condition holds. */
	static void waitFor(String what, BooleanSupplier condition) {
		long start = System.currentTimeMillis();
		while (!condition.getAsBoolean()) {
			assertTrue(what, System.currentTimeMillis() - start < 60000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the screen is on top with the button shown and enabled (its transition in has finished), and gives the button. */
	static View waitForButton(CanabaltActivity activity, Class<? extends Fragment> screen, int id) {
		waitFor(screen.getSimpleName(), () -> screen.isInstance(top(activity)) && top(activity).getView() != null
				&& top(activity).getView().findViewById(id).isShown() && top(activity).getView().findViewById(id).isEnabled());
		return top(activity).getView().findViewById(id);
	}

	/** The fragment on top of the back stack, as the activity finds it. */
	static Fragment top(CanabaltActivity activity) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		int count = fragmentManager.getBackStackEntryCount();
		return count == 0 ? null : fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(count - 1).getName());
	}

	/** The window system's part: the game view gets its surface, so its callbacks start the render thread. */
	static void giveSurface(CanabaltActivity activity) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.game_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
	}
}
