/*
 * Turns raw touch events into drag, fling and pinch calls on an OnScaleDragListener. handleTouch
 * passes every event to a ScaleGestureDetector first, then follows one active pointer. lastX and
 * lastY hold that pointer's last position, dragging turns true once it leaves the touch slop, and
 * a VelocityTracker records the gesture from ACTION_DOWN until endGesture. The scale listener
 * keeps the last pinch focus so it can report how far the focus moved.
 */
package gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns touch events into drags, flings and pinches for a {@link OnScaleDragListener}. A drag starts once
 * the pointer moves past the touch slop and does not move the content while a pinch is in
 * progress; lifting the last pointer fast enough after a drag ends it with a fling.
 */
public class ScaleDragDetector {
    private final OnScaleDragListener listener;
    private final ScaleGestureDetector scaleDetector;
    private final float touchSlop;
    private final float minFlingVelocity;
    private VelocityTracker velocityTracker;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private float lastX;
    private float lastY;
    private float lastFocusX;
    private float lastFocusY;
    private boolean dragging;

    public ScaleDragDetector(Context context, OnScaleDragListener listener) {
        this.listener = listener;
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Storing the focus at pinch start makes the first onScale's dx and dy measure
                // from where the pinch began.
                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = detector.getScaleFactor();
                // Bad factors are refused. Returning false leaves the detector's previous span in
                // place, so the motion shows up in the next accepted step. lastFocus is not
                // updated either, so that step's dx and dy include this step's shift.
                if (Float.isNaN(scale) || Float.isInfinite(scale) || scale <= 0.0f) {
                    return false;
                }
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                // scale is relative to the last accepted step: 1.1 followed by 1.1 means about
                // 1.21 overall.
                listener.onScale(scale, focusX, focusY, focusX - lastFocusX, focusY - lastFocusY);
                lastFocusX = focusX;
                lastFocusY = focusY;
                return true;
            }
        });
    }

    /** Feeds one touch event through; always true so the rest of the gesture keeps coming. */
    public boolean handleTouch(MotionEvent event) {
        // Fed first, so isInProgress below already reflects this event.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                // Each new touch starts undragged, with a fresh tracker replacing any left by an
                // unfinished gesture.
                dragging = false;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                }
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                // Moves are ignored for a pointer that is no longer tracked, or before any
                // ACTION_DOWN.
                if (index < 0 || velocityTracker == null) {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                velocityTracker.addMovement(event);
                // Until dragging starts, lastX and lastY stay at the down point, so the slop is
                // the total distance from where the finger landed; with a slop of 16, moving 10
                // right and 13 down (about 16.4) starts the drag.
                if (!dragging && Math.hypot(x - lastX, y - lastY) >= touchSlop) {
                    dragging = true;
                    listener.onDragBegin(x, y);
                }
                // While pinching, the focus shift pans the content, so the pointer is only
                // followed to keep the next drag step from jumping.
                if (dragging && !scaleDetector.isInProgress()) {
                    listener.onDrag(x - lastX, y - lastY, x, y);
                }
                // During a pinch the position is tracked even before dragging, so a later slop
                // check measures from there and not from the down point.
                if (dragging || scaleDetector.isInProgress()) {
                    lastX = x;
                    lastY = y;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int upIndex = event.getActionIndex();
                if (event.getPointerId(upIndex) == activePointerId) {
                    // When the active pointer lifts, another pointer takes over; its position
                    // becomes the reference so the next delta does not jump by the distance
                    // between the fingers.
                    int newIndex = upIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (dragging && velocityTracker != null) {
                    // The drag ends at the last position seen by a move; a fling follows only if
                    // the release is fast enough.
                    listener.onDragEnd(lastX, lastY);
                    velocityTracker.addMovement(event);
                    // Units of 1000 give pixels per second.
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    float velocityY = velocityTracker.getYVelocity();
                    // The faster axis decides: a flick at 2000 px/s right and 100 px/s down passes
                    // any minimum up to 2000, and onFling receives -2000 and -100.
                    if (Math.max(Math.abs(velocityX), Math.abs(velocityY)) >= minFlingVelocity) {
                        listener.onFling(lastX, lastY, -velocityX, -velocityY);
                    }
                }
                endGesture();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture ends the drag but never flings.
                if (dragging) {
                    listener.onDragEnd(lastX, lastY);
                }
                endGesture();
                break;
            default:
                break;
        }
        return true;
    }

    private void endGesture() {
        // Clears the state for the next ACTION_DOWN and returns the tracker to its pool.
        dragging = false;
        activePointerId = MotionEvent.INVALID_POINTER_ID;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
