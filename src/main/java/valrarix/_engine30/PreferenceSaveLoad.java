package valrarix._engine30;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * This is a SaveLoad preference window
 */
public class PreferenceSaveLoad extends DialogPreference
{
	// The suffix of what we store save data with
	protected static final String SAVE_PREFERENCE = "_saveload_savedata";
	
	/**
	 * Needed because DialogPreference only reports whether the positive button closed the dialog,
	 * so the neutral Save button has to be told apart through this field.
	 */
	protected int whichButton = DialogInterface.BUTTON_NEGATIVE; // The button pressed, for use in determining load vs. save
	/**
	 * Index of the chosen slot, which is also the value this preference persists under getKey().
	 */
	protected int selectedIndex = 0; // The last index we had selected
	
	/**
	 * Slot i is stored under getKey() + SAVE_PREFERENCE + i, e.g. key "theme" and slot 2 give
	 * "theme_saveload_savedata2". Reordering this array moves names away from their data.
	 */
	protected String[] saveSlots = null; // Save slot names
	/**
	 * Only keys listed here are copied into a slot, and a listed key missing from the store at
	 * save time is left out.
	 */
	protected String[] prefsToSave = null; // Preferences to be saved
	/**
	 * Appended straight after the slot name with no separator, so any spacing must be part of the
	 * text.
	 */
	protected String emptyText = ""; // The text to display after the save slot name if it's empty
	protected String saveText = ""; // The text to display for the save button
	
	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////
	
	public PreferenceSaveLoad(Context context)
	{
		this(context, null);
	}
	
	/**
	 * XML attributes override each default text. Without attributes the title and texts come from
	 * built-in resources and emptyText stays empty.
	 */
	public PreferenceSaveLoad(Context context, AttributeSet attrs) 
    { 
        super(context, attrs);
    
        Resources res = context.getResources();
       
		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.preferenceSaveLoad, 0, 0);
			CharSequence[] saves;
			String text;
			
			text = a.getString(R.styleable.preferenceSaveLoad_loadText);
			if (text == null)
			{
				text = res.getString(R.string.dialog_saveload_load);
			}
			setPositiveButtonText(text);
			
			text = a.getString(R.styleable.preferenceSaveLoad_cancelText);
			if (text == null)
			{
				text = res.getString(R.string.dialog_saveload_cancel);
			}
			setNegativeButtonText(text);
			
			saveText = a.getString(R.styleable.preferenceSaveLoad_saveText);
			if (saveText == null)
			{
				saveText = res.getString(R.string.dialog_saveload_save);
			}
			
			emptyText = a.getString(R.styleable.preferenceSaveLoad_emptyText);
			if (emptyText == null)
			{
				emptyText = "";
			}
			
			saves = a.getTextArray(R.styleable.preferenceSaveLoad_saveSlots);
			if (saves != null)
			{
				saveSlots = new String[saves.length];
				for (int i = 0; i < saveSlots.length; ++i)
				{
					saveSlots[i] = saves[i].toString();
				}
			}
			
			saves = a.getTextArray(R.styleable.preferenceSaveLoad_savePrefs);
			if (saves != null)
			{
				prefsToSave = new String[saves.length];
				for (int i = 0; i < prefsToSave.length; ++i)
				{
					prefsToSave[i] = saves[i].toString();
				}
			}
			
			a.recycle();
		}
		else
		{
			setTitle(R.string.dialog_saveload_title);
			setPositiveButtonText(R.string.dialog_saveload_load);
			setNegativeButtonText(R.string.dialog_saveload_cancel);
			
			saveText = res.getString(R.string.dialog_saveload_save);
		}
    }
	
	///////////////////////////////////////////////////////////////////////////
	// Setup
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		// The XML default is the initially selected slot, 0 when the attribute is absent.
		return a.getInteger(index, 0);
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
	{
		if (restoreValue)
		{
			// Falls back to the current selectedIndex, 0 unless set earlier, when nothing has been
			// persisted yet.
			selectedIndex = getPersistedInt(selectedIndex);
		}
		else
		{
			selectedIndex = (Integer)defaultValue;
			persistInt(selectedIndex);
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// Extra Setters (for use from code)
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Add multiple save slots to the Save/Load dialog. Takes an array of strings, with each string 
	 * representing a separate save slot to show on the load screen.
	 * @param slots	- A list of slot names
	 */
	public void setSaveSlots(String[] slots)
	{
		saveSlots = slots;
	}
	
	/**
	 * Add multiple save slots to the Save/Load dialog. Takes an array ID containing the save slot names
	 * @param resID - Resource ID containing the list of save slot names
	 */
	public void setSaveSlots(int resID)
	{
		saveSlots = getContext().getResources().getStringArray(resID);
	}
	
	/**
	 * Set the list of preferences for the window to save
	 * @param prefs	- A list of preference keys
	 */
	public void setPrefsToSave(String[] prefs)
	{
		prefsToSave = prefs;
	}
	
	/**
	 * Set the list of preferences for the window to save
	 * @param resID	- Resource ID containing the preference list
	 */
	public void setPrefsToSave(int resID)
	{
		prefsToSave = getContext().getResources().getStringArray(resID);
	}
	
	/**
	 * Set the text to be shown during save slot selection, for save slots that have no data stored
	 * @param text	- Text to populate empty save slots with (e.g. "(Empty)")
	 */
	public void setEmptyText(String text)
	{
		emptyText = text;
	}
	
	/**
	 * Set the text to be shown during save slot selection, for save slots that have no data stored
	 * @param resID	- Resource ID of the text to populate empty save slots with (e.g. "(Empty)")
	 */
	
	public void setEmptyText(int resID)
	{
		emptyText = getContext().getResources().getString(resID);
	}
	
	/**
	 * Set the text to display for the load button
	 * @param text	- Text the load button should display
	 */
	public void setLoadText(String text)
	{
		setPositiveButtonText(text); 
	}
	
	/**
	 * Set the text to display for the load button
	 * @param resID	- Resource ID of the text the load button should display
	 */
	public void setLoadText(int resID)
	{
		setPositiveButtonText(resID); 
	}

	/**
	 * Set the text to display for the save button
	 * @param text	- Text the save button should display
	 */
	public void setSaveText(String text)
	{
		saveText  = text;
	}
	
	/**
	 * Set the text to display for the save button
	 * @param resID	- Resource ID of the text the save button should display
	 */
	
	public void setSaveText(int resID)
	{
		saveText = getContext().getResources().getString(resID);
	}
	
	/**
	 * Set the text to display for the cancel button
	 * @param text	- Text the cancel button should display
	 */
	public void setCancelText(String text)
	{
		setNegativeButtonText(text);
	}
	
	/**
	 * Set the text to display for the cancel button
	 * @param resID	- Resource ID of the text the cancel button should display
	 */
	
	public void setCancelText(int resID)
	{
		setNegativeButtonText(resID);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Display dialog
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) 
	{
		// Reset on every showing, so closing the dialog without pressing a button (Back or an
		// outside touch) neither loads nor saves.
		whichButton = DialogInterface.BUTTON_NEGATIVE;
		// Save is the neutral button, which onDialogClosed recognises through whichButton.
		builder.setNeutralButton(saveText, this);
		
		ListView list = new ListView(getContext());
		ArrayAdapter<String> saveSlotArray;
		String[] slotNames;
		
		// With no slots the list stays empty, but Load and Save still act on selectedIndex.
		if (saveSlots != null)
		{
			int i;
			int numSlots = saveSlots.length;
			slotNames = new String[numSlots];
			SharedPreferences prefs = getSharedPreferences();
			if (prefs != null)
			{
				String key = getKey();
				for(i = 0; i < numSlots; ++i)
				{
					// A slot counts as empty when its key is absent or holds an empty string.
					// Either way emptyText is appended to its name.
					if (prefs.contains(key + SAVE_PREFERENCE + i) == false
						|| prefs.getString(key + SAVE_PREFERENCE + i, "").contentEquals("") == true)
					{
						slotNames[i] = saveSlots[i] + emptyText;
					}
					else
					{
						slotNames[i] = saveSlots[i];
					}
				}
			}
			else
			{
				// Without a SharedPreferences store every slot is shown as empty.
				for(i = 0; i < numSlots; ++i)
				{
					slotNames[i] = saveSlots[i] + emptyText;
				}
			}
			
			saveSlotArray = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, slotNames);
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			list.setTextFilterEnabled(false);
			list.setAdapter(saveSlotArray);
			// A stored index can fall outside a shorter slot list. It is clamped to 0 and
			// persisted so the dialog and the store agree.
			if (selectedIndex < 0 || selectedIndex >= slotNames.length)
			{
				selectedIndex = 0;
				if (shouldPersist())
				{
					persistInt(selectedIndex);
				}
			}
			list.setSelection(selectedIndex);
			list.setItemChecked(selectedIndex, true);
		}
		
		final PreferenceSaveLoad saveLoad = this;
		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public final void onItemClick(AdapterView<?> parent, View view, int index, long id) 
			{
				// The change listener can veto the new index, and then it is not persisted.
				// selectedIndex still follows the click, so Load and Save act on the row the user
				// picked.
				if (saveLoad.selectedIndex != index && saveLoad.shouldPersist())
				{
					// Notify our preference listeners of a preference change
					if (saveLoad.callChangeListener(index))
					{
						saveLoad.persistInt(index);
					}
				}
				saveLoad.selectedIndex = index;
			}});
		
		builder.setView(list);
	}
	
	/**
	 * Button presses arrive here before onDialogClosed, so the pressed button is known there.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) 
	{
		super.onClick(dialog, which);
		
		whichButton = which;
	}
	
	@Override
	public void onDialogClosed(boolean positiveResult)
	{
		// positiveResult is not used: it is true only for the positive button, while Save comes
		// from the neutral one.
		if (whichButton == DialogInterface.BUTTON_POSITIVE)
		{
			load(selectedIndex);
		}
		else if (whichButton == DialogInterface.BUTTON_NEUTRAL)
		{
			save(selectedIndex);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Save
	///////////////////////////////////////////////////////////////////////////
	
	protected void save(int which)
	{
		// Builds one string of "key,<type><value>," records, e.g. int 5 under "speed" gives
		// "speed,i5,". Types are b, f, i and l, and s for anything else, which is stored through
		// toString().
		SharedPreferences prefs = getSharedPreferences();
		if (prefs != null && shouldPersist() && prefsToSave != null)
		{
			// Grab all the preferences from the shared preferences store, and store off the ones that we've been handed using our save suffix.
			Map<String, ?> allPrefs = prefs.getAll();
			Set<?> entrySet = allPrefs.entrySet();
			Object[] entryArray = entrySet.toArray();
			String thisKey = getKey();
			String saveString = "";
			for (int i = 0; i < entryArray.length; ++i)
			{
				@SuppressWarnings("unchecked")
				Map.Entry<String, Object> entry = (Map.Entry<String, Object>)entryArray[i];
				
				String key = entry.getKey();
				
				// Skips this preference's own index and every stored slot, so a slot never
				// contains other slots even if prefsToSave lists those keys.
				if (key.startsWith(thisKey + SAVE_PREFERENCE) || key.contentEquals(thisKey))
					continue;
					
				boolean found = false;
				for (int j = 0; found == false && j < prefsToSave.length; ++j)
				{
					if (prefsToSave[j].contentEquals(key))
					{
						found = true;
					}
				}
				
				if (found)
				{
					Object value = entry.getValue();
					String type = "s";
					if (value instanceof Boolean)
					{
						type = "b";
					}
					else if (value instanceof Float)
					{
						type = "f";
					}
					else if (value instanceof Integer)
					{
						type = "i";
					}
					else if (value instanceof Long)
					{
						type = "l";
					}
					String objectStr = entry.getValue().toString();
					objectStr = objectStr.replaceAll("\\\\", "\\\\\\\\");
					// Commas inside values become \, so load can split only on unescaped commas:
					// "a,b" under "name" is written as "name,sa\,b,".
					objectStr = objectStr.replaceAll(",", "\\\\,");
					saveString += key + ","  + type + objectStr + ",";
				}
			}
			
			// Store the results
			if (saveString != "")
			{
				// Reached only when at least one record was built. Otherwise the slot keeps
				// whatever it held before.
				SharedPreferences.Editor editor = getEditor();
				if (editor != null && shouldCommit())
				{
					// The whole slot is replaced, so keys saved earlier but absent now are dropped
					// from it.
					editor.putString(thisKey + SAVE_PREFERENCE + which, saveString);
					editor.commit();
				}
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Load
	///////////////////////////////////////////////////////////////////////////
	
	protected void load(int which)
	{
		SharedPreferences prefs = getSharedPreferences();
		if (prefs != null)
		{
			String saveString = prefs.getString(getKey() + SAVE_PREFERENCE + which, "");
			if (saveString != "")
			{
				// Splits on commas not escaped by a backslash. The trailing empty string left by
				// the final comma is dropped, so tokens alternate between key and type+value.
				String[] tokens = splitRecords(saveString);
				SharedPreferences.Editor editor = getEditor();
				if (editor != null && shouldCommit())
				{
					// Stepping in pairs with i < length - 1 ignores a dangling key that has no
					// value token.
					for (int i = 0; i < tokens.length - 1; i += 2)
					{
						String key = tokens[i];
						// The first character is the type code written by save, and the rest is
						// the value text.
						String type = tokens[i + 1].substring(0, 1);
						String objectStr = tokens[i + 1].substring(1);
						objectStr = objectStr.replaceAll("\\\\,", ",");
						objectStr = objectStr.replaceAll("\\\\\\\\", "\\\\");
						// Malformed number text throws NumberFormatException before commit is
						// reached.
						if (type.equals("b"))
						{
							editor.putBoolean(key, Boolean.parseBoolean(objectStr));
						}
						else if (type.equals("f"))
						{
							editor.putFloat(key, Float.parseFloat(objectStr));
						}
						else if (type.equals("i"))
						{
							editor.putInt(key, Integer.parseInt(objectStr));
						}
						else if (type.equals("l"))
						{
							editor.putLong(key, Long.parseLong(objectStr));
						}
						else
						{
							editor.putString(key, objectStr);
						}
					}
					
					// Committed once, after every key is written, so the loaded values are stored
					// together.
					editor.commit();
				}
			}
		}
	}
	
	private static String[] splitRecords(String s)
	{
		ArrayList<String> out = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < s.length(); ++i)
		{
			char c = s.charAt(i);
			if (c == '\\')
			{
				++i;
			}
			else if (c == ',')
			{
				out.add(s.substring(start, i));
				start = i + 1;
			}
		}
		if (start < s.length())
		{
			out.add(s.substring(start));
		}
		return out.toArray(new String[out.size()]);
	}
}
