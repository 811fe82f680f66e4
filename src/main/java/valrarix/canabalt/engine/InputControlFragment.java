/*
 * Input hooks a fragment implements for its host; each call returns a boolean and may fill a
 * Result.
 */
package valrarix.canabalt.engine;

import android.view.KeyEvent;
import android.view.MotionEvent;

public interface InputControlFragment {

	/**
	 * Carries a value back or, through executeSuper and arg, a flag plus an object such as an
	 * unhandled event.
	 */
	class Result<T> {
		public T value;

		public boolean executeSuper = false;
		public Object arg;
	}

	public boolean onBackPressed();
	public boolean onKeyUp(int keyCode, KeyEvent event, Result<Boolean> result);
	public boolean onTouchEvent(MotionEvent event, Result<Boolean> result);

	public boolean dispatchKeyEvent(KeyEvent keyEvent, Result<Boolean> result);
	public boolean dispatchTouchEvent(MotionEvent event, Result<Boolean> result);
}
