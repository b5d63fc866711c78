/*
 * Runs SurfaceTestActivity end to end under Robolectric with a real filler thread and colour
 * surface. One test taps an area to fill it, saves with the next button, and restarts the activity
 * to check that the save is read back. The other checks that dragging pans the content, that a
 * two-finger spread zooms in, that a long press picks a number, and that the reset button zooms in
 * to an area of that number. It also checks that a top margin leaves the best fit centred in the
 * view's own coordinates. Taps are given in page points and mapped to view points through
 * baseMatrix. idle advances the main looper and the filler thread's looper together.
 */
package com.syrovio.color.paint.by.number.coloringbook.filler.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.filler.surface.ColorSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SurfaceTestActivityTest {
    /**
     * Replaced by each start() and used to tear the activity down, so a restart builds a fresh
     * activity over the same files.
     */
    private ActivityController<SurfaceTestActivity> controller;
    private SurfaceTestActivity activity;

    @Test
    public void tapFillsAnAreaAndTheSaveIsReadBackOnRestart() throws Exception {
        start();
        touch(75, 200, 0); // sky, number 1 is selected at start
        assertTrue(activity.filler.areasByName.get("sky").isFilled());
        // 700 ms lets the fill animation run to its end, after which the filler has cleared it to
        // null.
        idle(700);
        assertNull(activity.filler.fillAnimation);

        // Next saves the work into the external "test" files directory: a JSON list of filled area
        // names plus a non-empty JPEG.
        activity.findViewById(R.id.next).performClick();
        idle(100);
        File dir = activity.getExternalFilesDir("test");
        assertEquals("[\"sky\"]", new String(Files.readAllBytes(new File(dir, "6259584036ba365c13427dd1.json").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(dir, "6259584036ba365c13427dd1.jpg").length() > 0);

        // A new activity over the same files must load the saved fill: sky filled and exactly one
        // filled area.
        controller.pause().stop().destroy();
        start();
        assertTrue(activity.filler.areasByName.get("sky").isFilled());
        assertEquals(1, activity.filler.filledAreas.size());
        controller.pause().stop().destroy();
    }

    @Test
    public void dragAndPinchMoveTheContentLongPressPicksANumberAndHintZoomsToItsArea() throws Exception {
        start();
        ColorSurface surface = activity.colorSurface;
        RectF before = surface.getContentBounds();
        long down = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 300, 0));
        for (int x = 310; x <= 340; x += 10) {
            // Moves go from 310 to 340 in steps of 10, with event times 10 to 40 ms after down, so
            // the finger travels 40 px in total.
            surface.dispatchTouchEvent(MotionEvent.obtain(down, down + x - 300, MotionEvent.ACTION_MOVE, x, 300, 0));
        }
        surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 340, 300, 0));
        // The content's left edge moves by exactly those 40 px, so the drag pans one-to-one.
        assertEquals(before.left + 40, surface.getContentBounds().left, 0.01);

        // two fingers moving apart from 60 to 180 px zoom in
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The second pointer must carry id 1 so the two fingers are told apart.
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        int move = MotionEvent.ACTION_MOVE;
        // Shifting by 8 puts pointer index 1 into the action, so the down and up events refer to
        // the second finger.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), move, move, move, move, MotionEvent.ACTION_POINTER_UP | (1 << 8)};
        float width = surface.getContentBounds().width();
        for (int step = 0; step < actions.length; step++) {
            // The fingers move 20 px apart each way per step: 130 and 190 at step 0, 70 and 250 at
            // step 3, a gap of 60 + 40 * step.
            at[0].x = 130 - step * 20;
            at[1].x = 190 + step * 20;
            at[0].y = at[1].y = 150;
            // Only the first event has one pointer, and every later event has two.
            surface.dispatchTouchEvent(MotionEvent.obtain(down, down + 100 + step * 20, actions[step], step == 0 ? 1 : 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        assertTrue(surface.getContentBounds().width() > 1.3f * width);

        touch(300, 355, 800); // door, number 5
        // A press held 800 ms on the door picks its number, 5, as the current group.
        assertEquals(5, activity.filler.currentGroup.number);

        width = surface.getContentBounds().width();
        activity.findViewById(R.id.reset).performClick();
        // After reset and 2 s of animation, the content is more than twice as wide and the door
        // lies fully inside the view.
        idle(2000);
        RectF door = activity.filler.areasByName.get("door").getBox();
        // mapRect overwrites door in place with its view coordinates.
        surface.baseMatrix.mapRect(door);
        assertTrue(surface.getContentBounds().width() > 2 * width);
        assertTrue(door.toString(), new RectF(0, 0, surface.getWidth(), surface.getHeight()).contains(door));

        // Laid out below a margin, the picture is fitted into the view's own viewport.
        ((ViewGroup.MarginLayoutParams) surface.getLayoutParams()).topMargin = 50;
        surface.requestLayout();
        idle(100);
        // The bounds are copied first because mapRect overwrites the rect it is given.
        RectF fit = new RectF(activity.filler.getBounds());
        surface.bestFitMatrix.mapRect(fit);
        // The fitted picture is centred within the view height less the bottom padding, to within
        // half a pixel.
        assertEquals((surface.getHeight() - surface.padding.bottom) / 2f, fit.centerY(), 0.5);
        controller.pause().stop().destroy();
    }

    /**
     * After setup, 100 ms of idling lets the filler finish its first work before the test touches
     * anything.
     */
    private void start() {
        controller = Robolectric.buildActivity(SurfaceTestActivity.class).setup();
        activity = controller.get();
        idle(100);
    }

    /**
     * a touch at a page point, held for the given time
     */
    private void touch(float x, float y, long hold) {
        // Turns a page point into a view point with baseMatrix, so the taps hit page areas
        // whatever the current scale.
        float[] point = {x, y};
        activity.colorSurface.baseMatrix.mapPoints(point);
        long down = SystemClock.uptimeMillis();
        activity.colorSurface.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        idle(hold);
        // The up event is stamped 10 ms after the current time, so the press lasts at least the
        // hold.
        activity.colorSurface.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis() + 10, MotionEvent.ACTION_UP, point[0], point[1], 0));
        idle(100);
    }

    private void idle(long millis) {
        // Runs millis / 20 + 1 slices of 20 ms; idle(100) runs 6. Each slice drains the filler
        // thread's looper, so work passed between the threads moves forward in step with the
        // clock.
        for (int i = 0; i <= millis / 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            shadowOf(activity.filler.fillerThread.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
