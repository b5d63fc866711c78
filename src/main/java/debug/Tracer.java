package debug;

import android.os.SystemClock;
import android.util.Log;

/**
 * Times one piece of work and logs, under its tag, how long each marked step and the whole took.
 * The clock starts when the tracer is made and again at each start().
 */
public class Tracer {
    private final String tag;
    private final String name;
    private long startTime;
    private long lastTime;

    public Tracer(String tag, String name) {
        this.tag = tag;
        this.name = name;
        start();
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
        // elapsedRealtime does not jump with wall-clock changes, so the logged times stay valid if
        // the clock is changed.
        lastTime = startTime;
    }

    public void mark(String step) {
        long now = SystemClock.elapsedRealtime();
        Log.d(tag, name + " " + step + ": " + (now - lastTime) + " ms");
        // Each mark measures from the previous mark, or from start if there was none.
        lastTime = now;
    }

    public void finish() {
        // finish resets nothing; calling it again logs the time since the same start.
        Log.d(tag, name + " total: " + (SystemClock.elapsedRealtime() - startTime) + " ms");
    }
}
