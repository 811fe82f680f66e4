/*
 * Holds up to 15 sound IDs for one batch and is reused through an object pool. Pool.reserve
 * empties each queue before handing it out, so a reused queue carries no old entries.
 */
package valrarix.canabalt.engine;

class PlayQueue extends ObjectPool.Poolable {
	public static class Pool extends ObjectPool<PlayQueue> {
		public Pool(int size) {
			super(size);
		}

		@Override protected PlayQueue createObject() {
			return new PlayQueue();
		}

		@Override public synchronized PlayQueue reserve() {
			PlayQueue q = super.reserve();
			q.reset();
			return q;
		}

		@Override public synchronized void recycle(Poolable instance) {
			super.recycle(instance);
		}
	}

	public PlayQueue() {
		soundIDs = new int[capacity];
		count = 0;
	}

	public void add(int soundID) {
		// IDs added past 15 are dropped without notice.
		if (count < capacity) {
			soundIDs[count] = soundID;
			++count;
		}
	}

	public int get(int index) {
		// Not checked against count; callers must stay below getCount().
		return soundIDs[index];
	}

	public int getCount() {
		return count;
	}

	public void reset() {
		count = 0;
	}

	public boolean isEmpty() {
		return 0 == count;
	}

	private final int[] soundIDs;
	private int count;

	private static final int capacity = 15;
}
