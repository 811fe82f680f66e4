/*
 * Hosts the game view in a fragment and ties one static GameThread to the fragment lifecycle. The
 * subclass builds the thread in onActivityCreated. onStop/onStart and screen on/off broadcasts
 * pause and resume it, and onDestroy finishes it. Touch and key events become left/right flags in
 * Global. The game thread reads those flags each frame and clears their debounced copies after
 * drawing.
 */
package valrarix.canabalt.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import valrarix.canabalt.R;
import valrarix.canabalt.ui.GameView;

public abstract class GameFragment extends Fragment implements InputControlFragment {
	private static final String TAG = GameFragment.class.getSimpleName();

	private static void log(String msg) {
	}

	/**
	 * Static and shared by all instances. onActivityCreated builds a thread only while this is
	 * null, and onDestroy resets it so the next creation starts a fresh one.
	 */
	private static GameThread game;

	private final ScreenReceiver screenReceiver = new ScreenReceiver();

	private GameView rendererView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		log("GameActivity.onCreate()");

		super.onActivityCreated(savedInstanceState);

		if (game == null) {
			log("GameActivity.onCreate(): Creating new game thread.");

			// onCreateView runs before onActivityCreated, so rendererView is already set and can
			// supply the backend that the new thread's frontend wraps.
			RendererBackend rendererBackend = rendererView.getRenderer();
			game = onCreateGame(new RendererFrontend(rendererBackend));
			game.onCreate(savedInstanceState, Global.context);
			game.start();
		}

		rendererView.onCreate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.gameplay, container, false);
		rendererView = (GameView) view.findViewById(R.id.game_view);

		return view;
	}

	protected abstract GameThread onCreateGame(RendererFrontend renderer);

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event, Result<Boolean> result) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, Result<Boolean> result) {
		return false;
	}

	public boolean dispatchKeyEvent(KeyEvent keyEvent) {
		return false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event, Result<Boolean> result) {
		final int action = event.getActionMasked();

		final int N = event.getPointerCount();
		for (int i = 0; i < N; ++i) {
			final float x = event.getX(i);
			// The split uses integer halving: with windowWidth 1280 it falls at 640, so x 639.5
			// counts as left and x 640 as right. The masked action is applied to every pointer in
			// the event, not only the one that changed.
			final boolean isLeft = (x < Global.windowWidth / 2);

			if (MotionEvent.ACTION_DOWN == action ||
					MotionEvent.ACTION_POINTER_DOWN == action ||
					MotionEvent.ACTION_MOVE == action) {
				if (isLeft) {
					Global.inputL = true;
					// The debounced flags are set on press and move. GameThread clears them after each
					// frame, so they keep input seen in that frame even if a release follows in it.
					Global.inputLDebounced = true;
				} else {
					Global.inputR = true;
					Global.inputRDebounced = true;
				}
			} else if (MotionEvent.ACTION_UP == action ||
					MotionEvent.ACTION_POINTER_UP == action) {
				if (isLeft) {
					Global.inputL = false;
				} else {
					Global.inputR = false;
				}
			}
		}

		// Every touch returns true with value false, whatever the action.
		result.value = false;
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event, Result<Boolean> result) {
		final boolean isDown = (event.getAction() == KeyEvent.ACTION_DOWN);

		// The event's own action decides the flag: ACTION_DOWN sets it and any other action clears
		// it. The debounced flag is only ever raised here and is left for GameThread to clear.
		if (Global.platform.isInputKeyLeft(event)) {
			Global.inputL = isDown;
			if (isDown) {
				Global.inputLDebounced = true;
			}
			result.value = true;
		} else if (Global.platform.isInputKeyRight(event)) {
			Global.inputR = isDown;
			if (isDown) {
				Global.inputRDebounced = isDown;
			}
			result.value = true;
		} else if (Global.platform.isIgnoredKey(event)) {
			result.value = true;
		} else {
			// Unrecognised keys leave value unset and instead raise executeSuper and hand the
			// event back in arg.
			result.executeSuper = true;
			result.arg = event;
		}

		return true;
	}

	@Override
	public void onDestroyView() {
		// Called when Fragment is destroyed or back stack is popped.
		// Should empty container not to respond when resumed.
		ViewGroup v = (ViewGroup) getView().findViewById(R.id.gameview);
		// The view is detached and destroyed before super.onDestroyView, then nulled so a later
		// onCreateView binds a fresh one.
		v.removeView(rendererView);
		rendererView.onDestroy();
		rendererView = null;

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		log("GameActivity.onDestroy()");

		log("GameActivity.onDestroy(): Destroying game thread.");

		// finish interrupts and joins the thread, so the game loop has stopped before onDestroy
		// runs and the static is cleared.
		game.finish();
		game.onDestroy();
		game = null;

		super.onDestroy();
	}

	@Override
	public void onStart() {
		log("GameActivity.onStart()");
		super.onStart();

		game.onResume();
		rendererView.onResume();

		// One receiver is registered twice, once per action. The single unregisterReceiver in
		// onStop removes both registrations.
		getActivity().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		getActivity().registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
	}

	@Override
	public void onStop() {
		log("GameActivity.onStop()");
		super.onStop();

		game.onPause();
		rendererView.onPause();

		getActivity().unregisterReceiver(screenReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		log("GameActivity.onSaveInstanceState()");
		super.onSaveInstanceState(outState);
	}

	/**
	 * Pauses the game when the screen turns off and resumes it when the screen turns on.
	 */
	private class ScreenReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Screen events are ignored while no game thread exists.
			if (game != null) {
				if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
					game.onResume();
					rendererView.onResume();
				} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
					game.onPause();
					rendererView.onPause();
				}
			}
		}
	}
}
