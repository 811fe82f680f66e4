/*
 * Check box drawn as its button drawable alone, scaled by Utility.scale, with its frame placed
 * through a ViewPosition read from XML. The drawable is captured in setButtonDrawable, and both
 * measuring and drawing use it, so they rely on a button drawable having been set.
 */
package valrarix.canabalt.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class CheckBox extends android.widget.CheckBox {
    private final ViewPosition position;
    private final Rect positionRect;
    private Drawable drawable;
    
    public CheckBox(Context context) {
        super(context);
        position = new ViewPosition();
        positionRect = new Rect();
    }
    
    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        position = new ViewPosition();
        positionRect = new Rect();
        position.set(context, attrs);
    }
    
    public CheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        position = new ViewPosition();
        positionRect = new Rect();
        position.set(context, attrs);
    }

    @Override
    public void setButtonDrawable(Drawable d) {
        // Keeps a copy of the reference so that onDraw and onMeasure can reach the drawable.
        drawable = d;
        super.setButtonDrawable(d);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // Paints only the drawable, at scaled size from the top-left corner; the base onDraw is
        // not called, so text and background are not drawn.
        drawable.setBounds(0, 0, (int)(drawable.getIntrinsicWidth() * Utility.scale), (int)(drawable.getIntrinsicHeight() * Utility.scale));
        drawable.draw(canvas);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored; the size is the drawable's intrinsic size times the
        // scale.
        setMeasuredDimension((int)(drawable.getIntrinsicWidth() * Utility.scale), (int)(drawable.getIntrinsicHeight() * Utility.scale));
    }
    
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // The frame is applied as adjusted by ViewPosition; with the one-argument constructor no
        // position is read from XML.
        positionRect.set(l, t, r, b);
        position.adjust(this, positionRect);
        return super.setFrame(positionRect.left, positionRect.top, positionRect.right, positionRect.bottom);
    }
    
}
