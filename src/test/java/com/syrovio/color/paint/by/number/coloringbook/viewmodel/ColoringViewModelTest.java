/*
 * Checks ColoringViewModel's save and loadTasks against the real AppContainer repository and the
 * task files of the Robolectric application. save stores its work asynchronously, so awaitWork
 * polls the repository and idles the main looper between reads so posted updates land. The tests
 * cover how a depth fraction becomes a stored percentage and that depth 0 stores nothing. They
 * also check that loadTasks reads back saved tasks, converts the older JSON format, and returns
 * null when there is no file or it cannot be parsed.
 */
package com.syrovio.color.paint.by.number.coloringbook.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.syrovio.color.paint.by.number.coloringbook.model.Work;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

import repository.AppContainer;
import util.FilePathHelper;

@RunWith(RobolectricTestRunner.class)
public class ColoringViewModelTest {
    private Application app;
    private ColoringViewModel viewModel;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric does not install the manifest's providers by itself; this one sets the
        // context the view model reads.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        viewModel = new ColoringViewModel(app);
    }

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), and returns the first stored Work
     * for the id, whatever its progress.
     */
    private Work awaitWork(String id) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            Work work = AppContainer.getInstance(app).getWorkRepository().getWorkById(id);
            shadowOf(Looper.getMainLooper()).idle();
            if (work != null) {
                return work;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("work not saved: " + id);
    }

    @Test
    public void saveStoresTasksPictureAndProgressThatLoadTasksReadsBack() throws Exception {
        viewModel.setPageId("a1001");
        ArrayList<String> tasks = new ArrayList<>(Arrays.asList("area1", "area4"));
        // Depth 0.5 is stored as progress 50.
        viewModel.save(tasks, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0.5f);

        Work work = awaitWork("a1001");
        assertEquals(50, work.getProgress());
        // The task list read back equals the one saved, in order.
        assertEquals(tasks, viewModel.loadTasks());
        assertTrue(FilePathHelper.getWorkFile(app, "a1001").isFile());
        // The saved work is also the first entry of the repository's works LiveData.
        assertEquals(work, AppContainer.getInstance(app).getWorkRepository().getWorksLiveData().getValue().get(0));

        // A started page never shows 0 percent.
        viewModel.save(tasks, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0.004f);
        // awaitWork returns at once because the earlier save already exists, so this loop waits
        // until the second save replaces 50 with 1; 0.004 is 0.4 percent, raised to 1.
        for (int i = 0; i < 500 && awaitWork("a1001").getProgress() != 1; i++) {
            Thread.sleep(10);
        }
        assertEquals(1, awaitWork("a1001").getProgress());
    }

    @Test
    public void nothingIsSavedAtZeroDepthAndNothingLoadsWithoutTaskFile() throws Exception {
        viewModel.setPageId("a1002");
        // Depth 0 with a task present: nothing is stored and no task file is written, since
        // loadTasks then returns null.
        viewModel.save(new ArrayList<>(Arrays.asList("area1")), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0f);
        // Absence cannot be polled for, so a fixed wait and one idle pass give any save time to
        // finish.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppContainer.getInstance(app).getWorkRepository().getWorkById("a1002"));
        assertNull(viewModel.loadTasks());
    }

    @Test
    public void loadTasksConvertsTheOldFillTaskFormat() throws Exception {
        viewModel.setPageId("old");
        // The file is written straight to the page's task path, bypassing save.
        try (FileWriter writer = new FileWriter(FilePathHelper.getTaskFilePath(app, "old"))) {
            writer.write("[{\"areaIndex\":66051},{\"areaIndex\":-2147483647}]");
        }
        // 0x00010203 becomes 0x00030201 + 2^32; 0x80000001 becomes 0x80010000 (negative) + 2^32.
        assertEquals(Arrays.asList("4295164417", "2147549184"), viewModel.loadTasks());

        // Overwrites the same file; unparseable content makes loadTasks return null rather than
        // throw.
        try (FileWriter writer = new FileWriter(new File(FilePathHelper.getTaskFilePath(app, "old")))) {
            writer.write("not json");
        }
        assertNull(viewModel.loadTasks());
    }
}
