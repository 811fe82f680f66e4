package valrarix._engine30;

import android.content.Context;
import android.content.SharedPreferences;

public class TrackFPS 
{
	
	public TrackFPS()
	{
		samples = new float[2048];
	}
	
	// recorded samples
	private float[] samples;
	private float total = 0;
	private int count = 0;
	private float min = 1.0f;
	private float max = 0;

	public void update(float deltaTime)
	{
		// Wraps the write index, so after 2048 samples writing starts again at slot 0.
		samples[count % samples.length] = deltaTime;
		total += deltaTime;
		count++;
		if (min > deltaTime)
			min = deltaTime;
		if (max < deltaTime)
			max = deltaTime;
	}
	
	/** Returns the recorded samples as a string. Easy to parse since this string is in float format AND space separated. */
	public String getHistoryString()
	{
		String result = "";
		int end = count;
		if (end >= samples.length)
			end = samples.length;
		
		for (int i = 0; i < end; i++)
			result += samples[i] + " "; 
		
		return result;
	}
	
	/** Returns the recorded samples. */
	public float[] getHistory()
	{
		return samples;
	}
	
	/** Returns the average of the recorded samples. */
	public float getAverage()
	{
		// With no samples this is 0/0, which is NaN in float arithmetic.
		return total / (float)count;
	}

	/** Returns the lowest recorded sample. */
	public float getMin()
	{
		return min;
	}

	/** Returns the highest recorded sample. */
	public float getMax()
	{
		return max;
	}

	/** Returns the number of samples. */
	public int getNumSamples()
	{
		return count;
	}
	
	// ---------------------------------------
	
	public void saveToPref(Context context, String filetype, String settingname)
	{
		SharedPreferences fpsPrefs = context.getSharedPreferences(filetype, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = fpsPrefs.edit();
		editor.putString(settingname, saveToString());
		// commit() writes synchronously, so this blocks until the preference is stored.
		editor.commit();
	}
	
	// ----------------------------------------
	
	public static final String RESULTS_STRING_SEPARATOR = ";";
	
	public String saveToString()
	{
		// Format is "average;count;s0 s1 ... ", for example "0.02;2;0.01 0.03 ".
		String result = "";
		
		result += getAverage() + RESULTS_STRING_SEPARATOR;
		result += getNumSamples() + RESULTS_STRING_SEPARATOR;
		result += getHistoryString();
		
		return result;
	}
	
	public void loadFromString(String data)
	{
		String[] groups = data.split(RESULTS_STRING_SEPARATOR);
		if (groups.length >= 3)
		{
			float avg = Float.parseFloat(groups[0]);
			int n = Integer.parseInt(groups[1]);
			
			// The total is rebuilt from the average, so getAverage() returns the saved value.
			total = avg * n;
			count = n;
			
			// Starts high so the first parsed sample replaces it.
			float newMin = 9999f;
			float newMax = 0f;

			// String.split drops trailing empty strings, so the trailing space adds no empty
			// entry.
			String[] entries = groups[2].split(" ");
			for (int i = 0; i < entries.length; i++)
			{
				//NOTE: each element ends with an ' '
				samples[i] = Float.parseFloat(entries[i]);
				if (samples[i] < newMin)
					newMin = samples[i];
				if (samples[i] > newMax)
					newMax = samples[i];
			}
			
			min = newMin;
			max = newMax;
		}
		else
			SysLog.writeV("loadFromString: Error parsing input!");
	}
}
