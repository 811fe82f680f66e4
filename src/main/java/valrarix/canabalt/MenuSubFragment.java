/*
 * Base class for menu sub-screens. Both the hardware back key and the back button's click handler
 * play the outgoing transition with a null destination. The in and out transitions share one
 * builder. For the fragment's own view, that builder adds three 250 ms cues to the given root: a
 * tint fade, a decelerating slide of the title bar and title, and a decelerating slide of the back
 * button. It expects layouts that contain the menu_sub ids it looks up.
 */
package valrarix.canabalt;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import valrarix.canabalt.ui.AnimationCue;
import valrarix.canabalt.ui.AnimationCueView;
import valrarix.canabalt.ui.Utility;

public abstract class MenuSubFragment extends MenuFragment {
	
    /**
     * Takes a View so it fits the click-handler form, and routes the click to the same path as the
     * back key.
     */
    public void onBackPressed(View view) {
    	onBackPressed();
    }
    
	@Override
	public boolean onBackPressed() {
		// A null destination means the sub-screen leaves without naming a target fragment;
		// returning true marks the back press as consumed.
		playTransitionOut(null);
		return true;
	}

	@Override
	protected void getTransitionIn(Class<? extends Fragment> source, AnimationCue root) {
		getTransition(getView(), TransitionType.IN, root);
	}

	@Override
	protected void getTransitionOut(Class<? extends Fragment> dest, AnimationCue root) {
		getTransition(getView(), TransitionType.OUT, root);
	}

	private void getTransition(View rootView, TransitionType type, AnimationCue root) {
		// One builder serves both directions: in runs each animation from hidden or offset to
		// shown, and out runs the reverse; every cue gets VISIBLE for in and INVISIBLE for out.
		boolean in = TransitionType.IN == type;
		int visibility = in ? View.VISIBLE : View.INVISIBLE;
		
		// alpha
		AlphaAnimation fadeAnim = new AlphaAnimation(in ? 0.0f : 1.0f, in ? 1.0f : 0.0f);
		fadeAnim.setDuration(250);
		AnimationCueView fadeCue = new AnimationCueView(visibility, fadeAnim);
		fadeCue.addView(rootView.findViewById(R.id.menu_sub_tint));
		root.addCue(fadeCue);
		
		// translate - title
		View bg = rootView.findViewById(R.id.menu_sub_title_bg);
		// The title background and title text move together and change only the last pair of
		// offsets: -1 to 0 on the way in, 0 to -1 on the way out.
		Animation slideAnim = Utility.newAnimTranslate(bg, 0, 0, in ? -1.0f : 0.0f, in ? 0.0f : -1.0f);
		slideAnim.setDuration(250);
		slideAnim.setInterpolator(new DecelerateInterpolator());
		AnimationCueView slideCue = new AnimationCueView(visibility, slideAnim);
		slideCue.addView(bg);
		slideCue.addView(rootView.findViewById(R.id.menu_sub_title));
		root.addCue(slideCue);
		
		// translate - back
		View back = rootView.findViewById(R.id.menu_sub_back);
		// The back button changes only the first pair of offsets, so it slides along a different
		// axis from the title.
		slideAnim = Utility.newAnimTranslate(back, in ? -1.0f : 0.0f, in ? 0.0f : -1.0f, 0, 0);
		slideAnim.setDuration(250);
		slideAnim.setInterpolator(new DecelerateInterpolator());
		slideCue = new AnimationCueView(visibility, slideAnim);
		slideCue.addView(back);
		root.addCue(slideCue);
	}
}
