package svg;

import android.graphics.Path;

import java.util.ArrayList;

/**
 * One element of an SVG document: the root, a {@code <g>} or a {@code <path>}. A group's path is
 * all of its own child paths together and its color is the fill of the first of them; a
 * {@code <circle>} inside a group becomes the group's label.
 */
public class PathGroup {
    public final String id;
    public final Path path = new Path();
    public int color;
    public Label label;
    private boolean colored;
    /**
     * Child g elements; find searches these before the direct paths.
     */
    private final ArrayList<PathGroup> groups = new ArrayList<>();
    /**
     * Child path elements, each also a PathGroup so it keeps its id.
     */
    private final ArrayList<PathGroup> paths = new ArrayList<>();

    PathGroup(String id) {
        this.id = id;
    }

    void addGroup(PathGroup group) {
        groups.add(group);
    }

    void addPath(PathGroup child) {
        paths.add(child);
        // The child's segments are copied now, so the child's path must be complete before this
        // call.
        path.addPath(child.path);
        // Only the first colored child sets the color; later fills and uncolored children leave it
        // unchanged.
        if (child.colored && !colored) setColor(child.color);
    }

    void setColor(int color) {
        this.color = color;
        this.colored = true;
    }

    /**
     * this element or the first one below it with the given id, depth first, or null
     */
    public PathGroup find(String id) {
        // The root's id is null and never matches; a null id argument throws.
        if (id.equals(this.id)) return this;
        // Nested groups come first, so a match deep inside a group wins over a direct path with
        // the same id.
        for (PathGroup group : groups) {
            PathGroup found = group.find(id);
            if (found != null) return found;
        }
        for (PathGroup child : paths) {
            // Paths are compared by id only; nothing below them is searched.
            if (id.equals(child.id)) return child;
        }
        return null;
    }

    /**
     * the child groups in document order
     */
    public ArrayList<PathGroup> getGroups() {
        // The live list, not a copy.
        return groups;
    }

    /**
     * the paths of the child path elements in document order
     */
    public ArrayList<Path> getPaths() {
        // A new list on each call; the Path objects are the children's own.
        ArrayList<Path> result = new ArrayList<>();
        for (PathGroup child : paths) {
            result.add(child.path);
        }
        return result;
    }

    /**
     * Where a group's number is drawn: a circle that fits inside the area.
     */
    public static class Label {
        public final float cx, cy, r;

        public Label(float cx, float cy, float r) {
            this.cx = cx;
            this.cy = cy;
            this.r = r;
        }

        public Label scaled(float scale) {
            // Center and radius scale alike: scale 2 turns (10, 5, 3) into (20, 10, 6).
            return new Label(cx * scale, cy * scale, r * scale);
        }
    }
}
