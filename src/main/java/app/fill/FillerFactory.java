/*
 * Opens a page zip from the app's assets or from a file path and parses its two SVG entries into
 * documents. It then builds the view with the names of the areas already filled. Both entry points
 * close their stream through try-with-resources. The private read scans the zip once, in entry
 * order, and throws FillerException when either document is absent.
 */
package app.fill;

import android.content.Context;

import com.syrovio.color.paint.by.number.coloringbook.filler.filler.FillerException;
import com.syrovio.color.paint.by.number.coloringbook.filler.svg.SVGParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import svg.SvgDocument;

/**
 * Builds a {@link FillerView} from a page zip: {@code artwork.svg} (areas and outline) and
 * {@code numbers.svg} (one glyph per color number), with the names of the areas already filled.
 */
public class FillerFactory {
    /**
     * the same as {@link #fromAssets}
     */
    public static FillerView create(Context context, String assetPath, ArrayList<String> filled)
            throws IOException, SVGParseException, FillerException {
        return fromAssets(context, assetPath, filled);
    }

    public static FillerView fromAssets(Context context, String assetPath, ArrayList<String> filled)
            throws IOException, SVGParseException, FillerException {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return read(context, in, filled);
        }
    }

    public static FillerView fromFile(Context context, String filePath, ArrayList<String> filled)
            throws IOException, SVGParseException, FillerException {
        try (InputStream in = new FileInputStream(filePath)) {
            return read(context, in, filled);
        }
    }

    private static FillerView read(Context context, InputStream in, ArrayList<String> filled)
            throws IOException, SVGParseException, FillerException {
        SvgDocument artwork = null;
        SvgDocument numbers = null;
        ZipInputStream zip = new ZipInputStream(in);
        // Entries with other names are skipped; if a name appears twice, the later copy replaces
        // the earlier parse.
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            if ("artwork.svg".equals(entry.getName())) {
                // readEntry consumes only the current entry, because a ZipInputStream read reports
                // end of data at the end of each entry. The bytes are buffered so the parser gets
                // a stream of its own.
                artwork = SvgDocument.parse(new ByteArrayInputStream(readEntry(zip)));
            } else if ("numbers.svg".equals(entry.getName())) {
                numbers = SvgDocument.parse(new ByteArrayInputStream(readEntry(zip)));
            }
        }
        // Both checks run only after the whole zip is read, so the order of the two entries in the
        // zip does not matter.
        if (artwork == null) throw new FillerException("No artwork.svg in page");
        if (numbers == null) throw new FillerException("No numbers.svg in page");
        return new FillerView(context, artwork, numbers, filled, null);
    }

    /** The rest of the current zip entry; a read loop, as readAllBytes needs API 33. */
    private static byte[] readEntry(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The loop ends when read returns -1 at the end of the current entry, leaving the zip
        // stream ready for getNextEntry.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
