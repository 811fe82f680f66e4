/*
 * Shows the game-over screen after a run. It reads the shared Globals.game state to build the
 * death message with the distance run, picks a retry hint for touch or key controls, and flashes
 * the screen after a bomb death. An action key, the back button or a lifted touch closes it with
 * result code 2. Music and sound pause only when the screen is left without finishing, and restart
 * with the current track on resume.
 */
package valrarix.canabalt;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import valrarix.canabalt.engine.GameEngine;

public class GameEndedActivity extends Activity {
	/**
	 * Set before finish(), so the onPause that follows leaves the audio playing for the next
	 * screen.
	 */
	private boolean finishing = false;
	
	private void finishActivity() {
		setResult(2);
		finishing = true;
		finish();
	}

	@Override
    public void onBackPressed() {
    	finishActivity();
	    return;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.gameover_screen);
		
		Typeface headerFont = Typeface.createFromAsset(getAssets(), "fonts/Flixel.ttf");

		TextView deathText = (TextView) findViewById(R.id.deathtext);
		deathText.setTypeface(headerFont);
		Resources res = getResources();
		// Truncates x over ten, so an x of 1234.5 shows 123 in the epitaph's format placeholder.
		int progress = (int) (Globals.game.player.x / 10.0F);
		deathText.setText(String.format(res.getString(Globals.game.epitaphId), progress));
		
		TextView retryText = (TextView) findViewById(R.id.retrytext);
		retryText.setText(Globals.touchControls ? R.string.retry_touch : R.string.retry_button);
		retryText.setTypeface(headerFont);	

		View bombFlash = findViewById(R.id.gameoverbombflash);
		if (R.string.epitaph_bomb == Globals.game.epitaphId) {
			Animation animation = AnimationUtils.loadAnimation(this, R.anim.bomb_flash_fade);
			bombFlash.startAnimation(animation);
		}
		bombFlash.setVisibility(View.INVISIBLE);
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
			if(GameEngine.isActionKey(keyCode)) {
				finishActivity();
				return true;
			}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		if(!finishing) {
			GameEngine.audio.stop();
			GameEngine.sound.pause();
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		GameEngine.audio.play(Globals.tracks[Globals.trackIndex]);
		GameEngine.sound.resume();
		super.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Down and move events go to default handling, so only lifting the finger closes the
		// screen.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			finishActivity();
		} else {
			return super.onTouchEvent(event);
		}
		return true;
	};
}
