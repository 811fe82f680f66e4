/*
 * Builds a tree of animation cues, where a cue counts as finished once all its children are. play
 * starts every child, or finishes the cue at once when it has none. A finishing cue tells its
 * listeners and then its parent, and the parent finishes when all its children have, so completion
 * climbs the tree. setParent keeps the parent links and the child lists in step.
 */
package valrarix.canabalt.ui;

import java.util.LinkedList;

public class AnimationCue {
    private AnimationCue parent;
    private final LinkedList<AnimationCue> cues;
    private final LinkedList<Listener> listeners;
    /**
     * Set on the first finish and never cleared, so listeners and the parent hear of finishing at
     * most once in this object's life.
     */
    private boolean finishNotified;
    
    public AnimationCue() {
        cues = new LinkedList<AnimationCue>();
        listeners = new LinkedList<Listener>();
        finishNotified = false;
    }
    
    public final void play() {
        onPlay();
    }
    
    /**
     * A cue has a single parent, so adding a cue that belongs to another parent moves it here.
     */
    public void addCue(AnimationCue cue) {
        if(cue != null) {
            cue.setParent(this);
        }
    }
    
    /**
     * Ignored unless this cue is the given cue's current parent.
     */
    public void removeCue(AnimationCue cue) {
        if(cue != null && this == cue.parent) {
            cue.setParent(null);
        }
    }
    
    public void addListener(Listener l) {
        if(l != null) {
            listeners.add(l);
        }
    }
    
    public void removeListener(Listener l) {
        listeners.remove(l);
    }
    
    /**
     * A cue with no children counts as finished.
     */
    public boolean isFinished() {
        for(AnimationCue cue : cues) {
            if(!cue.isFinished()) {
                return false;
            }
        }
        return true;
    }
    
    protected void onPlay() {
        if(cues.isEmpty()) {
            // Start has been called so all cues are "played".
            // Yet they are all "finished".
            // Therefore this animation cue is as well.
            onCueFinished();
        } else {
            // Start all cues
            for(AnimationCue child : cues) {
                child.play();
            }
        }
    }
    
    private void onCueFinished() {
        if(!finishNotified) {
            finishNotified = true;
            for(Listener l : listeners) {
                l.onCueFinished();
            }
            if(parent != null) {
                parent.onChildFinished();
            }
        }
    }
    
    /**
     * Each child calls this as it finishes; the parent finishes only when its last unfinished
     * child does.
     */
    private void onChildFinished() {
        if(isFinished()) {
            onCueFinished();
        }
    }
    
    private void setParent(AnimationCue cue) {
        if(parent != null) {
            parent.cues.remove(this);
        }
        parent = cue;
        if(parent != null) {
            parent.cues.add(this);
        }
    }
    
    public static interface Listener {
        public void onCueFinished();
    }
    
}
