/*
 * Shows the stored profiles in a list and, depending on GameData.useScoreloop, offers one sign-in
 * button: accepting ScoreLoop terms or signing in through PlatformServices. onCreate loads
 * ProfileStore before building the list adapter. A sign-in click sets signingIn and disables the
 * list and that button, and onActivityResult passes results on to PlatformServices.
 */
package valrarix.canabalt;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import valrarix.canabalt.platform.input.KeyEventTranslator;

public class ProfilePickerActivity extends Activity implements
		View.OnClickListener {

	private ListView accountList;
	private Button scoreLoopButton;
	private Button googleGamesButton;
	
	/**
	 * True once a sign-in starts; while it is set, Back is ignored.
	 */
	boolean signingIn = false;
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		event = KeyEventTranslator.translate(event);
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		// Activity results go to PlatformServices only when it is available, then on to the
		// default handling.
		if (PlatformServices.isAvailable() == true) {
			PlatformServices.handleActivityResult(requestCode, responseCode, intent);
		}
		
		super.onActivityResult(requestCode, responseCode, intent);
	}
	
	@Override
	public void onBackPressed() {
		if (signingIn == false)
			super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Each sign-in disables its button and the list, dropping the item listener, so no profile
		// can be chosen while it runs; the callbacks receive this activity.
		if (v == scoreLoopButton) {
			signingIn = true;
			scoreLoopButton.setClickable(false);
			scoreLoopButton.setEnabled(false);
			
			accountList.setClickable(false);
			accountList.setEnabled(false);
			accountList.setOnItemClickListener(null);
			
			StoreSupport.showTerms(this, new ScoreLoopLoginCallback(this));
		} else if (v == googleGamesButton) {
			signingIn = true;
			googleGamesButton.setClickable(false);
			googleGamesButton.setEnabled(false);
			
			accountList.setClickable(false);
			accountList.setEnabled(false);
			accountList.setOnItemClickListener(null);
			
			PlatformServices.signIn(this, new GoogleGamesSignInCallback(this));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Build.VERSION.SDK_INT >= 9) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.profile_picker);

		// Profiles are loaded before getProfiles feeds the adapter.
		ProfileStore.load(this);

		accountList = (ListView) this.findViewById(R.id.profilepicker_accountlist);

		ProfileListAdapter listAdapter = new ProfileListAdapter(this, this,
				ProfileStore.getProfiles());
		accountList.setAdapter(listAdapter);
		accountList.setOnItemClickListener(new ProfileItemClickListener(this));
		
		scoreLoopButton = (Button) this.findViewById(R.id.profilepicker_scorelooptos);
		googleGamesButton = (Button) this.findViewById(R.id.profilepicker_googlegamessignin);
		
		// With ScoreLoop only its terms button can show, and only while the terms are unaccepted;
		// otherwise the Google button shows when services are available and not yet signed in.
		if (GameData.useScoreloop == true) {
			googleGamesButton.setVisibility(View.GONE);
			
			if (StoreSupport.isTermsAccepted() == false) {
				scoreLoopButton.setVisibility(View.VISIBLE);
				scoreLoopButton.setOnClickListener(this);
			} else {
				scoreLoopButton.setVisibility(View.GONE);
			}
		} else {
			scoreLoopButton.setVisibility(View.GONE);
			
			if ((PlatformServices.isAvailable() == true) && (PlatformServices.isSignedIn() == false)) {
				googleGamesButton.setVisibility(View.VISIBLE);
				googleGamesButton.setOnClickListener(this);
			} else {
				googleGamesButton.setVisibility(View.GONE);
			}
		}
		
		// Without platform services the divider is hidden as well.
		if (PlatformServices.isAvailable() == false) {
			findViewById(R.id.profilepicker_service_divider).setVisibility(View.GONE);
		}
	}
}
