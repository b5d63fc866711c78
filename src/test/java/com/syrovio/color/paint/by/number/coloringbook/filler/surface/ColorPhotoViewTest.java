package com.syrovio.color.paint.by.number.coloringbook.filler.surface;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.fill.Zoomable;

@RunWith(RobolectricTestRunner.class)
public class ColorPhotoViewTest {

    @Test
    public void fitsTheDrawableAndZoomsToRectsAndBackToBestFit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColorPhotoView view = new ColorPhotoView(activity, null);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setBounds(0, 0, 110, 100);
        view.setDrawable(drawable);
        FrameLayout root = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(300, 400);
        // Laid out below the top of its parent: the fit is in the view's own coordinates.
        params.topMargin = 60;
        root.addView(view, params);
        activity.setContentView(root);
        // Runs the pending layout without moving the clock.
        idle(0);

        // The default padding (40, 0, 40, 100) leaves a 220x300 viewport at (40, 0): the drawable
        // is scaled 2x to 220x200 and centred in it.
        assertMatrix(2, 40, 50, view.bestFitMatrix);
        assertMatrix(2, 40, 50, view.drawMatrix);

        Zoomable zoomable = view;
        // Already on screen: one step fits the rect into the viewport.
        zoomable.zoomToRect(new RectF(0, 0, 55, 50));
        // One step of animation is over within a second.
        idle(1);
        // 55x50 at scale 4 is 220x200, placed at (40, 50). That fills the 220-wide viewport and
        // centres 200 in 300 height.
        assertMatrix(4, 40, 50, view.drawMatrix);

        // Off screen: out to the union of both, then in to the rect.
        zoomable.zoomToRect(new RectF(55, 50, 110, 100));
        idle(2);
        // (55, 50, 110, 100) at scale 4 is (220, 200, 440, 400). Shifted by (-180, -150) it lands
        // at (40, 50, 260, 250), the same spot as before.
        assertMatrix(4, -180, -150, view.drawMatrix);
        // The image matrix ends equal to the draw matrix.
        assertMatrix(4, -180, -150, view.imageMatrix);

        zoomable.zoomToBestFit(true);
        idle(1);
        assertMatrix(2, 40, 50, view.drawMatrix);
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Expects a pure scale plus translation, with no skew or rotation, within 1e-3.
     */
    private static void assertMatrix(float scale, float dx, float dy, Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        assertArrayEquals(matrix.toString(), new float[]{scale, 0, dx, 0, scale, dy, 0, 0, 1}, values, 1e-3f);
    }
}
