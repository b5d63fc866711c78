/*
 * Renders a work's saved PNG, with the watermark text drawn on a copy when asked, into a file.
 * shareImage does this writing on the io scheduler, then on the main thread hands the file to a
 * share chooser through a FileProvider URI. It reports start, done or failure to an optional
 * listener.
 */
package util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.syrovio.color.paint.by.number.coloringbook.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import io.reactivex.Single;

/**
 * Sharing and saving a work's finished picture, with the app's watermark unless it was removed.
 */
public class ShareCallbacks {
    private static final String TAG = "ShareCallbacks";

    /**
     * onShareStart runs on the caller's thread. onShareDone and onShareFail run on the main
     * thread.
     */
    public interface ShareImageListener {
        void onShareStart();

        void onShareDone();

        void onShareFail();
    }

    /**
     * Writes the work's picture to dest, the watermark drawn in its lower right corner when asked.
     */
    public static File writeImage(Context context, String workId, boolean watermark, File dest) throws IOException {
        Bitmap source;
        // A missing picture file throws here as an IOException.
        try (FileInputStream in = new FileInputStream(FilePathHelper.getFilePath(context, workId))) {
            source = BitmapFactory.decodeStream(in);
        }
        // decodeStream gives null for data it cannot decode.
        if (source == null) {
            throw new IOException("no picture for work " + workId);
        }
        // The copy is mutable, so the Canvas can draw on it whatever the decoded bitmap's state.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        if (watermark) {
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The text is one twentieth of the width, at least 12: a 600 px picture gets 30, and a
            // 200 px one gets 12.
            paint.setTextSize(Math.max(12, bitmap.getWidth() / 20f));
            // With right alignment, the x given to drawText is the right edge of the text.
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(Color.WHITE);
            paint.setShadowLayer(3, 1, 1, Color.DKGRAY);
            // At text size 30, the text ends 15 px from the right edge with its baseline 15 px
            // above the bottom.
            float margin = paint.getTextSize() / 2;
            canvas.drawText(context.getString(R.string.watermark), bitmap.getWidth() - margin,
                    bitmap.getHeight() - margin, paint);
        }
        // The parent folder is created first, so opening the output stream does not fail on a
        // missing folder.
        File dir = dest.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        FilePathHelper.saveBitmap(bitmap, dest.getAbsolutePath());
        return dest;
    }

    /**
     * Offers the work's picture to other apps through a chooser.
     */
    public static void shareImage(Context context, String workId, boolean watermark, ShareImageListener listener) {
        // The application context keeps the background work from holding the calling screen.
        final Context appContext = context.getApplicationContext();
        if (listener != null) {
            listener.onShareStart();
        }
        // Each share of the same work overwrites the same cache file.
        File dest = new File(new File(appContext.getCacheDir(), "share"), workId + ".png");
        // Decoding and writing happen off the main thread, and the result returns to the main
        // thread for starting the activity.
        Single.fromCallable(() -> writeImage(appContext, workId, watermark, dest))
                .subscribeOn(AppSchedulers.io())
                .observeOn(AppSchedulers.mainThread())
                .subscribe(file -> {
                    // The authority is the package name followed by ".fileprovider".
                    Uri uri = FileProvider.getUriForFile(appContext, appContext.getPackageName() + ".fileprovider", file);
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/png");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // This lets the receiving app read the URI without its own storage permission.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Intent chooser = Intent.createChooser(intent, null);
                    // A new task is needed because the chooser is started from the application
                    // context, not an activity.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(chooser);
                    if (listener != null) {
                        // Done means the chooser opened, not that the user finished sharing.
                        listener.onShareDone();
                    }
                }, e -> {
                    // Any failure, from reading the picture to starting the chooser, is logged as
                    // a warning.
                    AppLogger.log(Log.WARN, TAG, "share image failed", e);
                    if (listener != null) {
                        listener.onShareFail();
                    }
                });
    }
}
