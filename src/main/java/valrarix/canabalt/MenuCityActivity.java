/*
 * Runs the city menu. A radio group of site buttons and a two-player checkbox drive selection
 * through their listeners. The info panel shows the best distance and the goal for
 * GameData.selectedSite and the player count. Navigation slides in and out as animation groups,
 * and on arrival from the title or profile screen the whole city view slides first. Leaving for
 * gameplay finishes this menu.
 */
package valrarix.canabalt;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RadioGroup;

import valrarix.canabalt.a.AppContext;
import valrarix.canabalt.a.StoreEdition;
import valrarix.canabalt.ui.AnimatedViewGroup;
import valrarix.canabalt.ui.AnimationGroup;
import valrarix.canabalt.ui.Animations;
import valrarix.canabalt.ui.Button;
import valrarix.canabalt.ui.CheckBox;
import valrarix.canabalt.ui.CitySiteButton;
import valrarix.canabalt.ui.CitySiteIndicator;
import valrarix.canabalt.ui.ImageView;
import valrarix.canabalt.ui.TextView;

public class MenuCityActivity extends MenuActivity
{
	/**
	 * Returns the first CitySiteButton child whose game type is the target, compared by reference,
	 * or null. onCreate calls getId on the result, so GameData.selectedSite must have a matching
	 * button.
	 */
	private CitySiteButton findSiteButton(LaunchOrigin target)
	{
		RadioGroup siteView = (RadioGroup)findViewById(R.id.menu_city_view);
		int count = siteView.getChildCount();
		for(int i = 0; i < count; i++)
		{
			View v = siteView.getChildAt(i);
			if(v instanceof CitySiteButton)
			{
				CitySiteButton site = (CitySiteButton)v;
				if(target == site.getGameType())
				{
					return site;
				}					
			}
		}
		return null;
	}
	
	private void animateNavigation(AnimationGroup nav, TransitionDirection direction)
	{
		// Every group mirrors its offsets. Entering pairs an offset-to-0 animation with VISIBLE,
		// and leaving pairs a 0-to-offset animation with INVISIBLE, all over 250 ms with
		// deceleration.
		boolean in = TransitionDirection.IN == direction;
		int visibility = View.INVISIBLE;
		if(in)
		{
			visibility = View.VISIBLE;
		}
		float scale = in ? 1 : 0;
		
		View v = findViewById(R.id.menu_city_nav_button_play);
		Animation a = Animations.translate(v, scale, in ? 0 : 1, 0, 0);
		a.setDuration(250);
		a.setInterpolator(new DecelerateInterpolator());
		AnimatedViewGroup g = new AnimatedViewGroup(visibility, a);
		g.add(v);
				
		v = findViewById(R.id.menu_city_nav_info_bg);
		a = Animations.translate(v, in ? -1 : 0, in ? 0 : -1, 0, 0);
		a.setDuration(250);
		a.setInterpolator(new DecelerateInterpolator());
		AnimatedViewGroup h = new AnimatedViewGroup(visibility, a);
		h.add(v);
		h.add(findViewById(R.id.menu_city_nav_info_name));
		h.add(findViewById(R.id.menu_city_nav_info_progress_icon));
		h.add(findViewById(R.id.menu_city_nav_info_progress_text));
		h.add(findViewById(R.id.menu_city_nav_info_goal_icon));
		h.add(findViewById(R.id.menu_city_nav_info_goal_text));
		h.add(findViewById(R.id.menu_city_nav_button_leaderboards));

		v = findViewById(R.id.menu_city_nav_button_achievements);
		a = Animations.translate(v, 0, 0, in ? -1 : 0, in ? 0 : -1);
		a.setDuration(250);
		a.setInterpolator(new DecelerateInterpolator());
		AnimatedViewGroup f = new AnimatedViewGroup(visibility, a);
		f.add(v);
		f.add(findViewById(R.id.menu_city_nav_button_options));

		// The about button only slides with this group when the profile name leaves room for it.
		CustomButton profileButton = (CustomButton)findViewById(R.id.menu_city_nav_button_profile);
		// measureText gives pixels, so on a 1280-pixel-wide screen the name must measure under 384
		// for the about button to slide. A longer name leaves the about button out of every group
		// here.
		float textWidth = profileButton.getPaint().measureText(profileButton.getText().toString());
		if(textWidth < (AppContext.screenWidth * 0.3f))
		{
			f.add(findViewById(R.id.menu_city_nav_button_about));
		}
		
		// The profile button gets its own slide group only outside a StoreEdition, and that group
		// is added to nav before the other four.
		if(!(AppContext.edition instanceof StoreEdition) )
		{
			v = findViewById(R.id.menu_city_nav_button_profile);
			a = Animations.translate(v, 0, 0, in ? -1 : 0, in ? 0 : -1);
			a.setDuration(250);
			a.setInterpolator(new DecelerateInterpolator());
			AnimatedViewGroup z = new AnimatedViewGroup(visibility, a);
			z.add(v);
			nav.add(z);
		}		
		
		v = findViewById(R.id.menu_city_nav_checkbox_2p);
		a = Animations.translate(v, 0, 0, in ? 1.25f : 0, in ? 0 : 1.25f);
		a.setDuration(250);
		a.setInterpolator(new DecelerateInterpolator());
		AnimatedViewGroup c = new AnimatedViewGroup(visibility, a);
		c.add(v);
		
		nav.add(g);
		nav.add(h);
		nav.add(f);
		nav.add(c);
	}

	private void updateProfileButton()
	{
		Profile p = ProfileStore.getProfile();
		CustomButton profileButton = (CustomButton)findViewById(R.id.menu_city_nav_button_profile);
		profileButton.setText(p.name);
		// Made unclickable when a profile is required and store support exists; nothing in this
		// class makes it clickable again.
		if(GameData.profileRequired && StoreSupport.isAvailable())
		{							
			profileButton.setClickable(false);
		}
		
		// The info panel and every CitySiteIndicator child are refreshed so they show the current
		// profile's data.
		refreshInfoPanel();
		
		RadioGroup siteView = (RadioGroup)findViewById(R.id.menu_city_view);
		int count = siteView.getChildCount();
		for(int i = 0; i < count; i++)
		{
			View v = siteView.getChildAt(i);
			if(v instanceof CitySiteIndicator)
			{
				CitySiteIndicator indicator = (CitySiteIndicator)v;
				indicator.refresh();
			}
		}
	}
	
	final void refreshInfoPanel()
	{
		LaunchOrigin site = GameData.selectedSite;
		((TextView)findViewById(R.id.menu_city_nav_info_name)).setText(site.name);

		TextView progressText = (TextView)findViewById(R.id.menu_city_nav_info_progress_text);
		Profile p = ProfileStore.getProfile();
		// The best distance is kept per site and per player count, so it differs between one and
		// two players.
		int bestDistance = p.bestDistance(site, GameData.playerCount);
		progressText.setText(bestDistance + "m");

		ImageView goalIcon = (ImageView)findViewById(R.id.menu_city_nav_info_goal_icon);
		TextView goalText = (TextView)findViewById(R.id.menu_city_nav_info_goal_text);
		// A positive goalDistance shows the goal. It is white when completed and gray 176,176,191
		// otherwise, multiplied into the icon. A null goal counts as not completed.
		if(site.goalDistance > 0)
		{
			SiteGoal goal = SiteGoal.forSite(site, GameData.playerCount > 1);
			boolean completed = null != goal ? goal.isCompleted() : false;
			int activeColor = 0xFFFFFFFF;
			int inactiveColor = Color.rgb(176, 176, 191);
			int goalColor = completed ? activeColor : inactiveColor;
			goalIcon.setColorFilter(goalColor, android.graphics.PorterDuff.Mode.MULTIPLY);
			goalText.setTextColor(goalColor);
			goalText.setText(site.goalDistance + "m");			
		}
		else
		{
			// Color 0 with CLEAR blanks the icon, and a transparent text color hides the label,
			// which keeps its old value.
			goalIcon.setColorFilter(0, android.graphics.PorterDuff.Mode.CLEAR);
			goalText.setTextColor(0);
		}

	}
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.menu_city;
	}

	@Override
	protected void onEnterFinished(Class previous)
	{
		// Focus moves to the play button only when arriving from one of the three listed
		// activities.
		boolean isGame = GamePlayActivity.class == previous;
		isGame |= MenuTitleActivity.class == previous;
		isGame |= MenuOuyaProfileActivity.class == previous;
		if(isGame)
		{
			View v = findViewById(R.id.menu_city_nav_button_play);
			v.requestFocus();
		}
	}
	
	@Override
	protected void animateOut(Class next, AnimationGroup parent)
	{		
		animateNavigation(parent, TransitionDirection.OUT);
	}
	
	@Override
	protected void onLeaveFinished(Class next)
	{
		// Leaving for gameplay finishes this menu and hints a garbage collection.
		// GamePlayActivity's result 1 later starts a city menu again.
		if(GamePlayActivity.class == next)
		{
			finish();
			System.gc();
		}
	}

	@Override
	protected void animateIn(Class previous, AnimationGroup parent)
	{
		updateProfileButton();

		AnimationGroup g = parent;
		// From the title or profile screen, the whole city view first slides over 1750 ms from
		// offset -0.875. The navigation groups then go into that group instead of straight into
		// parent.
		if(MenuTitleActivity.class == previous || MenuOuyaProfileActivity.class == previous)
		{
			View v = findViewById(R.id.menu_city_view);
			Animation a = Animations.translate(v, 0, 0, -0.875f, 0);
			a.setDuration(1750);
			a.setInterpolator(new DecelerateInterpolator());
			AnimatedViewGroup g2 = new AnimatedViewGroup(View.VISIBLE, a);		
			g2.add(findViewById(R.id.menu_city_view));
			parent.add(g2);
			g = g2;			
		}
		
		animateNavigation(g, TransitionDirection.IN);
	}
	
	/**************************************************************************
	 * UI Events
	 *************************************************************************/

	public void onAboutClicked(View v)
	{
		navigateTo(MenuAboutActivity.class);
	}
	
	public void onAchievementsClicked(View v)
	{
		navigateTo(MenuAchievementsActivity.class);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results go to platform services first when they are supported, then to the default
		// handling.
		if(PlatformServices.isSupported())
		{
			PlatformServices.handleResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		AppContext.edition.onBack();
		super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		RadioGroup igloo = (RadioGroup)findViewById(R.id.menu_city_view);
		// The listener is attached before check, so selecting the saved site also fires it.
		igloo.setOnCheckedChangeListener(new CitySiteCheckedListener(this));
		
		igloo.check(findSiteButton(GameData.selectedSite).getId());		
		CheckBox playerTwo = (CheckBox)findViewById(R.id.menu_city_nav_checkbox_2p);
		// The checkbox state is set before its listener is attached, so the initial value does not
		// trigger it.
		playerTwo.setChecked(GameData.playerCount > 1);
		playerTwo.setOnCheckedChangeListener(new TwoPlayerCheckedListener(this));

		if(GameData.profileRequired && StoreSupport.isAvailable())
		{
			CustomButton profile = (CustomButton)findViewById(R.id.menu_city_nav_button_profile);
			profile.setClickable(false);
			
		}
        
        CustomButton profileButton = (CustomButton)findViewById(R.id.menu_city_nav_button_profile);
        Button optionsButton = (Button)findViewById(R.id.menu_city_nav_button_options);
        // The profile text is 1.25 times the options button text size. The minimum width is 15% of
        // the screen width, which is 192 pixels on a 1280-pixel screen.
        profileButton.setTextSize(optionsButton.getTextSize() * 1.25f);
        int buttonMinWidth = (int)(AppContext.screenWidth * 0.15f);
        profileButton.setMinWidth(buttonMinWidth);
	}
	
	public void onLeaderboardsClicked(View v)
	{
		navigateTo(MenuScoresActivity.class);
	}
	
	public void onOptionsClicked(View v)
	{
		navigateTo(MenuOptionsActivity.class);
	}
	
	public void onPlayClicked(View v)
	{
		navigateTo(GamePlayActivity.class);	
	}
	
	public void onProfileClicked(View v)
	{
		// Signed-in platform users go to the platform sign-in flow; every other case opens the
		// profile picker.
		if(PlatformServices.isSupported() && PlatformServices.isSignedIn())
		{
			PlatformServices.signIn(this);
		}
		else
		{
			navigateTo(ProfilePickerActivity.class);
		}
	}
}
