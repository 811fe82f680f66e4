/*
 * Turns two-finger touch sequences into zoom-in and zoom-out callbacks. onTouchEvent runs a
 * two-state machine: when a second pointer goes down, zooming starts and the distance between the
 * first two pointers is recorded as a fraction of the surface diagonal. Each move while zooming
 * compares the new span with the previous one and reports the change to the listener.
 * updateSurfaceDimensions needs a positive size first; until then spans stay zero and no callback
 * fires.
 */
package valrarix._engine30;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.MotionEvent;

public class ZoomGestureDetector
{
	//-----------------------------------------------------------------------------------------------
	//INNER CLASSES
	//-----------------------------------------------------------------------------------------------
	public interface ZoomListener
	{
		public void onZoomIn(float zoomDistance);
		public void onZoomOut(float zoomDistance);
	}
	
	//-----------------------------------------------------------------------------------------------
	//MEMBER VARIABLES
	//-----------------------------------------------------------------------------------------------
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;
	/**
	 * Pixel length of the surface diagonal, used to scale pointer distances; zero until dimensions
	 * are set.
	 */
	private float surfaceDiagonal = 0.0f;
	/**
	 * Normalized span from the previous event, the baseline for the next move's delta.
	 */
	private float lastSpan = 0.0f;
	private boolean zooming = false;
	private ZoomListener zoomListener = null;
	
	//-----------------------------------------------------------------------------------------------
	//CONSTRUCTOR
	//-----------------------------------------------------------------------------------------------
	public ZoomGestureDetector()
	{
		zoomListener = null;
	}
	
	public ZoomGestureDetector(ZoomListener listener)
	{
		setZoomListener(listener);
	}
	
	//-----------------------------------------------------------------------------------------------
	public void setZoomListener(ZoomListener listener)
	{
		zoomListener = listener;
	}
	
	//-----------------------------------------------------------------------------------------------
	public void updateSurfaceDimensions(int width, int height)
	{
		// Negative sizes clamp to zero; for example 300 by 400 gives a diagonal of 500.
		surfaceWidth = Math.max(width, 0);
		surfaceHeight = Math.max(height, 0);
		surfaceDiagonal = 
			(float)Math.sqrt(surfaceWidth*surfaceWidth + surfaceHeight*surfaceHeight);
	}
	
	//-----------------------------------------------------------------------------------------------
	public boolean isZooming()
	{
		return zooming;
	}
	
	//-----------------------------------------------------------------------------------------------
	@SuppressLint("NewApi")
	public boolean onTouchEvent(MotionEvent event)
	{
		// Starts true, so actions not matched while zooming, such as a third finger going down,
		// are still consumed.
		boolean consumeEvent = true;
		
		if (!zooming)
		{
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:
				consumeEvent = true;
				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				zooming = true;
				lastSpan = getNormalizedSpan(event);
				consumeEvent = true;
				break;
				
			default:
				// While idle, actions other than down events return false so the caller can handle
				// them.
				consumeEvent = false;
				break;
			}
		}
		else
		{
			switch (event.getAction() & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_POINTER_UP:
				int sdkVersion = Build.VERSION.SDK_INT;
				// For a pointer-up action, the index of the lifted pointer sits in the high bits
				// of the action value, so it is shifted down and masked.
				int upFingerIndex = 
					(event.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT) & 0xff;
				
				//Zooming ends once one of the first two pointers is lifted.
				if (upFingerIndex < 2)
					zooming = false;
				consumeEvent = true;
				break;
				
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				zooming = false;
				consumeEvent = true;
				break;
				
			case MotionEvent.ACTION_MOVE:
				float currentSpan = getNormalizedSpan(event);
				// Example: last span 0.20 and current 0.15 calls onZoomOut(0.05).
				if (currentSpan < lastSpan)
				{
					if (zoomListener != null)
						zoomListener.onZoomOut(lastSpan - currentSpan);
				}
				else if (currentSpan > lastSpan)
				{
					if (zoomListener != null)
						zoomListener.onZoomIn(currentSpan - lastSpan);
				}
				// Stored after every move, so each callback carries only the change since the
				// previous event.
				lastSpan = currentSpan;
				consumeEvent = true;
				break;
			}
		}
		
		return consumeEvent;
	}
	
	//-----------------------------------------------------------------------------------------------
	//MEMBER FUNCTIONS
	//-----------------------------------------------------------------------------------------------
	private float getNormalizedSpan(MotionEvent event)
	{
		// Reads pointers 0 and 1, which exist once a second pointer has gone down.
		float xDiff = event.getX(0) - event.getX(1);
		float yDiff = event.getY(0) - event.getY(1);
		
		float span = 0.0f;
		// Avoids dividing by zero before updateSurfaceDimensions has been given a positive size.
		if (surfaceDiagonal > 0)
			span = (float)Math.sqrt(xDiff*xDiff + yDiff*yDiff) / surfaceDiagonal;
		
		return span;
	}
}
