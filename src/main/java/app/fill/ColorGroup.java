package app.fill;

import android.graphics.Path;
import android.graphics.PointF;

import java.util.ArrayList;

/**
 * The areas of one color, with the number the user picks them by and its glyph. filledPath is
 * all filled areas together, painted in the group's color.
 */
public class ColorGroup {
    /**
     * This is the first area's groupKey, which is its color.
     */
    public final int key;
    public final int number;
    public final int color;
    public final Path filledPath = new Path();
    private final Path glyph;
    private final ArrayList<FillArea> areas = new ArrayList<>();

    public ColorGroup(FillArea first, int number, Path glyph) {
        this.key = first.groupKey;
        this.color = first.color;
        this.number = number;
        this.glyph = glyph;
        // The first area gets the group's number and glyph in the same way as later ones.
        addArea(first);
    }

    public void addArea(FillArea area) {
        areas.add(area);
        area.setNumber(number, glyph);
    }

    public void markFilled(FillArea area) {
        // filledPath only grows. reset() empties it but leaves the areas' filled flags unchanged.
        filledPath.op(area.path, Path.Op.UNION);
    }

    public void reset() {
        filledPath.reset();
    }

    public int getAreaCount() {
        return areas.size();
    }

    public int getFilledCount() {
        int count = 0;
        for (FillArea area : areas) {
            if (area.isFilled()) count++;
        }
        return count;
    }

    public boolean isDone() {
        return getFilledCount() == areas.size();
    }

    public float getProgress() {
        // The constructor always adds one area, so areas is never empty and this never divides by
        // zero.
        return getFilledCount() * 1f / areas.size();
    }

    /**
     * the unfilled areas, in document order
     */
    public ArrayList<FillArea> getHintAreas() {
        ArrayList<FillArea> result = new ArrayList<>();
        for (FillArea area : areas) {
            if (!area.isFilled()) result.add(area);
        }
        return result;
    }

    /**
     * the first unfilled area, the same one until it is filled; null when all are
     */
    public FillArea nextUnfilled() {
        for (FillArea area : areas) {
            if (!area.isFilled()) return area;
        }
        return null;
    }

    /**
     * the unfilled area the touch circle hits best, or null when it hits none
     */
    public FillArea findArea(PointF origin, Path touchCircle, float distance) {
        // max starts at 0, so an area that scores 0 is never picked. A point inside an area scores
        // 2 and beats any overlap. On a tie the earlier area stays.
        float max = 0;
        FillArea best = null;
        for (FillArea area : areas) {
            if (area.isFilled()) continue;
            float score = area.hitScore(origin, touchCircle, distance);
            if (score > max) {
                max = score;
                best = area;
            }
        }
        return best;
    }
}
