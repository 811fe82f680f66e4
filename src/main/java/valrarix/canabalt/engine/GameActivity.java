/*
 * Base game screen; a subclass provides the Game through createGame. The Game is static and
 * outlives a single activity instance: it is created, initialised and started only when none
 * exists. It is stopped and cleaned up only when the activity is finishing. Key and touch handlers
 * write the shared GameEngine.inputHeld and usingTouch flags. onStart and onStop pass lifecycle
 * changes to the game and the view and register or unregister the screen on/off receiver.
 */
package valrarix.canabalt.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import valrarix._engine20.GameView;
import valrarix.canabalt.R;

public abstract class GameActivity extends Activity {
	/**
	 * Static, so a new instance of this activity picks up the running game instead of building
	 * another.
	 */
	static Game game;

	GameView gameView;

	private final ScreenReceiver screenReceiver = new ScreenReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Context context = getApplicationContext();

		GameEngine.appContext = context;

		Platform platform = new Platform(context);

		// A recreated activity reuses the existing game, so savedInstanceState reaches init only
		// on the first creation.
		if (game == null) {
			game = createGame(new Engine(platform));

			game.init(savedInstanceState, context);

			game.start();
		}

		gameView = new GameView(this, platform);
		gameView.init();

		setContentView(R.layout.gameplay);
		ViewGroup gameLayout = (ViewGroup) this.findViewById(R.id.gameview);
		gameLayout.addView(gameView);
	}

	@Override
	protected void onDestroy() {
		ViewGroup gameLayout = (ViewGroup) this.findViewById(R.id.gameview);
		gameLayout.removeView(gameView);

		// A destroy that is not finishing only detaches the view, and the game keeps running for
		// the next instance.
		if (this.isFinishing()) {
			gameView.destroy();

			gameView = null;

			game.stopRunning();
			game.cleanup();
			game = null;
		}

		super.onDestroy();
	}

	protected abstract Game createGame(Engine engine);

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		
		// Any key press switches to key mode, even a key that is not an input key.
		GameEngine.usingTouch = false;

		if (GameEngine.isInputKey(keyCode)) {
			GameEngine.inputHeld = true;

			handled = true;
		}

		if (!handled) {
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;

		if (GameEngine.isInputKey(keyCode)) {
			GameEngine.inputHeld = false;

			handled = true;
		}

		if (!handled) {
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		game.onActivityStart();

		gameView.onActivityStart();

		// The same receiver is registered twice with separate filters; unregisterReceiver in
		// onStop removes both registrations.
		registerReceiver(screenReceiver, new IntentFilter(
				Intent.ACTION_SCREEN_ON));

		registerReceiver(screenReceiver, new IntentFilter(
				Intent.ACTION_SCREEN_OFF));
	}

	@Override
	protected void onStop() {
		super.onStop();

		game.onActivityStop();

		gameView.onActivityStop();

		unregisterReceiver(screenReceiver);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		super.onTouchEvent(e);

		if (e.getAction() == MotionEvent.ACTION_DOWN
				|| e.getAction() == MotionEvent.ACTION_MOVE) {
			GameEngine.inputHeld = true;
		} else if (e.getAction() == MotionEvent.ACTION_UP) {
			GameEngine.inputHeld = false;
		}

		GameEngine.usingTouch = true;

		// Always reports the touch as not consumed, after the flags are updated. A MOVE keeps the
		// input held, and only an UP releases it.
		return false;
	}
}
