/*
 * Drives FillerView under Robolectric with native graphics, loading a page either from an asset
 * zip or from zips the test writes to the cache directory. Each test attaches a Recorder that
 * turns listener callbacks into short strings, then compares those lists and the saved bitmap's
 * pixels with expected values. Work posted to the filler's own thread and to the main looper runs
 * only while idle() pumps both, so every tap and async call is followed by idling before events
 * are read. tearDown destroys whatever filler the test created.
 */
package app.fill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.syrovio.color.paint.by.number.coloringbook.filler.filler.FillerException;
import com.syrovio.color.paint.by.number.coloringbook.filler.surface.ColorSurface;
import com.syrovio.color.paint.by.number.coloringbook.filler.svg.SVGParseException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FillerViewTest {
    /**
     * Asset page most tests load; the counts the tests expect (9 areas, 6 numbers) come from this
     * page.
     */
    private static final String PAGE = "build-in/6259584036ba365c13427dd1.zip";
    private final Context context = RuntimeEnvironment.getApplication();
    private final Recorder recorder = new Recorder();
    /**
     * Assigned by each test so tearDown can destroy it; stays null when a test fails before
     * loading anything.
     */
    private FillerView filler;

    @After
    public void tearDown() {
        if (filler != null) filler.doDestroy();
    }

    @Test
    public void loadNumbersGroupsByFirstAppearanceAndRestoresSavedNames() throws Exception {
        // One saved name matches no area, so only sun and window_left come back filled, which the
        // counts below confirm.
        filler = load(names("sun", "window_left", "no_such_area"));
        assertEquals(9, filler.areas.size());
        assertEquals(6, filler.groups.size());
        for (int i = 0; i < 6; i++) assertEquals(i + 1, filler.groups.get(i).number);
        ColorGroup yellow = filler.groups.get(1);
        assertEquals(0xFFFFCA3A, yellow.color);
        assertEquals(3, yellow.getAreaCount());
        assertEquals(2, yellow.getFilledCount());
        assertEquals(Arrays.asList(yellow), filler.coloredGroups);
        // Progress is filled areas over all areas: 2 restored of 9 gives 2/9, about 0.22.
        assertEquals(2f / 9, filler.getProgress(), 1e-6);
        assertFalse(filler.outlinePath.isEmpty());
        assertFalse(filler.areasByName.get("roof").numberPath.isEmpty());

        filler.setListener(recorder);
        // The groups report and the selection of number 1 show up only after idling, with each
        // group's restored fill counts.
        idle(0);
        assertEquals(Arrays.asList("groups 6 [1 0/1, 2 2/3, 3 0/1, 4 0/1, 5 0/1, 6 0/2]", "selected 1"), recorder.events);
    }

    @Test
    public void tapFillsOnlyAnUnfilledAreaOfTheSelectedNumber() throws Exception {
        filler = load(null);
        filler.setListener(recorder);
        // Selecting number 2 and idling before clearing the events leaves only the taps' own
        // events in the list.
        filler.selectGroupAsync(2);
        idle(0);
        recorder.events.clear();

        tap(300, 181); // roof, number 3
        assertFalse(filler.areasByName.get("roof").isFilled());
        tap(470, 100); // sun
        assertTrue(filler.areasByName.get("sun").isFilled());
        tap(470, 100);
        // The roof tap misses because number 2 is selected; the sun fill reports number 2 with 1
        // filled, group progress 1/3 = 0.33 and total 1/9 = 0.11; tapping the filled sun again is
        // another miss.
        assertEquals(Arrays.asList("missed", "progress 2 1 0.33 0.11", "filled", "missed"), recorder.events);
    }

    @Test
    public void finishedGroupAdvancesToTheNextOnlyWithAutoAdvance() throws Exception {
        filler = load(null);
        filler.setListener(recorder);
        tap(75, 200); // sky, the only area of number 1
        // Idles 500 ms of looper time so the completion of number 1 and the move to number 2 are
        // both recorded.
        idle(500);
        assertEquals(Arrays.asList("groups 6 [1 0/1, 2 0/3, 3 0/1, 4 0/1, 5 0/1, 6 0/2]", "selected 1",
                "progress 1 1 1.00 0.11", "filled", "done 1", "selected 2"), recorder.events);

        // Number 6 has two areas; with auto-advance off, filling both leaves no group selected, so
        // the next tap reports noNumberSelected rather than a miss.
        filler.setAutoAdvance(false);
        filler.selectGroupAsync(6);
        tap(150, 500);
        tap(450, 500);
        idle(500);
        recorder.events.clear();
        tap(300, 181);
        assertNull(filler.currentGroup);
        assertEquals(Arrays.asList("error noNumberSelected"), recorder.events);
    }

    @Test
    public void lastAreaCompletesThePageAndSavesTheFilledNames() throws Exception {
        // Every area but door is restored as filled, so a single tap finishes the page.
        ArrayList<String> all = names("sky", "sun", "roof", "wall", "window_left", "window_right", "grass_left", "grass_right");
        filler = load(all);
        filler.setListener(recorder);
        tap(300, 355); // door, the last area
        all.add("door");
        List<String> events = recorder.events;
        // Only the last three events are compared: finishing number 5, finishing the page, then
        // the save carrying the restored names plus door and progress 1.00.
        assertEquals(Arrays.asList("done 5", "complete", "saved 0 " + all + " 1.00"), events.subList(events.size() - 3, events.size()));
        // The bitmap handed to onSaved holds the door's fill colour inside the door and the sky's
        // colour in a corner.
        assertEquals(0xFF8D5524, recorder.bitmap.getPixel(300, 380));
        assertEquals(0xFF8ECAE6, recorder.bitmap.getPixel(20, 20));
    }

    @Test
    public void saveClearAndReplay() throws Exception {
        filler = load(names("sun", "roof"));
        filler.setListener(recorder);
        // With no tap since loading, no save event for id 3 appears within 50 ms.
        filler.scheduleSave(3);
        idle(50);
        assertFalse(recorder.events.toString().contains("saved"));

        tap(75, 200);
        filler.scheduleSave(4);
        filler.scheduleSave(5);
        idle(50);
        // Of two back-to-back requests only id 4 must produce a save; the names keep fill order
        // (restored ones, then sky), and 3 of 9 areas gives 0.33.
        assertTrue(recorder.events.toString(), recorder.events.contains("saved 4 [sun, roof, sky] 0.33"));
        assertFalse(recorder.events.toString().contains("saved 5"));
        assertEquals(0xFFE63946, recorder.bitmap.getPixel(300, 200));

        filler.startReplayAsync();
        idle(200);
        // Replay visits areas in the order they were filled, restored names first.
        assertEquals(Arrays.asList("sun", "roof", "sky"), namesOf(filler.replayAreas));
        assertEquals("replay ended", last());

        filler.clearFilledAsync();
        filler.scheduleSave(6);
        idle(50);
        // After clearing, the save lists no names with 0.00 progress, and the area and group
        // counts are reset as well.
        assertEquals("saved 6 [] 0.00", last());
        assertFalse(filler.areasByName.get("sky").isFilled());
        assertEquals(0, filler.groups.get(0).getFilledCount());
    }

    @Test
    public void brokenPagesFailToLoad() throws Exception {
        String numbers = "<svg viewBox=\"0 0 10 10\"><path id=\"1\" d=\"M0 0 H5 V10 Z\"/></svg>";
        String twoColors = "<svg viewBox=\"0 0 10 10\"><g id=\"areas\">"
                + "<g id=\"a\"><path d=\"M0 0 H5 V5 Z\" fill=\"#ff0000\"/><circle cx=\"2\" cy=\"2\" r=\"1\"/></g>"
                + "<g id=\"b\"><path d=\"M5 5 H9 V9 Z\" fill=\"#00ff00\"/><circle cx=\"7\" cy=\"7\" r=\"1\"/></g>"
                + "</g></svg>";
        // Artwork with an empty outline and no areas, areas with two colours against a numbers
        // file with one path, a zip without artwork.svg, and an unclosed SVG must each fail;
        // expectFailure compares the exact class, so a subclass would not pass.
        expectFailure(page("<svg viewBox=\"0 0 10 10\"><g id=\"outline\"/></svg>", numbers), FillerException.class);
        expectFailure(page(twoColors, numbers), FillerException.class);
        expectFailure(page(null, numbers), FillerException.class);
        expectFailure(page("<svg viewBox=\"0 0 10 10\"><g id=\"areas\">", numbers), SVGParseException.class);
    }

    @Test
    public void pageWithoutOutlineDrawsAndSaves() throws Exception {
        String numbers = "<svg viewBox=\"0 0 10 10\"><path id=\"1\" d=\"M0 0 H5 V10 Z\"/></svg>";
        String artwork = "<svg viewBox=\"0 0 10 10\"><g id=\"areas\">"
                + "<g id=\"a\"><path d=\"M0 0 H5 V5 Z\" fill=\"#ff0000\"/><circle cx=\"2\" cy=\"2\" r=\"1\"/></g>"
                + "</g></svg>";
        // A page with areas but no outline group must still load, draw onto a 10x10 bitmap, clear
        // and save.
        filler = FillerFactory.fromFile(context, page(artwork, numbers).getPath(), names("a"));
        filler.setListener(recorder);
        filler.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        filler.clearFilledAsync();
        filler.scheduleSave(1);
        idle(50);
        assertEquals("saved 1 [] 0.00", last());
    }

    /**
     * If loading succeeds the filler is destroyed and fail() throws an AssertionError, which is
     * not an Exception, so it escapes the catch and fails the test.
     */
    private void expectFailure(File page, Class<? extends Exception> type) {
        try {
            FillerFactory.fromFile(context, page.getPath(), null).doDestroy();
            fail("loaded " + page);
        } catch (Exception e) {
            assertEquals(type, e.getClass());
        }
    }

    /**
     * A null artwork leaves the artwork.svg entry out, while numbers.svg is written every time;
     * try-with-resources closes the zip so the archive is complete before the path is returned.
     */
    private File page(String artwork, String numbers) throws Exception {
        File file = File.createTempFile("page", ".zip", context.getCacheDir());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            if (artwork != null) {
                zip.putNextEntry(new ZipEntry("artwork.svg"));
                zip.write(artwork.getBytes(StandardCharsets.UTF_8));
            }
            zip.putNextEntry(new ZipEntry("numbers.svg"));
            zip.write(numbers.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private FillerView load(ArrayList<String> filled) throws Exception {
        return FillerFactory.fromAssets(context, PAGE, filled);
    }

    /**
     * a tap at a canvas point, as ColorSurface hands it on
     */
    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
        filler.onTap(new ColorSurface.TouchPoint(event, new PointF(x, y)));
        // Runs the work the tap posted, so its events are recorded before the caller checks them.
        idle(0);
    }

    /**
     * Advances the main looper by millis and drains the filler thread, then repeats in 20 steps of
     * millis/20 so work handed back and forth between the threads with delays gets to run; 500 ms
     * gives 20 steps of 25. With 0 the loop is skipped, and a millis below 20 gives steps of 0 ms.
     * The main looper is drained once more at the end.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(filler.fillerThread.getLooper()).idle();
        for (int i = 0; i < 20 && millis > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis / 20));
            shadowOf(filler.fillerThread.getLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last() {
        return recorder.events.get(recorder.events.size() - 1);
    }

    private static ArrayList<String> names(String... names) {
        return new ArrayList<>(Arrays.asList(names));
    }

    private static List<String> namesOf(List<FillArea> areas) {
        List<String> names = new ArrayList<>();
        for (FillArea area : areas) names.add(area.name);
        return names;
    }

    /**
     * Each callback becomes one string; progress values are formatted to two decimals so float
     * results compare as text.
     */
    private static class Recorder extends FillerListenerAdapter {
        final List<String> events = new ArrayList<>();
        Bitmap bitmap;

        @Override
        public void onFillError(FillError error) {
            super.onFillError(error);
            // Misses are not recorded here; tests check them through the "missed" entry from
            // onMissed.
            if (error != FillError.miss) events.add("error " + error);
        }

        @Override
        public void onMissed() {
            events.add("missed");
        }

        @Override
        public void onProgress(int number, int filled, float progress, float totalProgress) {
            events.add(String.format("progress %d %d %.2f %.2f", number, filled, progress, totalProgress));
        }

        @Override
        public void onFilled() {
            events.add("filled");
        }

        @Override
        public void onGroupDone(int number) {
            events.add("done " + number);
        }

        @Override
        public void onGroupSelected(int number) {
            events.add("selected " + number);
        }

        @Override
        public void onComplete() {
            events.add("complete");
        }

        @Override
        public void onGroupsLoaded(ArrayList<FillerView.GroupInfo> groups, float progress) {
            List<String> infos = new ArrayList<>();
            for (FillerView.GroupInfo info : groups) infos.add(info.number + " " + info.progressFilled + "/" + info.progressTotal);
            events.add("groups " + groups.size() + " " + infos);
        }

        @Override
        public void onSaved(int id, ArrayList<String> filledNames, Bitmap bitmap, float progress) {
            events.add(String.format("saved %d %s %.2f", id, filledNames, progress));
            // Keeps the latest saved bitmap for the pixel checks.
            this.bitmap = bitmap;
        }

        @Override
        public void onReplayEnded() {
            events.add("replay ended");
        }
    }
}
