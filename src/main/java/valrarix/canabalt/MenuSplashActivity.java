/*
 * Runs the launch splash: it records the start time, starts the engine launcher, derives screen
 * scale values from the display, loads saved preferences, and starts asset loading and a store or
 * social sign-in. Completion is tracked in static flags that outlive the activity instance.
 * finishIfReady schedules the next step only once all of them are set, and subtracts the time
 * already spent so the splash lasts about SPLASH_DELAY_MS in total. When assets were already
 * loaded by an earlier instance, loading is skipped and the full delay is waited.
 */
package valrarix.canabalt;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import valrarix.canabalt.engine.AppContext;
import valrarix.canabalt.engine.Launcher;
import valrarix.canabalt.engine.OuyaServices;
import valrarix.canabalt.ui.AnimatedViewGroup;
import valrarix.canabalt.ui.AnimationGroup;
import valrarix.canabalt.ui.Animations;

public class MenuSplashActivity extends MenuActivity {

    private static int SPLASH_DELAY_MS = 2500;

    /**
     * These flags are static, so they stay set for the whole process and are shared with the
     * loader and callback objects created below.
     */
    static boolean assetsLoaded = false;
    static boolean soundLoaded = false;
    static boolean resourcesLoaded = false;

    static boolean socialLoginPending = false;
    static boolean ouyaLoginPending = false;

    /**
     * The runnable is posted to the main looper. A negative delay is clamped to 0, so an overdue
     * splash advances at once.
     */
    private void scheduleNext(int delayMs) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(
                new SplashDelayRunnable(this),
                Math.max(delayMs, 0));
    }

    /**
     * Acts only when all five flags are true. Example: launched at T and checked at T+1800 gives a
     * delay of 1800, so the next step runs after 2500-1800=700 ms. At T+3000 it is -500, which is
     * clamped to 0.
     */
    private void finishIfReady(long launchTime) {
        if(assetsLoaded && soundLoaded && resourcesLoaded && socialLoginPending && ouyaLoginPending) {
            int delay = (int) (System.currentTimeMillis() - launchTime);
            scheduleNext(SPLASH_DELAY_MS - delay);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.menu_splash;
    }

    @Override
    protected void animateOut(Class nextActivity, AnimationGroup group) {
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        AnimatedViewGroup itemGroup = new AnimatedViewGroup(View.INVISIBLE, animation);
        itemGroup.add(findViewById(R.id.menu_splash_image));
        itemGroup.add(findViewById(R.id.menu_splash_text));
        group.add(itemGroup);
    }

    @Override
    protected void animateIn(Class nextActivity, AnimationGroup group) {
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(1000);
        AnimatedViewGroup itemGroup = new AnimatedViewGroup(View.VISIBLE, animation);
        itemGroup.add(findViewById(R.id.menu_splash_image));
        itemGroup.add(findViewById(R.id.menu_splash_text));
        group.add(itemGroup);
    }

    @Override
    protected void handleBackKey() {
        // On the Ouya platform, back is ignored during the splash.
        if(!(AppContext.platform instanceof OuyaServices)) {
            super.handleBackKey();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The platform layer gets the first chance to handle a result, and the base class sees it
        // only when the platform returns false.
        if (!AppContext.platform.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Captured first so that loading and sign-in time counts against the splash delay.
        long launchTime = System.currentTimeMillis();

        AppContext.log("Launched");
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            AppContext.log("Version/" + pInfo.versionCode);
        } catch(Exception ex) {
            AppContext.log("Version/Unknown");
        }

        GameData.launchOrigin = LaunchOrigin.ORIGIN;

        GameData.playerCount = 1;
        Launcher.run(new LaunchCallback(this, launchTime));

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float widthPixels = metrics.widthPixels;
        float heightPixels = metrics.heightPixels;

        float aspect = widthPixels / heightPixels;
        // screens narrower than 3:2 get a taller virtual height than 320
        float virtualHeight = 320.0F;
        if (aspect < 1.5F) {
            // Example: 1024x768 gives aspect 1.333, so virtualHeight is 320/(1.333/1.5)=360 and
            // Animations.scale is 768/360≈2.13. At 1920x1080 (aspect 1.78) it stays 320, giving a
            // scale of 3.375.
            virtualHeight = 320.0F / (aspect / 1.5F);
        }
        Animations.scale = heightPixels / virtualHeight;

        AppContext.screenWidth = (int)widthPixels;
        AppContext.screenHeight = (int)heightPixels;

        // Aspect is clamped to at least 1.5 only after the virtual height is worked out, so 4:3
        // screens get scaleFactor 480 and renderer scale 1.5, while 16:9 gives about 569.
        aspect = Math.max(aspect, 1.5F);

        AppContext.scaleFactor = aspect * 320.0F;
        AppContext.renderer.setScale(aspect);

        // The screen globals above are set before the base class setup runs.
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("ApplicationPrefs", Context.MODE_PRIVATE);
        // Defaults when nothing is saved: volume 100, music mode 1, vibration on and HD graphics
        // on.
        int musicVolume = prefs.getInt("music_volume", 100);
        AppContext.soundManager.setVolume(musicVolume);

        GameData.musicMode = prefs.getInt("pref_music", 1);

        AppContext.vibrationEnabled = prefs.getBoolean("vibration", true);
        AppContext.setHdGraphicsEnabled(prefs.getBoolean("pref_hdgraphics", true));

        if(AppContext.platform.isGamepadDevice()) {
            ImageView image = (ImageView)findViewById(R.id.menu_splash_image);
            image.setImageResource(R.drawable.menu_splash_subwoofer);
            TextView textView = (TextView)findViewById(R.id.menu_splash_text);
            textView.setText(R.string.subwoofer_text);
        }

        // A loader from an earlier launch already finished, so only the full delay is scheduled.
        if(assetsLoaded) {
            scheduleNext(SPLASH_DELAY_MS);
        } else {
            SplashLoader loader = new SplashLoader(this);
            loader.start();
            // Ouya sets only ouyaLoginPending and signs into the store, and other devices set only
            // socialLoginPending. The callbacks get launchTime so they can call finishIfReady.
            if(GameData.isOuya) {
                ouyaLoginPending = true;
                StoreSupport.signIn(this, new OuyaLoginCallback(this, launchTime));
            } else {
                socialLoginPending = true;
                PlatformServices.signIn(this, new SocialLoginCallback(this, launchTime));
            }
        }
    }
}
