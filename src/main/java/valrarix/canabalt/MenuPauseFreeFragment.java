/*
 * Shows a reduced pause menu with only Quit and Resume, plus a label with the number of free
 * credits remaining. Quit sets resultCode to 1 and saves profiles but records no score. Quit,
 * Resume and Back all transition out with a null target. getTransition builds both directions,
 * sliding Quit from the left and Resume from the right.
 */
package valrarix.canabalt;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import valrarix.canabalt.engine.Global;
import valrarix.canabalt.ui.AnimationCue;
import valrarix.canabalt.ui.AnimationCueView;
import valrarix.canabalt.ui.FragmentInflatorFactory;
import valrarix.canabalt.ui.TextView;
import valrarix.canabalt.ui.Utility;

import java.util.Locale;

public class MenuPauseFreeFragment extends MenuFragment {
  public void onQuitClicked(View view) {
    // resultCode is set and profiles are saved before the out transition starts.
    resultCode = 1;
    ProfileManager.saveProfiles();
    playTransitionOut(null);
  }

  public void onResumeClicked(View view) {
    playTransitionOut(null);
  }

  @Override
  public boolean onBackPressed() {
    playTransitionOut(null);
    return true;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View parentView = FragmentInflatorFactory.inflatorFor(inflater, this).inflate(R.layout.menu_pause_free, container, false);
    // Locale.US keeps the count in ASCII digits whatever the device locale. The label is the
    // resource string, a space and the count, for example the string followed by " 3" when three
    // credits remain.
    String freeCreditsRemaining = String.format(Locale.US, "%s %d", Global.context.getString(R.string.free_credits_remaining), CanabaltGlobal.getFreeCredits());
    // The cast is to the game's own ui.TextView imported above, not to android.widget.TextView.
    TextView textView = (TextView)parentView.findViewById(R.id.menu_pause_free_credits);
    textView.setText(freeCreditsRemaining);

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
    // Resume is focused only when the menu was opened from gameplay.
    if (GamePlayFragment.class == sourceFragmentClass) {
      View parentView = getView();
      View button = parentView.findViewById(R.id.menu_pause_button_resume);
      button.requestFocus();
    }

    // System.gc only requests a collection; the runtime may ignore it.
    System.gc();
  }

  private void getTransition(View parentView, AnimationCue transitions, TransitionType transitionType) {
    // Each button gets its own 250 ms decelerating slide. Quit goes x -1 to 0 on IN and 0 to -1 on
    // OUT; Resume goes 1 to 0 on IN and 0 to 1 on OUT.
    boolean bTransitionIn = (TransitionType.IN == transitionType);
    int transitionVisibility = (bTransitionIn ? View.VISIBLE : View.INVISIBLE);
    View animView;

    Animation animation = null;
    animView = parentView.findViewById(R.id.menu_pause_button_quit);
    animation = Utility.newAnimTranslate(animView, bTransitionIn ? -1.0f : 0.0f, bTransitionIn ? 0.0f : -1.0f, 0.0f, 0.0f);
    animation.setDuration(250);
    animation.setInterpolator(new DecelerateInterpolator());

    AnimationCueView animCue = new AnimationCueView(transitionVisibility, animation);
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
