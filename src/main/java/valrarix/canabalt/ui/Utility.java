/*
 * Shared helpers for the custom views. They provide a global scale factor applied to sizes and
 * offsets, a cache of font assets, parsing of dimension attributes, translate animations sized
 * from current measurements, and unique view IDs.
 */
package valrarix.canabalt.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

public class Utility {
	protected static final String TAG = "Canabalt UI";
	
	/**
	 * Set from outside. Views read it when they measure, draw and lay out, so a change shows only
	 * on the next pass.
	 */
	public static float scale = 1.0F;
	
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);
	/**
	 * Only fonts that loaded are cached, so a missing font is retried and logged on every request.
	 */
	private static Hashtable<String, Typeface> typefaces = new Hashtable<String, Typeface>();
	
	public static Typeface getTypeface(Context context, String typefaceName) {
		Typeface tf;
		
		if (typefaces.containsKey(typefaceName)) { 
			tf = typefaces.get(typefaceName);
		}
		else {
			try {
				// Fonts are looked up in the assets as fonts/<name>.ttf.
				tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceName + ".ttf");
			}
			catch (Exception e) {
				Log.e(TAG, "Could not find font: fonts/" + typefaceName + ".ttf: " + e.getMessage());
				return null;
			}
			typefaces.put(typefaceName, tf);
		}
		
		return tf;
	}
	
	public static float getDimensionFloat(AttributeSet attrs, String name) {
		// Keeps only the digits and dots of the raw value, then scales it: "16dip" at scale 1.5
		// becomes 24.0. An absent attribute yields null and the call throws, which the callers in
		// TextView catch.
		return Float.parseFloat(attrs.getAttributeValue("http://schemas.android.com/apk/res/android", name).replaceAll("[^\\d\\.]+", "")) * scale;
	}
	
	public static int getDimensionInt(AttributeSet attrs, String name) {
		// Adds 0.5 and truncates, which rounds half up for non-negative values: 24.6 becomes 25.
		return (int) (getDimensionFloat(attrs, name) + 0.5F);
	}
	
	public static Animation newAnimTranslate(View view, float fromX, float toX, float fromY, float toY) {
		View parent = (View) view.getParent();
		
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX, Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		// The animation is initialised at once with the current measured sizes, so the view and
		// its parent must already be measured. The offsets are fractions of the view's own size.
		anim.initialize(view.getMeasuredWidth(), view.getMeasuredHeight(), parent.getMeasuredWidth(), parent.getMeasuredHeight());

		return anim;
	}
	
	/**
     * Generate a value suitable for use in View.setId(int).
     *
     * @return a generated ID value
     */
    public static int generateViewId() {
        for (;;) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            // When the counter holds 0x00FFFFFF, that value is returned and the counter goes back
            // to 1.
            if (newValue > 0x00FFFFFF) { 
            	newValue = 1; // Roll over to 1, not 0.
            }
            // If another thread changed the counter in between, the swap fails and the loop reads
            // the counter again.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }
	
}
