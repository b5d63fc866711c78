package gesture;

import android.graphics.Canvas;
import android.graphics.PointF;

/**
 * A short mark drawn where the user tapped, above the content and in view pixels.
 */
public interface TapEffect {
    void play(PointF point, int color);

    void stop();

    void draw(Canvas canvas);
}
