package gesture;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.animation.DecelerateInterpolator;

import app.fill.Zoomable;

/**
 * A ring in the tapped area's color that grows from the tap point to about 30 dp and fades out.
 * It runs its animation on the main thread and asks the host to redraw on every step; the host
 * draws it from its own thread, so the state it reads is volatile.
 */
public class TapEffectView implements TapEffect {
    /**
     * Length of the ring in milliseconds, from the tap to full size and fully faded.
     */
    private static final long DURATION = 400;
    private final Zoomable host;
    private final float maxRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private volatile PointF point;
    private volatile int color;
    private volatile float fraction;

    public TapEffectView(Context context, Zoomable host) {
        this.host = host;
        float density = context.getResources().getDisplayMetrics().density;
        this.maxRadius = 30 * density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * density);
    }

    @Override
    public void play(PointF point, int color) {
        // Only one ring runs. A cancelled animator never reaches 1, so stop clears the point
        // itself.
        stop();
        this.color = color;
        this.fraction = 0;
        // A copy, so the caller can reuse or change its PointF without moving a running ring.
        this.point = new PointF(point.x, point.y);
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> {
            fraction = (Float) animation.getAnimatedValue();
            // At the end the point is cleared, so the redraw asked for below removes the ring.
            if (fraction >= 1) this.point = null;
            host.requestRender();
        });
        animator.start();
    }

    @Override
    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (point != null) {
            point = null;
            host.requestRender();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Each volatile field is read once, so stop clearing the point mid-draw cannot cause a
        // null dereference.
        PointF center = point;
        if (center == null) return;
        float progress = fraction;
        paint.setColor(color);
        // Alpha falls as the ring grows: at progress 0.5 it is round(127.5) = 128, and the radius
        // is 15 dp.
        paint.setAlpha(Math.round(255 * (1 - progress)));
        canvas.drawCircle(center.x, center.y, maxRadius * progress, paint);
    }
}
