/*
 * Pool of Dove sprites sized for the largest flock, 11 + 4 × 11 = 55. reset picks how many are
 * active and scatters them across a building's top above any sign; trigger launches all active
 * doves at once.
 */
package valrarix.canabalt;

import valrarix._engine30.GlobalRand;
import valrarix._engine30.Vector3;

public class DoveGroup extends SpriteGroup<Dove>
{
	private static final int dovesCountMaxBase = 11;
	private static final int dovesCountMaxScale = 4;
	private static final int dovesCountMax = dovesCountMaxBase + dovesCountMaxScale * dovesCountMaxBase;
	
	public DoveGroup()
	{
		super(Dove.class, dovesCountMax);
		for (int ii = 0; ii < objects.length; ++ii)
		{
			Dove dove = new Dove();
			objects[ii] = dove;
		}
	}
	
	
	public void reset(Vector3 buildingPosition, Vector3 buildingSize, float signHeight)
	{
		position.set(buildingPosition);
		size.set(buildingSize);
		
		float bias;
		if (GameType.INVISIBLE == CanabaltGlobal.gameType)
		{
			bias = GlobalRand.floatRange(0.65f, 1.0f);
		}
		else
		{
			bias = GlobalRand.floatRange(0.0f, 1.0f);
		}
		// The product is truncated before multiplying by 11, so counts come in steps of 11, e.g.
		// bias 0.65 gives (int)3.6 = 3, so 33 doves.
		objectsCountActive = (int)((1 + bias * dovesCountMaxScale)) * dovesCountMaxBase;
		
		for (int ii = 0; ii < objectsCountActive; ++ii)
		{
			Dove dove = objects[ii];
			
			// x stays at least 10 short of the right edge, and y lifts the dove by its height plus
			// the sign height.
			dove.position.x = position.x + GlobalRand.floatRange(0, size.x - 10);
			dove.position.y = position.y - dove.size.y - signHeight;
			dove.position.z = position.z + GlobalRand.floatRange(4, 28);
			
			dove.reset(position.x);
		}
	}
	
	public void trigger()
	{
		for (int ii = 0; ii < objectsCountActive; ++ii)
		{
			Dove dove = objects[ii];
			dove.trigger();
		}
	}
}
