/*
 * Shows the achievement list for the current profile. The subtitle is formatted with the profile
 * name, AchievementAdapter fills the list, and the list takes focus. The list is hidden while the
 * screen animates out and shown again once entry finishes.
 */
package valrarix.canabalt;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import valrarix.canabalt.ui.AnimationGroup;
import valrarix.canabalt.ui.TextView;

public class MenuAchievementsActivity extends BaseOptionsActivity
{
	@Override
	protected int getLayoutId()
	{
		return R.layout.menu_achievements;
	}

	@Override
	protected void onEnterFinished(Class previous)
	{
		findViewById(R.id.menu_achievements_list).setVisibility(View.VISIBLE);
		super.onEnterFinished(previous);
	}
	
	@Override
	protected void animateOut(Class next, AnimationGroup parent)
	{
		findViewById(R.id.menu_achievements_list).setVisibility(View.INVISIBLE);
		super.animateOut(next, parent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String titleFormat = getResources().getString(R.string.achievement_title);
		// The title resource must hold one string placeholder; with a format of "%s" the subtitle
		// is just the profile name.
		String title = String.format(titleFormat, ProfileStore.getProfile().name);
		((TextView)findViewById(R.id.menu_sub_title)).setText(title);
		ListView achievementList = (ListView)findViewById(R.id.menu_achievements_list);
		achievementList.setAdapter(new AchievementAdapter(this));
		achievementList.requestFocus();
	}
}
