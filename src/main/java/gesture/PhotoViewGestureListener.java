package gesture;

/**
 * Taps, long presses and releases on a PhotoView. Where two points are given, the first is in
 * drawable coordinates and the second in view pixels.
 */
public interface PhotoViewGestureListener {
    void onSingleTap(float drawableX, float drawableY, float x, float y);

    void onLongPress(float drawableX, float drawableY, float x, float y);

    /**
     * Only view pixels are given here.
     */
    void onUp(float x, float y);
}
