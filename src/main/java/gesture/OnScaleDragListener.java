package gesture;

/**
 * Receives the drags, flings and pinches that {@link ScaleDragDetector} makes out of touch
 * events. Points and deltas are in view pixels.
 */
public interface OnScaleDragListener {
    /**
     * dx and dy are the pointer's move since the previous handled event; x and y are its current
     * position.
     */
    void onDrag(float dx, float dy, float x, float y);

    void onDragBegin(float x, float y);

    void onDragEnd(float x, float y);

    /**
     * The velocities run against the finger (pixels per second, negated), as a scroller that
     * moves the content with the finger expects them.
     */
    void onFling(float x, float y, float velocityX, float velocityY);

    /**
     * scale is relative to the previous call; dx and dy are how far the pinch focus moved since
     * then.
     */
    void onScale(float scale, float focusX, float focusY, float dx, float dy);
}
