/*
 * Profile registration screen. The user types an agent name, and onContinueClicked checks it,
 * locks the inputs and calls registerProfile. registerProfile puts a new pending Profile in the
 * profile field and has generateAgentKey build a key and pass it to ProfileRegistrar with
 * registerCallback. proceed and saveAndContinue are not called in this class. When run, they go
 * straight to the city menu for an existing profile, or else clear pending, store, save and go. On
 * entry, a stored pending profile is handled by a delayed runnable, and a stored registered
 * profile is registered again by its name.
 */
package valrarix.canabalt;

import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import valrarix._engine20.RandomUtil;
import valrarix.canabalt.ui.AnimatedViewGroup;
import valrarix.canabalt.ui.AnimationGroup;

public class MenuOuyaProfileActivity extends MenuActivity {

	/**
	 * Null until registerProfile runs; proceed's no-profile branch and saveAndContinue both need
	 * it set.
	 */
	Profile profile;
	final RegisterCallback registerCallback = new ProfileRegisterCallback(this);

	/**
	 * Writes to the register message when that view is not INVISIBLE, and to the main message
	 * otherwise; resId 0 clears the text.
	 */
	private void showMessage(int resId) {
		TextView msg = (TextView)findViewById(R.id.menu_ouyaprofile_register_msg);
		if(View.INVISIBLE == msg.getVisibility())
			msg = (TextView)findViewById(R.id.menu_ouyaprofile_msg);
		
		if(resId != 0) 
			msg.setText(resId);
		else
			msg.setText("");
	}
	
	/**
	 * Fades the background and the entry panel over 500 ms and slides the continue button over 250
	 * ms; OUT runs both in reverse.
	 */
	private void animateFade(AnimationGroup fadeAnimations, TransitionDirection direction) {
		boolean isIn = TransitionDirection.IN == direction;
		int visibility = isIn ? View.VISIBLE : View.INVISIBLE;
		
		float startAlpha = isIn ? 0 : 1;
		float endAlpha = isIn ? 1 : 0;
		
		Animation fade = new AlphaAnimation(startAlpha, endAlpha);
		fade.setDuration(500);
		fade.setInterpolator(new DecelerateInterpolator());
		
		AnimatedViewGroup centerGroup = new AnimatedViewGroup(visibility, fade);
		centerGroup.add(findViewById(R.id.menu_ouyaprofile_bg));
		centerGroup.add(findViewById(R.id.menu_ouyaprofile));
		fadeAnimations.add(centerGroup);
		
		View resume = findViewById(R.id.menu_ouyaprofile_continue);
		Animation slideRight = valrarix.canabalt.ui.Animations.slide(resume, 
				isIn ? 1 : 0, isIn ? 0 : 1, 0, 0);
		slideRight.setDuration(250);
		slideRight.setInterpolator(new DecelerateInterpolator());
		
		AnimatedViewGroup rightGroup = new AnimatedViewGroup(visibility, slideRight);
		rightGroup.add(resume);
		fadeAnimations.add(rightGroup);
	}
	
	private void registerProfile(String name) {
		showMessage(R.string.outaprofile_registering);
		
		profile = new Profile();
		profile.name = name;
		profile.pending = true;
		
		generateAgentKey();
	}
	
	/**
	 * Fades the background and the register message over 500 ms, using the default interpolator.
	 */
	private void animateRegisterMessage(AnimationGroup fadeAnimations, TransitionDirection direction) {
		boolean isIn = TransitionDirection.IN == direction;
		
		int visibility = isIn ? View.VISIBLE : View.INVISIBLE;
		
		float startAlpha = isIn ? 0 : 1;
		float endAlpha = isIn ? 1 : 0;
		
		Animation fade = new AlphaAnimation(startAlpha, endAlpha);
		fade.setDuration(500);
		
		AnimatedViewGroup fadeGroup = new AnimatedViewGroup(visibility, fade);
		fadeGroup.add(findViewById(R.id.menu_ouyaprofile_bg));
		fadeGroup.add(findViewById(R.id.menu_ouyaprofile_register_msg));
		
		fadeAnimations.add(fadeGroup);
	}
	
	public void onContinueClicked(View view) {
		TextView edit = (TextView)findViewById(R.id.menu_ouyaprofile_edit);
		String agentName = String.valueOf(edit.getText());
		// The name must be a letter followed by 2 to 15 letters, digits, underscores or hyphens,
		// so 3 to 16 characters in all: "Ab" fails, "1abc" fails, "A-b_1" passes.
		if(!agentName.matches("[a-zA-Z]{1}[\\w\\-]{2,15}"))
		{
			showMessage(R.string.profilecreator_error_blankagentname_text);
			return;
		}
		
		// The button and the field stay disabled from here, so a second tap cannot start another
		// registration.
		view.setEnabled(false);
		view.setFocusable(false);
		
		edit.setEnabled(false);
		edit.setFocusable(false);
		
		registerProfile(agentName);
	}

	final void saveAndContinue() {
		// The profile is encoded and stored, then ProfileStore.save runs, and only after that does
		// the city menu open.
		ProfileStore.store(ProfileStore.encode(profile));
		
		ProfileStore.save();
		
		launchActivity(MenuCityActivity.class);
	}

	final void proceed() {
		Profile existing = ProfileStore.getProfile();
		
		// check to see if there is an existing profile
		if(-1 != existing.id) {
			// show app city if there is
			launchActivity(MenuCityActivity.class);
		} else {
			// allow the activity to go to the city after saving
			profile.pending = false;
			
			saveAndContinue();
		}
	}

	final void generateAgentKey() {
		// agent key is the name followed by nine random values
		profile.agentKey = profile.name + RandomUtil.range(0, 10) + RandomUtil.range(0, 10)
				+ RandomUtil.range(0, 10) + RandomUtil.range(0, 10) + RandomUtil.range(0, 10)
				+ RandomUtil.range(0, 10) + RandomUtil.range(0, 10) + RandomUtil.range(0, 10)
				+ RandomUtil.range(0, 10);

		ProfileRegistrar.register(registerCallback, this, profile.agentKey);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.menu_ouyaprofile;
	}
	
	@Override
	protected void onEnterFinished(Class enterFrom) {
		Profile p = ProfileStore.getProfile();
		// A pending stored profile is deferred 300 ms through a Handler on this thread. A stored
		// profile with an id is registered again. With id -1 nothing happens until the user
		// presses continue.
		if(p.pending) {
			// stored profile is still pending; handle it after a short delay
			new Handler().postDelayed
				(new ProfileDelayRunnable(this),
					300);
		}
		else if(-1 != p.id) {
			registerProfile(p.name);
		}
	}

	@Override
	protected void animateOut(Class leaveTo, AnimationGroup fadeAnimations) {
		// Animates out whichever panel is showing; if neither is VISIBLE, no animation is added.
		if(findViewById(R.id.menu_ouyaprofile).getVisibility() == View.VISIBLE)
			animateFade(fadeAnimations, TransitionDirection.OUT);
		else if(findViewById(R.id.menu_ouyaprofile_register_msg).getVisibility() == View.VISIBLE)
			animateRegisterMessage(fadeAnimations, TransitionDirection.OUT);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		
    	ProfileEditorListener editListener = new ProfileEditorListener(this);
		EditText editor = (EditText)findViewById(R.id.menu_ouyaprofile_edit);
		editor.setOnEditorActionListener(editListener);
		editor.setTypeface(valrarix.canabalt.ui.Animations.typeface(this, "Flixel"));
		
		TextView msg = (TextView)findViewById(R.id.menu_ouyaprofile_msg);
		// getTextSize returns pixels, so setting the size in COMPLEX_UNIT_PX makes the entry text
		// match the message size.
		editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, msg.getTextSize());
    }

	@Override
	protected void animateIn(Class caller, AnimationGroup fadeAnimations) {
		// Id -1 shows the entry panel. A registered profile that is not pending shows the register
		// message. A pending profile with an id gets no enter animation.
		if(-1 == ProfileStore.getProfile().id) {
			animateFade(fadeAnimations, TransitionDirection.IN);
		}
		else if(!ProfileStore.getProfile().pending) {
			animateRegisterMessage(fadeAnimations, TransitionDirection.IN);
		}
	}
}
