/*
 * An ImageView for pixel art. Drawables are shown without bitmap filtering or dithering and are
 * measured at their intrinsic size times Utility.scale. A ViewPosition read from the layout
 * attributes places the view. Layout goes through setFrame, which lets ViewPosition move the frame
 * before the base class applies it.
 */
package valrarix.canabalt.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import valrarix.canabalt.engine.Global;

public class ImageView extends android.widget.ImageView {
	private final ViewPosition position = new ViewPosition();
	private final Rect positionRect = new Rect();
	
	/**
	 * No attributes are read here, so the position is never set and stays disabled; layout keeps
	 * the frame the parent gives.
	 */
	public ImageView(Context context) { super(context); }
	public ImageView(Context context, AttributeSet attrs) { super(context, attrs); this.position.set(context, attrs); }
	public ImageView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); this.position.set(context, attrs); }
	
	@Override public void setImageResource(int resId) {
		// Resources come from Global.context rather than the view's own context. On any exception,
		// the base class loads the resource instead.
		try { this.setImageDrawable(Global.context.getResources().getDrawable(resId)); }
		catch (Exception e) { super.setImageResource(resId); }
	}
	
	@Override public void setImageDrawable(Drawable drawable) {
		// With filtering off, scaled pixels stay hard-edged instead of being blurred.
		drawable.setFilterBitmap(false);
		drawable.setDither(false);
		super.setImageDrawable(drawable);
	}
	
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable drawable = this.getDrawable();
		if (drawable == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else {
			// Measure specs are ignored when a drawable is present: a 32x16 image at scale 3
			// measures 96x48.
			int width = (int) (drawable.getIntrinsicWidth() * Utility.scale);
			int height = (int) (drawable.getIntrinsicHeight() * Utility.scale);
			this.setMeasuredDimension(width, height);
		}
	}
	
	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		// positionRect is reused on every layout, and adjust rewrites it in place.
		this.positionRect.set(l, t, r, b);
		this.position.adjust(this, this.positionRect);
		return super.setFrame(this.positionRect.left, this.positionRect.top, this.positionRect.right, this.positionRect.bottom);
	}

}
