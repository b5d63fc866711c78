/*
 * Tests that SaveButton copies a work's stored picture into the app's folder under the shared
 * Pictures directory. It draws a watermark unless the watermark has been removed, and it fails
 * when no picture is stored for the id. Saving runs off the test thread, so the test polls the
 * callback's event log while draining the main looper. Every save reports "waiting" first and then
 * "saved" or "failed".
 */
package com.syrovio.color.paint.by.number.coloringbook.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.syrovio.color.paint.by.number.coloringbook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import util.FilePathHelper;

/**
 * Saving a finished work's picture to the shared Pictures folder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveButtonTest {
    /**
     * Never cleared, so awaitResult waits for a running total across the three saves: 2, then 4,
     * then 6.
     */
    private final List<String> events = new ArrayList<>();

    private final SaveButton.SaveCallback callback = new SaveButton.SaveCallback() {
        @Override
        public void onWaitingStart() {
            events.add("waiting");
        }

        @Override
        public void onRequestPermission() {
            events.add("permission");
        }

        @Override
        public void onSaveSuccess() {
            events.add("saved");
        }

        @Override
        public void onSaveFailed() {
            events.add("failed");
        }
    };

    /**
     * Polls up to 500 times at 10 ms, about 5 seconds. It returns without failing on timeout and
     * leaves the check to the assertions that follow.
     */
    private void awaitResult(int count) throws InterruptedException {
        for (int i = 0; i < 500 && events.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Lists the app-named folder under Pictures, sorted by path, so files[0] and files[1] keep a
     * fixed order.
     */
    private static File[] saved(AppCompatActivity activity) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                activity.getString(R.string.app_name));
        File[] files = dir.listFiles();
        Arrays.sort(files);
        return files;
    }

    /**
     * Decodes through a stream that the try-with-resources block closes.
     */
    private static Bitmap decode(String path) throws java.io.IOException {
        try (java.io.FileInputStream in = new java.io.FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void writesThePictureWithWatermarkUnlessRemoved() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        // Stores a 200x100 solid blue picture as the saved image of work "w1".
        FilePathHelper.saveBitmap(picture, FilePathHelper.getFilePath(activity, "w1"));
        SaveButton button = new SaveButton(activity, null);

        button.bind("w1", false, callback);
        button.performSave();
        awaitResult(2);
        assertEquals(Arrays.asList("waiting", "saved"), events);
        File[] files = saved(activity);
        assertEquals(1, files.length);
        // Saved files are named after the work id, starting with "w1_".
        assertTrue(files[0].getName().startsWith("w1_"));
        Bitmap marked = decode(files[0].getAbsolutePath());
        assertEquals(200, marked.getWidth());
        // The corner pixel stays blue, while the bottom-right region (x 100 to 199, y 80 to 99)
        // must hold at least one pixel that is not blue.
        assertEquals(Color.BLUE, marked.getPixel(5, 5));
        boolean drawn = false;
        for (int x = 100; x < 200 && !drawn; x++) {
            for (int y = 80; y < 100 && !drawn; y++) {
                drawn = marked.getPixel(x, y) != Color.BLUE;
            }
        }
        assertTrue("watermark drawn", drawn);

        // A short pause, so the second save does not start within the same millisecond as the
        // first.
        Thread.sleep(2);
        button.setWatermarkRemoved(true);
        button.performSave();
        awaitResult(4);
        files = saved(activity);
        assertEquals(2, files.length);
        Bitmap plain = decode(files[1].getAbsolutePath());
        // With the watermark removed, the saved copy matches the stored picture pixel for pixel
        // and lands in a second file.
        assertTrue(plain.sameAs(decode(FilePathHelper.getFilePath(activity, "w1"))));
        assertNotEquals(files[0], files[1]);

        // An id with no stored picture still reports "waiting", then "failed".
        button.bind("missing", true, callback);
        button.performSave();
        awaitResult(6);
        assertEquals(Arrays.asList("waiting", "saved", "waiting", "saved", "waiting", "failed"), events);
    }
}
