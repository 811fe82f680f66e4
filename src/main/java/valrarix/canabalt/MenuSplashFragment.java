/*
 * Shows the splash screen while the game loads its assets, platform services and score back end,
 * then moves on to the title menu. onCreate starts platform startup, and onActivityCreated reads
 * preferences and starts the Loader thread plus either the ScoreLoopManager or the Google Play
 * Games load. Each finishing task calls onLoadComplete. The readiness flags are static and
 * volatile because several threads set them and they outlive this instance; onLoadComplete starts
 * the transition once all are set, padded so the splash stays up for at least timeDisplayMinMS.
 */
package valrarix.canabalt;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import valrarix.canabalt.engine.AtlasParser;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.Material;
import valrarix.canabalt.engine.Platform;
import valrarix.canabalt.engine.PlatformOuya;
import valrarix.canabalt.engine.SoundManager;
import valrarix.canabalt.ui.AnimationCue;
import valrarix.canabalt.ui.AnimationCueView;

public class MenuSplashFragment extends MenuFragment
{
	private static volatile boolean isLoaded = false;
	private static volatile boolean platformStartupComplete = false;
	private static volatile boolean achievementsInitializationComplete = false;
	private static volatile boolean	scoreLoopLoadComplete = false;
	private static volatile boolean	googlePlayGamesLoadComplete = false;
	/**
	 * Per instance and read only inside the synchronized onLoadComplete, so each splash starts its
	 * transition at most once.
	 */
	private boolean			transitionStarted = false;
	/**
	 * Minimum splash time in milliseconds, counted from whichever start time the last finishing
	 * task passes in.
	 */
	private static int		timeDisplayMinMS = 2500;
	
	/**
	 * -1 means not yet recorded.
	 */
	private long			timePlatformStartMS = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Only record the start time once per instance.
		if (timePlatformStartMS < 0)
		{
			timePlatformStartMS = System.currentTimeMillis();
		}
		
		Global.track("Launched");
		
		try
		{
			// Any failure looking up package info is reported as an unknown version instead of
			// stopping startup.
			int version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode;
			Global.track("Version/" + version);
		}
		catch (Exception e)
		{
			Global.track("Version/Unknown");
		}
		
		
		// Reset the game mode defaults.
		CanabaltGlobal.gameType = GameType.ORIGIN;
		CanabaltGlobal.playersActive = 1;
		

		Platform.startup
		(
			new Platform.PlatformStartupCallback()
			{
				@Override
				public void onStartupComplete()
				{
					// Only the first startup callback in the process goes on, since the flag is
					// static and not reset here.
					if (platformStartupComplete == false)
					{
						platformStartupComplete = true;
						
						// Passes the time taken in onCreate, so if platform startup finishes last,
						// the minimum display is measured from creation.
						MenuSplashFragment.this.onLoadComplete(timePlatformStartMS);
					}
				}
				
				@Override
				public Activity getStartupActivity()
				{
					return getActivity();
				}
			}
		);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Preferences are applied on every creation; missing keys fall back to full music volume,
		// music 1, vibration on and HD on.
		SharedPreferences prefs = getActivity().getSharedPreferences("ApplicationPrefs", Activity.MODE_PRIVATE);
		
		int musicVolume = prefs.getInt("music_volume", 100);
		Global.musicPlayer.setVolume(musicVolume);
		CanabaltGlobal.currentMusic = prefs.getInt("pref_music", 1);
		
		Global.vibrationEnabled = prefs.getBoolean("vibration", true);
		
		Global.setHD(prefs.getBoolean("pref_hdgraphics", true));
		
		View view = getView();
		
		// On TV the splash image and text are swapped, skipped when there is no view yet.
		if (Global.platform.isOnTV() && null != view)
		{
			((ImageView) view.findViewById(R.id.menu_splash_image)).setImageResource(R.drawable.menu_splash_subwoofer);
			((TextView) view.findViewById(R.id.menu_splash_text)).setText(R.string.subwoofer_text);
		}
		
		// Set by an earlier Loader in this process; no load is repeated and the full minimum
		// display time becomes the delay.
		if (isLoaded == true)
		{
			startTransitionOut(timeDisplayMinMS);
		}
		else
		{
			Thread loader = new Loader();
			loader.start();

			if (CanabaltGlobal.isBlackberryVersion)
			{
				// Only one score back end is loaded per platform, so the other one's flag is set
				// at once or onLoadComplete would never pass its check.
				googlePlayGamesLoadComplete = true;
				
				ScoreLoopManager.load
				(
					getActivity(),
					new ScoreLoopManager.OnLoadCompleteListener()
					{
						@Override
						public void onLoadComplete()
						{
							// Achievements report with their own start time, so if they finish
							// last the minimum display is counted from here.
							final long timeLoadStartMS = System.currentTimeMillis();
							
							ProfileManager.loadProfiles(Global.context);
							
							Achievements.initialize(new Achievements.LoadCompleteListener() {
								@Override
								public void onLoadComplete() {
									achievementsInitializationComplete = true;
									MenuSplashFragment.this.onLoadComplete(timeLoadStartMS);
								}
							});
							
							// The flag is set only after profiles and scores are loaded, and
							// onLoadComplete is called again in case every other task already
							// finished.
							ScoreManager.loadScores(Global.context);
							scoreLoopLoadComplete = true;
							MenuSplashFragment.this.onLoadComplete(timePlatformStartMS);
						}
					}
				);
			}
			else
			{
				scoreLoopLoadComplete = true;
				
				GooglePlayGamesManager.load
				(
					getActivity(),
					new GooglePlayGamesManager.OnLoadCompleteListener()
					{
						@Override
						public void onLoadComplete()
						{
							final long timeLoadStartMS = System.currentTimeMillis();
							
							ProfileManager.loadProfiles(Global.context);
							
							Achievements.initialize(new Achievements.LoadCompleteListener() {
								@Override
								public void onLoadComplete() {
									achievementsInitializationComplete = true;
									MenuSplashFragment.this.onLoadComplete(timeLoadStartMS);
								}
							});
							
							ScoreManager.loadScores(Global.context);
							googlePlayGamesLoadComplete = true;
							MenuSplashFragment.this.onLoadComplete(timePlatformStartMS);
						}
					}
				);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.menu_splash, container, false);
		return view;
	}

	@Override
	protected void getTransitionIn(Class<? extends Fragment> source, AnimationCue root)
	{
		View view = getView();
		
		// Fades in over 1000 ms, twice the fade-out time.
		Animation fadeInAnim = new AlphaAnimation(0, 1);
		fadeInAnim.setDuration(1000);
		
		AnimationCueView fadeIn = new AnimationCueView(View.VISIBLE, fadeInAnim);
		fadeIn.addView(view.findViewById(R.id.menu_splash_image));
		fadeIn.addView(view.findViewById(R.id.menu_splash_text));
		root.addCue(fadeIn);
	}
	
	@Override
	protected void getTransitionOut(Class<? extends Fragment> dest, AnimationCue root)
	{
		View view = getView();
		
		Animation fadeOutAnim = new AlphaAnimation(1, 0);
		fadeOutAnim.setDuration(500);
		
		AnimationCueView fadeOut = new AnimationCueView(View.INVISIBLE, fadeOutAnim);
		fadeOut.addView(view.findViewById(R.id.menu_splash_image));
		fadeOut.addView(view.findViewById(R.id.menu_splash_text));
		root.addCue(fadeOut);
	}
	
	@Override
	public void onFocusGained()
	{
		if ((Global.platform instanceof PlatformOuya))
		{
			// Focus gain is ignored on Ouya.
		}
		else
		{
			super.onFocusGained();
		}
	}
	
	/**
	 * Does the slow loading off the UI thread: texture atlases, materials, sounds and the
	 * vibrator, then sets isLoaded and reports its own start time.
	 */
	private class Loader extends Thread
	{
		public void run()
		{
			long timeLoadStartMS = System.currentTimeMillis();
			
			AtlasParser parser = new AtlasParser(Global.context);
			parser.parse("tiles", Global.modelManager);
			parser.parse("tiles_new", Global.modelManager);
			Global.modelManager.fixupBuildingTiles();

			Material material = Global.materialManager.newMaterial("window_hd");
			material.setBlended(true);
			material.setShaderProgram("window");
			material.setDiffuseTexture("window");
			material.setDiffuseWrap(false);
			
			// Each character gets a blended standard material and an unblended HD material drawn
			// with the morph shader.
			material = Global.materialManager.newMaterial("player_male_black");
			material.setBlended(true);
			material.setDiffuseTexture("player_male_black");
			
			material = Global.materialManager.newMaterial("player_male_black_hd");
			material.setBlended(false);
			material.setDiffuseTexture("player_male_black_hd");
			material.setShaderProgram("morph");
			
			material = Global.materialManager.newMaterial("player_male_white");
			material.setBlended(true);
			material.setDiffuseTexture("player_male_white");
			
			material = Global.materialManager.newMaterial("player_male_white_hd");
			material.setBlended(false);
			material.setDiffuseTexture("player_male_white_hd");
			material.setShaderProgram("morph");
			
			material = Global.materialManager.newMaterial("player_female_black");
			material.setBlended(true);
			material.setDiffuseTexture("player_female_black");
			
			material = Global.materialManager.newMaterial("player_female_black_hd");
			material.setBlended(false);
			material.setDiffuseTexture("player_female_black_hd");
			material.setShaderProgram("morph");
			
			material = Global.materialManager.newMaterial("player_female_white");
			material.setBlended(true);
			material.setDiffuseTexture("player_female_white");
			
			material = Global.materialManager.newMaterial("player_female_white_hd");
			material.setBlended(false);
			material.setDiffuseTexture("player_female_white_hd");
			material.setShaderProgram("morph");
			
			// Load sounds and set up vibration. The application context is used, so they are set
			// up even when the fragment is already detached.
			Context activity = Global.context;
			if (activity != null)
			{
				SharedPreferences prefs = activity.getSharedPreferences("ApplicationPrefs", Activity.MODE_PRIVATE);
				
				int soundVolume = prefs.getInt("sound_volume", 100);
				// The stored volume is a percentage turned into a factor, so 100 gives 1.0f and 50
				// gives 0.5f.
				float floatVol = soundVolume / 100.0f;
				Global.soundManager = new SoundManager(8, floatVol);
				String[] sounds = new String[] {"bomb_explode", "bomb_hit", "bomb_launch", "bomb_pre", "crumble", "flyby", "foot1", "foot2", "foot3", "foot4", "footc1",
					"footc2", "footc3", "footc4", "giant_leg", "giant_leg_release_combined", "glass1", "glass2", "jump1", "jump2", "jump3", "obstacle1", "obstacle2", "obstacle3",
					"tumble", "wall", "window1", "window2"};
				for (String sound : sounds)
				{
					Global.soundManager.load(sound);
				}
				
				Global.setVibrator((Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE));
			}
			
			System.gc();
			
			// Set before onLoadComplete so its check sees it, and kept for later splash instances.
			isLoaded = true;
			
			onLoadComplete(timeLoadStartMS);
		}
	}
	
	/**
	 * Schedules the move to the title menu on the main thread; a negative delay is clamped to
	 * zero.
	 */
	private void startTransitionOut(int delay)
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				// The fade-in may still be playing, which would drop the transition; try again shortly.
				if (!isTransitionAllowed() && getActivity() != null && !getActivity().isFinishing() && !isRemoving())
				{
					// Retrying stops once the activity is null or finishing or the fragment is
					// being removed, after which the title transition below is started.
					new Handler(Looper.getMainLooper()).postDelayed(this, 100);
					return;
				}
				// The free build goes to MenuTitleFreeFragment and the full build to
				// MenuTitleFragment, each tracked first.
				if (Global.platform.isFreeVersion())
				{
					Global.track("FreeVersion");
					playTransitionOut(MenuTitleFreeFragment.class);
				}
				else
				{
					Global.track("FullVersion");
					playTransitionOut(MenuTitleFragment.class);
				}
			}
		};
		
		Handler uiThreadHandler = new Handler(Looper.getMainLooper());
		
		uiThreadHandler.postDelayed(runnable, Math.max(delay, 0));
	}
	
	/**
	 * Called from the Loader thread and from platform and back-end callbacks; synchronized so two
	 * tasks finishing together cannot both pass the check and start two transitions.
	 */
	private synchronized void onLoadComplete(long timeStartMS)
	{
		if
		(
			(!transitionStarted) &&
			(isLoaded) &&
			(platformStartupComplete) &&
			(achievementsInitializationComplete) &&
			(scoreLoopLoadComplete) &&
			(googlePlayGamesLoadComplete)
		)
		{
			// Elapsed time since the caller's start time; the rest of the minimum display becomes
			// the delay. With 2500 ms minimum, a 900 ms load waits 1600 ms, and a 3000 ms load
			// gives -500, which startTransitionOut clamps to 0.
			int timeLoadMS = (int)(System.currentTimeMillis() - timeStartMS);
			
			transitionStarted = true;
			startTransitionOut(timeDisplayMinMS - timeLoadMS);
		}
	}
}
