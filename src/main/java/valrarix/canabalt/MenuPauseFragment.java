/*
 * Shows the pause menu. Its four menu buttons each transition out toward another menu screen.
 * Resume, Back and Quit transition out with a null target, and onTransitionOutComplete turns that
 * into finishing the fragment with resultCode. Quit first records the run's score and saves
 * profiles, then sets resultCode to 1. One getTransition builds both directions: the four menu
 * buttons slide vertically as one cue, Quit slides from the left and Resume from the right.
 */
package valrarix.canabalt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import valrarix.canabalt.ui.AnimationCue;
import valrarix.canabalt.ui.AnimationCueView;
import valrarix.canabalt.ui.FragmentInflatorFactory;
import valrarix.canabalt.ui.Utility;

public class MenuPauseFragment extends MenuFragment {
  public void onLeaderboardsClicked(View view) {
    playTransitionOut(MenuScoresFragment.class);
  }

  public void onAboutClicked(View view) {
    playTransitionOut(MenuAboutFragment.class);
  }

  public void onAchievementsClicked(View view) {
    playTransitionOut(MenuAchievementsFragment.class);
  }

  public void onOptionsClicked(View view) {
    playTransitionOut(MenuOptionsFragment.class);
  }

  public void onQuitClicked(View view) {
    ProfileManager.Profile activeProfile = ProfileManager.getActiveProfile();
    // The score is built from the current distance, game type and active players and saved with
    // the profiles before the out transition begins.
    ScoreManager.addScore(activeProfile, CanabaltGlobal.getPlayersDistance(), CanabaltGlobal.gameType,
        CanabaltGlobal.playersActive);
    ProfileManager.saveProfiles();
    // Resume and Back leave resultCode as it is; only Quit sets 1 here.
    resultCode = 1;
    playTransitionOut(null);
  }

  public void onResumeClicked(View view) {
    playTransitionOut(null);
  }

  @Override
  public boolean onBackPressed() {
    playTransitionOut(null);
    // Returning true reports the back press as handled after starting the exit transition.
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View parentView = FragmentInflatorFactory.inflatorFor(inflater, this).inflate(R.layout.menu_pause, container, false);
    return parentView;
  }

  @Override
  protected void getTransitionIn(Class<? extends Fragment> sourceFragmentClass, AnimationCue transitions) {
    getTransition(getView(), transitions, TransitionType.IN);
  }

  @Override
  protected void getTransitionOut(Class<? extends Fragment> targetFragmentClass, AnimationCue transitions) {
    getTransition(getView(), transitions, TransitionType.OUT);
  }

  @Override
  protected void onTransitionInComplete(Class<? extends Fragment> sourceFragmentClass) {
    // Resume gets focus only when the menu was opened from gameplay; returning from a submenu does
    // not move focus.
    if (GamePlayFragment.class == sourceFragmentClass) {
      View parentView = getView();
      View button = parentView.findViewById(R.id.menu_pause_button_resume);
      button.requestFocus();
    }

    // System.gc only requests a collection; the runtime may ignore it.
    System.gc();
  }

  @Override
  protected void onTransitionOutComplete(Class<? extends Fragment> targetFragmentClass) {
    // A null target means leaving the menu instead of switching to another menu screen, so only
    // then is the fragment finished.
    if (null == targetFragmentClass) {
      CanabaltActivity.finishFragment(getActivity(), this, resultCode);
    }
  }

  private void getTransition(View parentView, AnimationCue transitions, TransitionType transitionType) {
    boolean bTransitionIn = (TransitionType.IN == transitionType);
    int transitionVisibility = (bTransitionIn ? View.VISIBLE : View.INVISIBLE);
    View animView;

    Animation animation = null;

    animView = parentView.findViewById(R.id.menu_pause_button_achievements);
    // Only the achievements view is passed to newAnimTranslate, but the same animation instance is
    // shared by all four buttons in this cue. On IN the y value goes from -1 to 0, and on OUT from
    // 0 to -1.
    animation = Utility.newAnimTranslate(animView, 0.0f, 0.0f, bTransitionIn ? -1.0f : 0.0f, bTransitionIn ? 0.0f : -1.0f);
    animation.setDuration(250);
    animation.setInterpolator(new DecelerateInterpolator());

    AnimationCueView animCue = new AnimationCueView(transitionVisibility, animation);
    animCue.addView(animView);
    animCue.addView(parentView.findViewById(R.id.menu_pause_button_scores));
    animCue.addView(parentView.findViewById(R.id.menu_pause_button_about));
    animCue.addView(parentView.findViewById(R.id.menu_pause_button_options));
    transitions.addCue(animCue);

    animView = parentView.findViewById(R.id.menu_pause_button_quit);
    animation = Utility.newAnimTranslate(animView, bTransitionIn ? -1.0f : 0.0f, bTransitionIn ? 0.0f : -1.0f, 0.0f, 0.0f);
    animation.setDuration(250);
    animation.setInterpolator(new DecelerateInterpolator());

    animCue = new AnimationCueView(transitionVisibility, animation);
    animCue.addView(animView);
    transitions.addCue(animCue);

    animView = parentView.findViewById(R.id.menu_pause_button_resume);
    animation = Utility.newAnimTranslate(animView, bTransitionIn ? 1.0f : 0.0f, bTransitionIn ? 0.0f : 1.0f, 0.0f, 0.0f);
    animation.setDuration(250);
    animation.setInterpolator(new DecelerateInterpolator());

    animCue = new AnimationCueView(transitionVisibility, animation);
    animCue.addView(animView);
    transitions.addCue(animCue);
  }
}
