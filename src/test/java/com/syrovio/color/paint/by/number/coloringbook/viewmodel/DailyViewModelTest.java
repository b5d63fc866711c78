/*
 * Checks how DailyViewModel turns a list of remote pages into the rows of the daily screen. page
 * builds each item from JSON through Gson, with only an id and a shelf time at noon a given number
 * of days from now. assertRow compares a row's flags, page and calendar fields against the same
 * day offset. The test sets the page list LiveData directly, calls updateDailyItems and idles the
 * main looper so the posted rows arrive, then repeats with an empty list.
 */
package com.syrovio.color.paint.by.number.coloringbook.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.liulishuo.okdownload.OkDownloadProvider;
import com.syrovio.color.paint.by.number.coloringbook.model.DailyItem;
import com.syrovio.color.paint.by.number.coloringbook.model.RemotePageItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DailyViewModelTest {

    private static RemotePageItem page(String id, int dayOffset) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.add(Calendar.DAY_OF_MONTH, dayOffset);
        // Only id and onshelfTime are set; every other field keeps Gson's default.
        return new Gson().fromJson("{\"id\":\"" + id + "\",\"onshelfTime\":" + day.getTimeInMillis() + "}",
                RemotePageItem.class);
    }

    private static void assertRow(DailyItem row, boolean header, boolean today, RemotePageItem page, int dayOffset) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, dayOffset);
        assertEquals(header, row.isHeader);
        assertEquals(today, row.isToday);
        assertSame(page, row.remotePageItem);
        // Year and month are compared for every row, the day only for page rows, since a header
        // stands for a whole month.
        assertEquals(day.get(Calendar.YEAR), row.year);
        assertEquals(day.get(Calendar.MONTH), row.month);
        if (!header) {
            assertEquals(day.get(Calendar.DAY_OF_MONTH), row.day);
        }
    }

    @Test
    public void updateDailyItemsGroupsThePagesByMonthAndDay() {
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        DailyViewModel viewModel = new DailyViewModel(RuntimeEnvironment.getApplication());
        // Kept to show later that updateDailyItems posts a new list instead of filling this one.
        List<DailyItem> shown = viewModel.getDailyItemsLiveData().getValue();

        RemotePageItem tomorrow = page("d1", 1);
        RemotePageItem today = page("d2", 0);
        RemotePageItem yesterday = page("d3", -1);
        RemotePageItem yesterdayToo = page("d4", -1);
        RemotePageItem older = page("d5", -40);
        ArrayList<RemotePageItem> pages = new ArrayList<>();
        pages.add(tomorrow);
        pages.add(today);
        pages.add(yesterday);
        pages.add(yesterdayToo);
        pages.add(older);
        ((MutableLiveData<ArrayList<RemotePageItem>>) viewModel.getPageList()).setValue(pages);
        // Reads the page list set just above and posts the rows built from it; the idle delivers
        // them.
        viewModel.updateDailyItems();
        shadowOf(Looper.getMainLooper()).idle();

        // A new list is posted; the one already shown is left as it was.
        assertTrue(shown.isEmpty());
        List<DailyItem> rows = viewModel.getDailyItemsLiveData().getValue();
        // Today first; then a header for each month and one page per day; tomorrow is left out.
        assertEquals(5, rows.size());
        assertRow(rows.get(0), false, true, today, 0);
        // A header precedes yesterday's row even when yesterday falls in today's month; of the two
        // pages from yesterday only d3 gets a row.
        assertRow(rows.get(1), true, false, null, -1);
        assertRow(rows.get(2), false, false, yesterday, -1);
        // 40 days back is 39 days before yesterday, always another month, so a second header
        // follows.
        assertRow(rows.get(3), true, false, null, -40);
        assertRow(rows.get(4), false, false, older, -40);

        // An empty list leaves the rows as they were.
        ((MutableLiveData<ArrayList<RemotePageItem>>) viewModel.getPageList()).setValue(new ArrayList<>());
        viewModel.updateDailyItems();
        shadowOf(Looper.getMainLooper()).idle();
        // The same list object remains, so an empty page list posts nothing.
        assertSame(rows, viewModel.getDailyItemsLiveData().getValue());
        assertEquals(5, rows.size());
        assertFalse(rows.get(0).isHeader);
        assertTrue(rows.get(1).isHeader);
    }
}
