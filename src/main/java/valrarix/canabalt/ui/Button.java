/*
 * Game button that sizes itself from its background bitmap scaled by Utility.scale and places its
 * frame through a ViewPosition. While pressed, it shifts its content by a travel offset. XML
 * attributes supply padding, font, travel, text size and position; the one-argument constructor
 * sets only the default font and leaves padding and travel at zero. Every constructor turns off
 * click sound effects.
 */
package valrarix.canabalt.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import valrarix.canabalt.R;

public class Button extends android.widget.Button {
    private static final String DEFAULT_TYPEFACE = "Flixel";
    
    /**
     * Scratch rectangle reused on each setFrame so that call allocates nothing.
     */
    private final ViewPosition position;
    private final Rect positionRect;
    private final Rect padding;
    /**
     * Pixel offsets applied to the padding while the button is pressed, scaled from the XML
     * values.
     */
    private int travelX;
    private int travelY;
    
    public Button(Context context) {
        super(context);
        position = new ViewPosition();
        positionRect = new Rect();
        padding = new Rect();
        travelX = 0;
        travelY = 0;
        setFont(context, DEFAULT_TYPEFACE);
        setSoundEffectsEnabled(false);
    }
    
    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
        position = new ViewPosition();
        positionRect = new Rect();
        padding = new Rect();
        travelX = 0;
        travelY = 0;
        setAttributes(context, attrs);
        setSoundEffectsEnabled(false);
    }
    
    public Button(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        position = new ViewPosition();
        positionRect = new Rect();
        padding = new Rect();
        travelX = 0;
        travelY = 0;
        setAttributes(context, attrs);
        setSoundEffectsEnabled(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The background's current drawable must be a BitmapDrawable; if it is null or of another
        // type, the cast or call throws and normal measuring is used instead.
        try{
	        Drawable drawable = this.getBackground();
	        BitmapDrawable v = (BitmapDrawable)drawable.getCurrent();
	        setMeasuredDimension(
	        		(int)(v.getIntrinsicWidth() * Utility.scale),
	        		(int)(v.getIntrinsicHeight() * Utility.scale));
        } catch (Exception e) {
        	super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        }
        
    }
    
    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // The frame is applied as adjusted by ViewPosition, not as the parent proposed it.
        positionRect.set(l, t, r, b);
        position.adjust(this, positionRect);
        return super.setFrame(positionRect.left, positionRect.top, positionRect.right, positionRect.bottom);
    }
    
    @Override
    protected void drawableStateChanged() {
        boolean on = false;
        for(int state : getDrawableState()) {
            if(android.R.attr.state_pressed == state) {
                on = true;
            }
        }
        // Travel is added to left and top and taken from right and bottom, so the total padding
        // stays the same and the content moves without resizing; left 10 and right 10 with travelX
        // 3 become 13 and 7.
        if(on) {
            setPadding(padding.left + travelX,
                       padding.top + travelY,
                       padding.right - travelX,
                       padding.bottom - travelY);
        } else {
            // The released state restores the padding captured in setAttributes.
            setPadding(padding.left,
                       padding.top,
                       padding.right,
                       padding.bottom);
        }
        super.drawableStateChanged();
    }

    /**
     * Captures the XML padding scaled and rounded to nearest before the text size changes; padding
     * 7 at scale 1.5 is 10.5, which becomes 11. Font, travel, text size and position are then
     * applied in that order.
     */
    private void setAttributes(Context context, AttributeSet attrs) {
    	// snag padding before potential scaling of text area
        
        // Obtain original 'border' (padding) values before adjustments
        padding.left = (int)(this.getPaddingLeft() * Utility.scale + 0.5f);
        padding.top = (int)(this.getPaddingTop() * Utility.scale + 0.5f);
        padding.right = (int)(this.getPaddingRight() * Utility.scale + 0.5f);
        padding.bottom = (int)(this.getPaddingBottom() * Utility.scale + 0.5f);
        
        // font
        if(!isInEditMode()) {
            // Skipped in the layout editor; a missing customFont attribute falls back to the
            // default typeface.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomView);
            String customFont = a.getString(R.styleable.CustomView_customFont);
            if(customFont == null) {
                customFont = DEFAULT_TYPEFACE;
            }
            setFont(context, customFont);
            a.recycle();
        }
        
        // travel
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Button);
        // Travel is read as a plain integer, then scaled and rounded the same way as the padding.
        travelX = (int) (a.getInt(R.styleable.Button_travelX, 0) * Utility.scale + 0.5f);
        travelY = (int) (a.getInt(R.styleable.Button_travelY, 0) * Utility.scale + 0.5f);
        a.recycle();
        
        // textSize
        try{
        	// The raw attribute is applied in pixels; if it is absent or unreadable, the size set
        	// by the base constructor stays.
        	float tSize = Utility.getDimensionFloat(attrs,"textSize");
	        this.setTextSize(TypedValue.COMPLEX_UNIT_PX,tSize);
        } catch (Exception e) {
        	// fail silently
        }
        
        // position (AFTER textSize)
        position.set(context, attrs);
    }
    
    private void setFont(Context context, String font) {
        // A null result leaves the current typeface in place.
        Typeface tf = Utility.getTypeface(context, font);
        if(tf != null) {
            setTypeface(tf);
        }
    }
    
}
