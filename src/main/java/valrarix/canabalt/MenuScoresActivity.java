/*
 * Builds the high-score menu screen: it picks which leaderboard filter buttons exist for the
 * current platform and sign-in state, and animates those buttons in and out with the base options
 * transitions. onCreate rearranges the layout once by moving buttons up, removing unused ones and
 * rewiring gamepad focus, and it attaches listener objects to the two radio groups. animateButtons
 * then looks the buttons up again, so it only animates the ones that onCreate left in place. The
 * scope field, which starts as LOCAL, decides whether the friends/everyone pair takes part in
 * transitions.
 */
package valrarix.canabalt;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RadioGroup;

import valrarix.canabalt.engine.AppContext;
import valrarix.canabalt.ui.AnimatedViewGroup;
import valrarix.canabalt.ui.AnimationGroup;
import valrarix.canabalt.ui.Animations;
import valrarix.canabalt.ui.RadioButton;
import valrarix.canabalt.ui.TextView;

/**
 * Score menu activity that also carries the current scope and region selection, which the listener
 * objects it creates read and change.
 */
public class MenuScoresActivity extends BaseOptionsActivity {

    /**
     * Built with this activity, so the listener is tied to this instance and its fields.
     */
    final ScoreListener scoreListener = new MenuScoresListener(this);

    /**
     * Starts as LOCAL, which keeps the social buttons out of animateButtons until a listener
     * changes it.
     */
    ScoreBoardType scope = ScoreBoardType.LOCAL;
    ScoreRegion range = ScoreRegion.GLOBAL;

    RadioGroup socialButtonGroup;
    RadioButton friendsButton;
    RadioButton everyoneButton;

    /**
     * A resource id of 0 means no message, which hides the message view. The score list is hidden
     * in both cases, so a message never shows on top of a visible list.
     */
    private void showMessage(int messageResId) {
        TextView messageView = (TextView) findViewById(R.id.menu_scores_message);
        if(messageResId == 0) {
            messageView.setVisibility(View.INVISIBLE);
        } else {
            messageView.setText(messageResId);
            messageView.setVisibility(View.VISIBLE);
        }
        findViewById(R.id.menu_scores_list).setVisibility(View.INVISIBLE);
    }

    /**
     * One routine serves both directions. When going in, the first number pair passed to
     * Animations.create runs 1 to 0, and when going out it runs 0 to 1, with 250 ms and
     * deceleration either way.
     */
    private void animateButtons(TransitionDirection direction, AnimationGroup group) {
        boolean in = TransitionDirection.IN == direction;
        int visibility = in ? View.VISIBLE : View.INVISIBLE;

        // The local button is not null-checked and must always be in the layout. The animation is
        // built from it and shared by the whole group.
        View localButton = findViewById(R.id.menu_scores_button_local);
        Animation animation = Animations.create(localButton, in ? 1 : 0, in ? 0 : 1, 0, 0);
        animation.setDuration(250);
        animation.setInterpolator(new DecelerateInterpolator());
        AnimatedViewGroup localGroup = new AnimatedViewGroup(visibility, animation);
        localGroup.add(localButton);

        // The other filter buttons may have been removed from the RadioGroup in onCreate, in which
        // case findViewById returns null, so each is added only if still present.
        View slFriendsButton = findViewById(R.id.menu_scores_button_slfriends);
        if(slFriendsButton != null) {
            localGroup.add(slFriendsButton);
        }
        View dailyButton = findViewById(R.id.menu_scores_button_daily);
        if(dailyButton != null) {
            localGroup.add(dailyButton);
        }
        View weeklyButton = findViewById(R.id.menu_scores_button_weekly);
        if(weeklyButton != null) {
            localGroup.add(weeklyButton);
        }
        View monthlyButton = findViewById(R.id.menu_scores_button_monthly);
        if(monthlyButton != null) {
            localGroup.add(monthlyButton);
        }
        View foreverButton = findViewById(R.id.menu_scores_button_forever);
        if(foreverButton != null) {
            localGroup.add(foreverButton);
        }
        group.add(localGroup);

        // The friends/everyone pair animates only when platform services are available, the player
        // is signed in and a non-local scope is selected.
        if (PlatformServices.isAvailable()) {
            if(PlatformServices.isSignedIn()) {
                if(scope != ScoreBoardType.LOCAL) {
                    View friendsView = findViewById(R.id.menu_scores_button_friends);
                    View everyoneView = findViewById(R.id.menu_scores_button_everyone);
                    if(friendsView != null || everyoneView != null) {
                        // This pair slides along the opposite sign from the filter buttons: -1 to
                        // 0 going in, 0 to -1 going out.
                        float xFrom = in ? -1 : 0;
                        float xTo = in ? 0 : -1;
                        AnimatedViewGroup friendsGroup;
                        // The animation is created from whichever social button exists, preferring
                        // friends, and the other one joins the same group if present.
                        if(friendsView != null) {
                            animation = Animations.create(friendsView, xFrom, xTo, 0, 0);
                            animation.setDuration(250);
                            animation.setInterpolator(new DecelerateInterpolator());
                            friendsGroup = new AnimatedViewGroup(visibility, animation);
                            friendsGroup.add(friendsView);
                            if(everyoneView != null) {
                                friendsGroup.add(everyoneView);
                            }
                        } else {
                            animation = Animations.create(everyoneView, xFrom, xTo, 0, 0);
                            animation.setDuration(250);
                            animation.setInterpolator(new DecelerateInterpolator());
                            friendsGroup = new AnimatedViewGroup(visibility, animation);
                            friendsGroup.add(everyoneView);
                        }
                        group.add(friendsGroup);
                    }
                }
            }
        }
    }

    /**
     * Formats the subtitle as "<title>: <launch origin label>", adding " (2P)" when more than one
     * player is set. For example, with playerCount 2 the suffix is appended.
     */
    private void showSubtitle(int titleResId) {
        String title = String.format("%s: %s%s",
                AppContext.context.getString(titleResId),
                AppContext.context.getString(GameData.launchOrigin.label),
                GameData.playerCount > 1 ? " (2P)" : "");
        TextView subtitle = (TextView) findViewById(R.id.menu_sub_title);
        subtitle.setText(title);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.menu_scores;
    }

    /**
     * The list and message are hidden at once rather than animated. The base class queues its
     * animations first and this class's buttons are added after them.
     */
    @Override
    protected void animateOut(Class nextActivity, AnimationGroup group) {
        findViewById(R.id.menu_scores_list).setVisibility(View.INVISIBLE);
        showMessage(0);
        super.animateOut(nextActivity, group);
        animateButtons(TransitionDirection.OUT, group);
    }

    @Override
    protected void animateIn(Class nextActivity, AnimationGroup group) {
        super.animateIn(nextActivity, group);
        animateButtons(TransitionDirection.IN, group);
    }

    @Override
    protected void onCreate(Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        boolean resetScoreButtons = false;
        // The listeners are attached before the check calls below, so they receive the initial
        // selections of local and everyone.
        RadioGroup buttonGroup = (RadioGroup)findViewById(R.id.menu_scores_buttons);
        buttonGroup.setOnCheckedChangeListener(new LocalScoreListener(this));

        socialButtonGroup = (RadioGroup)findViewById(R.id.menu_scores_buttons_social);
        socialButtonGroup.setOnCheckedChangeListener(new SocialScoreListener(this));
        friendsButton = (RadioButton)findViewById(R.id.menu_scores_button_friends);
        everyoneButton = (RadioButton)findViewById(R.id.menu_scores_button_everyone);

        buttonGroup.check(R.id.menu_scores_button_local);
        socialButtonGroup.check(R.id.menu_scores_button_everyone);

        RadioButton localButton = (RadioButton)findViewById(R.id.menu_scores_button_local);
        RadioButton dailyButton = (RadioButton)findViewById(R.id.menu_scores_button_daily);
        RadioButton slFriendsButton = (RadioButton)findViewById(R.id.menu_scores_button_slfriends);
        RadioButton weeklyButton = (RadioButton)findViewById(R.id.menu_scores_button_weekly);
        RadioButton monthlyButton = (RadioButton)findViewById(R.id.menu_scores_button_monthly);
        RadioButton foreverButton = (RadioButton)findViewById(R.id.menu_scores_button_forever);


        // Exactly one of three layouts results: Ouya with store support, signed-in platform
        // services, or the fallback through resetScoreButtons. Ouya without a store, platform
        // services present but not signed in, and no platform services all end in the fallback.
        if (GameData.isOuya) {
            if(StoreSupport.isAvailable()) {
                // Forever takes weekly's slot and weekly and monthly are removed, leaving local,
                // daily and forever. Focus is linked directly from daily to forever.
                foreverButton.setPositionY(weeklyButton.getPositionY());

                buttonGroup.removeView(weeklyButton);
                buttonGroup.removeView(monthlyButton);

                dailyButton.setNextFocusDownId(R.id.menu_scores_button_forever);
                foreverButton.setNextFocusUpId(R.id.menu_scores_button_daily);

                // GONE rather than INVISIBLE, so the social group takes no layout space.
                socialButtonGroup.setVisibility(View.GONE);
            } else {
                resetScoreButtons = true;
            }
        } else if (PlatformServices.isAvailable()) {
            if(PlatformServices.isSignedIn()) {
                // Each button takes the position of the one above before that one moves itself:
                // forever gets weekly's Y, then weekly gets daily's, then daily gets slFriends'.
                // Reversing the order would copy already-shifted values and stack buttons
                // together.
                foreverButton.setPositionY(weeklyButton.getPositionY());
                weeklyButton.setPositionY(dailyButton.getPositionY());
                dailyButton.setPositionY(slFriendsButton.getPositionY());

                buttonGroup.removeView(monthlyButton);
                buttonGroup.removeView(slFriendsButton);

                // The focus chain runs local, daily, weekly, forever to match the visible order
                // now that monthly and slFriends are gone.
                localButton.setNextFocusDownId(R.id.menu_scores_button_daily);
                dailyButton.setNextFocusUpId(R.id.menu_scores_button_local);
                dailyButton.setNextFocusDownId(R.id.menu_scores_button_weekly);
                weeklyButton.setNextFocusUpId(R.id.menu_scores_button_daily);
                weeklyButton.setNextFocusDownId(R.id.menu_scores_button_forever);
                foreverButton.setNextFocusUpId(R.id.menu_scores_button_weekly);

                // INVISIBLE keeps the social group's space in the layout. It is shown later only
                // through animateButtons when scope is not LOCAL.
                socialButtonGroup.setVisibility(View.INVISIBLE);
            } else {
                resetScoreButtons = true;
            }
        } else {
            resetScoreButtons = true;
        }
        if(resetScoreButtons) {
            // Shifts forever, monthly, weekly and daily up one slot each, reading each old Y
            // before it is overwritten, so the gap left by slFriends closes. Only slFriends is
            // removed here.
            foreverButton.setPositionY(monthlyButton.getPositionY());
            monthlyButton.setPositionY(weeklyButton.getPositionY());
            weeklyButton.setPositionY(dailyButton.getPositionY());
            dailyButton.setPositionY(slFriendsButton.getPositionY());

            buttonGroup.removeView(slFriendsButton);

            localButton.setNextFocusDownId(R.id.menu_scores_button_daily);
            dailyButton.setNextFocusUpId(R.id.menu_scores_button_local);

            socialButtonGroup.setVisibility(View.GONE);
        }
    }
}
