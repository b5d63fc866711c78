package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Where the app keeps its files, all under the app's files directory: page zips in
 * Documents/zips/ID.zip, task files in Documents/tasks/ID, work pictures in ID.png.
 */
public class FilePathHelper {
    private static final String TAG = "FilePathHelper";

    public static String getRootDir(Context context) {
        // Internal, app-private storage that is removed on uninstall.
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Path of a file in a folder of the root directory; the folder is made when missing.
     */
    public static String getPath(Context context, String dir, String subDir, String name) {
        File folder = new File(new File(getRootDir(context), dir), subDir);
        // mkdirs also returns false when the folder exists, so its result is not used.
        folder.mkdirs();
        // (context, "Documents", "tasks", "p1") gives <files>/Documents/tasks/p1.
        return new File(folder, name).getAbsolutePath();
    }

    /**
     * Same path as getPath.
     */
    public static String buildPath(Context context, String dir, String subDir, String name) {
        return getPath(context, dir, subDir, name);
    }

    public static String getTaskFilePath(Context context, String pageId) {
        // Task files have no extension; the page id is the whole name.
        return buildPath(context, "Documents", "tasks", pageId);
    }

    /**
     * A folder of the root directory (or its sub folder when subDir is given), made when missing;
     * null when it cannot be made.
     */
    public static File getDir(Context context, String dir, String subDir) {
        File folder = new File(getRootDir(context), dir);
        if (subDir != null) {
            folder = new File(folder, subDir);
        }
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists.
        return folder.isDirectory() || folder.mkdirs() ? folder : null;
    }

    public static boolean moveFile(String filePath, String dstDir, String name) {
        // renameTo moves only within one file system and returns false when it cannot move.
        return new File(filePath).renameTo(new File(dstDir, name));
    }

    public static void reportError(String pageId, boolean fileRemoved, String cause, Map<String, Object> params, Throwable e) {
        // params print through toString, as in {size=10}; e may be null and then no trace is
        // written.
        AppLogger.log(Log.ERROR, TAG, cause + ": " + pageId + " fileRemoved=" + fileRemoved + " " + params, e);
    }

    public static File getWorkFile(Context context, String workId) {
        // Pictures lie directly in the files directory, not under Documents.
        return new File(getRootDir(context), workId + ".png");
    }

    public static String getFilePath(Context context, String workId) {
        return getWorkFile(context, workId).getAbsolutePath();
    }

    public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
        // The stream is closed even when compress fails.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 is ignored.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("bitmap not written: " + path);
            }
        }
    }
}
