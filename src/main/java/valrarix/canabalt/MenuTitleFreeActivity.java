/*
 * Runs the free-version title screen: it shows the remaining free credits, a play button that
 * spends one credit and starts the game, and an upgrade button that opens the upsell screen.
 * animateTitleElements drives the full title animation (skyline, logo and credit texts) and always
 * ends by calling animateUpgradeButtons for the two buttons. The activity on the other side of a
 * transition decides whether the full title or only the buttons animate. The play button is
 * animated in only while credits remain and animated out only if it is currently visible.
 */
package valrarix.canabalt;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import valrarix.canabalt.engine.AppContext;
import valrarix.canabalt.ui.AnimatedViewGroup;
import valrarix.canabalt.ui.AnimationGroup;
import valrarix.canabalt.ui.Animations;
import valrarix.canabalt.ui.TextView;

import java.util.Locale;

public class MenuTitleFreeActivity extends MenuActivity {

    /**
     * Going in, the skyline's last number pair runs -1 to 0 over 2000 ms. Going out it runs 0 to
     * -0.75 over 1250 ms. The title fade takes 1000 ms in and 500 ms out.
     */
    private void animateTitleElements(AnimationGroup group, TransitionDirection direction) {
        boolean in = TransitionDirection.IN == direction;
        int visibility = in ? View.VISIBLE : View.INVISIBLE;

        View skylineView = findViewById(R.id.menu_title_skyline);
        Animation animation = Animations.create(skylineView, 0, 0, in ? -1 : 0, in ? 0 : -0.75f);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.setDuration(in ? 2000 : 1250);
        AnimatedViewGroup skylineGroup = new AnimatedViewGroup(visibility, animation);
        skylineGroup.add(skylineView);

        float alphaStart = in ? 0 : 1;
        float alphaEnd = in ? 1 : 0;
        animation = new AlphaAnimation(alphaStart, alphaEnd);
        animation.setDuration(in ? 1000 : 500);
        AnimatedViewGroup titleGroup = new AnimatedViewGroup(visibility, animation);
        titleGroup.add(findViewById(R.id.menu_title_logo));
        titleGroup.add(findViewById(R.id.menu_title_free));
        titleGroup.add(findViewById(R.id.menu_title_free_credits));
        titleGroup.add(findViewById(R.id.menu_title_free_credits_daily));

        // Going in, the title and button groups are added inside the skyline group. Going out,
        // they are added to the top-level group beside it.
        group.add(skylineGroup);
        if(in) {
            skylineGroup.add(titleGroup);
            animateUpgradeButtons(skylineGroup, direction);
        } else {
            group.add(titleGroup);
            animateUpgradeButtons(group, direction);
        }
    }

    private void animateUpgradeButtons(AnimationGroup group, TransitionDirection direction) {
        boolean in = TransitionDirection.IN == direction;
        int upsellVisibility = in ? View.VISIBLE : View.INVISIBLE;
        View upgradeView = findViewById(R.id.menu_title_free_upgrade);
        // The upgrade button's first pair runs -1 to 0 going in, and the play button's runs 1 to
        // 0, so the two come from opposite sides.
        Animation animation = Animations.create(upgradeView, in ? -1 : 0, in ? 0 : -1, 0, 0);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        AnimatedViewGroup upgradeGroup = new AnimatedViewGroup(upsellVisibility, animation);
        upgradeGroup.add(upgradeView);
        group.add(upgradeGroup);
        View playView = findViewById(R.id.menu_title_free_play);
        // Read before any changes, so a play button that is already hidden is not animated out or
        // given a visibility.
        boolean canAnimateFreePlay = playView.getVisibility() == View.VISIBLE;
        // Example: entering with 0 credits leaves the play button out of the IN group, and leaving
        // later skips it because it is not VISIBLE.
        if((TransitionDirection.IN == direction && GameData.getFreeCredits() > 0)
                || (TransitionDirection.OUT == direction && canAnimateFreePlay)) {
            animation = Animations.create(playView, in ? 1 : 0, in ? 0 : 1, 0, 0);
            animation.setDuration(250);
            animation.setInterpolator(new DecelerateInterpolator());
            AnimatedViewGroup playGroup = new AnimatedViewGroup(upsellVisibility, animation);
            playGroup.add(playView);
            group.add(playGroup);
        }
    }

    private void updateCreditsText() {
        // Locale.US keeps the count in ASCII digits whatever the device locale. The result is the
        // label, a space and the count.
        String creditsString = String.format(Locale.US, "%s %d",
                AppContext.context.getString(R.string.free_credits_remaining),
                GameData.getFreeCredits());
        TextView creditView = (TextView)findViewById(R.id.menu_title_free_credits);
        creditView.setText(creditsString);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.menu_title_free;
    }

    @Override
    protected void onTransition(Class previousActivity) {
        View playView = findViewById(R.id.menu_title_free_play);
        // Focus goes to the play button each time this screen is transitioned to.
        playView.requestFocus();
    }

    @Override
    protected void animateOut(Class nextActivity, AnimationGroup group) {
        // Only a move to the upsell screen animates the whole title away. Other destinations
        // animate just the buttons.
        if(MenuUpsellActivity.class == nextActivity) {
            animateTitleElements(group, TransitionDirection.OUT);
        } else {
            animateUpgradeButtons(group, TransitionDirection.OUT);
        }
    }

    @Override
    protected void animateIn(Class nextActivity, AnimationGroup group) {
        // The parameter here holds the activity being arrived from. Coming from splash or upsell
        // plays the full title entrance, and any other source shows the title views at once and
        // animates only the buttons.
        if(MenuSplashActivity.class == nextActivity || MenuUpsellActivity.class == nextActivity) {
            animateTitleElements(group, TransitionDirection.IN);
        } else {
            findViewById(R.id.menu_title_logo).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_title_free).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_title_free_credits).setVisibility(View.VISIBLE);
            findViewById(R.id.menu_title_free_credits_daily).setVisibility(View.VISIBLE);

            animateUpgradeButtons(group, TransitionDirection.IN);
        }
    }

    @Override
    public void onBackPressed() {
        AppContext.platform.onBackPressed();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no credits left, the daily-credits line is replaced by the tomorrow message. The
        // count line is refreshed either way.
        if(GameData.getFreeCredits() == 0) {
            TextView creditsTomorrow = (TextView)findViewById(R.id.menu_title_free_credits_daily);
            creditsTomorrow.setText(R.string.free_credits_tomorrow);
        }
        updateCreditsText();
    }

    public void onPlayClicked(View view) {
        GameData.launchOrigin = LaunchOrigin.ORIGIN;
        // HD graphics are forced on for a free play, whatever the saved preference.
        AppContext.setHdGraphicsEnabled(true);
        // The credit is spent and the label refreshed before the transition, so the count is
        // already lower if this screen is shown again.
        GameData.useCredit();
        updateCreditsText();
        transitionTo(GamePlayActivity.class);
    }

    public void onUpgradeClicked(View view) {
        transitionTo(MenuUpsellActivity.class);
    }

}
