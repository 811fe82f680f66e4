/*
 * Free-build pause menu with only quit and resume. onCreate writes the remaining-credit count into
 * the credits label, and animateButtons slides quit and resume from opposite sides in both
 * transitions. Quit saves the profile and leaves with result 1, while resume and back leave with
 * result untouched.
 */
package valrarix.canabalt;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import valrarix.canabalt.platform.AppContext;
import valrarix.canabalt.ui.AnimatedViewGroup;
import valrarix.canabalt.ui.AnimationGroup;
import valrarix.canabalt.ui.TextView;

import java.util.Locale;

public class MenuPauseFreeActivity extends MenuActivity {

	private void animateButtons(AnimationGroup buttonAnimations,
			TransitionDirection direction) {
		boolean isIn = TransitionDirection.IN == direction;
		int visibility = isIn ? View.VISIBLE : View.INVISIBLE;
		
		// Quit and resume each get their own group, sliding from opposite sides over 250 ms with
		// deceleration.
		View quit = findViewById(R.id.menu_pause_button_quit);
		Animation slideLeft = valrarix.canabalt.ui.Animations.slide(quit,
				isIn ? -1 : 0, isIn ? 0 : -1, 0, 0);
		slideLeft.setDuration(250);
		slideLeft.setInterpolator(new DecelerateInterpolator());
		
		AnimatedViewGroup leftGroup = new AnimatedViewGroup(visibility,
				slideLeft);
		leftGroup.add(quit);
		buttonAnimations.add(leftGroup);
		
		View resume = findViewById(R.id.menu_pause_button_resume);
		Animation slideRight = valrarix.canabalt.ui.Animations.slide(resume, 
				isIn ? 1 : 0, isIn ? 0 : 1, 0, 0);
		slideRight.setDuration(250);
		slideRight.setInterpolator(new DecelerateInterpolator());
		
		AnimatedViewGroup rightGroup = new AnimatedViewGroup(
				visibility,
				slideRight);
		rightGroup.add(resume);
		buttonAnimations.add(rightGroup);
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.menu_pause_free;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Locale.US fixes the digit format, giving the label, a space and the count; the text is
		// set once here and not refreshed later.
		String msg = String.format(Locale.US, "%s %d",
				AppContext.context.getString(R.string.free_credits_remaining), GameData
						.getCreditsRemaining());
		TextView remaining = (TextView) findViewById(R.id.menu_pause_free_credits);
		remaining.setText(msg);
	}

	@Override
	protected void animateIn(Class caller, AnimationGroup buttonAnimations) {
		animateButtons(buttonAnimations, TransitionDirection.IN);
	}

	@Override
	public void onBackPressed() {
		launchActivity(null);
	}

	public void onQuitClicked(View view) {
		// Unlike the full pause menu, quitting here saves without reporting stats.
		result = 1;

		ProfileStore.save();

		launchActivity(null);
	}

	public void onResumeClicked(View view) {
		launchActivity(null);
	}

	@Override
	protected void animateOut(Class leaveTo, AnimationGroup buttonAnimations) {
		animateButtons(buttonAnimations, TransitionDirection.OUT);
	}

	@Override
	protected void onEnterFinished(Class enterFrom) {
		// Resume gets focus only after returning from gameplay.
		if(GamePlayActivity.class == enterFrom) {
			findViewById(R.id.menu_pause_button_resume).requestFocus();
		}
		System.gc();
	}
}
