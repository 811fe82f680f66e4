/*
 * Free-build game-over screen with limited retries. onCreate shows the shared epitaph, picks a
 * credits message from the score and the remaining credits, and writes the remaining-credit count.
 * onRetryClicked spends a credit before leaving with result 2, while quit saves the profile and
 * leaves with result 1. animateButtons decides, for each direction, whether the retry button takes
 * part.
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

public class MenuGameOverFreeActivity extends MenuActivity {

	private void animateButtons(AnimationGroup buttonAnimations,
			TransitionDirection direction) {
		boolean isIn = TransitionDirection.IN == direction;
		int visibility = isIn ? View.VISIBLE : View.INVISIBLE;
		
		View quit = findViewById(R.id.menu_gameover_free_button_quit);
		Animation slideLeft = valrarix.canabalt.ui.Animations.slide(quit,
				isIn ? -1 : 0, isIn ? 0 : -1, 0, 0);
		slideLeft.setDuration(250);
		slideLeft.setInterpolator(new DecelerateInterpolator());
		
		AnimatedViewGroup leftGroup = new AnimatedViewGroup(visibility,
				slideLeft);
		leftGroup.add(quit);
		buttonAnimations.add(leftGroup);
		
		View resume = findViewById(R.id.menu_gameover_free_button_retry);
		boolean visible = View.VISIBLE == resume.getVisibility();
		// Retry slides in only while credits remain and slides out only if it is currently
		// visible. With zero credits on entry only the quit group is added, so retry keeps
		// whatever visibility the layout gave it.
		if((TransitionDirection.IN == direction && GameData.getCreditsRemaining() > 0) ||
				(TransitionDirection.OUT == direction && visible)) {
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
	}
	
	private void updateCreditsText() {
		// Locale.US fixes the digit format of %d whatever the device locale; the result is the
		// label, a space, then the count.
		String msg = String.format(Locale.US, "%s %d",
				AppContext.context.getString(R.string.free_credits_remaining), GameData
						.getCreditsRemaining());
		TextView remaining = (TextView) findViewById(R.id.menu_gameover_free_credits);
		remaining.setText(msg);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.menu_gameover_free;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView epitaph = (TextView) findViewById(R.id.menu_gameover_epitaph);
		epitaph.setText(MenuGameOverActivity.getEpitaphText(getResources()));

		TextView msg = (TextView) findViewById(R.id.menu_gameover_free_credits_msg);
		// A score of 5000 or more takes precedence, so a run of 5000 with no credits left still
		// shows the unlocked text. Below that, zero credits shows the tomorrow text, and otherwise
		// the layout's text is kept.
		if (GameData.getScore() >= 5000)
			msg.setText(R.string.free_credits_unlocked);
		else if (GameData.getCreditsRemaining() == 0) {
			msg.setText(R.string.free_credits_tomorrow);
		}

		updateCreditsText();
	}

	@Override
	protected void animateIn(Class caller, AnimationGroup buttonAnimations) {
		animateButtons(buttonAnimations, TransitionDirection.IN);
	}

	@Override
	public void onBackPressed() {
		// Back retries while a credit is left and quits otherwise, so this path never starts a run
		// with zero credits.
		if (GameData.getCreditsRemaining() > 0)
			onRetryClicked(null);
		else
			onQuitClicked(null);
	}

	public void onQuitClicked(View view) {
		result = 1;

		ProfileStore.save();

		launchActivity(null);
	}

	public void onRetryClicked(View view) {
		result = 2;
		// The credit is spent before the label is refreshed, so a count of 3 reads 2 during the
		// leave animation.
		GameData.useCredit();
		updateCreditsText();
		launchActivity(null);
	}

	@Override
	protected void animateOut(Class leaveTo, AnimationGroup buttonAnimations) {
		animateButtons(buttonAnimations, TransitionDirection.OUT);
	}

	@Override
	protected void onEnterFinished(Class enterFrom) {
		if (GamePlayActivity.class == enterFrom) {
			findViewById(R.id.menu_gameover_free_button_retry).requestFocus();
		}
		System.gc();
	}
}
