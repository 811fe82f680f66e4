/*
 * Pause menu over gameplay. animateIn and animateOut both use animateButtons, which slides the
 * four sub-menu buttons as one group, quit on its own and resume on its own. Resume and back leave
 * without changing result. Quit reports the run's stats, saves and sets result 1. onLeaveFinished
 * finishes the activity when the leave had no target.
 */
package valrarix.canabalt;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import valrarix.canabalt.ui.AnimatedViewGroup;
import valrarix.canabalt.ui.AnimationGroup;

public class MenuPauseActivity extends MenuActivity {
	/**
	 * IN starts each slide one unit away and ends at 0 with the views VISIBLE; OUT runs the
	 * reverse and ends INVISIBLE, each over 250 ms.
	 */
	private void animateButtons(AnimationGroup buttonAnimations, TransitionDirection direction) {
		boolean isIn = TransitionDirection.IN == direction;
		int visibility = isIn ? View.VISIBLE : View.INVISIBLE;
		
		View achievements = findViewById(R.id.menu_pause_button_achievements);
		// Built from the achievements view and shared by all four buttons in the group.
		Animation slideTop = valrarix.canabalt.ui.Animations.slide(achievements, 0, 0, isIn ? -1 : 0, isIn ? 0 : -1);
		slideTop.setDuration(250);
		slideTop.setInterpolator(new DecelerateInterpolator());
		
		AnimatedViewGroup leftGroup = new AnimatedViewGroup(visibility, slideTop);
		leftGroup.add(achievements);
		leftGroup.add(findViewById(R.id.menu_pause_button_scores));
		leftGroup.add(findViewById(R.id.menu_pause_button_about));
		leftGroup.add(findViewById(R.id.menu_pause_button_options));
		buttonAnimations.add(leftGroup);
		
		View quit = findViewById(R.id.menu_pause_button_quit);
		Animation slideLeft = valrarix.canabalt.ui.Animations.slide(quit, isIn ? -1 : 0, isIn ? 0 : -1, 0, 0);
		slideLeft.setDuration(250);
		slideLeft.setInterpolator(new DecelerateInterpolator());
		
		AnimatedViewGroup middleGroup = new AnimatedViewGroup(visibility, slideLeft);
		middleGroup.add(quit);
		buttonAnimations.add(middleGroup);
		
		View resume = findViewById(R.id.menu_pause_button_resume);
		Animation slideBottom = valrarix.canabalt.ui.Animations.slide(resume, isIn ? 1 : 0, isIn ? 0 : 1, 0, 0);
		slideBottom.setDuration(250);
		slideBottom.setInterpolator(new DecelerateInterpolator());
		
		AnimatedViewGroup rightGroup = new AnimatedViewGroup(visibility, slideBottom);
		rightGroup.add(resume);
		buttonAnimations.add(rightGroup);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.menu_pause;
	}

	@Override
	protected void onLeaveFinished(Class leaveTo) {
		// leaving without a target closes the activity
		if(leaveTo == null)
			finish();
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
		launchActivity(null);
	}
    
	public void onQuitClicked(View view) {
		// Stats are reported and the profile saved before result is set and the activity leaves,
		// so quitting from pause records the current score, distance and coins.
		StatsReporter.report(
				ProfileStore.getProfile(), 
				GameData.getScore(),
				GameData.distance,
				GameData.coins);
		
		ProfileStore.save();
		result = 1;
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
		// Resume gets focus only when arriving from gameplay; System.gc then runs on every enter.
		if(GamePlayActivity.class == enterFrom) {
			View resume = findViewById(R.id.menu_pause_button_resume);
			resume.requestFocus();
		}
		System.gc();
	}
}
