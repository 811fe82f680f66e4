/*
 * Gathers the sound IDs requested during a frame into a pooled PlayQueue; submit hands the whole
 * batch to a background SoundThread, which plays it. Sounds are found by raw resource name, and
 * their IDs are cached by that name. play only buffers, so nothing is heard until submit runs.
 */
package valrarix.canabalt.engine;

import android.content.res.Resources;

import java.util.HashMap;

public class SoundManager {
    private final PlayQueue.Pool playQueuePool;
    private final SoundThread thread;
    /**
     * Maps raw resource names to the IDs returned by the thread's load; names with no matching
     * resource are never stored.
     */
    private final HashMap<String, Integer> soundIDs;
    private PlayQueue playQueue;
    
    public SoundManager(int maxSimultaneousSounds, float volume) {
        soundIDs = new HashMap<String, Integer>();
        playQueuePool = new PlayQueue.Pool(20);
        playQueue = playQueuePool.reserve();
        thread = new SoundThread(maxSimultaneousSounds);
        thread.setVolume(volume);
        thread.start();
    }
    
    public void play(int soundID) {
        playQueue.add(soundID);
    }
    
    public void stop() {
        thread.stopSounds();
    }
    
    public void pause() {
        thread.pauseSounds();
    }
    
    public void resume() {
        thread.resumeSounds();
    }
    
    /**
     * Loads on first use. A name with no raw resource returns -1 and is looked up again on every
     * call.
     */
    public int find(String name) {
        Integer id = soundIDs.get(name);
        if(id != null) {
            return id;
        } else {
            return load(name);
        }
    }
    
    public int load(String name) {
        int soundID;
        if(soundIDs.containsKey(name)) {
            soundID = soundIDs.get(name);
        } else {
            Resources res = Global.context.getResources();
            String packageName = Global.context.getPackageName();
            int resID = res.getIdentifier(name, "raw", packageName);
            if(resID != 0) {
                soundID = thread.load(Global.context, resID, 1);
                soundIDs.put(name, soundID);
            } else {
                soundID = -1;
            }
        }
        return soundID;
    }
    
    /**
     * An empty queue is kept for reuse. A non-empty one now belongs to the thread, which recycles
     * it after playing, and a fresh one is taken from the pool.
     */
    public void submit() {
        if(playQueue.isEmpty()) {
            // NOP
        } else {
            thread.submit(playQueue);
            playQueue = playQueuePool.reserve();
        }
    }
    
    /**
     * The curve makes low settings much quieter: 50 percent gives 0.5^4 = 0.0625, and 100 gives
     * 1.0.
     */
    public void setVolume(int percent) {
        float fVol = percent / 100f;
        
        // Map the linear percentage onto a quartic curve.
        thread.setVolume((float)Math.pow(fVol, 4.0));
    }
    
    
}
