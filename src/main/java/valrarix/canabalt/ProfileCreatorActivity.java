/*
 * Walks the user through creating a profile in up to four steps, each a layout inflated into the
 * same window container: agent name, an online checkbox, a secret and an email. The step methods
 * rebind nextButton, backButton, editText and onlineCheckBox to the freshly inflated views and set
 * step, which onClick, onEditorAction and afterTextChanged read to route input. Online steps hand
 * work to ProfileRegistrar with this activity as RegisterCallback. Each request first shows a
 * numbered state in a ThemedDialog, and the callbacks then replace that state with a result.
 * dialogState remembers the shown state so the dialog buttons in onClick know what to do next.
 */
package valrarix.canabalt;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import valrarix.canabalt.platform.input.KeyEventTranslator;

public class ProfileCreatorActivity extends Activity implements TextWatcher,
		View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		TextView.OnEditorActionListener, RegisterCallback {

	//
	// Fields:
	//

	// Views for managing the active step:
	private int childIndex = -1;
	/**
	 * Current step: 0 agent name, 1 online choice, 2 secret, 3 email. It is set last by each show
	 * method and checked by afterTextChanged.
	 */
	private int step = 0;

	// The profile being created:
	private Profile profile;
	/**
	 * Set by afterTextChanged when the secret field is blank (or, with hasExistingAgent, the email
	 * field). showEmailStep and submitEmail read it to switch to resending the secret to the
	 * email.
	 */
	private boolean forgotMode = false;
	/**
	 * True once the user accepts connecting to the agent that owns the entered secret (dialog
	 * state 10). showSecretStep clears it; it changes the email step's labels and which lookup
	 * submitEmail makes.
	 */
	private boolean hasExistingAgent = false;
	/**
	 * Number of the state last shown by showDialogState, reset to 0 once a dialog button has
	 * handled it; the dialog button branches in onClick switch on it.
	 */
	private int dialogState = 0;

	/**
	 * Set when the user cancels a waiting dialog, so onAgentRegistered and onEmailChecked drop
	 * late results; submitSecret and submitEmail reset it for each new request.
	 */
	private boolean cancelled = false;

	//
	// Views:
	//
	private ViewGroup window;
	private View layout;
	private Button nextButton;
	private Button backButton;
	private EditText editText;
	private CheckBox onlineCheckBox;
	/**
	 * dialog carries progress, results and most errors; errorDialog carries the blank-name error
	 * and some server errors. Both reuse the same content layout.
	 */
	private ThemedDialog dialog;
	private ThemedDialog errorDialog;

	//
	// Step SHOWING methods:
	//

	private void showLayout(int resource) {
		// Only one step layout lives in window at a time: the previous one is removed before the
		// next is added, so childIndex stays right as long as nothing else is appended to window
		// in between.
		if (childIndex >= 0) {
			window.removeViewAt(childIndex);
			childIndex = -1;
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true the inflated layout becomes window's last child, which is why the
		// new index is getChildCount() - 1.
		inflater.inflate(resource, window, true);

		childIndex = window.getChildCount() - 1;
	}

	/**
	 * Fills the given dialog for a numbered state and shows it; for example 4 shows the
	 * checking-secret text with one Cancel button. Known states record themselves in dialogState,
	 * while an unknown number returns before dialog.show() and leaves dialogState unchanged. Every
	 * visible button routes its click to onClick.
	 */
	private void showDialogState(Dialog dialog, int state) {
		// Layout:
		dialog.setContentView(R.layout.profile_creator_dialog);

		// Children:
		TextView title = (TextView) dialog
				.findViewById(R.id.profilecreator_dialog_title);
		TextView text = (TextView) dialog
				.findViewById(R.id.profilecreator_dialog_text);
		Button rightButton = (Button) dialog
				.findViewById(R.id.profilecreator_dialog_rightbutton);
		Button leftButton = (Button) dialog
				.findViewById(R.id.profilecreator_dialog_leftbutton);

		// Styles:
		ColorStateList whiteColors = null;
		ColorStateList redColors = null;

		// A failure to build either color list is only logged; the buttons then keep their layout
		// text color, since each setTextColor is guarded by a null check.
		try {
			whiteColors = ColorStateList.createFromXml(getResources(),
					getResources().getXml(
							R.drawable.profile_button_grey_text));
			redColors = ColorStateList.createFromXml(getResources(),
					getResources().getXml(R.drawable.profile_button_red_text));
		} catch (Exception e) {
			Log.wtf("Canabalt", "Error creating color state lists.");
		}

		// States 1 and 3 end the flow with a Play button that finishes the activity in onClick;
		// state 2 confirms the secret was mailed and leads back to the secret step.
		if (state == 1) { // SUCCESS
			this.dialogState = state;

			title.setText(R.string.profilecreator_success_createdagent_title);
			text.setText(R.string.profilecreator_success_createdagent_text);

			leftButton.setVisibility(View.INVISIBLE);

			rightButton.setText(R.string.profiles_play);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(this);
			rightButton.setBackgroundResource(R.drawable.profile_button_grey);
			if (whiteColors != null)
				rightButton.setTextColor(whiteColors);
		} else if (state == 2) { // SUCCESS
			this.dialogState = state;

			title.setText(R.string.profilecreator_success_secretsent_title);
			// The email is spliced in by a plain replace of %s, so profile must be non-null here;
			// the same holds for states 5, 12 and 15, and for the secret in state 10.
			text.setText(getString(R.string.profilecreator_success_secretsent_text)
					.replace("%s", profile.email));

			leftButton.setVisibility(View.INVISIBLE);

			rightButton.setText(R.string.profiles_ok);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(this);
			rightButton.setBackgroundResource(R.drawable.profile_button_grey);
			if (whiteColors != null)
				rightButton.setTextColor(whiteColors);
		} else if (state == 3) { // SUCCESS
			this.dialogState = state;

			title.setText(R.string.profilecreator_success_connecttoexisting_title);
			text.setText(R.string.profilecreator_success_connecttoexisting_text);

			leftButton.setVisibility(View.INVISIBLE);

			rightButton.setText(R.string.profiles_play);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(this);
			rightButton.setBackgroundResource(R.drawable.profile_button_grey);
			if (whiteColors != null)
				rightButton.setTextColor(whiteColors);
		} else if (state == 4) { // WAITING
			this.dialogState = state;

			title.setText(R.string.profilecreator_waiting_checkingsecret_title);
			text.setText(R.string.profilecreator_waiting_checkingsecret_text);

			leftButton.setVisibility(View.INVISIBLE);

			rightButton.setText(R.string.profiles_cancel);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(this);
			rightButton.setBackgroundResource(R.drawable.profile_button_grey);
			if (whiteColors != null)
				rightButton.setTextColor(whiteColors);
		} else if (state == 6) { // WAITING
			this.dialogState = state;

			title.setText(R.string.profilecreator_waiting_checkingemail_title);
			text.setText(R.string.profilecreator_waiting_checkingemail_text);

			leftButton.setVisibility(View.INVISIBLE);

			rightButton.setText(R.string.profiles_cancel);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(this);
			rightButton.setBackgroundResource(R.drawable.profile_button_grey);
			if (whiteColors != null)
				rightButton.setTextColor(whiteColors);
		} else if (state == 7) { // WAITING
			// States 7 and 8 hide both buttons, so the dialog stays until a registrar callback
			// replaces it.
			this.dialogState = state;

			title.setText(R.string.profilecreator_waiting_savingprofile_title);
			text.setText(R.string.profilecreator_waiting_savingprofile_text);

			leftButton.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
		} else if (state == 8) { // WAITING
			this.dialogState = state;

			title.setText(R.string.profilecreator_waiting_verifyingaccount_title);
			text.setText(R.string.profilecreator_waiting_verifyingaccount_text);

			leftButton.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.INVISIBLE);
		} else if (state == 5) { // WAITING
			this.dialogState = state;

			title.setText(R.string.profilecreator_waiting_secretlookup_title);

			text.setText(getString(R.string.profilecreator_waiting_secretlookup_text)
					.replace("%s", profile.email));

			leftButton.setVisibility(View.INVISIBLE);

			rightButton.setText(R.string.profiles_cancel);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(this);
			rightButton.setBackgroundResource(R.drawable.profile_button_grey);
			if (whiteColors != null)
				rightButton.setTextColor(whiteColors);
		} else if (state == 9) { // ERROR
			this.dialogState = state;

			title.setText(R.string.profilecreator_error_blankagentname_title);
			text.setText(R.string.profilecreator_error_blankagentname_text);

			leftButton.setVisibility(View.INVISIBLE);

			rightButton.setText(R.string.profiles_ok);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(this);
			rightButton.setBackgroundResource(R.drawable.profile_button_grey);
			if (whiteColors != null)
				rightButton.setTextColor(whiteColors);
		} else if (state == 10) { // QUESTION
			this.dialogState = state;

			title.setText(R.string.profiles_create_connecttoexisting_title);
			text.setText(getString(R.string.profiles_create_connecttoexisting_text)
					.replace("%s", profile.secret));

			leftButton.setText(R.string.profiles_back);
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setOnClickListener(this);
			leftButton.setBackgroundResource(R.drawable.profile_button_grey);
			if (whiteColors != null)
				leftButton.setTextColor(whiteColors);

			rightButton.setText(R.string.profiles_next);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(this);
			rightButton.setBackgroundResource(R.drawable.profile_button_red);
			if (redColors != null)
				rightButton.setTextColor(redColors);
		} else if (state == 13) { // ERROR
			this.dialogState = state;

			title.setText(R.string.profilecreator_error_servererror_title);
			text.setText(R.string.profilecreator_error_servererror_text);

			leftButton.setVisibility(View.INVISIBLE);

			rightButton.setText(R.string.profiles_ok);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(this);
			rightButton.setBackgroundResource(R.drawable.profile_button_grey);
			if (whiteColors != null)
				rightButton.setTextColor(whiteColors);
		} else if (state == 14) { // ERROR
			this.dialogState = state;

			title.setText(R.string.profilecreator_error_agentnotfound_title);
			text.setText(R.string.profilecreator_error_agentnotfound_text);

			leftButton.setVisibility(View.INVISIBLE);

			rightButton.setText(R.string.profiles_ok);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(this);
			rightButton.setBackgroundResource(R.drawable.profile_button_grey);
			if (whiteColors != null)
				rightButton.setTextColor(whiteColors);
		} else if (state == 15) { // ERROR
			this.dialogState = state;

			title.setText(R.string.profilecreator_error_secretnotfound_title);
			text.setText(getString(R.string.profilecreator_error_secretnotfound_text)
					.replace("%s", profile.email));

			leftButton.setVisibility(View.INVISIBLE);

			rightButton.setText(R.string.profiles_ok);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(this);
			rightButton.setBackgroundResource(R.drawable.profile_button_grey);
			if (whiteColors != null)
				rightButton.setTextColor(whiteColors);
		} else if (state == 11) { // ERROR
			this.dialogState = state;

			title.setText(R.string.profilecreator_error_invalidemail_title);
			text.setText(R.string.profilecreator_error_invalidemail_text);

			leftButton.setVisibility(View.INVISIBLE);

			rightButton.setText(R.string.profiles_ok);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(this);
			rightButton.setBackgroundResource(R.drawable.profile_button_grey);
			if (whiteColors != null)
				rightButton.setTextColor(whiteColors);
		} else if (state == 12) { // ERROR
			this.dialogState = state;

			title.setText(R.string.profilecreator_error_emailexists_title);
			text.setText(getString(R.string.profilecreator_error_emailexists_text)
					.replace("%s", profile.email));

			leftButton.setText(R.string.profiles_ok);
			leftButton.setVisibility(View.VISIBLE);
			leftButton.setOnClickListener(this);
			leftButton.setBackgroundResource(R.drawable.profile_button_grey);
			if (whiteColors != null)
				leftButton.setTextColor(whiteColors);

			rightButton.setText(R.string.profiles_create_iforgot);
			rightButton.setVisibility(View.VISIBLE);
			rightButton.setOnClickListener(this);
			rightButton.setBackgroundResource(R.drawable.profile_button_grey);
			if (redColors != null)
				rightButton.setTextColor(whiteColors);
		} else {
			// Unknown state: leave the dialog hidden
			return;
		}

		// Focus goes to the right button when it shows, else to the left one, so key and D-pad
		// users can act at once; with neither visible, focus is left as is.
		if (rightButton.getVisibility() == View.VISIBLE)
			rightButton.requestFocus();
		else if (leftButton.getVisibility() == View.VISIBLE)
			leftButton.requestFocus();

		dialog.show();
	}

	//
	// Callbacks:
	//

	@Override
	public void afterTextChanged(Editable s) {
		if ((s == editText.getEditableText()) && (step == 2)) {
			if (editText.getEditableText().toString().trim().contentEquals("")) {
				nextButton.setText(R.string.profiles_create_iforgot);
				forgotMode = true;
			} else {
				nextButton.setText(R.string.profiles_next);
				forgotMode = false;
			}
		} else if ((s == editText.getEditableText()) && (step == 3)
				&& (hasExistingAgent == true)) {
			if (editText.getEditableText().toString().trim().contentEquals("")) {
				nextButton.setText(R.string.profilecreator_saveandplay);
				forgotMode = true;
			} else {
				nextButton.setText(R.string.profiles_next);
				forgotMode = false;
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Keys pass through KeyEventTranslator before normal dispatch.
		event = KeyEventTranslator.translate(event);
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onAgentConnected(int seq, boolean success, long agentId) {
		// seq 0 with success stores the returned agent id, adds and selects the profile, hides the
		// step window and shows state 1; any other result shows the server error on errorDialog.
		if (seq == 0) {
			if (success == true) {
				profile.agentId = agentId;
				// profile is nulled once stored, which ends this creation.
				ProfileStore.select(ProfileStore.add(profile));
				profile = null;

				this.window.setVisibility(View.INVISIBLE);
				showDialogState(dialog, 1);
			} else {
				showDialogState(errorDialog, 13);
			}
		} else {
			showDialogState(errorDialog, 13);
		}

	}

	@Override
	public void onAgentRegistered(int seq, boolean success, long agentId) {
		// Results that arrive after the user cancelled are ignored.
		if (cancelled == true)
			return;

		if (seq == 0) {
			// With an existing agent, success means the email and secret matched an account: the
			// profile takes its id, is selected, and state 3 shows. Failure shows state 14, agent
			// not found.
			if (hasExistingAgent) {
				if (success == true) {
					profile.agentId = agentId;
					int profileIndex = ProfileStore.add(profile);
					ProfileStore.select(profileIndex);
					profile = null;

					this.window.setVisibility(View.INVISIBLE);
					showDialogState(dialog, 3);
				} else
					showDialogState(dialog, 14);
			} else {
				// For a new agent the meaning flips: success shows state 12, the
				// email-already-exists error, while failure lets creation go on with state 7 and
				// createAgent.
				if (success == true)
					showDialogState(dialog, 12);
				else {
					showDialogState(dialog, 7);
					ProfileRegistrar.createAgent(this, this, profile.email, profile.secret,
							profile.agentName, false);
				}
			}
		} else
			showDialogState(errorDialog, 13);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int id = buttonView.getId();
		// Views without an id (-1, View.NO_ID) are ignored.
		if (id == -1)
			return;

		if (id == R.id.profilecreator_online_checkbox) {
			// The label mirrors submitOnline: checked goes on to the secret step, unchecked saves
			// a local profile and finishes.
			if (isChecked)
				nextButton.setText(R.string.profiles_next);
			else
				nextButton.setText(R.string.profilecreator_saveandplay);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == -1)
			return;

		// Back from the first step returns to ProfilePickerActivity and closes this one; the other
		// back buttons show the previous step.
		if (id == R.id.profilecreator_agentname_backbutton) {
			Intent intent = new Intent(this, ProfilePickerActivity.class);
			startActivity(intent);
			finish();
		} else if (id == R.id.profilecreator_agentname_nextbutton) {
			submitAgentName();
		} else if (id == R.id.profilecreator_online_backbutton) {
			showAgentNameStep();
		} else if (id == R.id.profilecreator_online_nextbutton) {
			submitOnline();
		} else if (id == R.id.profilecreator_secret_backbutton) {
			showOnlineStep();
		} else if (id == R.id.profilecreator_secret_nextbutton) {
			submitSecret();
		} else if (id == R.id.profilecreator_email_backbutton) {
			showSecretStep();
		} else if (id == R.id.profilecreator_email_nextbutton) {
			submitEmail();
		} else if (id == R.id.profilecreator_dialog_leftbutton) {
			if (dialogState == 10) {
				dialogState = 0;
				window.setVisibility(View.VISIBLE);
				errorDialog.dismiss();
			}

			if (dialogState == 12) {
				dialogState = 0;
				dialog.dismiss();
			} else {
				dialogState = 0;
				if (dialog != null)
					dialog.dismiss();

				if (dialog != null)
					errorDialog.dismiss();
			}
		} else if (id == R.id.profilecreator_dialog_rightbutton) {
			// First pass: Cancel in waiting states 4 and 6 sets cancelled, and Next in state 10
			// accepts the existing agent. Each sets dialogState to 0, so the second chain below
			// falls to its final else and dismisses both dialogs.
			if (dialogState == 4) {
				cancelled = true;
				dialogState = 0;
				dialog.dismiss();
			} else if (dialogState == 6) {
				cancelled = true;
				dialogState = 0;
				dialog.dismiss();
			} else if (dialogState == 10) {
				dialogState = 0;
				hasExistingAgent = true;
				window.setVisibility(View.VISIBLE);
				showEmailStep();
				errorDialog.dismiss();
			}

			// Second pass: 12 resends the secret and shows state 5, 2 returns to the secret step,
			// 1 and 3 finish the activity, 5 just closes, and 8 cancels account verification.
			if (dialogState == 12) {
				dialogState = 0;
				ProfileRegistrar.sendSecret(this, this, profile.email);
				showDialogState(dialog, 5);
			} else if (dialogState == 16) {
				dialogState = 0;
				hasExistingAgent = true;
				window.setVisibility(View.VISIBLE);
				ProfileRegistrar.sendSecret(this, this, profile.email);
				dialog.dismiss();
				showDialogState(dialog, 5);
			} else if (dialogState == 2) {
				dialogState = 0;
				dialog.dismiss();
				showSecretStep();
			} else if ((dialogState == 1) || (dialogState == 3)) {
				dialogState = 0;
				dialog.dismiss();
				finish();
			} else if (dialogState == 5) {
				dialogState = 0;
				dialog.dismiss();
			} else if (dialogState == 8) {
				cancelled = true;
				dialogState = 0;
				dialog.dismiss();
			} else {
				dialogState = 0;
				if (dialog != null)
					dialog.dismiss();

				if (dialog != null)
					errorDialog.dismiss();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// SCREEN_ORIENTATION_SENSOR_LANDSCAPE exists from API level 9, hence the version check;
		// orientation is requested before super.onCreate.
		if (Build.VERSION.SDK_INT >= 9) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_creator);

		layout = findViewById(R.id.profilecreator_layout);
		// window must be found before showAgentNameStep, which inflates the first step into it.
		window = (ViewGroup) this.findViewById(R.id.profilecreator_window);

		showAgentNameStep();

		// Nothing shows a dialog until the user submits a step, so creating both here after the
		// first step is in time.
		dialog = new ThemedDialog(this,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		errorDialog = new ThemedDialog(this,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean returnValue = false;

		int id = v.getId();
		if (id == -1)
			return returnValue;

		// IME Next or Done on any of the three text fields acts like that step's Next button and
		// consumes the action; other actions and views return false for default handling.
		if (id == R.id.profilecreator_agentname_edittext) {
			if ((actionId == EditorInfo.IME_ACTION_NEXT)
					|| (actionId == EditorInfo.IME_ACTION_DONE)) {
				submitAgentName();
				returnValue = true;
			}
		} else if (id == R.id.profilecreator_secret_edittext) {
			if ((actionId == EditorInfo.IME_ACTION_NEXT)
					|| (actionId == EditorInfo.IME_ACTION_DONE)) {
				submitSecret();
				returnValue = true;
			}
		} else if (id == R.id.profilecreator_email_edittext) {
			if ((actionId == EditorInfo.IME_ACTION_NEXT)
					|| (actionId == EditorInfo.IME_ACTION_DONE)) {
				submitEmail();
				returnValue = true;
			}
		}

		return returnValue;
	}

	@Override
	public void onEmailChecked(int seq, boolean success) {
		if (cancelled == true)
			return;

		// On success the waiting dialog closes and the email step opens. Otherwise state 10 asks
		// about connecting to the existing agent and the step window is hidden behind it. A seq
		// other than 0 shows the server error on dialog.
		if (seq == 0) {
			if (success == true) {
				dialog.dismiss();
				showEmailStep();
			} else {
				showDialogState(dialog, 10);
				window.setVisibility(View.INVISIBLE);
			}
		} else
			showDialogState(dialog, 13);
	}

	@Override
	public void onRequestFailed(int seq, boolean success,
			LaunchOrigin origin, int score) {
	}

	@Override
	public void onSecretSent(int seq, boolean success) {
		// Success shows state 2, which names profile.email; failure shows state 15.
		if (seq == 0) {
			if (success == true)
				showDialogState(dialog, 2);
			else
				showDialogState(dialog, 15);
		} else
			showDialogState(dialog, 13);
	}

	/**
	 * Rebuilds step 0; when returning via Back, the earlier name is refilled with the cursor at
	 * its end.
	 */
	private void showAgentNameStep() {
		showLayout(R.layout.profile_creator_agent_name);

		backButton = (Button) this
				.findViewById(R.id.profilecreator_agentname_backbutton);
		backButton.setOnClickListener(this);

		nextButton = (Button) this
				.findViewById(R.id.profilecreator_agentname_nextbutton);
		nextButton.setOnClickListener(this);

		editText = (EditText) this
				.findViewById(R.id.profilecreator_agentname_edittext);
		editText.setOnEditorActionListener(this);

		onlineCheckBox = null;

		if (profile != null) {
			editText.setText(profile.agentName);
			Selection.setSelection(editText.getEditableText(),
					profile.agentName.length());
		}
		editText.requestFocus();

		step = 0;
	}

	/**
	 * Step 1 has no text field, so editText is null and the submit methods that need it do
	 * nothing.
	 */
	private void showOnlineStep() {
		showLayout(R.layout.profile_creator_online);

		backButton = (Button) this
				.findViewById(R.id.profilecreator_online_backbutton);
		backButton.setOnClickListener(this);

		nextButton = (Button) this
				.findViewById(R.id.profilecreator_online_nextbutton);
		nextButton.setOnClickListener(this);

		editText = null;

		onlineCheckBox = (CheckBox) findViewById(R.id.profilecreator_online_checkbox);
		onlineCheckBox.setOnCheckedChangeListener(this);
		// Restores the earlier choice; setChecked calls onCheckedChanged only when the state
		// changes, so otherwise the button keeps the label the layout gives it.
		if (profile != null)
			onlineCheckBox.setChecked(profile.online);

		nextButton.requestFocus();

		step = 1;
	}

	/**
	 * Rebuilds step 2, and re-entering it clears hasExistingAgent.
	 */
	private void showSecretStep() {
		showLayout(R.layout.profile_creator_secret);

		backButton = (Button) this
				.findViewById(R.id.profilecreator_secret_backbutton);
		backButton.setOnClickListener(this);

		nextButton = (Button) this
				.findViewById(R.id.profilecreator_secret_nextbutton);
		nextButton.setOnClickListener(this);

		editText = (EditText) this
				.findViewById(R.id.profilecreator_secret_edittext);
		editText.setOnEditorActionListener(this);
		editText.addTextChangedListener(this);

		TextView title = (TextView) findViewById(R.id.profilecreator_title);
		title.setText(R.string.profilecreator_title);

		onlineCheckBox = null;

		if (profile != null) {
			// An empty secret gets a default: the agent name followed by three
			// MathUtil.randomInt(0, 10) results. Because the left operand is a String, each int is
			// appended as text, not summed; if the calls return 4, 7 and 2 for agent runner, the
			// secret is runner472.
			if (profile.secret.contentEquals("")) {
				profile.secret = profile.agentName
						+ valrarix._engine20.MathUtil.randomInt(0, 10) // number
						+ valrarix._engine20.MathUtil.randomInt(0, 10) // number
						+ valrarix._engine20.MathUtil.randomInt(0, 10); // number
			}

			editText.setText(profile.secret);
			Selection.setSelection(editText.getEditableText(),
					profile.secret.length());
		}
		editText.requestFocus();

		step = 2;
		hasExistingAgent = false;
	}

	private void showEmailStep() {
		showLayout(R.layout.profile_creator_email);

		backButton = (Button) this
				.findViewById(R.id.profilecreator_email_backbutton);
		backButton.setOnClickListener(this);

		nextButton = (Button) this
				.findViewById(R.id.profilecreator_email_nextbutton);
		nextButton.setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.profilecreator_title);
		TextView help = (TextView) findViewById(R.id.profilecreator_email_helptext);

		editText = (EditText) this.findViewById(R.id.profilecreator_email_edittext);
		editText.setOnEditorActionListener(this);
		editText.addTextChangedListener(this);

		// Three modes: existing agent, with a label that depends on whether the field is empty;
		// forgot-secret, where title and help change and the button sends; or new agent, where
		// Save and play can proceed even with no email.
		if (hasExistingAgent) {
			title.setText(R.string.profilecreator_title);
			help.setText(R.string.profilecreator_email_help);

			if (editText.getText().toString().contentEquals("")) {
				nextButton.setText(R.string.profilecreator_saveandplay);
			} else {
				nextButton.setText(R.string.profiles_next);
			}
		} else if (forgotMode) {
			title.setText(R.string.profilecreator_forgotsecret);

			help.setText(R.string.profilecreator_email_help_forgot);
			nextButton.setText(R.string.profiles_create_send);
		} else {
			title.setText(R.string.profilecreator_title);

			help.setText(R.string.profilecreator_email_help);
			nextButton.setText(R.string.profilecreator_saveandplay);
		}

		onlineCheckBox = null;

		// A stored email is refilled; an empty one leaves the field as the layout has it.
		if ((profile != null) && (!profile.email.contentEquals(""))) {
			editText.setText(profile.email);
			Selection.setSelection(editText.getEditableText(),
					profile.email.length());
		}
		editText.requestFocus();

		step = 3;
	}

	/**
	 * A new Profile is made on every submit, so choices from later steps are dropped when the user
	 * goes back and forward again. A blank or spaces-only name shows error 9.
	 */
	private void submitAgentName() {
		if (editText != null) {
			String agentName = editText.getText().toString().trim();
			if (!agentName.contentEquals("")) {
				profile = new Profile();
				profile.agentName = agentName;
				showOnlineStep();
			} else
				showDialogState(errorDialog, 9);
		}
	}

	/**
	 * Unchecked ends the flow offline: the profile is added, saved and selected, and the activity
	 * finishes without any registrar call.
	 */
	private void submitOnline() {
		if (onlineCheckBox != null) {
			if (onlineCheckBox.isChecked() == true) {
				profile.online = true;
				showSecretStep();
			} else {
				profile.online = false;

				int profileIndex = ProfileStore.add(profile);
				ProfileStore.save();
				ProfileStore.select(profileIndex);
				profile = null;

				finish();
			}
		}
	}

	/**
	 * A non-blank secret shows state 4 before checkSecret, so a waiting dialog is up before the
	 * request starts. A blank secret jumps to the email step, where forgotMode, set by
	 * afterTextChanged, turns it into a resend request.
	 */
	private void submitSecret() {
		if (editText != null) {
			String secret = editText.getText().toString().trim();
			if (!secret.contentEquals("")) {
				profile.secret = secret;

				showDialogState(dialog, 4);
				cancelled = false;
				ProfileRegistrar.checkSecret(this, this, secret);
			} else {
				showEmailStep();
			}
		}
	}

	/**
	 * The checks run in order: forgotMode comes first, then an empty email creates the agent
	 * without a lookup, then an existing agent is verified with email and secret, and otherwise
	 * the email alone is looked up under state 6.
	 */
	private void submitEmail() {
		cancelled = false;
		if (editText != null) {
			String email = editText.getText().toString().trim();
			profile.email = email;

			if (forgotMode) {
				showDialogState(dialog, 5);
				ProfileRegistrar.sendSecret(this, this, email);
			} else if (email.contentEquals("")) {
				showDialogState(dialog, 7);
				ProfileRegistrar.createAgent(this, this, profile.email, profile.secret,
						profile.agentName, false);
			} else if (hasExistingAgent) {
				showDialogState(dialog, 8);
				ProfileRegistrar.lookupAccount(this, this, profile.email, profile.secret);
			} else {
				showDialogState(dialog, 6);
				ProfileRegistrar.lookupAccount(this, this, profile.email, null);
			}
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
