package valrarix._engine30;

import java.lang.reflect.Array;

/**
 * <p><b>Description:</b><br/>
 * A manager class for Things.  Use it to create a group of Things registered according to rendering
 * requirements.
 * </p>
 */
public class ThingManager
{
	/** Internal storage for known Thing objects being managed. */
	protected volatile Thing[] thingList = null;
	
	
	// PRIVATE VARIABLES
	private int usedLength = 0;		// How many items are actually being used (caches count size for better loop performance) 

	// PROTECTED VARIABLES
	protected BaseRenderer renderer = null;
	
	
	// VARIABLES REUSED IN FUNCTIONS (optimization)
	private final Matrix4 visibilityMatrix = new Matrix4();
	
	
	/**
	 * Constructor.  Uses default sized array.
	 */
	public ThingManager()
	{
		// The array never grows. 64 is the default capacity, and add() returns false once every
		// slot is filled.
		thingList = new Thing[64];
	}
	
	/**
	 * Constructor.
	 */
	public ThingManager(int maxThings) 
	{
		// maxThings fixes the capacity for the life of this manager.
		thingList = new Thing[maxThings];
	}
		
	
	// -------------------------------------------------------------------------
	
	/** Interface for the perform operations. Allows you to extend this class and use it for
	 * any generic task you need. Return "true" to stop iterating, or
	 * "false" to continue on.
	 */
	public static interface CustomOperation<T extends Thing>
	{
		/**
		 * Returning true stops the iteration at this Thing. Returning false moves on to the next
		 * match.
		 */
		abstract boolean operate(T obj);
	}
	
	/** Returns the nearest Thing within range of the location provided. If more than one is equally near, it will return just the first. */
	public Thing nearest(float x, float y, float z, float range)
	{
		return this.nearest(x, y, z, range, null);
	}
	
	/** Returns the nearest Thing within range of the location provided by filtering by Targetname. */
	public Thing nearest(float x, float y, float z, float range, String targetname)
	{
		// range is narrowed to each closer hit, so only a Thing found later that is strictly
		// nearer replaces the result. Among equal distances the lowest index wins.
		Thing result = null;
		int i = 0;
		
		while (i < usedLength)
		{
			if (thingList[i] != null && thingList[i].isDeleted() == false)
			{
				if (targetname == null || (thingList[i].targetName != null && thingList[i].targetName.contentEquals(targetname)))
				{
					float dist = thingList[i].origin.distanceTo(x, y, z);
					if (dist < range)
					{
						result = thingList[i];
						range = dist;
					}
				}
			}
			i++;
		}
		
		return result;
	}
	
	/** Clears the current list of Things, calling onDelete() on each of them. Always returns false. */
	public synchronized boolean clear() 
	{
		// Walks the whole array, not just up to usedLength, so every slot is cleared.
		for (int i = 0; i < thingList.length; i++)
		{
			if (thingList[i] != null)
				thingList[i].onDelete();

			thingList[i] = null;
		}
		
		usedLength = 0;
		
		return false;
	}
	
	/**
	 * usedLength is one past the highest occupied slot, and every scan stops there. Null slots
	 * below it are allowed.
	 */
	private synchronized void updateUsedLength()
	{
		// Starting at -1 makes an empty array give usedLength 0. If only slot 5 is occupied, the
		// result is 6.
		int i = -1;
		int j = 0;

		while (j < thingList.length)
		{
			if (thingList[j] != null)
				i =j;
			j++;
		}
		usedLength = i+1;
	}
	
	/** Clears the Things matching the provided targetName, calling onDelete() on each of them. Always returns false. */
	public synchronized boolean clearByTargetname(String targetname) 
	{
		for (int i = 0; i < thingList.length; i++)
		{
			Thing tempObj = thingList[i];
			if (tempObj != null && tempObj.targetName != null)
			{
				// Things with a null targetName never match and are kept.
				if (tempObj.targetName == targetname || tempObj.targetName.contentEquals(targetname))
				{
					tempObj.onDelete();
					thingList[i] = null;
				}
			}
		}

		// A removed Thing may have held the last used slot, so the end is found again.
		updateUsedLength();
		
		return false;
	}

	/** Clears the Things of the provided type, calling onDelete() on each of them. Always returns false. */
	public synchronized <T extends Thing> boolean clearByType(Class<T> thingType) 
	{
		for (int i = 0; i < thingList.length; i++)
		{
			Thing tempObj = thingList[i];
			if (tempObj != null)
			{
				if (thingType.isInstance(tempObj))
				{
					tempObj.onDelete();
					thingList[i] = null;
				}
			}
		}

		updateUsedLength();
		
		return false;
	}
	
	/** Returns the number of objects being managed. */
	public synchronized int count()
	{
		// Deleted Things that update() has not removed yet are not counted, so this can be lower
		// than the occupied slots.
		int i = 0;
		int j = 0;
		while (i < usedLength)
		{
			if (thingList[i] != null && thingList[i].isDeleted() == false)
				j++;
			
			i++;
		}
		return j;
	}
	
	/** Returns the max of Things this manager can handle. */
	public synchronized int max()
	{
		return thingList.length;
	}

	/** Returns the number of objects that matched on Targetname. */
	public synchronized int countByTargetname(String targetname)
	{
		int i = 0;
		int j = 0;
		while (i < usedLength)
		{
			Thing tempObj = thingList[i];
			if (tempObj != null && tempObj.targetName != null)
			{
				if (tempObj.isDeleted() == false)
					if (tempObj.targetName.contentEquals(targetname))
						j++;
			}
			i++;
		}
		
		return j;
	}

	/** Returns the number of objects that matched by Type. */
	public synchronized <T extends Thing> int countByType(Class<T> thingType)
	{
		int i = 0;
		int j = 0;
		while (i < usedLength)
		{
			Thing tempObj = thingList[i];
			if (tempObj != null && tempObj.isDeleted() == false)
				if (thingType.isInstance(tempObj))
					j++;
			
			i++;
		}
		
		return j;
	}
	
	/** Returns a list of Things by Type. Note: this is not the actual list, changes to the returned list will not display at all. */
	@SuppressWarnings("unchecked")
	public synchronized <T extends Thing> T[] getByType(Class<T> thingType) 
	{
		// Array.newInstance builds an array of thingType itself, so the unchecked cast holds. The
		// count and the fill both run under this lock, so the size still matches when the array is
		// filled.
		T[] result = (T[])Array.newInstance(thingType, countByType(thingType));
		getByType(result, thingType);
		return result;
	}
	
	/** Fills the array provided with Things by Type. Unused entries are set to null; if the array is too small, a warning is logged. */
	public synchronized <T extends Thing> void getByType(T[] result, Class<T> thingType) 
	{
		int j = 0;
		int i = 0;
		
		while (i < usedLength)
		{
			Thing tempObj = thingList[i];
			if (tempObj != null && tempObj.isDeleted() == false)
			{
				if (thingType.isInstance(tempObj))
				{
					// Matches beyond the array's length are dropped, and only the first overflow
					// is logged.
					if (j < result.length)
					{
						result[j] = thingType.cast(tempObj);
						j++;
					}
					else
					{
						SysLog.writeV("WARNING: too many Things found for the provided list!");
						break;
					}
				}
			}
			i++;
		}

		// Leftover slots are nulled so entries from an earlier fill of the same array do not
		// linger.
		while (j < result.length)
		{
			result[j] = null;
			j++;
		}
	}
	
	/** Fills the array provided with Things matching the targetname. Unused entries are set to null; if the array is too small, a warning is logged. */
	public synchronized void getByTargetname(Thing[] result, String targetname) 
	{
		int j = 0;
		int i = 0;
		
		while (i < usedLength)
		{
			Thing tempObj = thingList[i];
			if (tempObj != null && tempObj.targetName != null && tempObj.isDeleted() == false)
			{
				if (tempObj.targetName == targetname || tempObj.targetName.contentEquals(targetname))
				{
					if (j < result.length)
					{
						result[j] = tempObj;
						j++;
					}
					else
					{
						SysLog.writeV("WARNING: too many Things found for the provided list!");
						break;
					}
				}
			}
			i++;
		}

		while (j < result.length)
		{
			result[j] = null;
			j++;
		}
	}
	
	/** Returns a list of Things matching the targetname. Note: this is not the actual list, changes to the returned list will not display at all. */
	public synchronized Thing[] getByTargetname(String targetname) 
	{
		Thing[] result = new Thing[countByTargetname(targetname)];
		getByTargetname(result, targetname);
		return result;
	}
	
	/** Retrieves the Thing at the index provided.  If no Thing exists at that location, then <i>null</i> is returned. */
	public synchronized Thing getByIndex(int i)
	{
		Thing result = null;
		
		// Returns a slot as it is, so this can be null or a deleted Thing that has not been
		// removed yet.
		if (i >= 0 && i < usedLength)
			result = thingList[i];
		
		return result;
	}
	
	/** Returns the first matched Thing by matching the targetname. Returns <i>null</i> if no matches were found. */
	public synchronized Thing getFirstByTargetname(String targetname) 
	{
		Thing result = null;
		int i = 0;
		
		while (i < usedLength)
		{
			Thing tempObj = thingList[i];
			if (tempObj != null && tempObj.targetName != null)
			{
				if (tempObj.isDeleted() == false)
					if (tempObj.targetName == targetname || tempObj.targetName.contentEquals(targetname))
						return tempObj;
			}
			i++;
		}
		
		return result;
	}
	
	/** Returns the first matched Thing by matching the class type. Returns <i>null</i> if no matches were found. */
	public synchronized <T extends Thing> T getFirstByType(Class<T> thingType) 
	{
		T result = null;
		int i = 0;
		
		while (i < usedLength)
		{
			Thing tempObj = (Thing)thingList[i];
			if (tempObj != null && tempObj.isDeleted() == false)
			{
				if (thingType.isInstance(tempObj))
				{
					result = thingType.cast(tempObj);
					break;
				}
			}
			i++;
		}
		
		return result;
	}
	
	/** Returns the first Thing that matches the targetname (Things without a targetname match too) AND is within the distance provided from the XYZ coordinates. Useful for figuring out if there are other objects around some point to check for collisions. Provide a Thing to exclude it from the results if you don't want to check against it. Returns <i>null</i> if no matches were found. */
	public synchronized Thing getFirstByPosition(float x, float y, float z, float range, String targetname, Thing guyToIgnore)
	{
		Thing result = null;
		int i = 0;
		
		while (i < usedLength)
		{
			Thing tempObj = thingList[i];
			if (tempObj != null && tempObj.isDeleted() == false)
			{
				// A Thing with no targetName passes any targetname filter.
				if (targetname == null || tempObj.targetName == null || tempObj.targetName.contentEquals(targetname))
				{
					if (guyToIgnore == null || guyToIgnore != tempObj)
					{
						float dist = tempObj.origin.distanceTo(x, y, z);
						if (dist < range)
							return tempObj;
					}
				}
			}
			i++;
		}
		
		return result;		
	}
	
	/** Returns the first Thing that matches the class type provided AND is within the distance provided from the XYZ coordinates. Useful for figuring out if there are other objects around some point to check for collisions. Provide a Thing to exclude it from the results if you don't want to check against it. Returns <i>null</i> if no matches were found. */
	public synchronized <T extends Thing> Thing getFirstByPosition(float x, float y, float z, float range, Class<T> thingType, Thing guyToIgnore)
	{
		Thing result = null;
		int i = 0;
		
		while (i < usedLength)
		{
			Thing tempObj = thingList[i];
			if (tempObj != null && tempObj.isDeleted() == false)
			{
				// A null thingType matches every Thing.
				if (thingType == null || thingType.isInstance(tempObj))
				{
					if (guyToIgnore == null || guyToIgnore != tempObj)
					{
						float dist = tempObj.origin.distanceTo(x, y, z);
						// The distance must be strictly below range, so a range of 0 never
						// matches.
						if (dist < range)
							return tempObj;
					}
				}
			}
			i++;
		}
		
		return result;		
	}
	
	/** Goes through the entire list and on each Thing, do whatever the provided CustomOperation wants to do. If the operation returns true, then iteration stops. */
	public synchronized void performOperation(CustomOperation<Thing> action)
	{
		// The action runs while this manager's lock is held.
		if (action != null)
		{
			int i = 0;
			while (i < usedLength)
			{
				Thing tempObj = thingList[i];
				if (tempObj != null && tempObj.isDeleted() == false)
					if (action.operate(tempObj) == true)
						return;
				i++;	
			}
		}
	}
	
	/** Goes through the entire list and on all matching this targetname, do whatever the provided CustomOperation wants to do. If the operation returns true, then iteration stops. */
	public synchronized void performOperationByTargetname(String targetname, CustomOperation<Thing> action)
	{
		if (action != null)
		{
			int i = 0;
			while (i < usedLength)
			{
				Thing tempObj = thingList[i];
				if (tempObj != null && tempObj.targetName != null && tempObj.isDeleted() == false)
					if (tempObj.targetName == targetname || tempObj.targetName.contentEquals(targetname))
						if (action.operate(tempObj) == true)
							return;
				i++;	
			}
		}
	}
	
	/** Goes through the entire list and on all matching this class type, do whatever the provided CustomOperation wants to do. If the operation returns true, then iteration stops. */
	public synchronized <T extends Thing> void performOperationByType(Class<T> type, CustomOperation<T> action)
	{
		if (action != null)
		{
			int i = 0;
			while (i < usedLength)
			{
				Thing tempObj = thingList[i];
				if (tempObj != null && tempObj.isDeleted() == false)
					if (type.isInstance(tempObj))
						if (action.operate(type.cast(tempObj)) == true)
							return;
				i++;	
			}
		}
	}
	
	/** Adds a Thing into handling.
	 * @return Returns <i>true</i> if the object was added and <i>false</i> if there is not enough space for this Thing. */
	public synchronized boolean add(Thing thing)
	{
		boolean result = false;
		
		int i = 0;
		// The first free slot is reused, so holes left by removals fill before the used range
		// grows.
		while (i < thingList.length)
		{
			if (thingList[i] == null)
			{
				thingList[i] = thing;
				// owner is set only when a slot is found.
				thing.owner = this;
				
				// usedLength only grows when the slot lies at or past the current end.
				if (i >= usedLength)
				{
					usedLength = i+1;
					if (usedLength > thingList.length)
						usedLength = thingList.length;
				}
				
				result = true;
				break;
			}
			i++;
		}
		
		if (result == false)
			SysLog.writeD("ERROR: thingManager out of space!");

		return result;
	}
	
	// -------------------------------------------------------------------------
	// Touch
	
	public void setRenderer(BaseRenderer renderer)
	{
		this.renderer = renderer;
	}
	
	public BaseRenderer getRenderer()
	{
		return this.renderer;
	}
	
	/** When a touch occurs, convert the rawx,rawy into normalized device coordinates to forward on to touchables. */
	public boolean checkTouch(float rawx, float rawy, int width, int height, int touchID)
	{
		return checkTouch(rawx, rawy, width, height, touchID, true);
	}
	
	/** When a touch occurs, convert the rawx,rawy into normalized device coordinates and send it on to all Things so they can react. */
	public boolean checkTouch(float rawx, float rawy, int width, int height, int touchID, boolean eventTouch)
	{
		float x = Utility.normalizeTouchX(rawx, width);
		float y = Utility.normalizeTouchY(rawy, height);
		boolean result = false;

		// Every Thing receives the touch, including ones flagged deleted that are not yet removed.
		// The bitwise | does not short-circuit, so later Things are still called after one returns
		// true.
		for (int i = 0; i < usedLength; i++)
		{
			Thing tempObj = thingList[i];
			
			// The last argument is the aspect ratio. For 1920 by 1080 it is 1.777...
			result = tempObj != null ? result | tempObj.checkTouch(x, y, (float)width/(float)height, eventTouch, touchID) : result;
		}

		return result;
	}

	// --------------------------------------------------------------------------
	// Update/Render
	
	/** Updates the visibilty for all objects, in preparation for call to updateIfVisible() or renderIfVisible().
	 * @param matCamera Current camera view matrix.
	 * @param matProject Current camera projection matrix. */
	public synchronized void updateVisibility(Matrix4 matCamera, Matrix4 matProject)
	{
		// Projection is multiplied by camera into a reused matrix, so nothing is allocated each
		// frame.
		Matrix4.matrixMultiply(visibilityMatrix, matProject, matCamera);
		
		for (int i = 0; i < usedLength; i++) 
		{
			Thing newObj = thingList[i];
			if (newObj != null)
				newObj.checkVisibility(visibilityMatrix);
		}
	}
	
	/** Updates all the objects and removes deleted ones.
	 * @param timeDelta Time elapsed since last iteration. */
	public synchronized void update(float timeDelta)
	{
		update(timeDelta, false);
	}
	
	/** Updates all the objects (only the visible ones if checkVisibility is true) and removes deleted ones.  When checking visibility, updateVisibility() should be invoked beforehand.
	 * @param timeDelta Time elapsed since last iteration. */
	public synchronized void update(float timeDelta, boolean checkVisibility)
	{
		for (int i = 0; i < usedLength; i++) 
		{
			Thing newObj = thingList[i];
			
			if (newObj != null)
			{
				// Deleted Things get onDelete() and lose their slot here.
				if (newObj.isDeleted() == true)
				{
					newObj.onDelete();
					thingList[i] = null;

					// usedLength shrinks by one only when the freed slot is the last one. Holes
					// lower down stay until add() reuses them.
					if (usedLength == i+1)
						usedLength--;
				}
				else
				{
					if (checkVisibility == true)
						newObj.updateIfVisible(timeDelta);
					else
						newObj.update(timeDelta);
				}
			}
		}
	}
	
	/** Draws all the visible objects. Prior to this call, updateVisibility() should be invoked. */
	public synchronized void render(RenderManager renderManager)
	{
		// Relies on checkVisibility() from updateVisibility() having run first.
		for (int i = 0; i < usedLength; i++) 
		{
			Thing newObj = thingList[i];
			
			if (newObj != null)
				newObj.renderIfVisible(renderManager);
		}
	}
	
	/** Reloads objects for when the context dies. Should be called in the onSurfaceCreated method of your renderer to reload the context that Android destroyed when you were paused. */
	public void reload(RenderManager renderManager) 
	{
		for (int i = 0; i < usedLength; i++)
		{
			Thing tempObj = thingList[i];
			if (tempObj != null)
				tempObj.reload(renderManager);
		}
	}
	
	/** Sorts the managed Things with the provided comparison. After every swap the scan starts over. */
	public void sort(CustomSort customSort)
	{
		for (int i = 0; i < usedLength; i++)
		{
			if (thingList[i] != null)
			{
				Thing current = thingList[i];
				
				// find the first later Thing that should be swapped with the current one
				int j = i + 1;
				// compare(later, current) returning true moves the later Thing into slot i. With
				// CustomSortByY, higher y ends up earlier. Null slots are never moved.
				while (j < usedLength && (thingList[j] == null || customSort.compare(thingList[j], current) == false))
					j++;
				
				// After a swap the scan starts over from the front. Without that, order already
				// passed could be broken by the swap.
				if (j < usedLength)
				{
					thingList[i] = thingList[j];
					thingList[j] = current;
					i = -1;
				}
			}
		}
	}
	
	/** Returns true if lhs should be swapped with rhs. */
	public static interface CustomSort { boolean compare(Thing lhs, Thing rhs); }
	
	/** A sorting routing that sorts by highest Y value on top. */
	public static class CustomSortByY implements CustomSort
	{
		public boolean compare(Thing lhs, Thing rhs) 
		{
			return lhs.origin.y > rhs.origin.y;
		}
	}
	
	/** A sorting routing that sorts by lowest Y value on top. */
	public static class CustomReverseSortByY implements CustomSort
	{
		public boolean compare(Thing lhs, Thing rhs) 
		{
			return lhs.origin.y < rhs.origin.y;
		}
	}
	
	/** Sorts the items by their distance to the camera. */
	public static class CustomSortByCamera implements CustomSort
	{
		private Camera camera = null;
		
		/** The reference point you want the distances calculated against. */
		public void setCamera(Camera camera)
		{
			this.camera = camera;
		}
		
		public boolean compare(Thing lhs, Thing rhs) 
		{
			boolean result = false;
			
			// With no camera set this never swaps, so the order stays as it is.
			if (camera != null)
			{
				Vector3 location = camera.getPosition();
				if (Vector3.distanceBetween(lhs.origin, location) > Vector3.distanceBetween(rhs.origin, location))
					result = true;
			}
			
			return result;
		}
	}
}
