/*
 * Checks how ImageHeaderParserUtils works through a list of Glide header parsers. Each parser is
 * asked in turn until one gives a definite answer, and the input is replayed or rewound for each
 * one. Null input yields UNKNOWN or -1. UnknownParser counts its calls and consumes bytes, which
 * shows that later parsers still see the data from its start. The last test builds a PNG with an
 * eXIf chunk to read orientation from a ByteBuffer that an earlier parser has moved.
 */
package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.bumptech.glide.load.resource.bitmap.ExifInterfaceImageHeaderParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class ImageHeaderParserUtilsTest {

    /**
     * Header bytes that DefaultImageHeaderParser reports as PNG_A; the last test also copies
     * slices of this array.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R',
            0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Pool that the stream and orientation overloads take for their scratch buffers.
     */
    private final ArrayPool pool = new LruArrayPool();

    /** A parser that knows nothing, so the next one in the list must be asked. */
    private static class UnknownParser implements ImageHeaderParser {
        int calls;

        @Override
        public ImageType getType(InputStream is) throws IOException {
            calls++;
            // Consuming four bytes moves the stream position, so a later parser still detecting
            // PNG proves the utility replays the data from the start.
            is.read(new byte[4]);
            return ImageType.UNKNOWN;
        }

        @Override
        public ImageType getType(ByteBuffer buffer) {
            calls++;
            return ImageType.UNKNOWN;
        }

        @Override
        public int getOrientation(InputStream is, ArrayPool byteArrayPool) {
            return ImageHeaderParser.UNKNOWN_ORIENTATION;
        }

        @Override
        public int getOrientation(ByteBuffer byteBuffer, ArrayPool byteArrayPool) {
            return ImageHeaderParser.UNKNOWN_ORIENTATION;
        }
    }

    @Test
    public void firstDefiniteAnswerWinsAndStreamIsReplayedToEachParser() throws IOException {
        UnknownParser unknown = new UnknownParser();
        List<ImageHeaderParser> parsers = Arrays.asList(unknown, new DefaultImageHeaderParser(), new UnknownParser());
        // With markSupported false, the utility can't mark and reset the caller's stream directly,
        // so its own replay of the bytes is what gets tested.
        InputStream noMark = new FilterInputStream(new ByteArrayInputStream(PNG)) {
            @Override
            public boolean markSupported() {
                return false;
            }
        };
        assertEquals(ImageType.PNG_A, ImageHeaderParserUtils.getType(parsers, noMark, pool));
        // The first parser was asked exactly once, and the search stopped at the second, so the
        // third parser is never reached.
        assertEquals(1, unknown.calls);
        assertEquals(ImageType.PNG_A, ImageHeaderParserUtils.getType(parsers, ByteBuffer.wrap(PNG)));
    }

    @Test
    public void nullInputGivesUnknownAnswers() throws IOException {
        List<ImageHeaderParser> parsers = Arrays.asList(new DefaultImageHeaderParser());
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(parsers, (InputStream) null, pool));
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(parsers, (ByteBuffer) null));
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(parsers, (InputStream) null, pool));
        assertEquals(-1, ImageHeaderParserUtils.getOrientation(parsers, (ByteBuffer) null, pool));
        // When no parser in the list recognises the bytes, the result is UNKNOWN even for valid
        // PNG data.
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(Arrays.asList(new UnknownParser()),
                new ByteArrayInputStream(PNG), pool));
    }

    /**
     * Writes one PNG chunk as a big-endian length, the type, the data, then a CRC32 over type and
     * data; the cast keeps the low 32 bits of the CRC.
     */
    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    @Test
    public void bufferIsRewoundForEachParser() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(png);
        // Only the first 8 bytes are reused directly; the IHDR chunk is rebuilt from the 13 bytes
        // at offsets 16 to 28 so it gets a correct CRC.
        out.write(PNG, 0, 8);
        chunk(out, "IHDR", Arrays.copyOfRange(PNG, 16, 29));
        // Big-endian TIFF header, then one IFD entry: orientation (0x0112), SHORT, 1, value 6.
        chunk(out, "eXIf", new byte[]{'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0});
        chunk(out, "IEND", new byte[0]);
        // The first parser knows only JPEG orientation and leaves the buffer past the PNG magic.
        List<ImageHeaderParser> parsers = Arrays.asList(new DefaultImageHeaderParser(), new ExifInterfaceImageHeaderParser());
        // The result 6 can only come from the second parser, so getOrientation must rewind the
        // buffer to position 0 before asking it.
        assertEquals(6, ImageHeaderParserUtils.getOrientation(parsers, ByteBuffer.wrap(png.toByteArray()), pool));
    }
}
