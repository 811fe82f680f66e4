/*
 * Shows the end-of-run screen. onCreate puts the formatted score into the epitaph, reports the
 * run's score, distance and coins with the stored profile, and saves the profile. Entering and
 * leaving both go through animateButtons, which adds three slide groups to the AnimationGroup the
 * base class supplies. Quit sets result 1 and retry sets result 2, then each calls
 * launchActivity(null), and onLeaveFinished closes the activity for that null target.
 */
package valrarix.canabalt;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import valrarix.canabalt.ui.AnimatedViewGroup;
import valrarix.canabalt.ui.AnimationGroup;
import valrarix.canabalt.ui.TextView;

public class MenuGameOverActivity extends MenuActivity {

	/**
	 * Public and static so the free game-over screen can build the same text: the epitaph resource
	 * is used as a format pattern with the current score as its argument.
	 */
	public static String getEpitaphText(Resources resources)
	{
		return String.format(resources.getString(GameData.epitaphStringRes),
				GameData.getScore());
	}
	
	/**
	 * One routine builds both directions. Going IN, each slide runs from an offset of magnitude 1
	 * back to 0 and the groups end VISIBLE. Going OUT, the offsets run the other way and the
	 * groups end INVISIBLE. Every slide takes 250 ms and decelerates.
	 */
	private void animateButtons(AnimationGroup buttonAnimations, TransitionDirection direction) {
		boolean isIn = TransitionDirection.IN == direction;
		int visibility = isIn ? View.VISIBLE : View.INVISIBLE;
		
		View achievements = findViewById(R.id.menu_gameover_button_achievements);
		Animation slideTop = valrarix.canabalt.ui.Animations.slide(achievements, 0, 0, isIn ? -1 : 0, isIn ? 0 : -1);
		slideTop.setDuration(250);
		slideTop.setInterpolator(new DecelerateInterpolator());
		
		// One animation, built from the achievements view, is shared by all four buttons of this
		// group so they move together.
		AnimatedViewGroup leftGroup = new AnimatedViewGroup(visibility, slideTop);
		leftGroup.add(achievements);
		leftGroup.add(findViewById(R.id.menu_gameover_button_scores));
		leftGroup.add(findViewById(R.id.menu_gameover_button_about));
		leftGroup.add(findViewById(R.id.menu_gameover_button_options));
		buttonAnimations.add(leftGroup);
		
		View quit = findViewById(R.id.menu_gameover_button_quit);
		Animation slideLeft = valrarix.canabalt.ui.Animations.slide(quit, isIn ? -1 : 0, isIn ? 0 : -1, 0, 0);
		slideLeft.setDuration(250);
		slideLeft.setInterpolator(new DecelerateInterpolator());
		
		AnimatedViewGroup middleGroup = new AnimatedViewGroup(visibility, slideLeft);
		middleGroup.add(quit);
		buttonAnimations.add(middleGroup);
		
		View resume = findViewById(R.id.menu_gameover_button_retry);
		Animation slideBottom = valrarix.canabalt.ui.Animations.slide(resume, isIn ? 1 : 0, isIn ? 0 : 1, 0, 0);
		slideBottom.setDuration(250);
		slideBottom.setInterpolator(new DecelerateInterpolator());
		
		AnimatedViewGroup rightGroup = new AnimatedViewGroup(visibility, slideBottom);
		rightGroup.add(resume);
		buttonAnimations.add(rightGroup);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.menu_gameover;
	}

	@Override
	protected void onLeaveFinished(Class leaveTo) {
		// leaving without a target closes the activity
		if(leaveTo == null)
			finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView epitaph = (TextView)findViewById(R.id.menu_gameover_epitaph);
		epitaph.setText(getEpitaphText(getResources()));
		
		// report stats
		StatsReporter.report(
				ProfileStore.getProfile(), 
				GameData.getScore(), 
				GameData.distance,
				GameData.coins);
		
		ProfileStore.save();
	}

	@Override
	protected void animateIn(Class caller, AnimationGroup buttonAnimations) {
		animateButtons(buttonAnimations, TransitionDirection.IN);
	}

	public void onAboutClicked(View view) {
		launchActivity(MenuAboutActivity.class);
	}

	public void onAchievementsClicked(View view) {
		launchActivity(MenuAchievementsActivity.class);
	}

	public void onLeaderboardsClicked(View view) {
		launchActivity(MenuScoresActivity.class);
	}

	public void onOptionsClicked(View view) {
		launchActivity(MenuOptionsActivity.class);
	}

	@Override
	public void onBackPressed() {
		// Back behaves exactly like the retry button and sets result 2.
		onRetryClicked(null);
	}

	public void onQuitClicked(View view) {
		result = 1;
		
		ProfileStore.save();
		
		launchActivity(null);
	}
	
	public void onRetryClicked(View view) {
		result = 2;
		launchActivity(null);
	}
	
	@Override
	protected void animateOut(Class leaveTo, AnimationGroup buttonAnimations) {
		animateButtons(buttonAnimations, TransitionDirection.OUT);
	}

	@Override
	protected void onEnterFinished(Class enterFrom) {
		// Focus goes to retry only when the screen was entered from gameplay.
		if(GamePlayActivity.class == enterFrom) {
			View retry = findViewById(R.id.menu_gameover_button_retry);
			retry.requestFocus();
		}
		System.gc();
	}
}
