package valrarix._engine30;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * This is a Slide preference widget
 */
public class PreferenceSlider extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * Views of the current dialog, looked up again each time it is bound.
	 */
	private SeekBar seekBar; 
	private TextView centerLabel; 
	
	/**
	 * Held as an int but persisted as its decimal string, so the stored preference is a String.
	 */
	private int value = 0; // The value stored and manipulated 
	private int lastValue = 0; // The value held when the dialog was opened
	/**
	 * The SeekBar runs from 0 to maxValue - minValue, and minValue shifts that range: min 10 and
	 * max 50 give a bar of 0..40.
	 */
	private int minValue = 0; // The minimum value we can set 
	private int maxValue = 0; // The maximum value..
	private String minLabel = ""; // The label put on the far left end of the slider
	private String maxLabel = ""; // The label put on the far right end
	
	
	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////
	
	public PreferenceSlider(Context context)
	{
		this(context, null);
	}
	
	public PreferenceSlider(Context context, AttributeSet attrs) 
    { 
        super (context, attrs); 
        
        if (attrs != null)
		{
			TypedArray a  = context.obtainStyledAttributes(attrs, R.styleable.preferenceSlider, 0, 0);
			// Both default to 0, which gives a bar with no travel unless max is set.
			minValue  = a.getInt(R.styleable.preferenceSlider_min, 0);
			maxValue  = a.getInt(R.styleable.preferenceSlider_max, 0);
			minLabel  = a.getString(R.styleable.preferenceSlider_minLabel);
			maxLabel  = a.getString(R.styleable.preferenceSlider_maxLabel);
			a.recycle();
		}
 
        setPositiveButtonText(android.R.string.yes); 
        setNegativeButtonText(android.R.string.cancel); 
 
        setDialogLayoutResource(R.layout.value_slider);
    }
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) 
	{ 
		// The default is kept as text and later parsed by setValue, so it must be an integer
		// string. With no default it is "0".
		String s = a.getString(index); 
		
		if (s == null)
			s = "0";
		
	    return s;
	}
	
	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) 
	{ 
		String returnedValue;
		String initialValue = getValue(); 
	    if (restoreValue) 
	    { 
	    	// Falls back to the current value when nothing is persisted.
	    	returnedValue = getPersistedString(initialValue); 
	    } 
	    else 
	    {
	    	returnedValue = (String)defaultValue;
	    	persistString(returnedValue);
	    }
	    setValue(returnedValue);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Extra Setters (for use from code)
	///////////////////////////////////////////////////////////////////////////
	
	/**
	 * Sets the minimum value for the slider
	 * @param value - The minimum value
	 */
	public void setMinValue(int value)
	{
		minValue = value;
	}
	
	/**
	 * Sets the maximum value for the slider
	 * @param value - The maximum value
	 */
	public void setMaxValue(int value)
	{
		maxValue = value;
	}
	
	/**
	 * Sets the label at the left end of the slider
	 * @param txt - The label
	 */
	public void setMinLabel(String txt)
	{
		minLabel = txt;
	}
	
	/**
	 * Sets the label at the left end of the slider
	 * @param txtID - Resource ID of the label
	 */
	public void setMinLabel(int txtID)
	{
		minLabel = getContext().getResources().getString(txtID);
	}
	
	/**
	 * Sets the label at the right end of the slider
	 * @param txt - The label
	 */
	public void setMaxLabel(String txt)
	{
		maxLabel = txt;
	}
	
	/**
	 * Sets the label at the right end of the slider
	 * @param txtID - Resource ID of the label
	 */
	public void setMaxLabel(int txtID)
	{
		maxLabel = getContext().getResources().getString(txtID);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Set up the dialog
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void onBindDialogView(View v) 
	{ 
		super.onBindDialogView(v); 
		lastValue = value;
	    seekBar = (SeekBar)v.findViewById(R.id.SliderBar); 
	    // Example: min 10, max 50 and value 30 give max 40 and progress 20.
	    seekBar.setMax(maxValue - minValue);
	    seekBar.setProgress(value - minValue); 
	    // Attached after setProgress, so the initial placement skips onProgressChanged. A value
	    // outside the range keeps its own number in value and the label even though the bar is
	    // clamped.
	    seekBar.setOnSeekBarChangeListener(this); 
	    TextView minTV = (TextView)v.findViewById(R.id.SliderLabelLeft); 
	    TextView maxTV = (TextView)v.findViewById(R.id.SliderLabelRight);
	    minTV.setText(minLabel);
	    maxTV.setText(maxLabel);
	    centerLabel = (TextView)v.findViewById(R.id.SliderLabelCenter); 
	    centerLabel.setText(Integer.toString(value));
	} 
	
	///////////////////////////////////////////////////////////////////////////
	// Persisting inter-dialog data
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	protected Parcelable onSaveInstanceState()
	{
		final Parcelable superState = super.onSaveInstanceState();
		
		SliderSavedState myState = new SliderSavedState(superState);
		// Keeps the dragged, not yet confirmed value so it survives the dialog being recreated.
		myState.value = getValue();
		return myState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) 
	{
		// Matches the exact class, not instanceof. Any other state goes to the superclass
		// unchanged.
		if (state == null || !state.getClass().equals(SliderSavedState.class)) 
		{
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}
		
		SliderSavedState myState = (SliderSavedState)state;
		// The superclass gets the wrapped state, not myState itself.
		super.onRestoreInstanceState(myState.getSuperState());
		setValue(myState.value);
	}
	
	private static class SliderSavedState extends Preference.BaseSavedState 
	{
		String value;
		
		public SliderSavedState(Parcel source) 
		{
			super(source);
			// Reads in the same order writeToParcel writes: superclass fields first, then value.
			value = source.readString();
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) 
		{
			super.writeToParcel(dest, flags);
			dest.writeString(value);
		}
		
		public SliderSavedState(Parcelable superState) 
		{
			super(superState);
		}
		
		/**
		 * Parcelable needs this static CREATOR, which is found by reflection, so it looks unused.
		 */
		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SliderSavedState> CREATOR =
			     new Parcelable.Creator<SliderSavedState>() 
			     {
			         public SliderSavedState createFromParcel(Parcel in) 
			         {
			             return new SliderSavedState(in);
			         }
			 
			         public SliderSavedState[] newArray(int size) 
			         {
			             return new SliderSavedState[size];
			         }
			     };
	}
	
	///////////////////////////////////////////////////////////////////////////
	// Drag and result handling
	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Inverse of the mapping in onBindDialogView: progress 20 with min 10 gives 30.
		value = minValue + progress;
		centerLabel.setText(Integer.toString(value));
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		// Stub
	}
	 	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{ 
		// Stub
	}
	
	@Override
	public void onDialogClosed(boolean positiveResult) 
	{
		// value already holds the dragged position. It is persisted only if the change listener
		// accepts it, and a rejected value reverts to the value held when the dialog opened. On
		// cancel the persisted string is read back, and when nothing is persisted the value held
		// when the dialog opened is the fallback.
		if (positiveResult)
		{
			// Get the final value
			String tempValue = getValue();
			if (callChangeListener(tempValue))
			{
				if (shouldPersist())
				{
					persistString(tempValue);
				}
			}
			else
			{
				value = lastValue;
			}
		}
		else
		{
			// Canceled, reset to the last known value
			setValue(getPersistedString(String.valueOf(lastValue)));
		}
	}
		
	///////////////////////////////////////////////////////////////////////////
	// Get/Set Value
	///////////////////////////////////////////////////////////////////////////
	
	protected void setValue(String sValue)
	{
		// Throws NumberFormatException for non-integer text such as "1.5".
		value = Integer.parseInt(sValue);
	}
	
	protected String getValue()
	{
		return String.valueOf(value);
	}
}
