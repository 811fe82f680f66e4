package valrarix.canabalt;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the program: the launcher activity on a landscape phone, with the window system's part (the window
 * focus, the game view's surface, time passing) and the media decoder's. It taps through title, city and
 * Play, lets the run end, and prints each screen that comes to the top with a PNG of the window once the
 * screen has settled, and the music then playing. Not a test: run with
 * mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		Launch.mediaDecoder();
		ActivityController<CanabaltActivity> controller = Robolectric.buildActivity(CanabaltActivity.class).setup().windowFocusChanged(true);
		CanabaltActivity activity = controller.get();
		File dir = new File("target/start");
		dir.mkdirs();
		Fragment screen = null;
		boolean shown = false;
		int n = 0;
		long start = System.currentTimeMillis();
		while (!(shown && screen instanceof MenuGameOverFragment)) {
			assertTrue("game over within 3 minutes", System.currentTimeMillis() - start < 180000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
			Fragment top = Launch.top(activity);
			if (top == null || top.getView() == null)
				continue;
			if (top != screen) {
				screen = top;
				shown = false;
				System.out.println(++n + " " + top.getClass().getSimpleName());
				if (top instanceof GamePlayFragment)
					Launch.giveSurface(activity);
			}
			View window = activity.getWindow().getDecorView();
			if (!shown && !animating(window) && (!(top instanceof GamePlayFragment) || CanabaltGlobal.getPlayersDistance() > 20)) {
				File png = new File(dir, n + "-" + top.getClass().getSimpleName() + ".png");
				// A frame's drawing time, as the window system sets it before it draws.
				ReflectionHelpers.setField(ReflectionHelpers.getField(window, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
				Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
				window.draw(new Canvas(bitmap));
				try (FileOutputStream out = new FileOutputStream(png)) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("  " + png.getPath() + ", music: " + Launch.playing());
				shown = true;
			}
			if (shown && top instanceof MenuTitleFragment) {
				long now = SystemClock.uptimeMillis();
				MotionEvent tap = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, window.getWidth() / 2, window.getHeight() / 2, 0);
				window.dispatchTouchEvent(tap);
				tap.recycle();
			}
			View play = activity.findViewById(R.id.menu_city_nav_button_play);
			if (shown && top instanceof MenuCityFragment && play != null && play.isEnabled())
				play.performClick();
		}
		controller.pause().stop().destroy();
	}

	/** Whether a view animation in the window is still to run or running. */
	private static boolean animating(View view) {
		Animation animation = view.getAnimation();
		if (animation != null && !animation.hasEnded())
			return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (animating(((ViewGroup) view).getChildAt(i)))
				return true;
		return false;
	}
}
