/*
 * Fixed-size pool chaining its objects into a free list through Poolable.nextAvailable; reserve
 * pops the head and recycle pushes onto it, both synchronized on the pool.
 */
package valrarix.canabalt.engine;

public abstract class ObjectPool<Type extends ObjectPool.Poolable>
{
	private final Poolable objects[];
	private Poolable firstAvailable;
	
	
	
	
	public static class Poolable
	{
		private ObjectPool<?> pool;
		private Poolable nextAvailable;
		
		
		public void recycle()
		{
			pool.recycle(this);
		}
	}
	
	/**
	 * createObject runs inside this superclass constructor, before subclass fields are
	 * initialised.
	 */
	public ObjectPool(int n)
	{
		objects = new Poolable[n];
		
		for(int i = 0; i < n; ++i)
		{
			objects[i] = createObject();
			objects[i].pool = this;
			
			if(i > 0) objects[i-1].nextAvailable = objects[i];
		}
		
		firstAvailable = objects[0];
	}
	
	public synchronized Type reserve()
	{
		if(null == firstAvailable) throw new RuntimeException(this.getClass().getName() + " overflow!");

		@SuppressWarnings("unchecked")
		Type assigned = (Type)firstAvailable;
		
		firstAvailable = firstAvailable.nextAvailable;
		
		return assigned;
	}
	
	public synchronized void recycle(Poolable object)
	{
		object.nextAvailable = firstAvailable;
		firstAvailable = object;
	}
	
	protected abstract Type createObject();
}
