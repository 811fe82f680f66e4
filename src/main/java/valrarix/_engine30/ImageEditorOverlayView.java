/*
 * Implements a crop frame, drawn as an ImageView, that the user can move and resize by touch.
 * onClickViewEvent works out whether a press hit an edge, a corner or the interior, then adds up
 * raw pointer movement and requests layout. The overridden setFrame uses that movement during
 * layout to update scale and offsets within the area the parent offers, then hands the smaller
 * frame to ImageView. The content keeps aspectRatio, and each drag keeps scale between minScale
 * and 1, where 1 is the largest size with that ratio that fits the area. Callers read the result
 * through the offset, scale and max-size getters.
 */
package valrarix._engine30;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ImageView;

public class ImageEditorOverlayView extends ImageView {
	/**
	 * Which handle a press landed on; corners and edges resize, Inside moves, and None leaves the
	 * frame as it is during layout.
	 */
	protected enum TouchState { None, Inside, TopLeft, Top, TopRight, Left, Right, BottomLeft, Bottom, BottomRight }
	
	//--Members--//
	protected float aspectRatio = 1f;
	/**
	 * Lower bound for scale, as a fraction of the largest content size with the aspect ratio that
	 * fits.
	 */
	protected float minScale = .25f;
	/**
	 * Last raw (screen) pointer position, used to turn each move event into an increment.
	 */
	protected float lastX = 0f;
	protected float lastY = 0f;
	/**
	 * Movement summed since the last setFrame, which applies it and sets it back to zero.
	 */
	protected float xDelta = 0f;
	protected float yDelta = 0f;
	
	/**
	 * Content area left inside the background padding, recomputed on every setFrame; zero before
	 * the first layout.
	 */
	protected int maxWidth = 0;
	protected int maxHeight = 0;
	
	/**
	 * Position of the frame's left/top edge relative to the left/top the parent passes to
	 * setFrame.
	 */
	protected float xOffset = 0f;
	protected float yOffset = 0f;
	/**
	 * Content size as a fraction of the largest size with the aspect ratio that fits; 1 means it
	 * fills that size.
	 */
	protected float scale = 1f;
	
	protected TouchState touchState = TouchState.None;
	protected TouchState lastState = TouchState.None;
	
	/**
	 * Field initializers run after the super constructor, so getContext() already returns the
	 * constructor's context here; the slop widens every hit band by this many pixels.
	 */
	protected final int touchError = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	
	//--Constructor--//
	public ImageEditorOverlayView(Context context) {
		super(context);
	}
	public ImageEditorOverlayView(Context context, AttributeSet attribSet) {
		super(context, attribSet);
	}
	public ImageEditorOverlayView(Context context, AttributeSet attribSet, int defStyle) {
		super(context, attribSet, defStyle);
	}
	
	//--Public Methods
	public void setAspectRatio(float aspect) {
		if(aspect > 0f) {
			aspectRatio = aspect;
		}
	}
	public void setMinScale(float min) {
		// A value of 0 would let a shrink drag collapse the frame to zero size.
		minScale = Utility.clamp(min, 0f, 1f);	
	}
	
	public int getCalculatedMaxWidth() {
		return maxWidth;
	}
	public int getCalculatedMaxHeight() {
		return maxHeight;
	}
	/**
	 * Truncated toward zero from the float offset.
	 */
	public int getXOffset() {
		return (int)xOffset;
	}
	public int getYOffset() {
		return (int)yOffset;
	}
	public float getScale() {
		return scale;
	}
	public float getAspectRatio() {
		return aspectRatio;
	}
	public float getMinScale() {
		return minScale;
	}
	
	/** Reset the custom frame values to default */
	public void reset() {
		scale = 1f;
		xOffset = 0f;
		yOffset = 0f;
		lastState = TouchState.None;
		xDelta = 0f;
		yDelta = 0f;
		requestLayout();
	}
	
	/**
	 * getX/getY plus parentXOffset/parentYOffset are compared with
	 * getLeft/getTop/getRight/getBottom, which are in the parent's coordinates, so the offsets
	 * must move the event into that space. The view's own padding forms the inner band of each
	 * handle, clickPadding extends that band outside the frame, and touchError widens both.
	 */
	public void onClickViewEvent(MotionEvent event, int parentXOffset, int parentYOffset, Rect clickPadding) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// Moves use raw coordinates so the increments do not shift as the view is laid out
			// again under the finger.
			lastX = event.getRawX();
			lastY = event.getRawY();
			xDelta = 0f;
			yDelta = 0f;
			
			final int paddingLeft = getPaddingLeft();
			final int paddingRight = getPaddingRight();
			final int paddingTop = getPaddingTop();
			final int paddingBottom = getPaddingBottom();
			
			final int left = getLeft();
			final int right = getRight();
			final int top = getTop();
			final int bottom = getBottom();
			
			final float touchX = event.getX() + parentXOffset;
			final float touchY = event.getY() + parentYOffset;
			
			touchState = TouchState.None;
			// Example: with left 100, paddingLeft 20, clickPadding.left 30 and touchError 8, a
			// touchX from 62 to 128 is on the left side, and anything further left than 62 gives
			// None. The y test then picks TopLeft, BottomLeft or plain Left.
			if(touchX <= left + paddingLeft + touchError) {
				if(touchX >= left - clickPadding.left - touchError) {
					if(touchY <= top + paddingTop + touchError) {
						if(touchY >= top - clickPadding.top - touchError)
							touchState = TouchState.TopLeft;
					} else if(touchY >= bottom - paddingBottom - touchError) {
						if(touchY <= bottom + clickPadding.bottom + touchError)
							touchState = TouchState.BottomLeft;
					} else {
						touchState = TouchState.Left;
					}
				}
			} else if(touchX >= right - paddingRight - touchError) {
				if(touchX <= right + clickPadding.right + touchError) {
					if(touchY <= top + paddingTop + touchError) {
						if(touchY >= top - clickPadding.top - touchError)
							touchState = TouchState.TopRight;
					} else if(touchY >= bottom - paddingBottom - touchError) {
						if(touchY <= bottom + clickPadding.bottom + touchError)
							touchState = TouchState.BottomRight;
					} else {
						touchState = TouchState.Right;
					}
				}
			} else {	
				if(touchY <= top + paddingTop + touchError) {
					if(touchY >= top - clickPadding.top - touchError)
						touchState = TouchState.Top;
				} else if(touchY >= bottom - paddingBottom - touchError) {
					if(touchY <= bottom + clickPadding.bottom + touchError)
						touchState = TouchState.Bottom;
				} else {
					touchState = TouchState.Inside;
				}
			}
			lastState = touchState;
		} else if(event.getAction() == MotionEvent.ACTION_MOVE) {
			float deltaX = event.getRawX() - lastX;
			float deltaY = event.getRawY() - lastY;
			lastX = event.getRawX();
			lastY = event.getRawY();
			xDelta += deltaX;
			yDelta += deltaY;
			
			//Re-Layout now
			if(touchState != TouchState.None && (deltaX != 0 || deltaY != 0)) {
				requestLayout();
			}
		} else {
			// Up, cancel and any other action end the drag, so later layouts keep the frame still.
			touchState = TouchState.None;
		}
	}
	
	@Override 
	protected boolean setFrame(int l, int t, int r, int b) {
		final Rect padding = new Rect();
		final NinePatchDrawable backgroundDrawable = (NinePatchDrawable)getBackground();
		if(backgroundDrawable != null)
			backgroundDrawable.getPadding(padding);
		maxWidth = r - l - padding.left - padding.right;
		maxHeight = b - t - padding.top - padding.bottom;
		//Find max dimension that fits within the aspect ratio
		float tempWidth = maxWidth;
		// Example: a 400x300 area with aspectRatio 1.5 gives 400x266.7; with aspectRatio 1 the
		// height of 400 exceeds 300, so the size becomes 300x300.
		float tempHeight = tempWidth / aspectRatio;
		if(tempHeight > maxHeight) {
			tempHeight = maxHeight;
			tempWidth = tempHeight * aspectRatio;
		}
		
		switch(touchState) {
		case Inside:
			//Inside translation
			if(scale * tempWidth < maxWidth) {
				float xMax = maxWidth - scale * tempWidth;
				xOffset = Utility.clamp(xOffset + xDelta, 0f, xMax);
			}
			if(scale * tempHeight < maxHeight) {
				float yMax = maxHeight - scale * tempHeight;
				yOffset = Utility.clamp(yOffset + yDelta, 0f, yMax);
			}
			break;
		case TopLeft:
			// A corner drag whose two deltas have opposite signs matches neither branch, and that
			// movement is lost when the deltas are cleared below.
			if(xDelta >= 0f && yDelta >= 0f) {
				//Maintain the bottom and right edges when shrinking
				final float lastRight = padding.left + l + xOffset + scale * tempWidth;
				final float lastBottom = padding.top + t + yOffset + scale * tempHeight;
				
				float newWidth = scale * tempWidth - Utility.clamp(xDelta, 0f, scale * tempWidth);
				float newHeight = scale * tempHeight - Utility.clamp(yDelta, 0f, scale * tempHeight);
				// Taking the smaller of the two scales keeps the aspect ratio and follows the
				// larger shrink. Example: tempWidth 400, tempHeight 300, scale 1, xDelta 40 and
				// yDelta 10 give 0.9 and about 0.967, so 0.9 wins; the frame becomes 360x270 and
				// both offsets grow so the right and bottom edges stay put.
				scale = Math.min(Utility.clamp(newWidth / tempWidth, minScale, 1f), Utility.clamp(newHeight / tempHeight, minScale, 1f));
				
				xOffset = lastRight - l - padding.left - scale * tempWidth;
				yOffset = lastBottom - t - padding.top - scale * tempHeight;
			} else if(xDelta <= 0f && yDelta <= 0f) {
				//Anchor the bottom and right edge when growing
				final float lastRight = padding.left + l + xOffset + scale * tempWidth;
				final float lastBottom = padding.top + t + yOffset + scale * tempHeight;
				
				// The most the frame can grow with its right and bottom edges fixed is the
				// distance back to the area's left and top. The pair is then cut down to the
				// aspect ratio so that neither limit lets the frame leave the area.
				float farthestX = lastRight - l - padding.left;					//Max width
				float farthestY = lastBottom - t - padding.top;					//Max height 
				float leftBound = padding.left + l;
				float topBound = padding.top + t;
				if(lastRight - farthestX < leftBound) farthestX = lastRight - leftBound;
				if(lastBottom - farthestY < topBound) farthestY = lastBottom -topBound;
				if(farthestX / aspectRatio > farthestY) farthestX = farthestY * aspectRatio;
				else farthestY = farthestX / aspectRatio;
					
				float newWidth = Utility.clamp(scale * tempWidth - xDelta, scale * tempWidth, farthestX);
				float newHeight = Utility.clamp(scale * tempHeight - yDelta, scale * tempHeight, farthestY);
				// The larger of the two scales follows whichever axis was dragged further; the
				// clamps only allow growth, up to the limits above and to scale 1.
				scale = Math.max(Utility.clamp(newWidth / tempWidth, minScale, 1f), Utility.clamp(newHeight / tempHeight, minScale, 1f));

				xOffset = lastRight - l - padding.left - scale * tempWidth;
				yOffset = lastBottom - t - padding.top - scale * tempHeight;
			}
			break;
		case Top:
			if(yDelta > 0f) {
				//Anchor the bottom
				final float lastScale = scale;
				final float lastBottom = padding.top + t + yOffset + scale * tempHeight;
				
				// Only the height is dragged and the width follows through scale. xOffset moves by
				// half the lost width, so the frame shrinks toward its horizontal middle while the
				// bottom stays put.
				float newHeight = scale * tempHeight - Utility.clamp(yDelta, 0f, scale * tempHeight);
				scale = Utility.clamp(newHeight / tempHeight, minScale, 1f);
				
				float scaleDX = lastScale * tempWidth - scale * tempWidth;
				yOffset = lastBottom - t - padding.top - scale * tempHeight;
				xOffset = xOffset + scaleDX * 0.5f;
			} else if(yDelta < 0f) {
				//Anchor the bottom
				final float lastScale = scale;
				// The height the full width would allow, reduced to the room between the bottom
				// edge and the top of the area.
				final float farthestY = maxWidth / aspectRatio;						//Max height
				final float lastBottom = padding.top + t + yOffset + scale * tempHeight;
				float topBound = padding.top + t;
				float newFarthestY = farthestY;
				if(lastBottom - farthestY < topBound) newFarthestY = lastBottom - topBound;
				
				float newHeight = Utility.clamp(scale * tempHeight - yDelta, scale * tempHeight, newFarthestY);
				scale = Utility.clamp(newHeight / tempHeight, minScale, 1f);
				
				float scaleDX = scale * tempWidth - lastScale * tempWidth;
				yOffset = lastBottom - t - padding.top - scale * tempHeight;
				// Growing around the middle may push past a side, so the offset is held in range
				// to keep the whole width inside the area.
				xOffset = Utility.clamp(xOffset - scaleDX * 0.5f, 0f, maxWidth - scale * tempWidth);
			}
			break;
		case TopRight:
			if(xDelta <= 0f && yDelta >= 0f) {
				//Anchor the bottom and left
				final float lastBottom = padding.top + t + yOffset + scale * tempHeight;
				
				// xDelta is at most zero here; bounding it by the current width keeps newWidth
				// from going negative. The left edge stays because xOffset is unchanged.
				float newWidth = scale * tempWidth + Utility.clamp(xDelta, -1f * tempWidth * scale, 0f);
				float newHeight = scale * tempHeight - Utility.clamp(yDelta, 0f, scale * tempHeight);
				scale = Math.min(Utility.clamp(newWidth / tempWidth, minScale, 1f), Utility.clamp(newHeight / tempHeight, minScale, 1f));
				
				yOffset = lastBottom - t - padding.top - scale * tempHeight;
			} else if(xDelta >= 0f && yDelta <= 0f) {
				//Anchor the bottom and left
				final float lastLeft = padding.left + l + xOffset;
				final float lastBottom = padding.top + t + yOffset + scale * tempHeight;
				
				// Growth to the right is limited by the room between the fixed left edge and the
				// area's right bound.
				float farthestX = maxWidth;										//Max width
				float farthestY = lastBottom - t - padding.top;					//Max height 
				float rightBound = r - padding.right;
				float topBound = padding.top + t;
				if(lastLeft + farthestX > rightBound) farthestX = rightBound - lastLeft;
				if(lastBottom - farthestY < topBound) farthestY = lastBottom - topBound;
				if(farthestX / aspectRatio > farthestY) farthestX = farthestY * aspectRatio;
				else farthestY = farthestX / aspectRatio;
				
				float newWidth = Utility.clamp(scale * tempWidth + xDelta, scale * tempWidth, farthestX);
				float newHeight = Utility.clamp(scale * tempHeight - yDelta, scale * tempHeight, farthestY);
				scale = Math.max(Utility.clamp(newWidth / tempWidth, minScale, 1f), Utility.clamp(newHeight / tempHeight, minScale, 1f));
				
				yOffset = lastBottom - t - padding.top - scale * tempHeight;
			}
			break;
		case Left:
			// Mirror of Top on the horizontal axis: the right edge stays and yOffset shifts by
			// half the lost height.
			if(xDelta > 0f) {
				//Anchor the right
				final float lastScale = scale;
				final float lastRight = padding.left + l + xOffset + scale * tempWidth;
				
				float newWidth = scale * tempWidth - Utility.clamp(xDelta, 0f, scale * tempWidth);
				scale = Utility.clamp(newWidth / tempWidth, minScale, 1f);
				
				float scaleDY = lastScale * tempHeight - scale * tempHeight;
				xOffset = lastRight - l - padding.left - scale * tempWidth;
				yOffset = yOffset + scaleDY * 0.5f;
			} else if(xDelta < 0f) {
				//Anchor the right
				final float lastScale = scale;
				// The width the full height would allow, reduced to the room left of the fixed
				// right edge.
				final float farthestX = maxHeight * aspectRatio;			//Max width
				final float lastRight = padding.left + l + xOffset + scale * tempWidth;
				float leftBound = padding.left + l;
				float newFarthestX = farthestX;
				if(lastRight - farthestX < leftBound) newFarthestX = lastRight - leftBound;
				
				float newWidth = Utility.clamp(scale * tempWidth - xDelta, scale * tempWidth, newFarthestX);
				scale = Utility.clamp(newWidth / tempWidth, minScale, 1f);
				
				float scaleDY = scale * tempHeight - lastScale * tempHeight;
				xOffset = lastRight - l - padding.left - scale * tempWidth;
				yOffset = Utility.clamp(yOffset - scaleDY * 0.5f, 0f, maxHeight - scale * tempHeight);
			}
			break;
		case Right:
			// The left edge stays because xOffset is untouched; only the vertical position is
			// recentered.
			if(xDelta < 0f) {
				final float lastScale = scale;
				
				float newWidth = scale * tempWidth + Utility.clamp(xDelta, -1f * tempWidth * scale, 0f);
				scale = Utility.clamp(newWidth / tempWidth, minScale, 1f);
				
				float scaleDY = lastScale * tempHeight - scale * tempHeight;
				yOffset = yOffset + scaleDY * 0.5f;
			} else if(xDelta > 0f) {
				final float lastScale = scale;
				final float farthestX = maxHeight * aspectRatio;		//Max width
				final float lastLeft = padding.left + l + xOffset;
				float rightBound = r - padding.right;
				float newFarthestX = farthestX;
				if(lastLeft + farthestX > rightBound) newFarthestX = rightBound - lastLeft;
				
				float newWidth = Utility.clamp(scale * tempWidth + xDelta, scale * tempWidth, newFarthestX);
				scale = Utility.clamp(newWidth / tempWidth, minScale, 1f);
			
				float scaleDY = scale * tempHeight - lastScale * tempHeight;
				yOffset = Utility.clamp(yOffset - scaleDY * 0.5f, 0f, maxHeight - scale * tempHeight);
			}
			break;
		case BottomLeft:
			// Dragging right and up shrinks the frame. The top stays because yOffset is untouched,
			// and xOffset is recomputed to keep the right edge.
			if(xDelta >= 0f && yDelta <= 0f) {
				//Anchor the top and right
				final float lastRight = padding.left + l + xOffset + scale * tempWidth;
				
				float newWidth = scale * tempWidth - Utility.clamp(xDelta, 0f, scale * tempWidth);
				float newHeight = scale * tempHeight + Utility.clamp(yDelta, -1f * tempHeight * scale, 0f);
				scale = Math.min(Utility.clamp(newWidth / tempWidth, minScale, 1f), Utility.clamp(newHeight / tempHeight, minScale, 1f));
				
				xOffset = lastRight - l - padding.left - scale * tempWidth;
			} else if(xDelta <= 0f && yDelta >= 0f) {
				//Anchor the top and right
				final float lastRight = padding.left + l + xOffset + scale * tempWidth;
				final float lastTop = padding.top + t + yOffset;
				
				float farthestX = lastRight - l - padding.left;					//Max width
				float farthestY = maxHeight;									//Max height 
				float leftBound = padding.left + l;
				float bottomBound = b - padding.bottom;
				if(lastRight - farthestX < leftBound) farthestX = lastRight - leftBound;
				if(lastTop + farthestY > bottomBound) farthestY = bottomBound - lastTop;
				if(farthestX / aspectRatio > farthestY) farthestX = farthestY * aspectRatio;
				else farthestY = farthestX / aspectRatio;
				
				float newWidth = Utility.clamp(scale * tempWidth - xDelta, scale * tempWidth, farthestX);
				float newHeight = Utility.clamp(scale * tempHeight + yDelta, scale * tempHeight, farthestY);
				scale = Math.max(Utility.clamp(newWidth / tempWidth, minScale, 1f), Utility.clamp(newHeight / tempHeight, minScale, 1f));
				
				xOffset = lastRight - l - padding.left - scale * tempWidth;
			}
			break;
		case Bottom:
			// Mirror of Right on the vertical axis: the top stays and the frame recenters
			// horizontally.
			if(yDelta < 0f) {
				final float lastScale = scale;
				
				float newHeight = scale * tempHeight + Utility.clamp(yDelta, -1f * tempHeight * scale, 0f);
				scale = Utility.clamp(newHeight / tempHeight, minScale, 1f);
				
				float scaleDX = lastScale * tempWidth - scale * tempWidth;
				xOffset = xOffset + scaleDX * 0.5f;
			} else if(yDelta > 0f) {
				final float lastScale = scale;
				final float farthestY = maxWidth / aspectRatio;		//Max height
				final float lastTop = padding.top + t + yOffset;
				float bottomBound = b - padding.bottom;
				float newFarthestY = farthestY;
				if(lastTop + farthestY > bottomBound) newFarthestY = bottomBound - lastTop;
				
				float newHeight = Utility.clamp(scale * tempHeight + yDelta, scale * tempHeight, newFarthestY);
				scale = Utility.clamp(newHeight / tempHeight, minScale, 1f);
				
				float scaleDX = scale * tempWidth - lastScale * tempWidth;
				xOffset = Utility.clamp(xOffset - scaleDX * 0.5f, 0f, maxWidth - scale * tempWidth);
			}
			break;
		case BottomRight:
			// Both offsets stay, so the top-left corner is fixed and only the size changes.
			if(xDelta <= 0f && yDelta <= 0f) {
				float newWidth = scale * tempWidth + Utility.clamp(xDelta, -1f * tempWidth * scale, 0f);
				float newHeight = scale * tempHeight + Utility.clamp(yDelta, -1f * tempHeight * scale, 0f);
				scale = Math.min(Utility.clamp(newWidth / tempWidth, minScale, 1f), Utility.clamp(newHeight / tempHeight, minScale, 1f));
			} else if(xDelta >= 0f && yDelta >= 0f) {
				final float lastLeft = padding.left + l + xOffset;
				final float lastTop = padding.top + t + yOffset;
				
				float farthestX = maxWidth; 									//Max width
				float farthestY = maxHeight;									//Max height
				float rightBound = r - padding.right;
				float bottomBound = b - padding.bottom;
				if(lastLeft + farthestX > rightBound) farthestX = rightBound - lastLeft;
				if(lastTop + farthestY > bottomBound) farthestY = bottomBound - lastTop;
				if(farthestX / aspectRatio > farthestY) farthestX = farthestY * aspectRatio; 			
				else farthestY = farthestX / aspectRatio; 
				
				float newWidth = Utility.clamp(scale * tempWidth + xDelta, scale * tempWidth, farthestX);
				float newHeight = Utility.clamp(scale * tempHeight + yDelta, scale * tempHeight, farthestY);
				scale = Math.max(Utility.clamp(newWidth / tempWidth, minScale, 1f), Utility.clamp(newHeight / tempHeight, minScale, 1f));
			}
			break;
		}	
		// Clearing here makes each increment count once, even when layout runs for other reasons.
		xDelta = 0f;
		yDelta = 0f;
		
		//Convert all offsets to full int for the frame
		int newLeft =(int)(l + xOffset);
		int newTop = (int)(t + yOffset);
		int newRight = (int)(l + xOffset + tempWidth * scale + padding.left + padding.right);
		int newBottom = (int)(t + yOffset + tempHeight * scale + padding.top + padding.bottom);
		
		//Set new locations
		return super.setFrame(newLeft, newTop, newRight, newBottom);
	}
}
