/*
 * A preference that acts as one radio button in a group: every member names the same shared key,
 * each has its own radio value, and the member whose value matches the string stored under that
 * key shows as checked. The constructor reads both attributes and picks a default widget layout.
 * Binding reads the stored string and sets the checkable widget. Clicking writes this member's
 * value under the shared key, then calls notifyChanged to rebind.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

public class PreferenceRadio extends Preference 
{
	private String radioSharedKey = "";
	private String radioValue = ""; 
	private String currentValue = "";
	
	public PreferenceRadio(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		
		String packageName = context.getPackageName();
		Resources res = context.getResources();
		
		if (attrs != null)
		{
			// Attribute ids are resolved by name at runtime, so index 0 is radioSharedKey and
			// index 1 is radioValue; an absent attribute leaves the field null, which the isEmpty
			// checks later treat like an empty string.
			final int[] styleable = { res.getIdentifier("radioSharedKey", "attr", packageName), res.getIdentifier("radioValue", "attr", packageName) };
			final TypedArray a = context.obtainStyledAttributes(attrs, styleable, defStyle, 0);
			radioSharedKey = a.getString(0);
			radioValue = a.getString(1);
			a.recycle();
		}
		
		// The default layout is set only when no widget layout was already given, for example
		// through the XML attributes.
		if (getWidgetLayoutResource() == 0)
		{
			// Default widget layout
			int layout = res.getIdentifier("preference_radio_widget", "layout", packageName);
			setWidgetLayoutResource(layout);
		}
	}
	
	public PreferenceRadio(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public PreferenceRadio(Context context)
	{
		this(context, null);
	}
	
	/**
	 * Sets the radioSharedKey
	 */
	public void setRadioSharedKey(String radioSharedKey) { this.radioSharedKey = radioSharedKey; }
	/**
	 * Sets the radioValue
	 */
	public void setRadioValue(String radioValue) { this.radioValue = radioValue; }
	/**
	 * Gets the currently set radioSharedKey
	 */
	public String getRadioSharedKey() { return radioSharedKey; }
	/**
	 * Gets the currently set radioValue
	 */
	public String getRadioValue() { return radioValue; }
	
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) 
	{
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
	{
		// The restore flag is ignored; when persisting, the real selection is read from the shared
		// key on bind and click, so this value is only the fallback.
		currentValue = (String) defaultValue;
	}
	
    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        
    	if (!TextUtils.isEmpty(radioSharedKey) && !TextUtils.isEmpty(radioValue))
    	{
    	    View radioButton = view.findViewById(getContext().getResources().getIdentifier("radio_button", "id", getContext().getPackageName()));
    	    if (radioButton != null && radioButton instanceof Checkable) 
    	    {
    	    	if (shouldPersist())
    	    	{
    	    		// The value is read from the shared key, not from getKey(), so all radios in
    	    		// the group see one stored string.
    	    		currentValue = getSharedPreferences().getString(radioSharedKey, currentValue);
    	    	}
    	    	
    	    	// With "dark" stored under the shared key, the radio whose value is "dark" is
    	    	// checked and one with "light" is unchecked.
    	    	boolean equal = TextUtils.equals(currentValue, radioValue);
    	        ((Checkable) radioButton).setChecked(equal);
    	    }
        }
    }
    
    @SuppressLint("NewApi")
	@Override
    protected void onClick()
    {
    	if (!TextUtils.isEmpty(radioSharedKey) && !TextUtils.isEmpty(radioValue))
    	{
    		// Refresh the data
	    	if (shouldPersist())
	    	{
	    		currentValue = getSharedPreferences().getString(radioSharedKey, currentValue);
	    	}
	    	
	    	// Clicking the already-selected radio changes nothing, so a group cannot be cleared by
	    	// clicking.
	    	boolean setValue = !TextUtils.equals(currentValue, radioValue);
	    	
        	if (setValue)
        	{
        		// Let the change listener veto the new value
        		if (callChangeListener(radioValue)) 
        		{
        			// Saving the data if it allows
        			if (shouldPersist()) 
        			{
	                    SharedPreferences.Editor editor = getEditor();
	                    editor.putString(radioSharedKey, radioValue);
	                    
	                    // Apply or commit the changes
	                    if (shouldCommit()) 
	                    {
	                    	// API 9 and later use apply(), API 8 use commit()
	                    	try
	                    	{
	                    		// An editor that does not implement apply() throws
	                    		// AbstractMethodError, which is caught below.
	                    		editor.apply();
	                    	}
	                    	// Otherwise fallback to commit()
	                    	catch (AbstractMethodError e)
	                    	{
	                    		editor.commit();
	                    	}
	                    }
        			}
        			
        			// Update the current value
    	            currentValue = radioValue; 
    	            
    	            // Refresh the bound view
        			notifyChanged();
        		}
        	}
	    }
    }
}
