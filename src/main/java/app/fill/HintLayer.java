package app.fill;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.syrovio.color.paint.by.number.coloringbook.view.ColorPattern;

import java.util.ArrayList;

/**
 * Marks the areas still to fill in the current group with a two-colour checker tile, the look of
 * the hint patterns the user picks from. Its paint also paints the part of an area a fill
 * animation has not reached yet. Areas smaller than the minimum size in both directions are left
 * out.
 */
public class HintLayer {
    private final int tileSize;
    private final Paint paint = new Paint();
    private ArrayList<FillArea> hints = new ArrayList<>();
    private float minSize;
    private Path path = new Path();

    /**
     * @param tileSize side of the repeated tile (two by two squares) in canvas units
     */
    public HintLayer(int tileSize) {
        this.tileSize = tileSize;
        // No filtering keeps the checker squares' edges hard when the canvas is scaled.
        paint.setFilterBitmap(false);
        ColorPattern pattern = ColorPattern.getByName("circle_classic");
        setColors(pattern.getDotColor(), pattern.getBackgroundColor());
    }

    /**
     * the pattern's two colours
     */
    public void setColors(int dotColor, int backgroundColor) {
        // Each square is half the tile, giving two by two squares. An odd tileSize loses a unit to
        // integer division: 9 gives squares of 4.
        Bitmap tile = ColorPattern.createSquareBitmap(backgroundColor, dotColor, tileSize / 2);
        paint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * The list itself is kept, not copied. Later changes to it show only after the next setHints
     * or setMinSize.
     */
    public synchronized void setHints(ArrayList<FillArea> areas) {
        this.hints = areas;
        rebuild();
    }

    public synchronized void setMinSize(float minSize) {
        this.minSize = minSize;
        rebuild();
    }

    private void rebuild() {
        Path path = new Path();
        for (FillArea area : hints) {
            RectF box = area.getBox();
            // An area is left out only when both sides are under minSize, so a long thin area
            // still shows.
            if (box.width() < minSize && box.height() < minSize) continue;
            path.addPath(area.path);
        }
        // The new path is swapped in whole, and draw runs under the same lock, so it never sees a
        // half-built path.
        this.path = path;
    }

    public synchronized void draw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
