/*
 * Runs the game screen. The base activity gets the game controller from createController, and
 * scheduleLoop posts the loop task to a Handler. Key, touch and lifecycle events are turned into
 * pauses. Pause and game-over menus are started for a result; onActivityResult then leaves for a
 * city or upsell menu on result 1, or restarts the run on result 2. The flags waitingForResult,
 * finishing and restartAfterResult link these callbacks: they stop onPause from opening a second
 * pause menu and decide whether onStop disconnects platform services.
 */
package valrarix.canabalt;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import valrarix.canabalt.a.AppContext;
import valrarix.canabalt.a.BaseActivity;
import valrarix.canabalt.a.Controller;
import valrarix.canabalt.a.GameSetup;
import valrarix.canabalt.a.Session;
import valrarix.canabalt.a.SessionListener;

public class GamePlayActivity extends BaseActivity implements GameListener
{	
	/**
	 * Static, so every instance shares the controller last made by createController. onResume,
	 * showPauseMenu and onActivityResult dereference it, so it must be set before the first
	 * resume.
	 */
	private static GameApp gameController;
	private static boolean running = false;
		
	/**
	 * Set when a child menu is launched and cleared when its result arrives. While it is set,
	 * onPause opens no second pause menu and onStop keeps platform services connected.
	 */
	private boolean waitingForResult = false;
	private boolean finishing = false;
	/**
	 * Set when result 1 sends the player back to a menu. onStop lets that one finish keep platform
	 * services connected, then clears the flag.
	 */
	private boolean restartAfterResult = false;
	
	Handler handler;
	private final Runnable loopTask = new LoopTask(this);
	
	/**
	 * A touch-down inside this rectangle pauses the game when the edition allows touch pausing.
	 * While the rectangle is empty it contains no point.
	 */
	final Rect pauseRegion = new Rect();

	private void launchActivity(Class status)
	{
		waitingForResult = true;
		if(!this.finishing)
		{
			startActivityForResult(createIntent(status), 1);
		}
	}
	
	public static boolean isRunning()
	{
		return running;
	}

	/**************************************************************************
	 * Intent creation
	 *************************************************************************/

	private Intent createIntent(Class status)
	{
		Intent intent = new Intent(this, status);
		intent.putExtra("source_activity", this.getClass().getName());
		return intent;
	}
	
	private void showPauseMenu()
	{
		// Only pause while at least one player is still alive.
		boolean everyoneDead = true;
		// everyoneDead starts true and is ANDed with each player's flag. With two players where
		// only the first is dead, it goes true and then false, so the menu opens. A playerCount of
		// 0 leaves it true, and nothing happens.
		for(int i = 0; i < GameData.playerCount; i++)
		{
			everyoneDead = everyoneDead && GameData.players[i].dead;
		}
		
		if(!everyoneDead)
		{
			gameController.setPaused(true);
			
			if(AppContext.edition.isFree())
			{
				launchActivity(MenuPauseFreeActivity.class);
			}
			else
			{
				launchActivity(MenuPauseActivity.class);
			}			
		}
	}
	
	/**************************************************************************
	 * BaseActivity implementation
	 *************************************************************************/
	
	@Override
	protected Controller createController(GameSetup setup)
	{
		gameController = new GameApp(this, setup);
		return gameController;
	}
	
	public void showEpitaph(Obstacle[] obstacles)
	{
		RunState state = GameData.getRunState();
		
		// There are three branches: a bomb, a hit, and every other cause, which is treated as a
		// fall. Each branch sets epitaphRes and logs a Died event.
		if(state.causeKey == "bomb")
		{
			GameData.epitaphRes = R.string.epitaph_bomb;
			AppContext.logEvent("Died/BOMB");
		}
		else if(state.causeKey == "hit")
		{
			if(state.distance() >= 105)			
			{
				// Picks the nearest obstacle ahead of the player, starting from obstacles[0], so
				// the array must not be empty. With the player at x 50 and obstacles at 120, 80
				// and 30, 80 replaces 120, and 30 is skipped because it is behind, so the culprit
				// is 80.
				Obstacle culprit = obstacles[0];
				for(int i = 1; i < obstacles.length; i++)
				{
					Obstacle obstacle = obstacles[i];
					if(obstacle.x.value > state.x.value)
					{
						if(obstacle.x.value < culprit.x.value)
						{
							culprit = obstacle;
						}						
					}
				}
				DeathCause cause = culprit.getCause();
				
				switch (cause)
				{
				case BILLBOARD:
					GameData.epitaphRes = R.string.epitaph_hit_billboard;
					break;
					
				case COLLAPSE:
					GameData.epitaphRes = R.string.epitaph_hit_collapse;
					break;
					
				case CRANE:
					GameData.epitaphRes = R.string.epitaph_hit_crane;
					break;
					
				case HALLWAY:
					GameData.epitaphRes = R.string.epitaph_hit_hallway;
					break;
					
				case IBEAM:
					GameData.epitaphRes = R.string.epitaph_hit_ibeam;
					break;
					
				case LEG:
					GameData.epitaphRes = R.string.epitaph_hit_leg;
					break;
					
				default:
					GameData.epitaphRes = R.string.epitaph_hit;
					break;
				}
				AppContext.logEvent("Died/Hit/" + cause);
			}
			else
			{
				GameData.epitaphRes = R.string.epitaph_hit_start;
				AppContext.logEvent("Died/START");
			}
		}
		else
		{
			// Both switches below need a non-null enum, because switching on null throws
			// NullPointerException. A ROOF death is described by the cause that came before it.
			DeathCause cause = state.cause;
			DeathCause previousCause = state.previousCause;
			
			if(cause == DeathCause.ROOF)
			{
				switch(previousCause)
				{
				case BILLBOARD:
					GameData.epitaphRes = R.string.epitaph_fell_after_billboard;
					break;
					
				case BOMB:
					GameData.epitaphRes = R.string.epitaph_fell_after_bomb;
					break;
					
				case COLLAPSE:
					GameData.epitaphRes = R.string.epitaph_fell_after_collpase;
					break;
					
				case CRANE:
					GameData.epitaphRes = R.string.epitaph_fell_after_crane;
					break;
					
				case HALLWAY:
					GameData.epitaphRes = R.string.epitaph_fell_after_hallway;
					break;
					
				case IBEAM:
					GameData.epitaphRes = R.string.epitaph_fell_after_ibeam;
					break;

				case LEG:
					GameData.epitaphRes = R.string.epitaph_fell_after_leg;
					break;
					
				default:
					GameData.epitaphRes = R.string.epitaph_fell;
				}
			}
			else
			{
				switch(cause)
				{
				case BILLBOARD:
					GameData.epitaphRes = R.string.epitaph_fell_billboard;
					break;
					
				case CRANE:
					GameData.epitaphRes = R.string.epitaph_fell_crane;
					break;
					
				case HALLWAY:
					GameData.epitaphRes = R.string.epitaph_fell_hallway;
					break;
					
				case IBEAM:
					GameData.epitaphRes = R.string.epitaph_fell_ibeam;
					break;
					
				case LEG:
					GameData.epitaphRes = R.string.epitaph_fell_leg;
					break;
				
				default:
					GameData.epitaphRes = R.string.epitaph_fell;
					break;
				}
			}
			AppContext.logEvent("Died/Fell/" + previousCause + "/" + cause);
		}
		
		if(AppContext.edition.isFree())
		{
			// Only the free edition records a score here, and only above 5000: a distance of 5000
			// is not recorded, 5001 is.
			if(state.distance() > 5000)
			{
				GameData.recordHighScore();
			}
			launchActivity(MenuGameOverFreeActivity.class);
		}
		else
		{
			launchActivity(MenuGameOverActivity.class);
		}
	}
	
	@Override
	public void scheduleLoop()
	{
		handler.post(loopTask);
	}

	public void quit()
	{
		finishing = true;
		AppContext.audio.release();
		AppContext.music.stop();
		finish();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean handled;
		// Only the key-down of a pause key pauses. Its key-up and all other keys go to the default
		// dispatch.
		boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
		
		
		if(down && AppContext.edition.isPauseKey(event))
		{
			AppContext.logEvent("Paused/Expected");
			showPauseMenu();
			handled = true;
		}
		else
		{			
			handled = super.dispatchKeyEvent(event);
		}
		
		return handled;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		
		boolean handled;		
		// Coordinates are truncated to int before the hit test. Moves and lifts always pass
		// through to the default dispatch.
		if(event.getAction() == MotionEvent.ACTION_DOWN && AppContext.edition.isTouchPausable() && pauseRegion.contains((int)event.getX(), (int)event.getY()))
		{
			AppContext.logEvent("Paused/Expected");
			showPauseMenu();
			handled = true;
		}
		else
		{
			handled = super.dispatchTouchEvent(event);
		}
		
		return handled;
	}
	
	@Override
	public void finish()
	{
		// Clearing the session listener stops the session from calling back into this finishing
		// activity through ActivityListener.
		running = false;
		Session.setListener((SessionListener) null);
		super.finish();
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Result 1 leaves for a menu and result 2 restarts the run. Any other code only clears
		// waitingForResult.
		if(1 == resultCode)
		{
			finish();
			// Set after finish() because onStop, which reads it, runs later.
			restartAfterResult = true;
			
			Intent intent;
			if(AppContext.edition.isFree())
			{
				intent = createIntent(MenuUpsellActivity.class);
			}
			else
			{
				intent = createIntent(MenuCityActivity.class);					
			}			
			intent.putExtra("ShowIntro", false);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);			
		}
		else if(2 == resultCode)
		{
			// The bomb flash is stopped and hidden before the restart so it does not carry into
			// the new run.
			findViewById(R.id.menu_gameplay_bombflash).clearAnimation();
			findViewById(R.id.menu_gameplay_bombflash).setVisibility(View.GONE);
			gameController.restart();
		}
		waitingForResult = false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		running = true;
		super.onCreate(savedInstanceState);
				
		// The float cast avoids integer division. An 800x480 screen gives 1.667, so the letterbox
		// bars are hidden, while 1024x768 gives 1.333 and keeps them.
		float ratio = AppContext.screenWidth/(float)AppContext.screenHeight;
		
		if(ratio >= 1.5f)
		{
			findViewById(R.id.menu_gameplay_letterbox_top).setVisibility(View.GONE);
			findViewById(R.id.menu_gameplay_letterbox_bottom).setVisibility(View.GONE);
		}
		
		findViewById(R.id.menu_gameplay_achievement).setVisibility(View.GONE);
		findViewById(R.id.menu_gameplay_bombflash).setVisibility(View.GONE);
		
		Session.setListener(new ActivityListener(this));
		handler = new Handler();
		OuyaMenuReceiver.activity = this;
		View gameview = findViewById(R.id.game_view);
		gameview.post(new LayoutTask(this, gameview));
	}
	
	@Override
	protected void onPause()
	{
		// An unplanned pause, with no child menu open and the activity not finishing, opens the
		// pause menu so the game is paused on return.
		if (!waitingForResult && !isFinishing())
		{
			showPauseMenu();
			AppContext.logEvent("Paused/Unexpected");
			AppContext.audio.pause();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so the controller is unpaused and GameData.resumeState is restored
		// even on the first start.
		gameController.setPaused(false);
		GameData.setState(GameData.resumeState);
		AppContext.music.resume();
	}
	
	@Override
	protected void onStart()
	{
		PlatformServices.connect(this);
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		if (isFinishing())
		{
			AppContext.music.stop();
			// Disconnects only on a finish that is not a quit, not while a child menu is pending,
			// and not on the return-to-menu path of result 1.
			if(!finishing && !waitingForResult && !restartAfterResult)
			{
				PlatformServices.disconnect();
			}
			restartAfterResult = false;
		}
		else
		{
			AppContext.music.pause();
		}
		super.onStop();
	}
}
