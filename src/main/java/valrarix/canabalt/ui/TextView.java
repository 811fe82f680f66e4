/*
 * A TextView that loads a font asset named in its layout, falling back to Flixel. It reads
 * textSize and minWidth itself so that both are scaled by Utility.scale. Placement goes through
 * ViewPosition in setFrame, as in the other views here.
 */
package valrarix.canabalt.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;

import valrarix.canabalt.R;

public class TextView extends android.widget.TextView {
	private static final String DEFAULT_TYPEFACE = "Flixel";
	
	private final ViewPosition position = new ViewPosition();
	private final Rect positionRect = new Rect();
	
	public TextView(Context context) { super(context); this.setFont(context, DEFAULT_TYPEFACE); }
	public TextView(Context context, AttributeSet attrs) { super(context, attrs); this.setAttributes(context, attrs); }
	public TextView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); this.setAttributes(context, attrs); }
	
	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		this.positionRect.set(l, t, r, b);
		this.position.adjust(this, this.positionRect);
		return super.setFrame(this.positionRect.left, this.positionRect.top, this.positionRect.right, this.positionRect.bottom);
	}
	
	private void setAttributes(Context context, AttributeSet attrs) {
		// The font lookup is skipped in the layout editor.
		if (!this.isInEditMode()) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomView);
			// The font name is the first attribute of the CustomView styleable; when it is absent,
			// the default is used.
			String customFont = a.getString(0);
			if (customFont == null) { customFont = DEFAULT_TYPEFACE; }
			this.setFont(context, customFont);
			a.recycle();	
		}
		
		try {
			// The unit is stripped from the raw attribute text and the number is scaled: "12sp" at
			// scale 2 gives 24. That value is set as pixels, so no further scaling happens. A
			// missing attribute throws, and the default size stays.
			float textSize = Utility.getDimensionFloat(attrs, "textSize");
			this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
		catch (Exception e) {}
		
		try {
			// Rounded to the nearest pixel, and skipped when the attribute is absent.
			int minWidth = Utility.getDimensionInt(attrs, "minWidth");
			this.setMinWidth(minWidth);
		}
		catch (Exception e) {}
		
		this.position.set(context, attrs);
	}
	
	private void setFont(Context context, String font) {
		Typeface tf = Utility.getTypeface(context, font);
		// A font that failed to load leaves the current typeface unchanged.
		if (tf != null) {
			this.setTypeface(tf);
		}
	}
	
}
