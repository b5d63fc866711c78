/*
 * Runs the app end to end under Robolectric: HostActivity is launched, a CatalogueServer answers
 * its catalogue requests on PORT, and clicks and taps drive it. The tests move through the
 * library, the daily list, the coloring and done scenes, the unlock and reward dialogs, my works,
 * the preview and the settings. Downloads and repository writes run on real threads, so every wait
 * goes through await, which idles background loopers and advances the main clock until a condition
 * holds. find, library, topPage and model locate fragments and view models in the live fragment
 * tree. setUp clears the shared view model factory, and tearDown stops the server and restores
 * RxJava's schedulers.
 */
package host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.tabs.TabLayout;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.adapter.DailyAdapter;
import com.syrovio.color.paint.by.number.coloringbook.dialog.PictureUnlockDialog;
import com.syrovio.color.paint.by.number.coloringbook.dialog.PreviewDialog;
import com.syrovio.color.paint.by.number.coloringbook.filler.surface.ColorSurface;
import com.syrovio.color.paint.by.number.coloringbook.fragment.ColoringFragment;
import com.syrovio.color.paint.by.number.coloringbook.fragment.DailyFragment;
import com.syrovio.color.paint.by.number.coloringbook.fragment.LibraryFragment;
import com.syrovio.color.paint.by.number.coloringbook.fragment.MyWorksFragment;
import com.syrovio.color.paint.by.number.coloringbook.model.Work;
import com.syrovio.color.paint.by.number.coloringbook.view.colornumber.ColorNumberPanel;
import com.syrovio.color.paint.by.number.coloringbook.viewmodel.ColoringViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import catalogue.CatalogueServer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import repository.AppContainer;
import util.CoinManager;

/**
 * The app's jobs through HostActivity as the launcher starts it, against the catalogue stand-in on
 * the app's port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HostActivityTest {
    /**
     * Every CatalogueServer in these tests is bound to this port, so the retry test stops one
     * before starting the next on it.
     */
    private static final int PORT = 8765;
    /**
     * Null until launch or a test starts one; tearDown stops it only when set.
     */
    private CatalogueServer server;
    private ActivityController<HostActivity> controller;
    private HostActivity host;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        // The view model factory keeps the first test's application; each test has its own.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        // sInstance is static, so it is written with a null target; the next ViewModelProvider
        // lookup then builds a factory for the current application.
        factory.set(null, null);
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
        // Removes the io scheduler handler the download test installs, also when that test fails
        // before its own reset.
        RxJavaPlugins.reset();
    }

    private void launch() throws Exception {
        // A server the test has already started is kept; otherwise a new one is started on PORT.
        if (server == null) server = new CatalogueServer(PORT);
        // setup() takes the activity through create, start and resume, so the host is showing when
        // this returns.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        host = controller.get();
    }

    /** Lets the loopers and the clock run (other threads for real) until the condition holds. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds; each advances the main clock 100 ms and sleeps 10 ms of real time,
        // so delayed posts such as timeouts can fire within a wait.
        for (int i = 0; i < 1000; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is advanced separately below; loopers whose thread has ended
                // have nothing left to run.
                if (looper == Looper.getMainLooper() || !looper.getThread().isAlive()) continue;
                // If idling fails, mQuitting is read from the queue by reflection: the failure is
                // ignored only for a quitting looper, and any other is rethrown.
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException e) {
                    // A looper that quit meanwhile may still be ending its thread: nothing is left to run.
                    if (!ReflectionHelpers.<Boolean>getField(looper.getQueue(), "mQuitting")) throw e;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The condition is checked only after a full idle pass, so await(() -> true) runs
            // exactly one round, used to let the work after taps and clicks run.
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type, Predicate<T> which) {
        for (Fragment fragment : manager.getFragments()) {
            // Each fragment is checked before its children, so an outer match wins over one nested
            // inside it.
            if (type.isInstance(fragment) && which.test((T) fragment)) return (T) fragment;
            // Only added fragments are searched into.
            T child = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type, which) : null;
            if (child != null) return child;
        }
        return null;
    }

    private LibraryFragment library(String tag) {
        // Matches library fragments by their categoryId field, for example animals.
        return find(host.getSupportFragmentManager(), LibraryFragment.class, f -> tag.equals(f.categoryId));
    }

    private Fragment topPage() {
        // Null while no fragment is shown in the host_page container.
        return host.getSupportFragmentManager().findFragmentById(R.id.host_page);
    }

    private ColoringViewModel model(ColoringFragment page) {
        // Scoped to the page, so repeated calls during its life return the same instance.
        return new ViewModelProvider(page).get(ColoringViewModel.class);
    }

    private static void click(RecyclerView list, int position) {
        // The position must already have a bound view holder, otherwise
        // findViewHolderForAdapterPosition returns null.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Taps the library's page and waits for its coloring scene. */
    private ColoringFragment openPage(String tag, int position) throws Exception {
        // The adapter must hold more items than position before the click, and the scene is
        // returned only once its view model has reached COLORING.
        await(() -> library(tag) != null && library(tag).adapter.getItemCount() > position);
        click(library(tag).recyclerView, position);
        await(() -> topPage() instanceof ColoringFragment
                && model((ColoringFragment) topPage()).state.getValue() == ColoringViewModel.State.COLORING);
        return (ColoringFragment) topPage();
    }

    /** Taps the page at a point given as fractions of the picture's width and height. */
    private void tap(ColoringFragment page, float x, float y) throws Exception {
        ColorSurface surface = page.getView().findViewById(R.id.surface_view);
        RectF content = surface.getContentBounds();
        // Fractions of the picture's drawn bounds, so (0.25, 0.25) is the middle of the top-left
        // quarter wherever the picture sits.
        float px = content.left + content.width() * x;
        float py = content.top + content.height() * y;
        long now = SystemClock.uptimeMillis();
        // Down and up 50 ms apart at one point form a tap, delivered through dispatchTouchEvent as
        // a parent would deliver them.
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        // One await round lets the fill and its progress update run.
        await(() -> true);
    }

    private String progressText(ColoringFragment page) {
        return ((TextView) page.getView().findViewById(R.id.progress_tv)).getText().toString();
    }

    private Work work(String id) {
        return AppContainer.getInstance(host).getWorkRepository().getWorkById(id);
    }

    private void back() throws Exception {
        host.onBackPressed();
        // Returns once the back stack is empty, so the page is gone before the test goes on.
        await(() -> host.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    private RecyclerView myWorks(String tabKey) throws Exception {
        host.findViewById(R.id.section_my_works).performClick();
        // MyWorksFragment instances are told apart by tabKey; the one found has a RecyclerView as
        // its root view.
        await(() -> find(host.getSupportFragmentManager(), MyWorksFragment.class, f -> tabKey.equals(f.tabKey)) != null);
        return (RecyclerView) find(host.getSupportFragmentManager(), MyWorksFragment.class,
                f -> tabKey.equals(f.tabKey)).getView();
    }

    @Test
    public void libraryShowsCategoryTabsAndPagesAndErrorPanelsWithRetryWhileTheServerIsDown() throws Exception {
        // The server is down: no categories, so the library offers a retry.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        // Built without launch, so no server is listening on PORT.
        host = controller.get();
        View libraryFail = host.findViewById(R.id.library_fail);
        await(() -> libraryFail.getVisibility() == View.VISIBLE);
        TabLayout tabs = host.findViewById(R.id.library_tabs);
        assertEquals(0, tabs.getTabCount());

        // Up again, the catalogue lists the categories but has no page lists yet.
        File data = Files.createTempDirectory("catalogue").toFile();
        // The data directory holds only categories.json: the tabs load, but no category's page
        // list does.
        Files.copy(new File("stubs/server/data/categories.json").toPath(), new File(data, "categories.json").toPath());
        server = new CatalogueServer(data, PORT);
        host.findViewById(R.id.library_retry).performClick();
        // Waits until the animals tab exists and its refresh has ended.
        await(() -> library("animals") != null && !library("animals").viewModel.getIsRefreshing().getValue());
        assertEquals(View.GONE, libraryFail.getVisibility());
        assertEquals(2, tabs.getTabCount());
        assertEquals("Flowers", tabs.getTabAt(1).getText().toString());
        LibraryFragment animals = library("animals");
        // The category's own fail panel shows while the library's is hidden.
        assertEquals(View.VISIBLE, animals.networkFailContainer.getVisibility());
        assertEquals(0, animals.adapter.getItemCount());

        server.stop();
        // A server made with only the port replaces the categories-only one; after the tab's retry
        // it returns four pages for animals.
        server = new CatalogueServer(PORT);
        animals.retryButton.performClick();
        await(() -> animals.adapter.getItemCount() == 4);
        assertEquals(View.GONE, animals.networkFailContainer.getVisibility());
        assertEquals(View.GONE, animals.loadingView.getVisibility());
    }

    @Test
    public void dailyShowsTodayAndMonthHeaders() throws Exception {
        launch();
        host.findViewById(R.id.section_daily).performClick();
        // Any DailyFragment matches; the first one found is used.
        DailyFragment daily = find(host.getSupportFragmentManager(), DailyFragment.class, f -> true);
        // More than one child means the header at position 1 is bound and can be read below.
        await(() -> daily.adapter.getItemCount() > 0 && daily.recyclerView.getChildCount() > 1);
        assertEquals(DailyAdapter.TYPE_TODAY, daily.adapter.getItemViewType(0));
        assertEquals(DailyAdapter.TYPE_HEADER, daily.adapter.getItemViewType(1));
        // The expected text is the current month's full name in the default locale.
        String month = Calendar.getInstance().getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        TextView header = daily.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.monthTv);
        assertEquals(month, header.getText().toString());
    }

    @Test
    public void tappedPageDownloadsWithProgressIsColoredAndItsProgressShowsInMyWorks() throws Exception {
        launch();
        await(() -> library("animals") != null && library("animals").adapter.getItemCount() == 4);
        // The download waits until the progress has shown.
        TestScheduler io = new TestScheduler();
        // Every io request gets the TestScheduler, so the download's io work stays queued until
        // triggerActions while the fragment shows its progress.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        click(library("animals").recyclerView, 0);
        await(() -> topPage() instanceof ColoringFragment && topPage().getView() != null);
        TextView downloadProgress = topPage().getView().findViewById(R.id.download_progress_tv);
        assertEquals("5%", downloadProgress.getText().toString());
        // Reset before triggering, so io work started from here on runs on the normal scheduler.
        RxJavaPlugins.reset();
        io.triggerActions();
        ColoringFragment page = (ColoringFragment) topPage();
        await(() -> model(page).state.getValue() == ColoringViewModel.State.COLORING);
        // The download has completed and the page is recorded as downloaded.
        assertTrue(AppContainer.getInstance(host).isPageDownloaded("a1001"));
        assertEquals("0%", progressText(page));

        // Filling one of the four quarters gives 25%.
        tap(page, 0.25f, 0.25f);
        await(() -> "25%".equals(progressText(page)));
        // Leaving the page stores the work; it is polled for because the write does not happen at
        // once.
        back();
        await(() -> work("a1001") != null);
        assertEquals(25, work("a1001").getProgress());

        RecyclerView unfinished = myWorks("unfinished");
        await(() -> unfinished.getAdapter().getItemCount() == 1);
        // At 25% the work counts as unfinished, not completed.
        assertEquals(0, myWorks("completed").getAdapter().getItemCount());
    }

    /** Writes the window to target/NAME.png, the picture drawn at the place of its surface. */
    private void screenshot(ColoringFragment page, String name) throws Exception {
        View decor = host.getWindow().getDecorView();
        // The bitmap covers the whole window at its laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // The surface lies under the page's other views: they are drawn again over its picture.
        ViewGroup root = (ViewGroup) page.getView();
        ColorSurface surface = root.findViewById(R.id.surface_view);
        int[] at = new int[2];
        // Starts at the surface's index, so only the surface and the views stacked above it are
        // repainted, in their order.
        for (int i = root.indexOfChild(surface); i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            if (view.getVisibility() != View.VISIBLE) continue;
            // Window coordinates give the offset at which each view is drawn.
            view.getLocationInWindow(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            // The surface's picture comes from drawContent; other views use their ordinary draw.
            if (view == surface) surface.drawContent(canvas); else view.draw(canvas);
            canvas.restore();
        }
        // Written relative to the working directory; the target directory must exist.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Colors the whole page: number 1 is the two red quarters, auto-next then picks the blue ones. */
    private void fillAll(ColoringFragment page, String screenshotHalfWay) throws Exception {
        tap(page, 0.25f, 0.25f);
        tap(page, 0.75f, 0.75f);
        // Both red quarters done is two of four: 50%.
        await(() -> "50%".equals(progressText(page)));
        if (screenshotHalfWay != null) screenshot(page, screenshotHalfWay);
        // The blue quarters are tapped without picking a number; auto-next has selected it once
        // red finished.
        tap(page, 0.75f, 0.25f);
        tap(page, 0.25f, 0.75f);
        // When the page is finished, the view model moves to SHARING and the done scene's continue
        // button exists.
        await(() -> model(page).state.getValue() == ColoringViewModel.State.SHARING
                && page.getView().findViewById(R.id.coloring_btn_continue) != null);
    }

    /**
     * Native graphics give the screenshots real pixels; one is taken at 50% and the other once
     * progress 100 is stored.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void finishingThePageShowsTheDoneScene() throws Exception {
        launch();
        ColoringFragment page = openPage("animals", 0);
        fillAll(page, "coloring");
        // Progress 100 in the repository shows the finished work was stored.
        await(() -> work("a1001") != null && work("a1001").getProgress() == 100);
        screenshot(page, "done");
    }

    @Test
    public void rewardOnTheDoneSceneRemovesTheWatermark() throws Exception {
        launch();
        ColoringFragment page = openPage("animals", 0);
        fillAll(page, null);
        View watermark = page.getView().findViewById(R.id.watermark_container_cl);
        // The watermark must be showing on the done scene before it is tapped.
        await(() -> watermark.getVisibility() == View.VISIBLE);
        // Lets the ad loads waiting so far complete, so a rewarded ad is ready for the
        // remove-watermark dialog.
        RewardedAd.fillPendingLoads();
        watermark.performClick();
        await(() -> page.getChildFragmentManager().findFragmentByTag("remove_watermark") != null);
        page.getChildFragmentManager().findFragmentByTag("remove_watermark").getView()
                .findViewById(R.id.remove_watermark_btn_container_cl).performClick();
        // The reward hides the watermark and records its removal for a1001.
        await(() -> watermark.getVisibility() == View.GONE);
        assertTrue(AppContainer.getInstance(host).getWatermarkStorage().isRemoved("a1001"));
    }

    @Test
    public void lockedPageOpensAfterTheRewardTheUnlockDialogWaitsFor() throws Exception {
        launch();
        await(() -> library("animals") != null && library("animals").adapter.getItemCount() == 4);
        // Position 2 of animals is a locked page, a1003.
        LibraryFragment animals = library("animals");
        // No ad is ready: the dialog gives up after five seconds.
        click(animals.recyclerView, 2);
        await(() -> find(animals.getChildFragmentManager(), PictureUnlockDialog.class, f -> true) != null);
        // Five seconds of main-looper time reach the end of the dialog's wait for an ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> find(animals.getChildFragmentManager(), PictureUnlockDialog.class, f -> true) == null);
        assertEquals(host.getString(R.string.reward_video_not_ready), ShadowToast.getTextOfLatestToast());
        // Nothing opened: without the reward the locked page stays closed.
        assertNull(topPage());

        click(animals.recyclerView, 2);
        await(() -> find(animals.getChildFragmentManager(), PictureUnlockDialog.class, f -> true) != null);
        RewardedAd.fillPendingLoads();
        // The video covers the host while it earns the reward.
        controller.pause();
        // While the host is paused, the reward unlocks the library item but the page does not open
        // yet.
        await(() -> !AppContainer.getInstance(host).getPageList("animals").getItemsLiveData().getValue().get(2).isLock());
        assertNull(topPage());
        controller.resume();
        // Once the host is resumed, the page opens without another tap.
        await(() -> topPage() instanceof ColoringFragment);
        assertEquals("a1003", topPage().getArguments().getString("id"));
    }

    @Test
    public void rewardEarnedOnTheColoringPageAddsHints() throws Exception {
        launch();
        ColoringFragment page = openPage("animals", 0);
        ColoringViewModel model = model(page);
        // Hint count before any reward.
        int hints = model.hintNumber.getValue();
        View floatingAd = page.getView().findViewById(R.id.ad_bounce_view);
        floatingAd.performClick();
        // With no ad ready, tapping the floating ad changes nothing.
        await(() -> true);
        assertEquals(hints, (int) model.hintNumber.getValue());

        RewardedAd.fillPendingLoads();
        floatingAd.performClick();
        // After a rewarded ad the hints rise by exactly CoinManager's reward count.
        await(() -> model.hintNumber.getValue() == hints + CoinManager.getInstance().getRewardCount());
    }

    @Test
    public void previewContinuesRestartsAndDeletesAWork() throws Exception {
        launch();
        ColoringFragment page = openPage("animals", 0);
        // One quarter colored, 25%, stored when the page is left.
        tap(page, 0.25f, 0.25f);
        back();
        await(() -> work("a1001") != null);
        // Tapped again in the library, the unfinished page opens to be colored on.
        assertEquals("25%", progressText(openPage("animals", 0)));
        back();

        RecyclerView works = myWorks("unfinished");
        await(() -> works.getAdapter().getItemCount() == 1);
        // An unfinished work in my works opens in the preview, not straight in the coloring scene.
        click(works, 0);
        await(() -> topPage() instanceof PreviewDialog);
        topPage().getView().findViewById(R.id.operation_continue).performClick();
        await(() -> topPage() instanceof ColoringFragment
                && model((ColoringFragment) topPage()).state.getValue() == ColoringViewModel.State.COLORING);
        assertEquals("25%", progressText((ColoringFragment) topPage()));
        back();

        click(works, 0);
        await(() -> topPage() instanceof PreviewDialog);
        PreviewDialog preview = (PreviewDialog) topPage();
        preview.getView().findViewById(R.id.operation_restart).performClick();
        await(() -> preview.getChildFragmentManager().findFragmentByTag("confirm_restart") != null);
        // The work stays stored until the restart is confirmed.
        assertNotNull(work("a1001"));
        preview.getChildFragmentManager().findFragmentByTag("confirm_restart").getView()
                .findViewById(R.id.confirm_yes).performClick();
        await(() -> topPage() instanceof ColoringFragment
                && model((ColoringFragment) topPage()).state.getValue() == ColoringViewModel.State.COLORING);
        // Confirming deletes the stored work and reopens the page empty, at 0%.
        assertNull(work("a1001"));
        assertEquals("0%", progressText((ColoringFragment) topPage()));
        // A quarter colored after the restart, so a work is stored again on leaving.
        tap((ColoringFragment) topPage(), 0.75f, 0.75f);
        back();
        await(() -> work("a1001") != null);

        // The unfinished list shows the new work again before it is opened.
        await(() -> works.getAdapter().getItemCount() == 1);
        click(works, 0);
        await(() -> topPage() instanceof PreviewDialog);
        PreviewDialog again = (PreviewDialog) topPage();
        again.getView().findViewById(R.id.operation_trash).performClick();
        await(() -> again.getChildFragmentManager().findFragmentByTag("confirm_trash") != null);
        again.getChildFragmentManager().findFragmentByTag("confirm_trash").getView()
                .findViewById(R.id.confirm_yes).performClick();
        // Confirming the trash closes the preview and empties the list.
        await(() -> topPage() == null && works.getAdapter().getItemCount() == 0);
        assertNull(work("a1001"));

        // A preview of a work no longer stored shows it as unfinished.
        host.showCompletedWork(null, "a1001", "myworks", 0, null);
        await(() -> topPage() instanceof PreviewDialog && topPage().getView() != null);
        assertEquals(View.VISIBLE, topPage().getView().findViewById(R.id.operation_continue).getVisibility());
    }

    @Test
    public void settingsSheetTurnsOffAutoNextAndSoundOfTheColoringScreen() throws Exception {
        launch();
        ColoringFragment page = openPage("animals", 0);
        ColorNumberPanel panel = page.getView().findViewById(R.id.coloring_color_number_panel);
        // Sound starts on for the panel.
        assertTrue(panel.sound);
        page.getView().findViewById(R.id.coloring_btn_setting).performClick();
        await(() -> page.getChildFragmentManager().findFragmentByTag("dialog_setting") != null);
        View sheet = page.getChildFragmentManager().findFragmentByTag("dialog_setting").getView();
        // Both switches are flipped from their starting state; the panel learns of the sound
        // change later, so that change is awaited.
        sheet.findViewById(R.id.dialog_setting_auto_next).performClick();
        sheet.findViewById(R.id.dialog_setting_sound).performClick();
        await(() -> !panel.sound);

        // Without auto-next no number follows the finished red one, so a blue quarter is not filled.
        tap(page, 0.25f, 0.25f);
        tap(page, 0.75f, 0.75f);
        await(() -> "50%".equals(progressText(page)));
        tap(page, 0.75f, 0.25f);
        // With no number selected, the tap is refused with this hint toast and fills nothing, so
        // progress stays at 50% and the page is not finished.
        assertEquals(host.getString(R.string.tip_pick_color_number), ShadowToast.getTextOfLatestToast());
        assertEquals("50%", progressText(page));
        assertFalse(model(page).state.getValue() == ColoringViewModel.State.SHARING);
    }
}
