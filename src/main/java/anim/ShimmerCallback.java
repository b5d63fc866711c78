package anim;

/**
 * Hears one run of a ShimmerFrameLayout: its start, its progress in 0..1 and its end.
 */
public interface ShimmerCallback {
    void onShimmerStart();

    /**
     * Progress is a fraction of the run from 0 to 1, not a percentage.
     */
    void onShimmerProgress(float progress);

    void onShimmerEnd();
}
