/*
 * Extends a cue so that playing it first runs one view Animation on each added view. When that
 * Animation ends, the base play logic starts the child cues, or finishes this cue if it has none.
 * Each view's visibility is set to the chosen value right after its animation starts.
 */
package valrarix.canabalt.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.LinkedList;

public class AnimationCueView extends AnimationCue {
    private final Animation viewAnimation;
    private final int viewVisibilityAfter;
    private final LinkedList<View> views;
    
    public AnimationCueView(int postAnimationVisibility, int resIDAnimation, Context context) {
        this(postAnimationVisibility, AnimationUtils.loadAnimation(context, resIDAnimation));
    }
    
    public AnimationCueView(int postAnimationVisibility, Animation animation) {
        views = new LinkedList<View>();
        viewAnimation = animation;
        Animation.AnimationListener listener = new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                // Runs the base onPlay rather than the override below, so the view animation is
                // not started again.
                AnimationCueView.super.onPlay();
            }
        };
        viewAnimation.setAnimationListener(listener);
        
        viewVisibilityAfter = postAnimationVisibility;
    }
    
    public void addView(View view) {
        views.add(view);
    }
    
    /**
     * Not finished until the view animation has ended, even when every child cue has.
     */
    @Override public boolean isFinished() {
        return super.isFinished() && viewAnimation.hasEnded();
    }

    // Child cues are started once the view animation ends.
    @Override protected void onPlay() {
        for(View view : views) {
            view.startAnimation(viewAnimation);
            view.setVisibility(viewVisibilityAfter);
        }
    }
}
