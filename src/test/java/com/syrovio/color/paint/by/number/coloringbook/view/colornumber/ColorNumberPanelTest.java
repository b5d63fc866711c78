/*
 * Exercises the number panel as inflated inside the coloring scene layout of a Robolectric
 * activity. setUp registers a recorder for clicked numbers and asks for number 2 before any
 * buttons exist. It then supplies two progress entries and advances the main looper 300 ms, so the
 * buttons are built and the held selection is applied. The tests read package-visible state:
 * progressViews, pendingNumber and animating on the panel, and selected, checkFraction and
 * checkSegmentPath on each ProgressView. With these they check selection, click forwarding,
 * progress marking, removal of a finished number after its check, and partial drawing of the check
 * mark.
 */
package com.syrovio.color.paint.by.number.coloringbook.view.colornumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.model.Progress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The number panel of the coloring scene, inflated from its own layout.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorNumberPanelTest {
    private ColorNumberPanel panel;
    /**
     * Numbers reported by the panel's click listener, in order; select calls add nothing here,
     * only clicks on a button do.
     */
    private final List<Integer> clicked = new ArrayList<>();

    @Before
    public void setUp() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ViewGroup scene = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.scene_coloring_color, null);
        activity.setContentView(scene);
        panel = scene.findViewById(R.id.coloring_color_number_panel);
        panel.setClickListener(clicked::add);
        // Asked for before the buttons exist: kept and applied once they are laid out.
        panel.select(2);
        // The third argument is the total that done counts are measured against: marking 2 done
        // finishes number 1 (2 of 2) but leaves number 2 at 2/3.
        Progress first = new Progress(1, Color.RED, 2);
        Progress second = new Progress(2, Color.YELLOW, 3);
        // Number 2 starts partly done, at 1 of 3.
        second.setDone(1);
        panel.setProgressList(new ArrayList<>(Arrays.asList(first, second)));
        // 300 ms of main-looper time lets the panel lay out its buttons and apply the early
        // select(2), so every test starts with number 2 selected and nothing pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    @Test
    public void selectsClicksAndMarksProgress() {
        // progressViews is keyed by color number, not by child position.
        ProgressView one = panel.progressViews.get(1);
        ProgressView two = panel.progressViews.get(2);
        assertEquals(2, panel.getChildCount());
        assertNull(panel.pendingNumber);
        assertTrue(two.selected);
        assertFalse(one.selected);

        panel.select(1);
        assertTrue(one.selected);
        assertFalse(two.selected);

        // Only this click reaches the listener; the select calls before it reported nothing.
        two.performClick();
        assertEquals(Arrays.asList(2), clicked);

        // Done goes from 1 to 2 of 3, which is 2/3 and not finished, so the view keeps its place
        // as the second child.
        panel.markDone(2, 2);
        assertEquals(2f / 3, two.getProgress().getPercent(), 1e-6);
        assertFalse(two.getProgress().isDone());
        assertSame(two, panel.getChildAt(1));
    }

    @Test
    public void finishedNumberIsRemovedAfterItsCheckAndDefersSelection() {
        ProgressView one = panel.progressViews.get(1);
        // 2 of 2 finishes number 1, which starts its check animation and sets animating.
        panel.markDone(1, 2);
        assertTrue(one.getProgress().isDone());
        assertTrue(panel.animating);
        // A selection during the check animation waits for its end.
        panel.select(2);
        assertEquals(Integer.valueOf(2), panel.pendingNumber);

        // After 600 ms the check has ended and the finished view is removed, leaving only number
        // 2, which stays visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(panel.animating);
        assertEquals(1, panel.getChildCount());
        assertEquals(-1, panel.indexOfChild(one));
        assertEquals(View.VISIBLE, panel.progressViews.get(2).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void checkMarkIsDrawnOnlyUpToTheAnimatedFraction() {
        ProgressView one = panel.progressViews.get(1);
        // No end action is passed; the fraction is set by hand below, so what is drawn does not
        // depend on animator timing.
        one.startCheckAnimation(null);
        Canvas canvas = new Canvas(Bitmap.createBitmap(one.getWidth(), one.getHeight(), Bitmap.Config.ARGB_8888));
        one.checkFraction = 1;
        // A full draw first, then a half one: the bounds read below come from the last call, so
        // the segment path has to reflect the fraction of that call and not the earlier full
        // check.
        one.drawCheck(canvas);
        one.checkFraction = 0.5f;
        one.drawCheck(canvas);
        // Half the check ends on its second stroke, short of the tip at 0.75 of the side.
        RectF drawn = new RectF();
        one.checkSegmentPath.computeBounds(drawn, true);
        // 0.6 of the shorter side lies short of the tip at 0.75, so a path drawn past half the
        // check fails this; the bounds are printed on failure.
        assertTrue(drawn.toString(), drawn.right < 0.6f * Math.min(one.getWidth(), one.getHeight()));
    }
}
