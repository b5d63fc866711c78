/*
 * Shows and jumps a floating ad button while an ad is ready. startBounce sets the bouncing flag
 * and posts bounceRunnable. Its bounceOnce asks the callback, then animates or hides the view and
 * reposts itself every CHECK_INTERVAL ms. stopBounce clears the flag, drops the pending post and
 * puts the view back at rest, and detaching the view does the same.
 */
package com.syrovio.color.paint.by.number.coloringbook.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The floating ad button of the coloring screen. While bouncing is on, it asks its callback every
 * few seconds whether an ad is ready: then it shows and jumps, otherwise it hides. A tap calls
 * onAdClick.
 */
public class AdBounceView extends AppCompatTextView {
    /**
     * Milliseconds between readiness checks; each 800 ms jump fits well inside one interval.
     */
    private static final long CHECK_INTERVAL = 3000;
    public AdBounceCallback callback;
    public boolean bouncing;
    public ObjectAnimator bounceAnimator;
    public Runnable bounceRunnable = this::bounceOnce;

    public AdBounceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (callback != null) {
                callback.onAdClick();
            }
        });
    }

    public void setCallback(AdBounceCallback callback) {
        this.callback = callback;
    }

    public void startBounce() {
        bouncing = true;
        // Dropping any pending post first keeps repeated startBounce calls from running two
        // polling loops at once.
        removeCallbacks(bounceRunnable);
        post(bounceRunnable);
    }

    public void stopBounce() {
        bouncing = false;
        removeCallbacks(bounceRunnable);
        if (bounceAnimator != null) {
            bounceAnimator.cancel();
        }
        // Puts the view back at rest in case a jump was cancelled midway.
        setTranslationY(0);
    }

    public final void bounceOnce() {
        if (!bouncing) {
            return;
        }
        if (callback != null && callback.isReady()) {
            setVisibility(View.VISIBLE);
            // Twelve dp upward; at density 2 that is -24 px, so the keyframes run 0, -24, 0, -12,
            // 0: a jump followed by a smaller second hop.
            float jump = -getResources().getDisplayMetrics().density * 12;
            bounceAnimator = ObjectAnimator.ofFloat(this, "translationY", 0, jump, 0, jump / 2, 0);
            bounceAnimator.setDuration(800);
            bounceAnimator.start();
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            setVisibility(View.INVISIBLE);
        }
        // Reposts whatever the outcome, so a hidden button reappears once the callback reports an
        // ad as ready.
        postDelayed(bounceRunnable, CHECK_INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopBounce();
        super.onDetachedFromWindow();
    }

    public interface AdBounceCallback {
        void onAdClick();

        boolean isReady();

        void onAdDismiss();
    }
}
