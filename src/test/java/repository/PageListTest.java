/*
 * Tests that a PageList loads one tag's pages from the local catalogue server and keeps them, with
 * an error, once the server is down, and that AppContainer downloads a page's zip or ends with
 * FAIL when the zip is missing. Each test starts its own server and stops it in tearDown. The
 * tests wait on background work through await, which also idles the main looper so that LiveData
 * posts reach the test thread. load wraps the order a refresh needs: start it, check that it is
 * running, wait until it ends, then read the items.
 */
package repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.google.gson.Gson;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.syrovio.color.paint.by.number.coloringbook.model.RemotePageItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import catalogue.CatalogueServer;
import service.DownloadManager.DownloadState;
import service.DownloadManager.DownloadStatus;
import util.FilePathHelper;

/**
 * Page lists and page downloads against the catalogue stand-in (on a free port).
 */
@RunWith(RobolectricTestRunner.class)
public class PageListTest {
    /**
     * Robolectric's application, the context for AppContainer and the file paths.
     */
    private Application app;
    private CatalogueServer server;

    /**
     * Runs before each test, so each test gets a fresh server.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Creates and starts the download library's content provider before any download begins.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        server = new CatalogueServer(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits for work of other threads; what they posted before the condition held is delivered.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // The loop makes 500 tries with a 10 ms sleep after each, about 5 s in all before the test
        // fails.
        for (int i = 0; i < 500; i++) {
            // The condition is read before the looper is idled, so any main-thread post queued
            // before it turned true is run before await returns.
            boolean done = condition.getAsBoolean();
            shadowOf(Looper.getMainLooper()).idle();
            if (done) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * Returns the items LiveData value once the refresh has ended; this is null if no load of this
     * list has ever succeeded.
     */
    private ArrayList<RemotePageItem> load(PageList pageList) throws InterruptedException {
        pageList.refresh();
        // The flag is already true when refresh returns, so the wait below cannot pass before the
        // work has begun.
        assertTrue(pageList.getIsRefreshing().getValue());
        await(() -> !pageList.getIsRefreshing().getValue());
        return pageList.getItemsLiveData().getValue();
    }

    @Test
    public void refreshLoadsTheTagsItemsAndKeepsThemWithAnErrorWhenTheServerIsDown() throws Exception {
        PageList pageList = new PageList(server.getBaseUrl(), "animals");
        assertFalse(pageList.getIsRefreshing().getValue());

        ArrayList<RemotePageItem> items = load(pageList);
        assertEquals(4, items.size());
        assertNull(pageList.getErrorMessage().getValue());
        // The third item of the animals tag; its zip is the base URL joined with a relative path,
        // and its ratio is 200/300, about 0.667.
        RemotePageItem locked = items.get(2);
        assertEquals("a1003", locked.getRawId());
        assertEquals(server.getBaseUrl() + "zips/c.zip", locked.getZip());
        assertEquals(200f / 300f, locked.getRatio(), 0.001f);
        assertNotNull(locked.getOnshelfTime());
        assertTrue(locked.isLock());
        AppContainer.getInstance(app).getUnlockManager().unlock("a1003");
        // The same item object reports unlocked once the unlock manager has the id, so isLock
        // reads the unlock state and is not fixed when the item is loaded.
        assertFalse(locked.isLock());

        server.stop();
        // A failed refresh keeps the earlier list, which still equals the loaded one, and only
        // sets the error message.
        assertEquals(items, load(pageList));
        assertNotNull(pageList.getErrorMessage().getValue());
        PageList unreachable = new PageList(server.getBaseUrl(), "daily");
        // A list that never loaded stays null and still gets an error.
        assertNull(load(unreachable));
        assertNotNull(unreachable.getErrorMessage().getValue());
    }

    @Test
    public void downloadPageEndsCompleteWithTheZipOrFailWithoutIt() throws Exception {
        AppContainer container = AppContainer.getInstance(app);
        RemotePageItem item = load(new PageList(server.getBaseUrl(), "animals")).get(0);
        assertFalse(container.isPageDownloaded(item.getRawId()));

        container.downloadPage(item);
        DownloadStatus[] last = new DownloadStatus[1];
        // An array holds the last status because the lambda may only capture effectively final
        // locals.
        container.getDownloadStatusLiveData(item.getRawId()).observeForever(status -> last[0] = status);
        // RUNNING and null both mean the download is still under way; any other state ends the
        // wait.
        await(() -> last[0] != null && last[0].getState() != DownloadState.RUNNING);
        assertEquals(DownloadState.COMPLETE, last[0].getState());
        // A completed download leaves a non-empty zip at Documents/zips/<rawId>.zip.
        assertTrue(new File(FilePathHelper.getPath(app, "Documents", "zips", "a1001.zip")).length() > 0);
        assertTrue(container.hasColorResource("a1001"));
        // The built-in page ships in the assets.
        assertTrue(container.isPageDownloaded("b3001"));

        // Gson builds an item whose zip URL the server cannot serve.
        RemotePageItem missing = new Gson().fromJson(
                "{\"id\":\"x1\",\"zip\":\"" + server.getBaseUrl() + "zips/none.zip\"}", RemotePageItem.class);
        container.downloadPage(missing);
        // Cleared so that the COMPLETE from the first download cannot end the next wait at once.
        last[0] = null;
        container.getDownloadStatusLiveData("x1").observeForever(status -> last[0] = status);
        await(() -> last[0] != null && last[0].getState() != DownloadState.RUNNING);
        assertEquals(DownloadState.FAIL, last[0].getState());
        assertFalse(container.isPageDownloaded("x1"));
    }
}
