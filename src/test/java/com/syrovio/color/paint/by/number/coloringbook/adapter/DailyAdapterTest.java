/*
 * Robolectric tests for the daily list. The first test checks that DailyAdapter turns DailyItem
 * flags into header, today and normal view types. It then checks that the adapter binds matching
 * holders in a two-column grid, sends remaining-time text to the holder it keeps for today, and
 * reports page clicks to the host fragment. The second test checks that DailyFragment's grid spans
 * the header and today rows across both columns. Each test registers the OkDownload provider
 * before it starts the activity.
 */
package com.syrovio.color.paint.by.number.coloringbook.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.syrovio.color.paint.by.number.coloringbook.fragment.DailyFragment;
import com.syrovio.color.paint.by.number.coloringbook.model.DailyItem;
import com.syrovio.color.paint.by.number.coloringbook.model.RemotePageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The daily list mixes month headers, today's page and earlier days.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyAdapterTest {

    /**
     * Listener fragment that stores each click as a {page, index} pair in arrival order, so the
     * test can check both the order of clicks and their arguments.
     */
    public static class Host extends Fragment implements DailyAdapter.OnPageClickListener {
        final List<Object[]> clicks = new ArrayList<>();

        @Override
        public void onPageClick(RemotePageItem remotePageItem, int index) {
            clicks.add(new Object[]{remotePageItem, index});
        }
    }

    /**
     * Builds a RemotePageItem by parsing JSON with Gson, setting only id and thumb; page("d1")
     * gets a thumb URL ending in "/d1.png".
     */
    private static RemotePageItem page(String id) {
        return new Gson().fromJson("{\"id\":\"" + id + "\",\"thumb\":\"http://127.0.0.1:1/" + id + ".png\"}",
                RemotePageItem.class);
    }

    @Test
    public void viewTypesHoldersAndClicks() {
        // The provider is set up by hand under Robolectric, before the activity and the adapter
        // are created.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Host host = new Host();
        // commitNow attaches the host at once, so it is already in the activity when the adapter
        // takes it as its listener.
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        DailyAdapter adapter = new DailyAdapter(host);
        RemotePageItem today = page("d2");
        RemotePageItem yesterday = page("d1");
        // Items in list order: the header for (2026, 11), today's page flagged true, then an
        // earlier day flagged false, so positions 0, 1 and 2 become header, today and normal.
        adapter.setItems(Arrays.asList(
                new DailyItem(true, 2026, 11),
                new DailyItem(today, 2026, 11, 13, true),
                new DailyItem(yesterday, 2026, 11, 12, false)));
        assertEquals(DailyAdapter.TYPE_HEADER, adapter.getItemViewType(0));
        assertEquals(DailyAdapter.TYPE_TODAY, adapter.getItemViewType(1));
        assertEquals(DailyAdapter.TYPE_NORMAL, adapter.getItemViewType(2));

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new GridLayoutManager(activity, 2));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Draining the main looper lets RecyclerView run its layout pass, so holders exist for all
        // three positions.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(list.findViewHolderForAdapterPosition(0) instanceof DailyAdapter.DailyHeaderViewHolder);
        // The header is expected to show entry 11 of DateFormatSymbols.getMonths(), the twelfth
        // name in that zero-based list, so the expected text follows the test's locale.
        assertEquals(new DateFormatSymbols().getMonths()[11],
                ((DailyAdapter.DailyHeaderViewHolder) list.findViewHolderForAdapterPosition(0)).monthText.getText().toString());
        // The adapter keeps a reference to the holder it bound for today, and that reference must
        // be the very holder shown at position 1.
        assertSame(adapter.todayViewHolder, list.findViewHolderForAdapterPosition(1));
        DailyAdapter.DailyContentNormalViewHolder normal =
                (DailyAdapter.DailyContentNormalViewHolder) list.findViewHolderForAdapterPosition(2);
        // The normal holder shows the day of month, 12, taken from the DailyItem.
        assertEquals("12", normal.dateText.getText().toString());

        // No idle follows this call, so setRemainTime must write straight into the kept today
        // holder.
        adapter.setRemainTime("05:00:00");
        assertEquals("05:00:00", adapter.todayViewHolder.remainTimeText.getText().toString());

        // Clicks arrive in order, normal first, so clicks.get(0) is yesterday's page with index 2,
        // its adapter position.
        normal.itemView.performClick();
        adapter.todayViewHolder.itemView.performClick();
        assertEquals(2, host.clicks.size());
        assertSame(yesterday, host.clicks.get(0)[0]);
        assertEquals(2, host.clicks.get(0)[1]);
        assertSame(today, host.clicks.get(1)[0]);
        assertEquals(View.VISIBLE, normal.thumbnail.getVisibility());
    }

    @Test
    public void dailyScreenSpansHeaderAndTodayOverBothColumns() {
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DailyFragment fragment = new DailyFragment();
        // Adding the fragment to android.R.id.content creates its view, which is what sets
        // fragment.adapter and fragment.layoutManager.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.adapter.setItems(Arrays.asList(new DailyItem(true, 2026, 11),
                new DailyItem(page("d2"), 2026, 11, 13, true), new DailyItem(page("d1"), 2026, 11, 12, false)));
        GridLayoutManager.SpanSizeLookup spans = fragment.layoutManager.getSpanSizeLookup();
        // The span lookup gives 2 for the header and today, which fill a row each, and 1 for an
        // earlier day, which shares a row with the next.
        assertEquals(Arrays.asList(2, 2, 1), Arrays.asList(spans.getSpanSize(0), spans.getSpanSize(1), spans.getSpanSize(2)));
    }
}
