/*
 * Caches Typefaces loaded from fonts/<name>.ttf in the app assets, keyed by name, so each font is
 * read once.
 */
package valrarix.canabalt;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class FontManager
{
	public static Typeface getTypeface(Context context, String name)
	{
		Typeface out;
		
		if (typefaces.containsKey(name))
		{
			out = typefaces.get(name);
		}
		else
		{
			try
			{
				out = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
			}
			catch (Exception e)
			{
				// Failed loads return null and are not cached, so the next call tries the asset
				// again.
				Log.e("Canabalt", "Could not find font: fonts/" + name + ".ttf" + ": " + e.getMessage());
				return null;
			}
			typefaces.put(name, out);
		}
		
		return out;
	}
	
	private static Hashtable<String, Typeface> typefaces = new Hashtable<String, Typeface>();
	
}
