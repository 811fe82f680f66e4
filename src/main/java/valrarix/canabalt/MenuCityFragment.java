/*
 * Runs the city menu screen. A RadioGroup of CitySiteButton children picks the game type and a 2P
 * check box sets the player count, both written straight into CanabaltGlobal static fields. Each
 * change redraws the info panel: site name, the active profile's best distance for that type and
 * player count, and a goal distance tinted by achievement state. Navigation buttons call the base
 * class's playTransitionOut, whose cue is built here from nested slide animations. Arriving from
 * the title or MenuOuyaProfileFragment screen also slides the map in. Leaving for gameplay
 * finishes this fragment; other destinations do not.
 */
package valrarix.canabalt;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.PlatformOuya;
import valrarix.canabalt.ui.AnimationCue;
import valrarix.canabalt.ui.AnimationCueView;
import valrarix.canabalt.ui.Button;
import valrarix.canabalt.ui.CheckBox;
import valrarix.canabalt.ui.CitySiteButton;
import valrarix.canabalt.ui.CitySiteIndicator;
import valrarix.canabalt.ui.FragmentInflatorFactory;
import valrarix.canabalt.ui.ImageView;
import valrarix.canabalt.ui.TextView;
import valrarix.canabalt.ui.Utility;

public class MenuCityFragment extends MenuFragment
{
	////////// INPUT CONTROL FRAGMENT INTERFACE

	@Override
	public boolean onBackPressed()
	{
		// Shuts the platform down, then returns the base result, which MenuFragment gives as
		// false, so the press is not reported as consumed.
		Global.platform.shutdown();
		return super.onBackPressed();
	}

	////////// UI CALLBACKS

	public void onPlayClicked(View v)
	{
		// Every click handler here goes through playTransitionOut, which does nothing while
		// another transition plays or the activity is finishing, so rapid taps start only one exit
		// at a time.
		playTransitionOut(GamePlayFragment.class);
	}

	public void onLeaderboardsClicked(View v)
	{
		playTransitionOut(MenuScoresFragment.class);
	}

	public void onAboutClicked(View v)
	{
		playTransitionOut(MenuAboutFragment.class);
	}

	public void onAchievementsClicked(View v)
	{
		playTransitionOut(MenuAchievementsFragment.class);
	}

	public void onOptionsClicked(View v)
	{
		playTransitionOut(MenuOptionsFragment.class);
	}

	public void onProfileClicked(View v)
	{
		// A signed-in Google Play Games user gets its settings screen at once with no exit
		// animation; anyone else animates out to ProfileFragment.
		if (GooglePlayGamesManager.getGooglePlayGamesEnabled() && GooglePlayGamesManager.isSignedIn())
		{
			GooglePlayGamesManager.doShowSettings(getActivity());
		}
		else
		{
			playTransitionOut(ProfileFragment.class);
		}
	}

	////////// MENU FRAGMENT INTERFACE

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = FragmentInflatorFactory.inflatorFor(inflater, this).inflate(R.layout.menu_city, container, false);

		// The profile button stops taking clicks when CanabaltGlobal.isBlackberryVersion and
		// ScoreLoopManager.getTOSAccepted() both hold; refreshProfile applies the same rule on
		// each transition in.
		if (CanabaltGlobal.isBlackberryVersion && ScoreLoopManager.getTOSAccepted())
		{
			final CustomButton profileButton = (CustomButton)view.findViewById(R.id.menu_city_nav_button_profile);
			profileButton.setClickable(false);
		}

		// Enlarge the profile button relative to the options button and window width
		final CustomButton profileButton = (CustomButton)view.findViewById(R.id.menu_city_nav_button_profile);
		final Button optionsButton = (Button)view.findViewById(R.id.menu_city_nav_button_options);
		// Text size is the options button's size times 1.25, so 20 becomes 25.
		profileButton.setTextSize(optionsButton.getTextSize() * 1.25f);
		// The minimum width is 15% of Global.windowWidth, so 1280 gives 192.
		profileButton.setMinWidth((int)(Global.windowWidth * 0.15f));

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		final View view = getView();

		// Register changes to site selector
		final RadioGroup citySitesGroup = (RadioGroup)view.findViewById(R.id.menu_city_view);
		// The listener is registered before check() below, so if the restoring check changes the
		// selected button, SiteButtonCheckedListener runs, writes the same game type back and
		// redraws the info panel.
		citySitesGroup.setOnCheckedChangeListener(new SiteButtonCheckedListener());

		// Restore site selector state to what the CanabaltGlobal thinks it should be
		final CitySiteButton citySiteButton = findSiteByGameType(view, CanabaltGlobal.gameType);
		citySitesGroup.check(citySiteButton.getId());

		// Register changes to mulitplayer toggle
		final CheckBox multiplayerButton = (CheckBox)view.findViewById(R.id.menu_city_nav_checkbox_2p);
		// The box is set before its listener is attached, so restoring the player count does not
		// fire MultiplayerToggleListener.
		multiplayerButton.setChecked(CanabaltGlobal.playersActive > 1);
		multiplayerButton.setOnCheckedChangeListener(new MultiplayerToggleListener());
	}

	@Override
	protected void getTransitionIn(Class<? extends Fragment> source, AnimationCue root)
	{
		final View view = getView();
		// Profile name, site info and indicators are refreshed on every transition in, not only
		// when the view is created.
		refreshProfile(view);

		// When the map slides in, the nav cues are attached to mapSlideIn instead of straight to
		// root.
		AnimationCue mapRoot = root;

		if (MenuTitleFragment.class == source || MenuOuyaProfileFragment.class == source)
		{
			// Only the last pair is non-zero, the same pair the top and bottom nav slides use, so
			// the map moves on that axis from -0.875 to its resting place.
			Animation slideAnim = Utility.newAnimTranslate
			(
				view.findViewById(R.id.menu_city_view),
				0.0f, 0.0f,
				-0.875f, 0.0f
			);
			// 250 * 7 * 1 is 1750 ms, seven times the 250 ms used by each nav slide.
			slideAnim.setDuration((long)(250 * 7*1));
			slideAnim.setInterpolator(new DecelerateInterpolator());
			final AnimationCueView mapSlideIn = new AnimationCueView(View.VISIBLE, slideAnim);
			mapSlideIn.addView(view.findViewById(R.id.menu_city_view));

			root.addCue(mapSlideIn);
			mapRoot = mapSlideIn;
		}

		getNavAnimation(view, mapRoot, TransitionType.IN);
	}

	@Override
	protected void getTransitionOut(Class<? extends Fragment> dest, AnimationCue root)
	{
		final View view = getView();
		// Leaving never animates the map; only the nav elements slide out.
		getNavAnimation(view, root, TransitionType.OUT);
	}

	@Override
	protected void onTransitionInComplete(Class<? extends Fragment> source)
	{
		// This hook runs after the base listener has re-enabled buttons and requested
		// desiredFocus, so for these three sources the play button takes focus last.
		if (MenuTitleFragment.class == source || MenuOuyaProfileFragment.class == source || GamePlayFragment.class == source)
		{
			final View view = getView();
			final View playButton = view.findViewById(R.id.menu_city_nav_button_play);
			playButton.requestFocus();
		}
	}

	@Override
	protected void onTransitionOutComplete(Class<? extends Fragment> dest)
	{
		// Only a move to gameplay finishes this fragment, with resultCode, and hints a garbage
		// collection. This override replaces the base class's finish for every other destination.
		// The base listener then starts the target fragment either way.
		if (GamePlayFragment.class == dest)
		{
			CanabaltActivity.finishFragment(getActivity(), this, resultCode);
			System.gc();
		}
	}

	////////// PRIVATE METHODS

	private void refreshProfile(View rootView)
	{
		// Sets the profile button to the active profile's agentName, then redraws the site info
		// and each CitySiteIndicator.
		final ProfileManager.Profile profile = ProfileManager.getActiveProfile();
		final CustomButton profileButton = (CustomButton)rootView.findViewById(R.id.menu_city_nav_button_profile);
		profileButton.setText(profile.agentName);

		if (CanabaltGlobal.isBlackberryVersion && ScoreLoopManager.getTOSAccepted())
		{
			profileButton.setClickable(false);
		}

		refreshCitySiteInfo(rootView);

		final RadioGroup citySitesGroup = (RadioGroup)rootView.findViewById(R.id.menu_city_view);
		final int childCount = citySitesGroup.getChildCount();
		// Only direct children of the group are checked; an indicator nested deeper is not
		// refreshed.
		for (int childIndex = 0; childIndex < childCount; childIndex++)
		{
			final View view = citySitesGroup.getChildAt(childIndex);

			if (view instanceof CitySiteIndicator)
			{
				final CitySiteIndicator indicator = (CitySiteIndicator)view;
				indicator.refresh();
			}
		}
	}

	private void refreshCitySiteInfo(View rootView)
	{
		// Reads CanabaltGlobal.gameType and playersActive, so callers must update those globals
		// before calling.
		final GameType type = CanabaltGlobal.gameType;

		final TextView infoName = (TextView)rootView.findViewById(R.id.menu_city_nav_info_name);
		infoName.setText(type.name);

		final TextView infoProgText = (TextView)rootView.findViewById(R.id.menu_city_nav_info_progress_text);
		// The score is shown with an "m" suffix, so 1234 is displayed as "1234m".
		final int progress = ProfileManager.getActiveProfile().getScore(type, CanabaltGlobal.playersActive);
		infoProgText.setText(progress + "m");

		final ImageView infoGoalIcon = (ImageView)rootView.findViewById(R.id.menu_city_nav_info_goal_icon);
		final TextView infoGoalText = (TextView)rootView.findViewById(R.id.menu_city_nav_info_goal_text);
		// With a positive goal, the achievement for this type and mode sets the tint. A null
		// achievement counts as locked. Unlocked is white, locked is rgb(176, 176, 191),
		// multiplied into the icon. With goal 0 or less the icon is cleared and the text color
		// becomes 0, which has zero alpha. That hides both without changing visibility, though the
		// old goal text stays set.
		if (type.goal > 0)
		{
			final Achievements achievement = Achievements.get(type, CanabaltGlobal.playersActive > 1);
			final boolean unlocked = achievement != null ? achievement.isUnlocked() : false;
			final int goalColor = unlocked ? Color.WHITE : Color.rgb(176, 176, 191);
			infoGoalIcon.setColorFilter(goalColor, PorterDuff.Mode.MULTIPLY);
			infoGoalText.setTextColor(goalColor);
			infoGoalText.setText(type.goal + "m");
		}
		else
		{
			infoGoalIcon.setColorFilter(0, PorterDuff.Mode.CLEAR);
			infoGoalText.setTextColor(0);
		}
	}

	private void getNavAnimation(View rootView, AnimationCue root, TransitionType type)
	{
		// In slides run from off-screen (±1) to 0 and out slides the reverse. The visibility
		// handed to every AnimationCueView is VISIBLE for in and INVISIBLE for out.
		final boolean in = TransitionType.IN == type;
		final int visibility = in ? View.VISIBLE : View.INVISIBLE;

		{ // Right
			final View view = rootView.findViewById(R.id.menu_city_nav_button_play);
			// The play button moves on the first axis pair, from 1 on the way in, and to 1 on the
			// way out.
			final Animation slideAnim = Utility.newAnimTranslate(view, in ? 1.0f : 0.0f, in ? 0.0f : 1.0f, 0.0f, 0.0f);
			slideAnim.setDuration(250L);
			slideAnim.setInterpolator(new DecelerateInterpolator());
			final AnimationCueView playSlide = new AnimationCueView(visibility, slideAnim);
			playSlide.addView(view);

			{ // Left
				final View bg = rootView.findViewById(R.id.menu_city_nav_info_bg);
				// The info panel uses -1, the opposite side from the play button.
				final Animation infoSlideAnim = Utility.newAnimTranslate(bg, in ? -1.0f : 0.0f, in ? 0.0f : -1.0f, 0.0f, 0.0f);
				infoSlideAnim.setDuration(250L);
				infoSlideAnim.setInterpolator(new DecelerateInterpolator());
				final AnimationCueView infoSlide = new AnimationCueView(visibility, infoSlideAnim);
				infoSlide.addView(bg);
				infoSlide.addView(rootView.findViewById(R.id.menu_city_nav_info_name));
				infoSlide.addView(rootView.findViewById(R.id.menu_city_nav_info_progress_icon));
				infoSlide.addView(rootView.findViewById(R.id.menu_city_nav_info_progress_text));
				infoSlide.addView(rootView.findViewById(R.id.menu_city_nav_info_goal_icon));
				infoSlide.addView(rootView.findViewById(R.id.menu_city_nav_info_goal_text));
				// The leaderboards button moves with the info panel rather than with its own cue.
				infoSlide.addView(rootView.findViewById(R.id.menu_city_nav_button_leaderboards));

				{ // Top
					final View achievementsButton = rootView.findViewById(R.id.menu_city_nav_button_achievements);
					final Animation topSlideAnim = Utility.newAnimTranslate(achievementsButton, 0.0f, 0.0f, in ? -1.0f : 0.0f, in ? 0.0f : -1.0f);
					topSlideAnim.setDuration(250L);
					topSlideAnim.setInterpolator(new DecelerateInterpolator());
					final AnimationCueView topSlide = new AnimationCueView(visibility, topSlideAnim);
					topSlide.addView(achievementsButton);
					topSlide.addView(rootView.findViewById(R.id.menu_city_nav_button_options));
					final CustomButton profileButton = (CustomButton)rootView.findViewById(R.id.menu_city_nav_button_profile);
					final Paint paint = profileButton.getPaint();
					// The about button joins the top slide only when the profile text, measured
					// with the button's paint, is narrower than 30% of the window width (384 for a
					// width of 1280). Otherwise it is in no cue.
					if (paint.measureText(profileButton.getText().toString()) < (Global.windowWidth * 0.3f))
					{ topSlide.addView(rootView.findViewById(R.id.menu_city_nav_button_about)); }

					// On PlatformOuya the profile button gets no cue at all. Elsewhere it slides
					// on its own and is added to root before the four other cues.
					if (!(Global.platform instanceof PlatformOuya))
					{
						final View profileView = rootView.findViewById(R.id.menu_city_nav_button_profile);
						final Animation profileSlideAnim = Utility.newAnimTranslate(profileView, 0.0f, 0.0f, in ? -1.0f : 0.0f, in ? 0.0f : -1.0f);
						profileSlideAnim.setDuration(250L);
						profileSlideAnim.setInterpolator(new DecelerateInterpolator());
						final AnimationCueView profileSlide = new AnimationCueView(visibility, profileSlideAnim);
						profileSlide.addView(profileView);

						root.addCue(profileSlide);
					}

					{ // Bottom
						final View multiplayerCheckBox = rootView.findViewById(R.id.menu_city_nav_checkbox_2p);
						// The check box travels 1.25 instead of 1.
						final Animation bottomSlideAnim = Utility.newAnimTranslate(multiplayerCheckBox, 0.0f, 0.0f, in ? 1.25f : 0.0f, in ? 0.0f : 1.25f);
						bottomSlideAnim.setDuration(250L);
						bottomSlideAnim.setInterpolator(new DecelerateInterpolator());
						final AnimationCueView bottomSlide = new AnimationCueView(visibility, bottomSlideAnim);
						bottomSlide.addView(multiplayerCheckBox);

						// These cues are added in the innermost block, where all four have been
						// built, in the order play, info, top, bottom.
						root.addCue(playSlide);
						root.addCue(infoSlide);
						root.addCue(topSlide);
						root.addCue(bottomSlide);
					}
				}
			}
		}
	}

	/**
	 * Scans only direct children, compares game types by reference, returns the first match, and
	 * returns null when none matches.
	 */
	private CitySiteButton findSiteByGameType(View rootView, GameType gameType)
	{
		final RadioGroup citySitesGroup = (RadioGroup)rootView.findViewById(R.id.menu_city_view);
		final int childCount = citySitesGroup.getChildCount();
		for (int childIndex = 0; childIndex < childCount; childIndex++)
		{
			final View childView = citySitesGroup.getChildAt(childIndex);
			if (childView instanceof CitySiteButton)
			{
				final CitySiteButton button = (CitySiteButton)childView;
				if (gameType == button.getGameType()) { return button; }
			}
		}

		return null;
	}

	////////// PRIVATE CLASSES

	private class MultiplayerToggleListener implements CompoundButton.OnCheckedChangeListener
	{
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
		{
			// Checked means 2 players, unchecked means 1. The info panel is redrawn so score and
			// achievement follow the new mode.
			CanabaltGlobal.playersActive = isChecked ? 2 : 1;
			MenuCityFragment.this.refreshCitySiteInfo(getView());
		}
	}

	private class SiteButtonCheckedListener implements RadioGroup.OnCheckedChangeListener
	{
		public void onCheckedChanged(RadioGroup group, int checkedId) 
		{
			// When the group is cleared, checkedId is View.NO_ID, findViewById returns null, and
			// the instanceof test skips the update.
			final View view = MenuCityFragment.this.getView();
			final View checkedView = view.findViewById(checkedId);
			if (checkedView instanceof CitySiteButton)
			{
				final CitySiteButton checkedButton = (CitySiteButton)checkedView;
				CanabaltGlobal.gameType = checkedButton.getGameType();
				MenuCityFragment.this.refreshCitySiteInfo(view);
			}
		}
	}
}
