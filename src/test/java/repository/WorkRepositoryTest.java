/*
 * Tests that a work saved through ColoringViewModel is stored by WorkRepository, and that
 * restartWork and trashWork remove it. The test saves three works, then restarts one, trashes one
 * with its files and trashes one without them. It waits until the works list is empty and checks
 * each callback and the files left on disk. Saves and removals finish on other threads, so each
 * step waits with PageListTest.await before it checks.
 */
package repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.syrovio.color.paint.by.number.coloringbook.viewmodel.ColoringViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import util.FilePathHelper;

@RunWith(RobolectricTestRunner.class)
public class WorkRepositoryTest {

    @Test
    public void restartClearsAWorkAndTrashDropsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Creates and starts the download library's content provider before AppContainer is used.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        WorkRepository works = AppContainer.getInstance(app).getWorkRepository();
        ColoringViewModel viewModel = new ColoringViewModel(app);
        for (String id : new String[] {"w1", "w2", "w3"}) {
            viewModel.setPageId(id);
            // Saves one area id, a 2×2 bitmap and 1f; the 1f reads back as progress 100.
            viewModel.save(new ArrayList<>(Arrays.asList("area1")), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888), 1f);
            // Waits until the save is visible, so the next id does not start before this one is
            // stored.
            PageListTest.await(() -> works.getWorkById(id) != null);
        }
        assertEquals(3, works.getWorksLiveData().getValue().size());
        // Kept across a new repository instance.
        assertEquals(100, new WorkRepository(app).getWorkById("w2").getProgress());

        // One slot per call, filled by its callback with whether the call succeeded.
        Boolean[] result = new Boolean[3];
        works.restartWork("w1", success -> result[0] = success);
        works.trashWork("w2", true, success -> result[1] = success);
        works.trashWork("w3", false, success -> result[2] = success);
        // The list is empty only once all three works are gone, whichever call ends last.
        PageListTest.await(() -> works.getWorksLiveData().getValue().isEmpty());
        assertEquals(Arrays.asList(true, true, true), Arrays.asList(result));
        // After restartWork a new repository finds no record for w1.
        assertNull(new WorkRepository(app).getWorkById("w1"));

        viewModel.setPageId("w1");
        // A restarted page has no saved tasks left to load.
        assertNull(viewModel.loadTasks());
        assertFalse(FilePathHelper.getWorkFile(app, "w1").exists());
        // With deleteFile true, the task file and the picture of w2 are gone.
        assertFalse(new File(FilePathHelper.getTaskFilePath(app, "w2")).exists());
        assertFalse(FilePathHelper.getWorkFile(app, "w2").exists());
        // Without deleteFile the task file and picture stay.
        assertTrue(new File(FilePathHelper.getTaskFilePath(app, "w3")).exists());
        assertTrue(FilePathHelper.getWorkFile(app, "w3").exists());
    }
}
