/*
 * A profile menu screen that asks for an agent name, submitted by the next button or the
 * keyboard's next or done action. A trimmed nonblank name becomes a new offline profile that is
 * added, saved and made active before the screen asks to exit. A blank name opens an error dialog
 * whose OK button dismisses it. Showing the screen restores the name held in newProfile, if any,
 * and raises the soft keyboard, and hiding it lowers the keyboard. The error dialog is created
 * once per activity and its content is rebuilt on each display.
 */
package valrarix.canabalt;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import valrarix.canabalt.engine.Global;

public class ProfileCreator extends ProfileFragment.Menu implements View.OnClickListener, TextView.OnEditorActionListener
{
	/**
	 * The only dialog id displayDialog builds content for.
	 */
	private static final int ERROR_INVALID_AGENT_NAME = 9;

	private EditText editText;
	private CustomDialog errorDialog;

	private ProfileManager.Profile newProfile;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// A full-screen translucent theme without a title bar. It must exist before a submit can
		// show it.
		errorDialog = new CustomDialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	@Override
	public boolean onBackPressed()
	{
		// Returning true marks back as handled here, going back to the profile picker.
		setMenu(ProfilePicker.class);
		return true;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean consume = false;
		if (v.getId() == R.id.profilecreator_agentname_edittext)
		{
			// Only next and done submit. Other actions fall through unconsumed.
			if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE)
			{
				onSubmitAgentName();
				consume = true;
			}
		}
		
		return consume;
	}
	
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		if (id == R.id.profilecreator_agentname_backbutton)
		{
			setMenu(ProfilePicker.class);
		}
		else if (id == R.id.profilecreator_agentname_nextbutton)
		{
			onSubmitAgentName();
		}
		else if (id == R.id.profilecreator_dialog_rightbutton)
		{
			// This is the OK button of the error dialog, which displayDialog wires to this
			// listener.
			errorDialog.dismiss();
		}
	}

	@Override
	protected View onCreateView(LayoutInflater inflater, ViewGroup container)
	{
		View view = inflater.inflate(R.layout.profile_creator, container, false);
		ViewGroup vGroup = (ViewGroup) view.findViewById(R.id.profilecreator_window);
		// With attach set to true, the name form goes inside the window container, so the buttons
		// and edit text are found under it.
		View v = inflater.inflate(R.layout.profile_creator_agent_name, vGroup, true);

		Button b = (Button) v.findViewById(R.id.profilecreator_agentname_backbutton);
		b.setOnClickListener(this);
		b = (Button) v.findViewById(R.id.profilecreator_agentname_nextbutton);
		b.setOnClickListener(this);

		editText = (EditText) (v.findViewById(R.id.profilecreator_agentname_edittext));
		editText.setOnEditorActionListener(this);
		
		return view;
	}
	
	@Override
	protected void onVisibilityChanged(boolean visible)
	{
		InputMethodManager imm =
			(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

		if (visible)
		{
			if (newProfile != null)
			{
				editText.setText(newProfile.agentName);
				// Puts the cursor after the restored text.
				Selection.setSelection(editText.getEditableText(), newProfile.agentName.length());
			}
			editText.requestFocus();
			imm.showSoftInput(editText, 0);
		}
		else
		{
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);	
		}
	}

	private void onSubmitAgentName()
	{
		if (editText != null)
		{
			// Trimming makes a whitespace-only name count as blank.
			String agentName = editText.getText().toString().trim();
			if (!agentName.contentEquals(""))
			{
				newProfile = new ProfileManager.Profile();
				newProfile.agentName = agentName;
				newProfile.online = false;
				
				// Adds first, then saves, then activates the index that addProfile returned.
				int index = ProfileManager.addProfile(newProfile);
				ProfileManager.saveProfiles();
				ProfileManager.setActiveProfile(index);
				// Cleared so a later showing does not restore the submitted name.
				newProfile = null;
				
				requestFragmentExit();
			}
			else
			{
				displayDialog(errorDialog, ERROR_INVALID_AGENT_NAME);
			}
		}
	}
	
	private void displayDialog(Dialog dialog, int dialogID)
	{
		// Setting the layout again each time means the views and listeners below are fresh for
		// every display.
		dialog.setContentView(R.layout.profile_creator_dialog);
		TextView tv;

		tv = (TextView)dialog.findViewById(R.id.profilecreator_dialog_title);
		TextView mDialogTitle = tv;
		tv = (TextView)dialog.findViewById(R.id.profilecreator_dialog_text);
		TextView mDialogText = tv;
		Button mRightButton = (Button)dialog.findViewById(R.id.profilecreator_dialog_rightbutton);
		Button mLeftButton = (Button)dialog.findViewById(R.id.profilecreator_dialog_leftbutton);
		ColorStateList textGrey = null;
		// If the grey text colors fail to load, the error is logged and the button keeps its
		// default text color.
		try { textGrey = ColorStateList.createFromXml(getResources(), getResources().getXml(R.drawable.profile_button_grey_text)); } catch (Exception e) { Log.wtf("Canabalt", "Error creating color state lists."); }

		if (dialogID == ERROR_INVALID_AGENT_NAME)
		{
			mDialogTitle.setText(R.string.profilecreator_error_blankagentname_title);
			mDialogText.setText(R.string.profilecreator_error_blankagentname_text);
			mLeftButton.setVisibility(View.INVISIBLE);
			mRightButton.setText(R.string.profiles_ok);
			mRightButton.setVisibility(View.VISIBLE);
			mRightButton.setOnClickListener(this);
			mRightButton.setBackgroundResource(R.drawable.profile_button_grey);
			if (textGrey != null)
				mRightButton.setTextColor(textGrey);

			// The right button was just made visible, so focus goes to it.
			if (mRightButton.getVisibility() == View.VISIBLE)
				mRightButton.requestFocus();
			else if (mLeftButton.getVisibility() == View.VISIBLE)
				mLeftButton.requestFocus();
			
			dialog.show();
		}
	}

	private static class CustomDialog extends Dialog
	{
		public CustomDialog(Context context, int theme)
		{
			super(context, theme);
		}
		
		@Override
		public void onBackPressed()
		{
			// Back presses the visible left button, or else the right one. For the error dialog
			// that reaches onClick and dismisses it.
			Button mRight = (Button)findViewById(R.id.profilecreator_dialog_rightbutton);
			Button mLeft = (Button)findViewById(R.id.profilecreator_dialog_leftbutton);
			
			if (mLeft != null && mLeft.getVisibility() == View.VISIBLE)
				mLeft.performClick();
			else if (mRight != null && mRight.getVisibility() == View.VISIBLE)
				mRight.performClick();
		}
		
		@Override
		public boolean dispatchKeyEvent(KeyEvent event)
		{
			// Keys pass through the platform's translation before normal dispatch.
			return super.dispatchKeyEvent(Global.platform.translateKeyEvent(event));
		}
	}
}
