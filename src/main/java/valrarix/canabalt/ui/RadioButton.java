/*
 * A RadioButton that draws and measures only its button drawable, scaled by Utility.scale, and
 * never draws its text. The drawable is kept in setButtonDrawable so that onDraw, onMeasure and
 * drawableStateChanged can reach it. Each state change turns off filtering and dithering on the
 * current state's image. Placement goes through ViewPosition in setFrame, and the vertical offset
 * can be read and changed from outside.
 */
package valrarix.canabalt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class RadioButton extends android.widget.RadioButton {
	private final ViewPosition position = new ViewPosition();
	private final Rect positionRect = new Rect();
	
	/**
	 * The last drawable passed to setButtonDrawable; it is null until that call.
	 */
	private Drawable drawable;
	
	public RadioButton(Context context) { super(context); }
	public RadioButton(Context context, AttributeSet attrs) { super(context, attrs); this.setAttributes(context, attrs); }
	public RadioButton(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); this.setAttributes(context, attrs); }
	
	@Override public void setButtonDrawable(Drawable d) { this.drawable = d; super.setButtonDrawable(d); }
	
	public float getPositionY() { return this.position.y; }
	/**
	 * Changes only the stored offset, which takes effect at the next setFrame.
	 */
	public void setPositionY(float y) { this.position.y = y; }
	
	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// This works on getCurrent, the state image now showing, such as the checked image after a
		// press. Any exception is ignored, including the one a still-null drawable raises before
		// setButtonDrawable has run.
		try {
			this.drawable.getCurrent().setFilterBitmap(false);
			this.drawable.getCurrent().setDither(false);
		}
		catch (Exception e) {

		}
	}
	
	@Override protected void onDraw(Canvas canvas) {
		// Bounds are set on every draw, starting at the origin, so the image fills exactly the
		// measured size.
		this.drawable.setBounds(0, 0, (int) (this.drawable.getIntrinsicWidth() * Utility.scale), (int) (this.drawable.getIntrinsicHeight() * Utility.scale));
		this.drawable.draw(canvas);
	}
	
	@Override
	protected boolean setFrame(int l, int t, int r, int b) {
		this.positionRect.set(l, t, r, b);
		this.position.adjust(this, this.positionRect);
		return super.setFrame(this.positionRect.left, this.positionRect.top, this.positionRect.right, this.positionRect.bottom);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Size depends only on the drawable, whatever the specs allow: a 20x20 image at scale 2
		// measures 40x40.
		int width = (int) (this.drawable.getIntrinsicWidth() * Utility.scale);
		int height = (int) (this.drawable.getIntrinsicHeight() * Utility.scale);
		this.setMeasuredDimension(width, height);
	}

	
	private void setAttributes(Context context, AttributeSet attrs) {
		this.position.set(context, attrs);
	}
}
