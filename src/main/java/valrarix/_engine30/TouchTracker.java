package valrarix._engine30;

import android.view.MotionEvent;

/**
 * Turns raw pointer events into a queue of points. Long moves are filled in with evenly spaced
 * points.
 */
public class TouchTracker 
{
	public static final int touchCountMax = 10;
	/**
	 * Every tracker adds its points to this single shared queue.
	 */
	public final List points = new List();
	
	private float threshold;
	
	public final Tracker[] trackers = new Tracker[touchCountMax];
	
	/** @param threshold <p>The maximum distance to allow between Touch points.</p>
	 * <p>If a Touch Move event goes past the threshold distance, 
	 * "interpolated" points will be added between the previous
	 * and the new position.</p>
	 */
	public TouchTracker(float threshold)
	{
		setThreshold(threshold);
		
		for (int i = 0; i < trackers.length; i++)
			trackers[i] = new Tracker();
	}
	
	public void put(int index, int action, float x, float y)
	{
		// Pointer indices at or above touchCountMax are ignored.
		if (index < touchCountMax)
			trackers[index].put(action, x, y);
	}
	
	/** Sets the maximum distance to allow between Touch points. */
	public void setThreshold(float threshold)
	{
		this.threshold = threshold;
	}
	
	public class Tracker
	{
		private TouchTracker touchTracker = TouchTracker.this;
		
		private boolean active = false;
		private final Vector3 position;
		
		public Tracker()
		{
			active = false;
			position = new Vector3();
		}
		
		public boolean isActive()
		{
			return active;
		}
		
		public void getPosition(Vector3 out)
		{
			out.set(position);
		}
		
		public void put(int action, float x, float y)
		{
			if (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_POINTER_UP == action)
			{
				active = false;
			}
			else if (MotionEvent.ACTION_MOVE == action || MotionEvent.ACTION_DOWN == action || MotionEvent.ACTION_POINTER_DOWN == action)
			{
				// we're down, add a touch point
				if (active == true && touchTracker.threshold > 0)
				{
					// we're still down, check if we need to interpolate (split) it up before adding it!
					float distance = Vector3.magnitude(x - position.x, y - position.y, 0);
					if ((distance > touchTracker.threshold))
					{
						float currentX = position.x;
						float currentY = position.y;
						
						// make new normalized direction towards the point
						position.set(x - position.x, y - position.y, 0);
						position.normalize();
						
						// setup interation for interpolation
						int count = (int)(((float)distance / (float)touchTracker.threshold) + 0.5f);
						
						// shorten direction to 1/(count+1) of the total distance
						position.multiply(((float)(distance / ((float)(count+1)))));
						for (int j = 0; j < count; j++)
						{
							currentX += position.x;
							currentY += position.y;
							touchTracker.points.addVector(currentX, currentY, 0);
						}
					}
				}
				
				// add where new reference point is 
				position.set(x, y, 0);
				touchTracker.points.addVector(x, y, 0);
				active = true;
			}
		}
	}

	public static class List
	{
		/**
		 * Ring buffer of 60 slots. One slot always stays empty so that full (tail one behind head)
		 * can be told apart from empty (head == tail), so it holds at most 59 points.
		 */
		private final Vector3[] vectors;
		private int tail;
		private int head;
		
		public List()
		{
			vectors = new Vector3[60];
			for (int i = 0; i < 60; i++)
				vectors[i] = new Vector3();
			
			// init head/tail in the start position
			tail = 0;
			head = 0;
		}
		
		public synchronized Vector3 get()
		{
			Vector3 result = null;
			
			if (isEmpty() == false)
			{
				// Returns the stored Vector3 itself, not a copy, and a later addVector()
				// overwrites it once the ring wraps.
				result = vectors[head];
				head = nextIndex(head);
			}
			
			return result;
		}
		
		public synchronized Vector3 peek()
		{
			Vector3 result = null;
			
			if (isEmpty() == false)
			{
				result = vectors[head];
			}
			
			return result;
		}
		
		public boolean isFull()
		{
			return ((tail + 1) % 60) == head; 
		}
		
		public boolean isEmpty()
		{
			return head == tail;
		}
		
		private static int nextIndex(int index)
		{
			index++;
			if (index >= 60)
				return 0;
			else
				return index;
		}
		
		private synchronized void addVector(float x, float y, float z)
		{
			// Points are dropped when the ring is full.
			if (isFull() == false)
			{
				vectors[tail].set(x, y, z);
				tail = nextIndex(tail);
			}
		}
	}
}
