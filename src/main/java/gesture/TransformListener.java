package gesture;

/**
 * Receives the pan and zoom steps that {@link TouchTransformer} reads from touch events. Positions
 * and deltas are in view pixels.
 */
public interface TransformListener {
    /**
     * one pinch step: the scale change since the last step around the fingers' focus, and how far
     * that focus moved meanwhile
     */
    void onScale(float scaleFactor, float focusX, float focusY, float focusDeltaX, float focusDeltaY);

    /**
     * a drag ended fast enough to fling, velocities in pixels per second, x/y where it ended
     */
    void onFling(float velocityX, float velocityY, float x, float y);

    /**
     * The move of the fingers' focus since the last step. The first step also covers the touch
     * slop.
     */
    void onDrag(float dx, float dy);

    void onScaleBegin();

    void onScaleEnd();

    /**
     * Comes once the focus has moved past the touch slop, before the first onDrag.
     */
    void onDragBegin();

    /**
     * On up or cancel; after onFling when the drag ended as a fling.
     */
    void onDragEnd();
}
