/*
 * Drives PhotoView with hand-built MotionEvents and checks its scale and displayed rectangle.
 * setUp lays out a 150x100 drawable in a 300x300 view, and its assertions fix the starting point
 * every test relies on. pinch, touch and send put every pointer on y=150, so only horizontal
 * spreads and drags occur, and they hand each event straight to onTouchEvent. After each gesture
 * the main looper is advanced so settle and fling animations, and any posted display updates, can
 * run.
 */
package com.syrovio.color.paint.by.number.coloringbook.view.photoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PhotoViewTest {
    private PhotoView view;

    /** A 150x100 drawable in a laid-out 300x300 view: fit scale 2, shown at (0, 50, 300, 250). */
    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new PhotoView(activity, null);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(150, 100);
        view.setImageDrawable(drawable);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(300, 300));
        activity.setContentView(root);
        // Idling runs the layout pass that sets the fit scale and display rectangle asserted next.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2f, view.getMinScale(), 1e-4f);
        assertRect(0, 50, 300, 250, view.getDisplayRect());
    }

    @Test
    public void pinchZoomsAroundFocusAndDragsStopAtTheViewCentre() {
        pinch(0, 200, 240, 360);
        // 3 matches the fit scale 2 times 360/240, as 1.2 below matches 2 times 204/340: the span
        // ratio is taken from the first move, not from the span at pointer-down.
        assertEquals(3f, view.getScale(), 1e-3f);
        // Zoomed by 1.5 about the focus (150, 150): left 150 − 150×1.5 = −75, top 150 − 100×1.5 =
        // 0, right 375, bottom 300.
        assertRect(-75, 0, 375, 300, view.getDisplayRect());

        touch(MotionEvent.ACTION_DOWN, 1000, 150);
        touch(MotionEvent.ACTION_MOVE, 1010, 170);
        touch(MotionEvent.ACTION_MOVE, 1020, 190);
        // Two moves of 20 each shift the picture by 40: −75 + 40 = −35.
        assertEquals(-35f, view.getDisplayRect().left, 1e-3f);
        // Dragged far right, the left edge stops on the view's centre.
        touch(MotionEvent.ACTION_MOVE, 1030, 700);
        assertEquals(150f, view.getDisplayRect().left, 1e-3f);
        touch(MotionEvent.ACTION_UP, 3000, 700);
        // Nothing after release moves the clamped picture back; its left edge stays at 150.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(150f, view.getDisplayRect().left, 1e-3f);

        // A quick drag to the left flings on after release, in the same direction.
        touch(MotionEvent.ACTION_DOWN, 4000, 150);
        touch(MotionEvent.ACTION_MOVE, 4010, 130);
        touch(MotionEvent.ACTION_MOVE, 4020, 110);
        // Two moves of −20 each: 150 − 40 = 110.
        assertEquals(110f, view.getDisplayRect().left, 1e-3f);
        // Lifted 5 ms after the last move and 10 further left, which gives the release its
        // leftward speed.
        touch(MotionEvent.ACTION_UP, 4025, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        RectF rect = view.getDisplayRect();
        assertTrue("fling moved on: " + rect, rect.left < 100f);
        assertTrue("right edge kept at the centre: " + rect, rect.right >= 150f - 1e-3f);
        assertEquals(3f, view.getScale(), 1e-3f);
    }

    @Test
    public void pinchBelowMinimumSettlesBackOnRelease() {
        // Spans 400, 340, 204 give 2 × 204/340 = 1.2, below the fit scale of 2.
        pinch(0, 400, 340, 204);
        assertEquals(1.2f, view.getScale(), 1e-3f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Released below the minimum, the scale animates back to 2 and the picture to its fitted
        // place within a second.
        assertEquals(2f, view.getScale(), 1e-3f);
        assertRect(0, 50, 300, 250, view.getDisplayRect());
    }

    @Test
    public void updatePostedBeforeTheDisplayListenerIsClearedIsDropped() {
        view.setDisplayUpdateListener((v, scale, rect, min, max) -> fail("listener was cleared"));
        pinch(0, 200, 240, 360);
        // Cleared while the pinch's updates may still be queued on the main looper; idling
        // afterwards shows none reaches the old listener, while the zoom itself stays applied.
        view.setDisplayUpdateListener(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3f, view.getScale(), 1e-3f);
    }

    /** Two fingers on y=150 centred on x=150, spread to each span in turn, then lifted. */
    private void pinch(long time, float... spans) {
        // Each pair is symmetric about x=150, so the focus stays at (150, 150) whatever the span.
        float[][] x = new float[spans.length][];
        for (int i = 0; i < spans.length; i++) {
            x[i] = new float[]{150 - spans[i] / 2, 150 + spans[i] / 2};
        }
        send(time, MotionEvent.ACTION_DOWN, x[0][0]);
        // The pointer index sits in the action's index bits, marking pointer 1 as the one going
        // down; the POINTER_UP below marks it the same way when lifting.
        send(time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x[0]);
        for (int i = 1; i < spans.length; i++) {
            // Moves are 10 ms apart; the lift comes at time + 500.
            send(time + 10 * i, MotionEvent.ACTION_MOVE, x[i]);
        }
        float[] last = x[spans.length - 1];
        send(time + 500, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), last);
        send(time + 500, MotionEvent.ACTION_UP, last[0]);
    }

    private void touch(int action, long time, float x) {
        send(time, action, x);
    }

    private void send(long time, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 150;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // After the coords come meta and button state 0, precision 1 on both axes, and device,
        // edge flags, source and flags 0; every event has downTime 0.
        MotionEvent event = MotionEvent.obtain(0, time, action, xs.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        // Called directly, without dispatch from a parent; the pooled event is recycled once
        // handled.
        view.onTouchEvent(event);
        event.recycle();
    }

    private static void assertRect(float left, float top, float right, float bottom, RectF rect) {
        String message = rect.toString();
        assertEquals(message, left, rect.left, 1e-3f);
        assertEquals(message, top, rect.top, 1e-3f);
        assertEquals(message, right, rect.right, 1e-3f);
        assertEquals(message, bottom, rect.bottom, 1e-3f);
    }
}
