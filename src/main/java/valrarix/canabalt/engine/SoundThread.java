/*
 * Plays batches of sound IDs on a thread of its own. Other threads pass PlayQueues to submit,
 * which stores them in a four-slot ring guarded by queueLock and wakes the thread. run takes the
 * queues one at a time, plays each ID on a SoundPool under playerLock and then recycles the queue.
 * The IDs of started streams go into a ring so that stopSounds can stop recent ones; pause, resume
 * and stop share playerLock with playback.
 */
package valrarix.canabalt.engine;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

/*
 * Sound playback thread: play queues submitted from other threads are played here.
 */
class SoundThread extends Thread {
    private final Object playerLock;
    private final SoundPool player;
    /**
     * Holds the stream IDs of the most recent plays; streamsIndex wraps, so the oldest ID is
     * overwritten first.
     */
    private final int[] streams;
    private int streamsIndex;
    private float volume;

    private static final int playQueuesMax = 4;
    private final Object queueLock;
    /**
     * Ring of pending queues: playQueuesHead is the oldest, and playQueuesCount is how many are
     * waiting from there.
     */
    private PlayQueue[] playQueues;
    private int playQueuesHead;
    private int playQueuesCount;
    
    public SoundThread(int maxSimultaneousSounds) {
        super(SoundThread.class.getName());
        
        queueLock = new Object();
        playQueues = new PlayQueue[playQueuesMax];
        playQueuesHead = 0;
        playQueuesCount = 0;
        
        playerLock = new Object();
        player = new SoundPool(maxSimultaneousSounds, AudioManager.STREAM_MUSIC, 0);
        streams = new int[maxSimultaneousSounds];
        streamsIndex = 0;
        volume = 1.0f;
    }
    
    @Override public void run() {
        while(true) {
            final PlayQueue queue;
            synchronized(queueLock) {
                // Waits until submit adds a queue; an interrupt only repeats the check.
                while(playQueuesCount == 0) {
                    try {
                        queueLock.wait();
                    } catch(InterruptedException e) {
                    }
                }
                queue = playQueues[playQueuesHead];
                playQueuesHead = (playQueuesHead + 1) % playQueuesMax;
                playQueuesCount--;
            }
            
            // The queue lock is already released here, so submit can add work while sounds are
            // starting.
            synchronized(playerLock) {
                for(int i=0, count=queue.getCount(); i<count; i++) {
                    if(volume > 0) {
                        // The arguments are left and right volume, priority 1, no loop and normal
                        // rate. A volume of 0 skips playing altogether, and a result of 0 (play
                        // failed) is not recorded.
                        int streamID = player.play(queue.get(i), volume, volume, 1, 0, 1);
                        if(streamID > 0) {
                            streams[streamsIndex] = streamID;
                            streamsIndex = (streamsIndex + 1) % streams.length;
                        }
                    }
                }
            }
            
            queue.recycle();
        }
    }
    
    public void stopSounds() {
        synchronized(playerLock) {
            for(int i=0; i<streams.length; i++) {
                player.stop(streams[i]);
            }
            streamsIndex = 0;
        }
    }
    
    public void pauseSounds() {
        synchronized(playerLock) {
            player.autoPause();
        }
    }
    
    public void resumeSounds() {
        synchronized(playerLock) {
            player.autoResume();
        }
    }
    
    public void submit(PlayQueue next) {
        synchronized(queueLock) {
            // Accepts a queue only while fewer than three are waiting, so at most three of the
            // four slots ever fill; with head 2 and count 1 the new queue goes to slot 3. A queue
            // that does not fit is recycled, and its sounds are dropped.
            if(playQueuesCount + 1 < playQueuesMax) {
                int storePos = (playQueuesHead + playQueuesCount) % playQueuesMax;
                playQueues[storePos] = next;
                playQueuesCount++;
                
                queueLock.notify();
            } else {
                next.recycle();
            }
        }
    }
    
    public int load(Context context, int resId, int priority) {
        return player.load(context, resId, priority);
    }
    
    public int load(String path) {
        return player.load(path, 1);
    }
    
    public void setVolume(float value) {
        volume = value;
    }
    
    
}
