/*
 * Pause overlay with quit and resume buttons and a graphics checkbox. The checkbox starts from
 * "pref_hdgraphics" in the private "ApplicationPrefs" file. The quit and checkbox listeners are
 * built in onCreate but attached in onStart, which also notifies GameEngine.soundManager and
 * pauseHelper. A resume key or a touch release inside the screen bounds closes the screen.
 */
package valrarix.canabalt;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

import valrarix.canabalt.engine.GameEngine;

public class PauseActivity extends Activity {
	Button quitButton;
	CheckBox graphicsCheckbox;

	QuitClickListener quitListener;
	GraphicsCheckListener graphicsListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.pause_screen);

		quitButton = (Button) findViewById(R.id.quit_game_button);
		quitListener = new QuitClickListener(this);

		SharedPreferences prefs = getSharedPreferences("ApplicationPrefs", MODE_PRIVATE);

		graphicsCheckbox = (CheckBox) findViewById(R.id.graphics_checkbox);
		// When the preference has never been saved, the box starts checked.
		graphicsCheckbox.setChecked(prefs.getBoolean("pref_hdgraphics", true));
		graphicsListener = new GraphicsCheckListener(this);

		Button resumeButton = (Button) findViewById(R.id.resume_game_button);
		resumeButton.setOnClickListener(new ResumeClickListener(this));

		// Gives resume the initial focus, so a key press on the focused item resumes rather than
		// quits.
		resumeButton.requestFocus();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;

		if(GameEngine.isResumeKey(keyCode))
		{
			finish();

			handled = true;
		}

		if (!handled) {
			handled = super.onKeyUp(keyCode, event);
		}

		return handled;
	}

	@Override
	public void onStart() {
		super.onStart();

		quitButton.setOnClickListener(quitListener);
		graphicsCheckbox.setOnCheckedChangeListener(graphicsListener);
		
		GameEngine.soundManager.onPauseScreenStart();
		GameEngine.pauseHelper.onPauseScreenStart();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = false;

		// Action 1 is MotionEvent.ACTION_UP, so only a release counts. It must also come after
		// DisplayInfo.touchReady is set and fall inside DisplayInfo's screen size; any other touch
		// goes to the superclass.
		if (1 == event.getAction() && DisplayInfo.touchReady
				&& event.getX() < DisplayInfo.screenWidth && event.getY() < DisplayInfo.screenHeight) {
			finish();

			handled = true;
		}

		if (!handled) {
			handled = super.onTouchEvent(event);
		}

		return handled;
	}
}
