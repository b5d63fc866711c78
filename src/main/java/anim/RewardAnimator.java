/*
 * The setters chain and only store values; each call of start builds a new scale animator on the
 * target from them. That animator is kept in a field, so isRunning and cancel act on the latest
 * run.
 */
package anim;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * A short press-like pop of one view: it shrinks a little and grows back, each half lasting the
 * set duration.
 */
public class RewardAnimator {
    public long duration = 100L;
    public long startDelay = 0L;
    public View target;
    public ObjectAnimator animator;

    public RewardAnimator setDuration(long duration) {
        this.duration = duration;
        return this;
    }

    public RewardAnimator setTarget(View target) {
        this.target = target;
        return this;
    }

    public RewardAnimator setStartDelay(long startDelay) {
        this.startDelay = startDelay;
        return this;
    }

    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    public void cancel() {
        if (animator != null) {
            animator.cancel();
        }
    }

    public void start() {
        // With no target, start does nothing and leaves any earlier animator in place.
        if (target == null) {
            return;
        }
        // Both axes go from 1 to 0.85 together, so the view shrinks to 85% of its size about its
        // pivot.
        animator = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 0.85f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 0.85f));
        // One repeat in REVERSE mode plays the shrink and then the same path back, ending at scale
        // 1; with a duration of 100 the pop takes 200 ms after the start delay.
        animator.setRepeatCount(1);
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.start();
    }
}
