/*
 * Builds a tree of PathGroup nodes from an SVG stream with a SAX handler that keeps a stack of
 * open elements. Each start tag pushes one entry and each end tag pops one, so the top of the
 * stack is always the parent of the next element. Paths join their parent's combined path as they
 * are read, and circles become their parent's label. parse rejects a document without a usable
 * viewBox.
 */
package svg;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Rect;

import androidx.core.graphics.PathParser;

import com.syrovio.color.paint.by.number.coloringbook.filler.svg.SVGParseException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * A page SVG read with SAX: its viewBox and the tree of groups and paths below the root. Only
 * {@code svg}, {@code g}, {@code path} (d, fill) and {@code circle} (cx, cy, r) are read.
 */
public class SvgDocument {
    public Rect viewBox;
    /**
     * Its id is null, so find never matches the root by id.
     */
    public final PathGroup root = new PathGroup(null);

    public static SvgDocument parse(InputStream in) throws IOException, SVGParseException {
        SvgDocument document = new SvgDocument();
        try {
            // The inner handler writes into this document's viewBox and root.
            SAXParserFactory.newInstance().newSAXParser().parse(in, document.new Handler());
        } catch (SVGParseException e) {
            // This is caught first so a handler's own SVGParseException passes through unwrapped,
            // while other SAX or parser-setup failures are wrapped.
            throw e;
        } catch (SAXException | ParserConfigurationException e) {
            throw new SVGParseException(e);
        }
        if (document.viewBox == null) throw new SVGParseException("No viewBox in svg");
        return document;
    }

    private static float number(Attributes attributes, String name) throws SVGParseException {
        String value = attributes.getValue(name);
        try {
            // A missing attribute reads as 0, and surrounding spaces are allowed.
            return value == null ? 0 : Float.parseFloat(value.trim());
        } catch (NumberFormatException e) {
            throw new SVGParseException("Bad " + name + ": " + value);
        }
    }

    private class Handler extends DefaultHandler {
        private final ArrayDeque<PathGroup> open = new ArrayDeque<>();

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            PathGroup parent = open.peek();
            switch (qName) {
                case "svg":
                    // Only the outermost svg is read. A nested svg falls through and is pushed as
                    // a placeholder.
                    if (parent == null) {
                        String box = attributes.getValue("viewBox");
                        // If the attribute is missing, viewBox stays null and parse fails after
                        // reading.
                        if (box != null) viewBox = parseBox(box);
                        open.push(root);
                        return;
                    }
                    break;
                case "g":
                    if (parent == null) break;
                    PathGroup group = new PathGroup(attributes.getValue("id"));
                    parent.addGroup(group);
                    open.push(group);
                    return;
                case "path":
                    if (parent == null) break;
                    PathGroup child = new PathGroup(attributes.getValue("id"));
                    String d = attributes.getValue("d");
                    try {
                        // A null d leaves the child's path empty. Any runtime error from bad path
                        // data becomes an SVGParseException.
                        Path path = d == null ? null : PathParser.createPathFromPathData(d);
                        if (path != null) child.path.set(path);
                    } catch (RuntimeException e) {
                        throw new SVGParseException(e);
                    }
                    String fill = attributes.getValue("fill");
                    // Without a fill, or with "none", the child stays uncolored, so the parent
                    // takes its color from a later colored child.
                    if (fill != null && !"none".equals(fill)) {
                        try {
                            child.setColor(Color.parseColor(fill));
                        } catch (IllegalArgumentException e) {
                            throw new SVGParseException("Bad fill: " + fill);
                        }
                    }
                    // This must follow setColor and the path set, because addPath copies the
                    // child's path and color only at this moment.
                    parent.addPath(child);
                    // Pushing the child lets elements nested inside a path see it as their parent.
                    open.push(child);
                    return;
                case "circle":
                    if (parent == null) break;
                    // A second circle in the same group replaces the first label.
                    parent.label = new PathGroup.Label(number(attributes, "cx"), number(attributes, "cy"), number(attributes, "r"));
                    break;
            }
            // elements that are not read keep the stack in step
            open.push(parent == null ? root : parent);
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Every start pushes exactly one entry, so this pops the element that is ending.
            open.pop();
        }

        private Rect parseBox(String box) throws SVGParseException {
            // Whitespace or commas separate the numbers, for example "0,0 100.4 50".
            String[] parts = box.trim().split("[\\s,]+");
            if (parts.length != 4) throw new SVGParseException("Bad viewBox: " + box);
            try {
                float x = Float.parseFloat(parts[0]);
                float y = Float.parseFloat(parts[1]);
                float w = Float.parseFloat(parts[2]);
                float h = Float.parseFloat(parts[3]);
                // x, y, width and height become rounded edges: "0.4 0 100.4 50" gives left 0, top
                // 0, right round(100.8)=101 and bottom 50.
                return new Rect(Math.round(x), Math.round(y), Math.round(x + w), Math.round(y + h));
            } catch (NumberFormatException e) {
                throw new SVGParseException("Bad viewBox: " + box);
            }
        }
    }
}
