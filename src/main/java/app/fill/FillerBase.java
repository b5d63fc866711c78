package app.fill;

import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * The drawable side of a filler: it paints the whole page, white background included, with its own
 * paints, so it is opaque and takes no alpha or color filter from outside.
 */
public abstract class FillerBase extends Drawable {
    @Override
    public void setAlpha(int alpha) {
        // painted with the filler's own paints
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // painted with the filler's own paints
    }

    @Override
    public int getOpacity() {
        // OPAQUE lets the framework skip what lies beneath. It holds because the whole page, white
        // background included, is painted.
        return PixelFormat.OPAQUE;
    }
}
