package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageHeaderParserUtilsTest {

    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R',
            0, 0, 0, 1, 0, 0, 0, 1, 8, 6, 0, 0, 0, 0, 0, 0, 0};

    private final ArrayPool pool = new LruArrayPool();

    /** A parser that knows nothing, so the next one in the list must be asked. */
    private static class UnknownParser implements ImageHeaderParser {
        int calls;

        @Override
        public ImageType getType(InputStream is) throws IOException {
            calls++;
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
        InputStream noMark = new FilterInputStream(new ByteArrayInputStream(PNG)) {
            @Override
            public boolean markSupported() {
                return false;
            }
        };
        assertEquals(ImageType.PNG_A, ImageHeaderParserUtils.getType(parsers, noMark, pool));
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
        assertEquals(ImageType.UNKNOWN, ImageHeaderParserUtils.getType(Arrays.asList(new UnknownParser()),
                new ByteArrayInputStream(PNG), pool));
    }
}
