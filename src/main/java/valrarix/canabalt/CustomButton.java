package valrarix.canabalt;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Menu button whose text and width follow its label, e.g. the city screen's profile button.
 */
public class CustomButton extends valrarix.canabalt.ui.Button {
	public CustomButton(Context context) { super(context); }
	public CustomButton(Context context, AttributeSet attrs) { super(context, attrs); }
	public CustomButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
	
	/**
	 * Sizes are in pixels, as getTextSize() returns them.
	 */
	@Override
	public void setTextSize(float size) { setTextSize(TypedValue.COMPLEX_UNIT_PX, size); }
}
