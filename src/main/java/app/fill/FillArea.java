package app.fill;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import svg.PathGroup;

/**
 * One area of the page: its name (what progress files store), its target color, its shape in
 * canvas units and its label, the circle where the glyph of its color number is drawn.
 */
public class FillArea {
    public final String name;
    public final int color;
    public final Path path;
    /**
     * areas of one color form one group
     */
    public final int groupKey;
    private final PathGroup.Label label;
    public Path numberPath = new Path();
    public RectF numberBounds = new RectF();
    private final RectF box = new RectF();
    private boolean filled;
    private int number;
    private Path glyph;
    /**
     * Until updateNumberSize is called, the label circle is the only limit on the number's size.
     */
    private float numberSize = Float.MAX_VALUE;
    private Region region;

    public FillArea(String name, int color, Path path, PathGroup.Label label) {
        this.name = name;
        this.color = color;
        this.path = path;
        // groupKey is the color, so all areas of one color share a group.
        this.groupKey = color;
        this.label = label;
        path.computeBounds(box, true);
    }

    public boolean isFilled() {
        return filled;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }

    /**
     * the color number the area is painted with
     */
    public int getNumber() {
        return number;
    }

    void setNumber(int number, Path glyph) {
        this.number = number;
        this.glyph = glyph;
        buildNumber();
    }

    /**
     * Numbers are at most px tall and always fit the square inside the label circle.
     */
    public void updateNumberSize(float px) {
        this.numberSize = px;
        buildNumber();
    }

    private void buildNumber() {
        RectF glyphBox = new RectF();
        glyph.computeBounds(glyphBox, true);
        // This is the side of a square just inside the label circle (r times about 1.41). With r =
        // 10 the side is 14, so a glyph 20 tall and 10 wide scales by 0.7 unless numberSize/20 is
        // smaller.
        float side = label.r * 1.4f;
        float scale = Math.min(numberSize / glyphBox.height(), side / Math.max(glyphBox.width(), glyphBox.height()));
        Matrix matrix = new Matrix();
        // The glyph is centered on the origin first, so scaling keeps its middle in place before
        // it moves to the label center.
        matrix.setTranslate(-glyphBox.centerX(), -glyphBox.centerY());
        matrix.postScale(scale, scale);
        matrix.postTranslate(label.cx, label.cy);
        Path number = new Path();
        glyph.transform(matrix, number);
        RectF bounds = new RectF();
        number.computeBounds(bounds, true);
        numberPath = number;
        numberBounds = bounds;
    }

    public RectF getBox() {
        return new RectF(box);
    }

    /**
     * the area's box with half its size again around it, so a hint shows some of the surroundings
     */
    public RectF getHintRect() {
        RectF rect = getBox();
        // A negative inset grows the rect: a 40 by 20 box becomes 80 by 40 around the same center.
        rect.inset(-rect.width() / 2, -rect.height() / 2);
        return rect;
    }

    /**
     * how far the area reaches from origin, measured to the corners of its box
     */
    public float getMaxDistance(PointF origin) {
        // Distance to the farthest box corner. With origin (0,0) and a box spanning x 10..30 and y
        // 0..40, this is hypot(30, 40) = 50.
        float dx = Math.max(Math.abs(origin.x - box.left), Math.abs(origin.x - box.right));
        float dy = Math.max(Math.abs(origin.y - box.top), Math.abs(origin.y - box.bottom));
        return (float) Math.hypot(dx, dy);
    }

    /**
     * 2 when the point is inside the area; else how much of the touch circle (of radius distance)
     * the area covers, from the box of their overlap: between 0 (no overlap) and 1
     */
    public float hitScore(PointF point, Path touchCircle, float distance) {
        // Region tests take whole pixels, so the point is rounded. The region is built from the
        // path once and then cached.
        if (getRegion().contains(Math.round(point.x), Math.round(point.y))) return 2;
        Path overlap = new Path(touchCircle);
        if (!overlap.op(path, Path.Op.INTERSECT) || overlap.isEmpty()) return 0;
        RectF bounds = new RectF();
        overlap.computeBounds(bounds, true);
        // The touch circle's box is 2·distance square. Dividing by 4·distance² gives the share of
        // that square covered by the overlap's box: distance 10 and a 10 by 20 overlap give 0.5.
        return bounds.width() * bounds.height() / (4 * distance * distance);
    }

    private Region getRegion() {
        if (region == null) {
            Rect clip = new Rect();
            box.roundOut(clip);
            Region r = new Region();
            // The clip is the path's box rounded outward, so no edge pixel of the path is cut off.
            r.setPath(path, new Region(clip));
            region = r;
        }
        return region;
    }
}
