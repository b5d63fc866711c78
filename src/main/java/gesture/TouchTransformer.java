/*
 * Each touch event goes first to a ScaleGestureDetector, whose callbacks report pinch steps with
 * focus deltas tracked in lastFocusX/Y. The event then yields the mean position of the fingers
 * that stay down, and the drag follows that point through lastX/Y. The drag path does not check
 * scaling, so during a pinch onDrag steps arrive alongside onScale steps. ACTION_DOWN opens each
 * gesture by creating the velocity tracker and resetting the drag, and ACTION_UP or ACTION_CANCEL
 * releases the tracker.
 */
package gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns touch events into pinch and drag steps for a {@link TransformListener}. A drag starts once
 * the fingers' focus has moved past the touch slop and follows that focus, so adding or lifting a
 * finger does not make the content jump; a drag that ends fast enough is reported as a fling.
 */
public class TouchTransformer {
    private final TransformListener listener;
    private final ScaleGestureDetector scaleDetector;
    private final float touchSlop;
    private final float minFlingVelocity;
    private VelocityTracker velocityTracker;
    private boolean scaling;
    private boolean dragging;
    /**
     * This is the focus at the last reported drag step or the last finger change, and the next
     * move is measured from here.
     */
    private float lastX, lastY;
    private float lastFocusX, lastFocusY;

    public TouchTransformer(Context context, TransformListener listener) {
        this.listener = listener;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        this.touchSlop = configuration.getScaledTouchSlop();
        this.minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();
                TouchTransformer.this.listener.onScaleBegin();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // A factor that is not finite is dropped. Returning false tells the detector the
                // step was not used, so the span change carries into the next factor. lastFocusX/Y
                // also stay put, so the next delta covers both steps.
                if (Float.isNaN(factor) || Float.isInfinite(factor)) return false;
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                // Deltas run from the previous step's focus, so a focus moving from 100 to 110
                // gives focusDeltaX 10.
                TouchTransformer.this.listener.onScale(factor, focusX, focusY, focusX - lastFocusX, focusY - lastFocusY);
                lastFocusX = focusX;
                lastFocusY = focusY;
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
                TouchTransformer.this.listener.onScaleEnd();
            }
        });
    }

    public boolean isScaling() {
        return scaling;
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Always consumes the event, so the view keeps getting the rest of the gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        // focus of the fingers that stay down
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        float sumX = 0, sumY = 0;
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip) continue;
            sumX += event.getX(i);
            sumY += event.getY(i);
            count++;
        }
        float x = count > 0 ? sumX / count : event.getX();
        float y = count > 0 ? sumY / count : event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                dragging = false;
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // Re-basing on a finger change makes the next move measure from the new focus, so
                // the drag does not jump by the focus shift.
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (velocityTracker != null) velocityTracker.addMovement(event);
                float dx = x - lastX;
                float dy = y - lastY;
                if (!dragging) {
                    // Below the slop lastX/Y are not advanced, so movement piles up from the start
                    // point. With a slop of 16, moves to x 10 and then x 20 cross it on the second
                    // event and report onDrag(20, 0) in one step.
                    if (Math.hypot(dx, dy) < touchSlop) break;
                    dragging = true;
                    listener.onDragBegin();
                }
                listener.onDrag(dx, dy);
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    if (action == MotionEvent.ACTION_UP && velocityTracker != null) {
                        velocityTracker.addMovement(event);
                        // A unit of 1000 ms gives velocities in pixels per second, as onFling
                        // expects.
                        velocityTracker.computeCurrentVelocity(1000);
                        float vx = velocityTracker.getXVelocity();
                        float vy = velocityTracker.getYVelocity();
                        // A fast enough speed on either axis counts as a fling, and onFling comes
                        // before onDragEnd. A cancel never flings but still ends the drag.
                        if (Math.max(Math.abs(vx), Math.abs(vy)) >= minFlingVelocity) {
                            listener.onFling(vx, vy, x, y);
                        }
                    }
                    dragging = false;
                    listener.onDragEnd();
                }
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }
        return true;
    }
}
