package debug;

/**
 * Counts drawn frames and turns the time spent drawing them into frames per second, for the debug
 * overlay of the coloring surfaces.
 */
public class FrameCounter {
    public int frames;
    public float fps;
    private long frameTime;

    /**
     * one frame was drawn in the given milliseconds
     */
    public void addFrameTime(long millis) {
        frames++;
        frameTime += millis;
    }

    /**
     * fps is what the average draw time allows, e.g. 10 frames in 200 ms gives 50
     */
    public void update() {
        // The max(1, ...) avoids dividing by zero before any time is added. frameTime is never
        // reset here, so this is the average over all frames added so far.
        fps = frames * 1000f / Math.max(1, frameTime);
    }
}
