/*
 * Shows the title screen and waits for a confirm or start key or a touch, then transitions to the
 * Ouya profile screen or the city menu depending on the platform. Going out, the logo fades while
 * the skyline and prompt move together. Going in uses layout animation resources, with the logo
 * and prompt fade nested under the skyline group. Gamepad devices get a button prompt text instead
 * of the default.
 */
package valrarix.canabalt;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import valrarix.canabalt.engine.AppContext;
import valrarix.canabalt.engine.OuyaServices;
import valrarix.canabalt.ui.AnimatedViewGroup;
import valrarix.canabalt.ui.AnimationGroup;
import valrarix.canabalt.ui.Animations;
import valrarix.canabalt.ui.TextView;

public class MenuTitleActivity extends MenuActivity {

    /**
     * The platform type picks the destination: Ouya goes to the profile screen and anything else
     * to the city menu.
     */
    private void openNextScreen() {
        if(AppContext.platform instanceof OuyaServices) {
            transitionTo(MenuOuyaProfileActivity.class);
        } else {
            transitionTo(MenuCityActivity.class);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.menu_title;
    }

    @Override
    protected void onTransition(Class previousActivity) {
        // The window content background is set to the city color whenever this screen is
        // transitioned to.
        View background = findViewById(android.R.id.content);
        background.setBackgroundResource(R.color.menu_city_color_bg);
    }

    @Override
    protected void animateOut(Class nextActivity, AnimationGroup group) {
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(900);
        AnimatedViewGroup itemGroup = new AnimatedViewGroup(View.INVISIBLE, animation);
        itemGroup.add(findViewById(R.id.menu_title_logo));
        group.add(itemGroup);

        // The skyline and prompt share one animation built from the skyline view, with only the
        // last number nonzero (0 to 0.5), accelerating over 1000 ms.
        animation = Animations.create(findViewById(R.id.menu_title_skyline), 0, 0, 0, 0.5f);
        animation.setDuration(1000);
        animation.setInterpolator(new AccelerateInterpolator());
        itemGroup = new AnimatedViewGroup(View.INVISIBLE, animation);
        itemGroup.add(findViewById(R.id.menu_title_skyline));
        itemGroup.add(findViewById(R.id.menu_title_prompt));
        group.add(itemGroup);
    }

    @Override
    protected void animateIn(Class nextActivity, AnimationGroup group) {
        AnimatedViewGroup skylineGroup = new AnimatedViewGroup(View.VISIBLE, R.anim.translate_down, this);
        skylineGroup.add(findViewById(R.id.menu_title_skyline));
        group.add(skylineGroup);

        AnimatedViewGroup fadeGroup = new AnimatedViewGroup(View.VISIBLE, R.anim.fade_in, this);
        fadeGroup.add(findViewById(R.id.menu_title_logo));
        fadeGroup.add(findViewById(R.id.menu_title_prompt));
        // The fade group is added inside the skyline group, not to the top-level group.
        skylineGroup.add(fadeGroup);
    }

    @Override
    public void onBackPressed() {
        // The platform is told before the default back handling runs.
        AppContext.platform.onBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(AppContext.platform.isGamepadDevice()) {
            TextView textView = (TextView)findViewById(R.id.menu_title_prompt);
            textView.setText(R.string.menu_title_prompt_button);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean keyHandled;
        // Only confirm or start keys, as the platform defines them, advance. Every other key goes
        // to the default handling.
        if(AppContext.platform.isConfirmKey(event) || AppContext.platform.isStartKey(event)) {
            openNextScreen();
            keyHandled = true;
        } else {
            keyHandled = super.onKeyUp(keyCode, event);
        }
        return keyHandled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventHandled;
        // Only ACTION_DOWN advances, and moves and lifts fall through to the default handling.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            openNextScreen();
            eventHandled = true;
        } else {
            eventHandled = super.onTouchEvent(event);
        }
        return eventHandled;
    }

}
