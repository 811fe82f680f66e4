/*
 * Holds a view's placement from layout attributes and moves the view's frame there at layout time.
 * A coordinate is built in three parts: the parent's measured size times a parent origin fraction,
 * plus x or y times Utility.scale, minus the view's own measured size times an origin fraction.
 */
package valrarix.canabalt.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import valrarix.canabalt.R;

public class ViewPosition {
	public float x, y;
	public float xOrigin, yOrigin;
	public float xOriginParent, yOriginParent;
	/**
	 * Defaults to true once set runs. If set never runs it stays false, and adjust leaves the
	 * frame as given.
	 */
	private boolean enabled;
	
	public ViewPosition() {
	}
	
	public void set(Context context, AttributeSet attributes) {
		TypedArray array = context.obtainStyledAttributes(attributes, R.styleable.ViewPosition, 0, 0);
		this.x = array.getFloat(1, 0);
		this.xOrigin = array.getFloat(2, 0);
		this.xOriginParent = array.getFloat(3, 0);
		this.y = array.getFloat(4, 0);
		this.yOrigin = array.getFloat(5, 0);
		this.yOriginParent = array.getFloat(6, 0);
		this.enabled = array.getBoolean(0, true);
		array.recycle();
	}
	
	public Rect adjust(View view, Rect rect) {
		if (this.enabled) {
			// The size is kept and only the top-left corner moves.
			int width = rect.right - rect.left;
			int height = rect.bottom - rect.top;
			rect.left = this.getX(view);
			rect.top = this.getY(view);
			rect.right = rect.left + width;
			rect.bottom = rect.top + height;
		}
		return rect;
	}
	
	public int getX(View view) {
		View parent = (View) view.getParent();
		float offsetParent = parent.getMeasuredWidth() * this.xOriginParent;
		float offsetView = ((this.x * Utility.scale) - (view.getMeasuredWidth() * this.xOrigin));
		// For example, a parent width of 800 at xOriginParent 0.5 gives 400, x of 10 at scale 2
		// adds 20, and a 100-wide view with xOrigin 0.5 subtracts 50. The sum plus 0.5 is 370.5,
		// which truncates to 370.
		return (int) (offsetParent + offsetView + 0.5F);
	}
	
	public int getY(View view) {
		View parent = (View) view.getParent();
		float offsetParent = parent.getMeasuredHeight() * this.yOriginParent;
		float offsetView = ((this.y * Utility.scale) - (view.getMeasuredHeight() * this.yOrigin));
		return (int) (offsetParent + offsetView + 0.5F);
	}
	
}
