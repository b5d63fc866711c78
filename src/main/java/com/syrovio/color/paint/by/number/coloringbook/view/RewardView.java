/*
 * Plays a short reward flight on top of other views. show posts startFly, which runs a one-second
 * accelerating animator whose value is kept in fraction. Each frame, onDraw places ICON_COUNT
 * circles along curves from this view's centre to the centre of destView. A fraction of -1 means
 * no flight and nothing is drawn; the end listener resets it and then calls the RewardTarget.
 */
package com.syrovio.color.paint.by.number.coloringbook.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.annotation.Nullable;

/**
 * A see-through layer over the coloring screen: show() lets a few reward icons rise from its
 * middle and fly into the destination view, after which the RewardTarget is told.
 */
public class RewardView extends View {
    private static final int ICON_COUNT = 3;
    public View destView;
    public RewardTarget rewardTarget;
    public ValueAnimator flyAnimator;
    public float fraction = -1;
    public float iconRadius;
    public Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused buffers for window positions, so onDraw allocates nothing for them.
     */
    public int[] location = new int[2];
    public int[] destLocation = new int[2];

    public RewardView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        iconRadius = 14 * density;
        iconPaint.setColor(Color.parseColor("#F2994A"));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setColor(Color.WHITE);
    }

    public void setDestView(View destView) {
        this.destView = destView;
    }

    public void setOnAnimEndCallback(RewardTarget rewardTarget) {
        this.rewardTarget = rewardTarget;
    }

    /**
     * Waits for layout, so it may be called before the view has its size.
     */
    public void show() {
        post(this::startFly);
    }

    public final void startFly() {
        // Only one flight runs at a time; a new show restarts it from the beginning.
        if (flyAnimator != null) {
            flyAnimator.cancel();
        }
        flyAnimator = ValueAnimator.ofFloat(0f, 1f);
        flyAnimator.setDuration(1000);
        // Icons start slow and speed up as they near the destination.
        flyAnimator.setInterpolator(new AccelerateInterpolator());
        flyAnimator.addUpdateListener(animation -> {
            fraction = (float) animation.getAnimatedValue();
            invalidate();
        });
        flyAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                fraction = -1;
                invalidate();
                if (rewardTarget != null) {
                    rewardTarget.onRewardArrived();
                }
            }
        });
        flyAnimator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (fraction < 0) {
            return;
        }
        float startX = getWidth() / 2f;
        float startY = getHeight() / 2f;
        float endX = startX;
        float endY = 0;
        // Without a destination the icons rise to the top edge straight above the centre.
        if (destView != null) {
            // Both positions are read on every frame, so the icons follow the destination if it
            // moves during the flight; the difference converts destView's centre into this view's
            // coordinates.
            getLocationInWindow(location);
            destView.getLocationInWindow(destLocation);
            endX = destLocation[0] - location[0] + destView.getWidth() / 2f;
            endY = destLocation[1] - location[1] + destView.getHeight() / 2f;
        }
        // Icon i starts at fraction 0.1 i and its own t spans 0.8 of the flight, so icon 0 lands
        // at 0.8 and stays there, clamped, while icon 2 lands exactly at 1.
        for (int i = 0; i < ICON_COUNT; i++) {
            // Each icon starts a little later and from its own place beside the middle.
            float t = Math.max(0f, Math.min(1f, (fraction - i * 0.1f) / (1f - (ICON_COUNT - 1) * 0.1f)));
            // Icons are spread three radii apart around the centre: with three icons the offsets
            // are -3r, 0 and 3r.
            float fromX = startX + (i - (ICON_COUNT - 1) / 2f) * iconRadius * 3;
            float controlX = fromX;
            // The control point sits level with the end and straight above the icon's start, so
            // each icon first rises almost vertically and then bends toward the destination.
            float controlY = endY;
            // Quadratic Bezier: at t 0.5 the x is a quarter of the start, half of the control and
            // a quarter of the end.
            float x = (1 - t) * (1 - t) * fromX + 2 * t * (1 - t) * controlX + t * t * endX;
            float y = (1 - t) * (1 - t) * startY + 2 * t * (1 - t) * controlY + t * t * endY;
            canvas.drawCircle(x, y, iconRadius, iconPaint);
            canvas.drawCircle(x, y, iconRadius, ringPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator so it no longer invalidates a detached view.
        if (flyAnimator != null) {
            flyAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    public interface RewardTarget {
        void onRewardArrived();
    }
}
