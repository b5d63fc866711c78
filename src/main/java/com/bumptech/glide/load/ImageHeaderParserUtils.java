/*
 * Asks a list of image header parsers, one after another in list order, for an image's orientation
 * or type. It returns the first answer that is not the unknown value, -1 or ImageType.UNKNOWN.
 * Each public entry point wraps its source in an OrientationParser or TypeParser callback, and
 * applyOrientationOperation or applyTypeOperation runs the loop. All parsers share one source, so
 * the stream callbacks reset to a mark, the buffer orientation callback rewinds, and the
 * descriptor callbacks open a fresh stream for each parser.
 */
package com.bumptech.glide.load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class ImageHeaderParserUtils {

    /**
     * Runs one parser against a source the caller captured; returning -1 lets
     * applyOrientationOperation move on to the next parser.
     */
    public interface OrientationParser {
        int parse(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    public interface TypeParser {
        ImageType parse(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * A null stream gives -1 without asking any parser. An exception from a parser or from reset
     * propagates and ends the search.
     */
    public static int getOrientation(@NonNull List<ImageHeaderParser> list, @Nullable InputStream inputStream, @NonNull final ArrayPool arrayPool) throws IOException {
        if (inputStream == null) {
            return -1;
        }
        // The mark/reset replay below needs mark support, so a stream without it is wrapped in a
        // RecyclableBufferedInputStream whose buffers come from arrayPool.
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, arrayPool);
        }
        // Mark enough of the stream so every parser can read the header and reset
        inputStream.mark(5242880);
        // The anonymous class can capture only an effectively final local, and inputStream may
        // have been reassigned above, hence this copy.
        final InputStream markedStream = inputStream;
        return applyOrientationOperation(list, new OrientationParser() {
            @Override
            public int parse(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(markedStream, arrayPool);
                } finally {
                    // Reset sits in finally, so the next parser gets the stream back at the mark,
                    // and so does the caller after an exception.
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * Returns the first result other than -1, trying parsers in list order; an empty list, or
     * every parser answering -1, yields -1. Example: answers -1, 6, 3 return 6, and the third
     * parser is never asked.
     */
    public static int applyOrientationOperation(@NonNull List<ImageHeaderParser> list, OrientationParser orientationParser) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int orientation = orientationParser.parse(list.get(i));
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    /**
     * Same marking scheme as the stream getOrientation, but asks for the image type; a null stream
     * gives UNKNOWN.
     */
    @NonNull
    public static ImageType getType(@NonNull List<ImageHeaderParser> list, @Nullable InputStream inputStream, @NonNull ArrayPool arrayPool) throws IOException {
        if (inputStream == null) {
            return ImageType.UNKNOWN;
        }
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, arrayPool);
        }
        // Mark enough of the stream so every parser can read the header and reset
        inputStream.mark(5242880);
        final InputStream markedStream = inputStream;
        return applyTypeOperation(list, new TypeParser() {
            @Override
            public ImageType parse(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(markedStream);
                } finally {
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * Orientation from a buffer holding the whole image, which Glide decodes its downloaded
     * thumbnails from; -1 when the buffer is null or no parser knows it.
     */
    public static int getOrientation(@NonNull List<ImageHeaderParser> list, @Nullable final ByteBuffer byteBuffer, @NonNull final ArrayPool arrayPool) throws IOException {
        if (byteBuffer == null) {
            return -1;
        }
        return applyOrientationOperation(list, new OrientationParser() {
            @Override
            public int parse(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(byteBuffer, arrayPool);
                } finally {
                    // Parsers read from the buffer's position, so each one starts at the header.
                    ByteBufferUtil.rewind(byteBuffer);
                }
            }
        });
    }

    /**
     * A null buffer gives UNKNOWN; otherwise every parser is handed the same buffer object.
     */
    @NonNull
    public static ImageType getType(@NonNull List<ImageHeaderParser> list, @Nullable final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageType.UNKNOWN;
        }
        return applyTypeOperation(list, new TypeParser() {
            @Override
            public ImageType parse(ImageHeaderParser imageHeaderParser) throws IOException {
                return imageHeaderParser.getType(byteBuffer);
            }
        });
    }

    /**
     * Type counterpart of applyOrientationOperation: the first answer other than UNKNOWN wins, in
     * list order, and an empty list gives UNKNOWN.
     */
    @NonNull
    public static ImageType applyTypeOperation(@NonNull List<ImageHeaderParser> list, TypeParser typeParser) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageType type = typeParser.parse(list.get(i));
            if (type != ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageType.UNKNOWN;
    }

    /**
     * Each parser gets its own FileInputStream over the descriptor returned by rewindAndGet,
     * wrapped in a RecyclableBufferedInputStream backed by arrayPool, so parsers share no stream
     * state.
     */
    @RequiresApi(21)
    public static int getOrientation(@NonNull List<ImageHeaderParser> list, @NonNull final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, @NonNull final ArrayPool arrayPool) throws IOException {
        return applyOrientationOperation(list, new OrientationParser() {
            @Override
            public int parse(ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream inputStream = null;
                int orientation;
                try {
                    FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor());
                    inputStream = new RecyclableBufferedInputStream(fileInputStream, arrayPool);
                    orientation = imageHeaderParser.getOrientation(inputStream, arrayPool);
                } catch (Throwable th) {
                    // On any failure the stream, if it was created, is closed with close errors
                    // ignored, rewindAndGet is called, and the original throwable is rethrown,
                    // which stops the loop.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException unused) {
                        }
                    }
                    parcelFileDescriptorRewinder.rewindAndGet();
                    throw th;
                }
                // A close failure is swallowed so it cannot replace a result already read;
                // rewindAndGet is then called before the answer is returned.
                try {
                    inputStream.close();
                } catch (IOException unused) {
                }
                parcelFileDescriptorRewinder.rewindAndGet();
                return orientation;
            }
        });
    }

    /**
     * Same open, parse, close and rewind sequence per parser as the descriptor getOrientation,
     * returning a type.
     */
    @RequiresApi(21)
    @NonNull
    public static ImageType getType(@NonNull List<ImageHeaderParser> list, @NonNull final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, @NonNull final ArrayPool arrayPool) throws IOException {
        return applyTypeOperation(list, new TypeParser() {
            @Override
            public ImageType parse(ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream inputStream = null;
                ImageType type;
                try {
                    FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor());
                    inputStream = new RecyclableBufferedInputStream(fileInputStream, arrayPool);
                    type = imageHeaderParser.getType(inputStream);
                } catch (Throwable th) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException unused) {
                        }
                    }
                    parcelFileDescriptorRewinder.rewindAndGet();
                    throw th;
                }
                try {
                    inputStream.close();
                } catch (IOException unused) {
                }
                parcelFileDescriptorRewinder.rewindAndGet();
                return type;
            }
        });
    }
}
