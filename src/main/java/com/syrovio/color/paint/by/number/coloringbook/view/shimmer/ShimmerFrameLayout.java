/*
 * Draws a light, slanted band over its children after they are drawn. startShimmer runs a 1.5 s
 * linear animator whose value becomes shimmerProgress and is passed to the ShimmerCallback.
 * dispatchDraw turns that value into the band's horizontal offset. A shimmerProgress of -1 means
 * idle, and the end listener resets it so the band disappears.
 */
package com.syrovio.color.paint.by.number.coloringbook.view.shimmer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import anim.ShimmerCallback;

/**
 * Sweeps one light diagonal band across its children once per startShimmer, telling its
 * ShimmerCallback when the sweep starts, how far it is (0..1) and when it ends.
 */
public class ShimmerFrameLayout extends FrameLayout {
    public ShimmerCallback shimmerCallback;
    public ValueAnimator shimmerAnimator;
    public float shimmerProgress = -1;
    public Paint shimmerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Matrix shimmerMatrix = new Matrix();

    public ShimmerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setShimmerCallback(ShimmerCallback shimmerCallback) {
        this.shimmerCallback = shimmerCallback;
    }

    public void startShimmer() {
        if (shimmerAnimator != null) {
            // Restarting replaces the running sweep instead of overlapping two sweeps.
            shimmerAnimator.cancel();
        }
        shimmerAnimator = ValueAnimator.ofFloat(0f, 1f);
        shimmerAnimator.setDuration(1500);
        // Linear, so the band moves at a constant speed.
        shimmerAnimator.setInterpolator(new LinearInterpolator());
        shimmerAnimator.addUpdateListener(animation -> {
            shimmerProgress = (float) animation.getAnimatedValue();
            if (shimmerCallback != null) {
                shimmerCallback.onShimmerProgress(shimmerProgress);
            }
            invalidate();
        });
        shimmerAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (shimmerCallback != null) {
                    shimmerCallback.onShimmerStart();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                shimmerProgress = -1;
                invalidate();
                if (shimmerCallback != null) {
                    shimmerCallback.onShimmerEnd();
                }
            }
        });
        shimmerAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (shimmerAnimator != null) {
            shimmerAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the band is painted on top of them.
        super.dispatchDraw(canvas);
        // Nothing to draw while idle, or before the view has a width, which the band size depends
        // on.
        if (shimmerProgress < 0 || getWidth() == 0) {
            return;
        }
        float band = getWidth() / 3f;
        if (shimmerPaint.getShader() == null) {
            // Built once, on the first draw that has a width: a gradient one third of that width
            // wide, clear at both ends and partly see-through white in the middle. CLAMP extends
            // the transparent end colours beyond the band, so only the band shows across the rect.
            shimmerPaint.setShader(new LinearGradient(0, 0, band, 0,
                    new int[]{Color.TRANSPARENT, 0x99FFFFFF, Color.TRANSPARENT}, null, Shader.TileMode.CLAMP));
        }
        // Moves the band from fully left of the view to fully past its right edge: for a width of
        // 300 the band is 100 wide and x runs from -100 to 400, reaching 150 at progress 0.5.
        float x = -band + (getWidth() + 2 * band) * shimmerProgress;
        shimmerMatrix.setTranslate(x, 0);
        // Skewing after the translate slants the band instead of leaving it upright.
        shimmerMatrix.postSkew(-0.3f, 0);
        shimmerPaint.getShader().setLocalMatrix(shimmerMatrix);
        // The rect covers the whole view; the shader decides what is visible.
        canvas.drawRect(0, 0, getWidth(), getHeight(), shimmerPaint);
    }
}
