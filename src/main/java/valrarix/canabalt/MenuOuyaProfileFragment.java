/*
 * Runs the profile step of the menu flow. If the active profile's id is -1, the agent-name entry
 * is faded in. Otherwise, once the transition in completes, the screen moves on to
 * MenuCityFragment after 300 ms. On Continue, a valid name creates a new offline profile, makes it
 * active, saves it and transitions to the city menu; an invalid name shows an error message
 * instead. The in and out transitions both come from getNameUITransition, gated by the profile id
 * on the way in and by the name panel's visibility on the way out.
 */
package valrarix.canabalt;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import valrarix.canabalt.ui.AnimationCue;
import valrarix.canabalt.ui.AnimationCueView;
import valrarix.canabalt.ui.FragmentInflatorFactory;
import valrarix.canabalt.ui.Utility;

public class MenuOuyaProfileFragment extends MenuFragment {
  public void onContinueClicked(View button) {
    View parentView = getView();
    TextView editText = (TextView)parentView.findViewById(R.id.menu_ouyaprofile_edit);

    String agentName = String.valueOf(editText.getText());
    // The name must start with one ASCII letter followed by 2 to 15 letters, digits, underscores
    // or hyphens, so 3 to 16 characters in all. For example "Runner_7" passes, while "ab" (too
    // short) and "7up" (starts with a digit) fail.
    if (agentName.matches("[a-zA-Z]{1}[\\w\\-]{2,15}")) {
      // Disabling and unfocusing both controls keeps a second press from adding another profile
      // while the out transition plays.
      button.setEnabled(false);
      button.setFocusable(false);

      editText.setEnabled(false);
      editText.setFocusable(false);

      ProfileManager.Profile newProfile = new ProfileManager.Profile();
      newProfile.agentName = agentName;
      newProfile.online = false;

      // The index returned by addProfile is what setActiveProfile takes, so the new profile is
      // active before saveProfiles runs and before the transition starts.
      int newProfileIndex = ProfileManager.addProfile(newProfile);
      ProfileManager.setActiveProfile(newProfileIndex);
      ProfileManager.saveProfiles();
      playTransitionOut(MenuCityFragment.class);
    }
    else {
      // setMessage decides which of the two message views gets the error text.
      setMessage(parentView, R.string.profilecreator_error_blankagentname_text);
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    final View parentView = FragmentInflatorFactory.inflatorFor(inflater, this).inflate(R.layout.menu_ouyaprofile, container, false);

    // On the keyboard's Done action, focus jumps to the Continue button; the listener returns
    // false, so the event is not reported as consumed.
    TextView.OnEditorActionListener ouyaNameEditActionListener = new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (EditorInfo.IME_ACTION_DONE == actionId) {
          View button = parentView.findViewById(R.id.menu_ouyaprofile_continue);
          button.requestFocus();
        }
        return false;
      }
    };

    EditText editText = (EditText)parentView.findViewById(R.id.menu_ouyaprofile_edit);
    editText.setOnEditorActionListener(ouyaNameEditActionListener);
    editText.setTypeface(Utility.getTypeface(getActivity(), "Flixel"));

    TextView editMsg = (TextView)parentView.findViewById(R.id.menu_ouyaprofile_msg);
    // getTextSize is in pixels, so applying it with COMPLEX_UNIT_PX gives the edit field exactly
    // the message's size without scaling it a second time.
    float textSize = editMsg.getTextSize();
    editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

    return parentView;
  }

  @Override
  protected void getTransitionIn(Class<? extends Fragment> targetFragmentClass, AnimationCue transitions) {
    ProfileManager.Profile activeProfile = ProfileManager.getActiveProfile();
    // The name-entry cues are added only for a profile whose id is -1; for any other id this adds
    // nothing, and onTransitionInComplete skips ahead.
    if (-1L == activeProfile.id) {
      getNameUITransition(getView(), transitions, TransitionType.IN);
    }
  }

  @Override
  protected void onTransitionInComplete(Class<? extends Fragment> sourceFragmentClass) {
    ProfileManager.Profile activeProfile = ProfileManager.getActiveProfile();
    if (-1L != activeProfile.id) {
      // The Handler is bound to the calling thread's looper, so playTransitionOut runs there 300
      // ms later.
      Handler handler = new Handler();
      Runnable runnable = new Runnable() {
        @Override
        public void run() {
          playTransitionOut(MenuCityFragment.class);
        }
      };
      handler.postDelayed(runnable, 300);
    }
  }

  @Override
  protected void getTransitionOut(Class<? extends Fragment> targetFragmentClass, AnimationCue transitions) {
    View parentView = getView();
    View registerView = parentView.findViewById(R.id.menu_ouyaprofile);
    // The out cues are added only while the name panel is visible, so a screen that was skipped
    // over has nothing to fade out.
    if (View.VISIBLE == registerView.getVisibility()) {
      getNameUITransition(parentView, transitions, TransitionType.OUT);
    }
  }

  /**
   * Fades the background and name panel over 500 ms (alpha 0 to 1 in, 1 to 0 out) and slides the
   * Continue button horizontally over 250 ms (x from 1 to 0 in, 0 to 1 out). Each cue gets VISIBLE
   * for IN and INVISIBLE for OUT.
   */
  private void getNameUITransition(View parentView, AnimationCue transitions, TransitionType transitionType) {
    boolean bTransitionIn = (TransitionType.IN == transitionType);
    int transitionVisibility = (bTransitionIn ? View.VISIBLE : View.INVISIBLE);

    float fromAlpha = bTransitionIn ? 0.0f : 1.0f;
    float toAlpha = bTransitionIn ? 1.0f : 0.0f;

    Animation backgroundAlphaTransition = new AlphaAnimation(fromAlpha, toAlpha);
    backgroundAlphaTransition.setDuration(500);
    backgroundAlphaTransition.setInterpolator(new DecelerateInterpolator());

    AnimationCueView backgroundCue = new AnimationCueView(transitionVisibility, backgroundAlphaTransition);
    backgroundCue.addView(parentView.findViewById(R.id.menu_ouyaprofile_bg));
    backgroundCue.addView(parentView.findViewById(R.id.menu_ouyaprofile));

    transitions.addCue(backgroundCue);

    View continueButton = parentView.findViewById(R.id.menu_ouyaprofile_continue);

    Animation animation = null;
    float fromX = bTransitionIn ? 1.0f : 0.0f;
    float toX = bTransitionIn ? 0.0f : 1.0f;

    animation = Utility.newAnimTranslate(continueButton, fromX, toX, 0.0f, 0.0f);

    animation.setDuration(250);
    animation.setInterpolator(new DecelerateInterpolator());

    AnimationCueView animCue = new AnimationCueView(transitionVisibility, animation);
    animCue.addView(continueButton);
    transitions.addCue(animCue);
  }

  private void setMessage(View view, int msgStringId) {
    // The registration message view is preferred; only when it is INVISIBLE does the text go to
    // the general message view, so a GONE view is still chosen. An id of 0 clears the text.
    TextView registrationMsgView = (TextView)view.findViewById(R.id.menu_ouyaprofile_register_msg);
    if (View.INVISIBLE == registrationMsgView.getVisibility()) {
      registrationMsgView = (TextView)view.findViewById(R.id.menu_ouyaprofile_msg);
    }

    if (0 != msgStringId) {
      registrationMsgView.setText(msgStringId);
    }
    else {
      registrationMsgView.setText("");
    }
  }
}
