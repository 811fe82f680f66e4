/*
 * Runs a game session inside a fragment: it creates the GamePlayThread, turns key and touch
 * presses into pause requests, and picks the game-over epitaph when the lead player dies. Pause,
 * game-over and exit screens are started as separate fragments through startInternalFragment,
 * which sets pauseExpected so that onPause does not treat the switch as an interruption.
 * onBackStackChanged then reads the result code those screens return to quit, restart or resume.
 * The static exists flag and static game thread are shared state: onCreate sets exists, finish
 * clears it, and onPause and onStop read it to choose between pausing and stopping audio.
 */
package valrarix.canabalt;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import valrarix.canabalt.engine.AchievementManager;
import valrarix.canabalt.engine.GameFragment;
import valrarix.canabalt.engine.GameThread;
import valrarix.canabalt.engine.Global;
import valrarix.canabalt.engine.InputControlFragment;
import valrarix.canabalt.engine.RendererFrontend;
import valrarix.canabalt.ui.TextView;

import java.util.UUID;

public class GamePlayFragment extends GameFragment implements Sequence.BombExplodeListener {
	/**
	 * Static, so other code can ask through exists() whether a session is live; set in onCreate
	 * and cleared only in finish.
	 */
	private static boolean exists = false;
	private static GamePlayThread game;

	private Handler handler;
	/**
	 * Set by startInternalFragment and cleared at the end of onBackStackChanged, so the onPause
	 * caused by our own menu fragment does not open a second pause menu.
	 */
	private boolean pauseExpected = false;
	/**
	 * Once kill sets this, startInternalFragment stops launching fragments.
	 */
	private boolean killing = false;
	private boolean quitting = false;
	
	/**
	 * Runs on the handler's thread, so onBombExplode can post it without touching views directly.
	 */
	private final Runnable bombFlashRunnable = new Runnable() { public void run() {
		final View flash = getView().findViewById(R.id.menu_gameplay_bombflash);
		flash.setVisibility(View.VISIBLE);
		final Animation fade = AnimationUtils.loadAnimation(getActivity(), R.anim.bomb_flash_fade);
		// Fill-after holds the faded end frame until onAnimationEnd hides the view, so the flash
		// does not pop back to full opacity.
		fade.setFillAfter(true);
		Animation.AnimationListener animListener = new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				flash.setVisibility(View.GONE);
			}
		};
		fade.setAnimationListener(animListener);
		flash.startAnimation(fade);
		} };
	
	public static boolean exists() {
		return exists;
	}
	
	public void onBombExplode() {
		handler.post(bombFlashRunnable);
	}
	
	/**
	 * Chooses the epitaph in three branches keyed on player.epitaphString: bomb, hit, or otherwise
	 * a fall. Each branch also logs a tracking event, then the game-over fragment opens.
	 */
	public void onPlayerDied(Sequence[] activeSequences) {
		Player player = CanabaltGlobal.playerInLead();
		
		if (player.epitaphString == "bomb") {
			// For bombs we don't need to check where we died
			CanabaltGlobal.epitaphTextId = R.string.epitaph_bomb;
			
			Global.track("Died/BOMB");
		}
		else if (player.epitaphString == "hit") {
			// Check if we died real close to the start.
			if (player.getDistance() < 105) {
				CanabaltGlobal.epitaphTextId = R.string.epitaph_hit_start;
				
				Global.track("Died/START");
			}
			else {
				// Use the closest sequence ahead of the player for the epitaph.
				Sequence activeSeq = activeSequences[0];
				// Finds the nearest sequence ahead of the player, falling back to element 0 if
				// none is ahead, so the array must not be empty. Example: player x=300, sequences
				// at 100, 400, 350; start at 100 (behind), 400 replaces it, then 350 wins as
				// closer.
				int index = 1;
				while (index < activeSequences.length) {
					Sequence seq = activeSequences[index];
					if (seq.position.x > player.position.x && (activeSeq.position.x <= player.position.x || seq.position.x < activeSeq.position.x))
						activeSeq = seq;
					index++;
				}
				
				BuildingBase.Type epitaphType = activeSeq.getType();

				switch (epitaphType) {
					case HALLWAY:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_hit_hallway;
						break;
					case COLLAPSE:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_hit_collapse;
						break;
					case CRANE:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_hit_crane;
						break;
					case BILLBOARD:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_hit_billboard;
						break;
					case LEG:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_hit_leg;
						break;
					case IBEAM:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_hit_ibeam;
						break;
					default:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_hit;
						break;
				}
				
				Global.track("Died/Hit/" + epitaphType);
			}
		}
		else {
			// Falling from a structure uses the current type; falling while on a ROOF uses the
			// previous type, giving an "after" epitaph.
			BuildingBase.Type epitaphTypeCurrent = player.epitaphTypeCurrent;
			BuildingBase.Type epitaphTypePrev = player.epitaphTypePrev;
			
			if (epitaphTypeCurrent != BuildingBase.Type.ROOF) {
				switch (epitaphTypeCurrent) {
					case HALLWAY:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_fell_hallway;
						break;
					case CRANE:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_fell_crane;
						break;
					case BILLBOARD:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_fell_billboard;
						break;
					case LEG:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_fell_leg;
						break;
					case IBEAM:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_fell_ibeam;
						break;
					default:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_fell;
						break;
				}
			}
			else {
				// COLLAPSE and BOMB get their own text only here; in the switch above they take
				// the default.
				switch (epitaphTypePrev) {
					case HALLWAY:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_fell_after_hallway;
						break;
					case COLLAPSE:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_fell_after_collpase;
						break;
					case CRANE:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_fell_after_crane;
						break;
					case BILLBOARD:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_fell_after_billboard;
						break;
					case LEG:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_fell_after_leg;
						break;
					case IBEAM:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_fell_after_ibeam;
						break;
					case BOMB:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_fell_after_bomb;
						break;
					default:
						CanabaltGlobal.epitaphTextId = R.string.epitaph_fell;
						break;
				}
			}
			
			// Logs both types, for example "Died/Fell/CRANE/ROOF".
			Global.track("Died/Fell/" + epitaphTypePrev + "/" + epitaphTypeCurrent);
		}
		
		// In the free version, a long enough run earns a free credit.
		if (Global.platform.isFreeVersion()) {
			// Strictly more than 5000, and the credit is added before the game-over screen opens.
			if (player.getDistance() > 5000)
				CanabaltGlobal.addFreeCredit();
			startInternalFragment(MenuGameOverFreeFragment.class);
		}
		else {
			startInternalFragment(MenuGameOverFragment.class);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the flag is already true while the base class sets up.
		exists = true;
		
		CanabaltGlobal.playMusic(CanabaltGlobal.currentMusic);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		CanabaltActivity.getFragmentTransitionSource(getActivity());
		
		final View rootView = getView();

		// Letterbox bars are hidden at 3:2 or wider. For example, 1920x1080 gives 1.78 and hides
		// them, while 1024x768 gives 1.33 and keeps them.
		if ((float)Global.windowWidth / (float)Global.windowHeight >= 1.5f) {
			rootView.findViewById(R.id.menu_gameplay_letterbox_top).setVisibility(View.GONE);
			rootView.findViewById(R.id.menu_gameplay_letterbox_bottom).setVisibility(View.GONE);
		}
		
		rootView.findViewById(R.id.menu_gameplay_achievement).setVisibility(View.GONE);
		rootView.findViewById(R.id.menu_gameplay_bombflash).setVisibility(View.GONE);
		
		// The in-game banner shows only when not signed in to Google Play Games. The single hide
		// runnable is removed before it is re-posted, so a second unlock restarts the 5-second
		// timer instead of hiding the new banner early.
		AchievementManager.Listener achievementListener = new AchievementManager.Listener() {
			final Runnable hide = new Runnable() {
				public void run() {
					rootView.findViewById(R.id.menu_gameplay_achievement).setVisibility(View.GONE);
				}
			};
			
			public void onAchievementUnlocked(final UUID uuid) {
				if (!GooglePlayGamesManager.isSignedIn()) {
					Runnable showAchievementRunnable = new Runnable() { 
						public void run() { 
							rootView.findViewById(R.id.menu_gameplay_achievement).setVisibility(View.VISIBLE);
							Achievements achievement = Achievements.get(uuid);
							if (achievement != null) {
								TextView text = (TextView) rootView.findViewById(R.id.menu_gameplay_achievement_text);
								text.setText(achievement.nameResID);
								
								handler.removeCallbacks(hide);
								handler.postDelayed(hide, 5000);
							}
						} 
					};
					// Runs the view changes on the UI thread, whatever thread reports the unlock.
					getActivity().runOnUiThread(showAchievementRunnable);
				}
			}
		};
		AchievementManager.setUnlockListener(achievementListener);
		
		handler = new Handler();
		
		OuyaMenuReceiver.gameFragment = this;
		
		// Set up rect for pause button
		final View view = rootView.findViewById(R.id.game_view);
		// Posted to the view so it runs after layout, when the global visible rect is valid. Size
		// is 50 camera units in pixels: with cameraExtentX 480 and width 1920 that is 200 px. With
		// several players, left moves by 960-100=860 to center the button. Adding .5 rounds.
		Runnable getRectRunnable = new Runnable() { public void run() { 
			view.getGlobalVisibleRect(pauseRect);
			float size = 50f / Global.cameraExtentX * Global.windowWidth;
			if (CanabaltGlobal.playersActive > 1) 
				pauseRect.left += (int)((pauseRect.right - pauseRect.left) / 2f - size / 2f + .5f);
			pauseRect.bottom = (int)(pauseRect.top + size + .5f);
			pauseRect.right = (int)(pauseRect.left + size + .5f);
		} };
		view.post(getRectRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Only when no menu fragment is on top; otherwise the game stays paused until
		// onBackStackChanged.
		if (CanabaltActivity.isCurrentFragment(getActivity(), this)) {
			game.pause(false);
			CanabaltGlobal.playMusic(CanabaltGlobal.currentMusic);
			Global.soundManager.resume();
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Keys are handled in the overload that takes a Result.
		return false;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event, InputControlFragment.Result<Boolean> result) {
		boolean handled;
		
		boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
		// Only key-down pauses, so one press makes one request; result.value marks the event
		// consumed.
		if (down && Global.platform.isPauseKey(event)) {
			Global.track("Paused/Expected");
			startPauseActivity();
			result.value = true;
			handled = true;
		}
		else
			handled = super.dispatchKeyEvent(event, result);
		
		return handled;
	}

	final private Rect pauseRect = new Rect();
	@Override
	public boolean dispatchTouchEvent(MotionEvent event, InputControlFragment.Result<Boolean> result) {
		boolean handled;
		
		// pauseRect stays empty until the layout runnable fills it, and an empty Rect contains no
		// point, so early taps pass through.
		if (event.getAction() == MotionEvent.ACTION_DOWN && Global.platform.isTouchable() && pauseRect.contains((int)event.getX(), (int)event.getY())) {
			Global.track("Paused/Expected");
			startPauseActivity();
			result.value = true;
			handled = true;
		}
		else
			handled = super.dispatchTouchEvent(event, result);
		
		return handled;
	}
	
	public void kill() {
		killing = true;
		
		Global.musicPlayer.stop();
		Global.soundManager.stop();
		
		finish();
	}
	
	/**
	 * Clears exists before the fragment ends, so a later onStop stops sound rather than pausing
	 * it.
	 */
	public void finish() {
		exists = false;
		
		CanabaltGlobal.playMusic(CanabaltGlobal.currentMusic);
		
		AchievementManager.setUnlockListener(null);
		
		CanabaltActivity.finishFragment(getActivity(), this, Activity.RESULT_OK);
	}

	@Override
	public void onPause() {
		FragmentActivity activity = getActivity();
		// An interruption not started by startInternalFragment, while the activity is not
		// finishing, opens the pause menu and pauses the music.
		boolean finishing = activity == null || activity.isFinishing();
		if (!pauseExpected && !finishing && exists) {
			startPauseActivity();
			Global.track("Paused/Unexpected");
			Global.musicPlayer.pause();
		}
		
		super.onPause();
	}
	
	@Override
	public void onStop() {
		Activity activity = getActivity();
		boolean finishing = activity == null || activity.isFinishing();

		// Stops sound when the session is over; otherwise pauses it so onResume or
		// onBackStackChanged can resume.
		if (finishing || !exists) {
			Global.soundManager.stop();
			quitting = false;
		}
		else
			Global.soundManager.pause();
		
		super.onStop();
	}

	/**
	 * RESULT_FIRST_USER means quit to a menu, RESULT_FIRST_USER+1 means restart, and anything else
	 * resumes a pause this fragment started. pauseExpected is cleared in every case.
	 */
	public void onBackStackChanged(int result) {
		CanabaltActivity.getFragmentTransitionSource(getActivity());
		// A release that fell on the menu never reached the game, so held jumps end here.
		Global.inputL = Global.inputR = false;
		
		// Check if we are exiting from the game play menu.
		if (Activity.RESULT_FIRST_USER == result) {
			// Detach current fragment
			FragmentActivity activity = getActivity();
			// The activity is read before finish() because the fragment may no longer be attached
			// afterwards.
			finish();
	
			quitting = true;
			
			Class<? extends Fragment> fragmentClass = Global.platform.isFreeVersion() ? MenuUpsellFragment.class : MenuCityFragment.class;
			CanabaltActivity.startFragment(activity, fragmentClass);
		}
		// Check if we're restarting from the pause or game over menu.
		else if (Activity.RESULT_FIRST_USER + 1 == result) {
			// Clears any running bomb flash so it does not carry into the new run.
			final View view = getView();
			view.findViewById(R.id.menu_gameplay_bombflash).clearAnimation();
			view.findViewById(R.id.menu_gameplay_bombflash).setVisibility(View.GONE);
			
			game.restart();
		}
		else if (pauseExpected) {
			game.pause(false);
			CanabaltGlobal.playMusic(CanabaltGlobal.currentMusic);
			Global.soundManager.resume();
		}
		
		pauseExpected = false;
	}

	@Override
	protected GameThread onCreateGame(RendererFrontend renderer) {
		// Kept in the static field that pause, resume and restart use.
		game = new GamePlayThread(this, renderer);
		return game;
	}
	
	private void startPauseActivity() {
		// Pauses only if an active player is alive. Example: two players, first dead, second
		// alive: the loop ends at i=1 with allDead false. With zero active players no pause
		// happens.
		boolean allDead = true;
		for (int i = 0; i < CanabaltGlobal.playersActive && allDead; i++)
			allDead = CanabaltGlobal.players[i].dead;
		
		if (!allDead) {
			game.pause(true);
			if (Global.platform.isFreeVersion())
				startInternalFragment(MenuPauseFreeFragment.class);
			else
				startInternalFragment(MenuPauseFragment.class);
		}
	}
	
	private void startInternalFragment(Class<? extends Fragment> fragmentClass) {
		// Set even while killing, so onPause still skips the automatic pause menu.
		pauseExpected = true;
		
		if (!killing)
			CanabaltActivity.startFragment(getActivity(), fragmentClass);
	}
}
