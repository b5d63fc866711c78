/*
 * Turns the "daily" page list from AppContainer into a dated feed. The constructor fetches that
 * PageList once and keeps its items, refreshing-flag and error-message LiveData, and refresh
 * forwards to it. updateDailyItems reads the items' current value and builds a new list of
 * DailyItem entries: a today entry, month headers and day entries. It posts that list to the
 * LiveData that getDailyItemsLiveData creates, so that getter must run before updateDailyItems.
 */
package com.syrovio.color.paint.by.number.coloringbook.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.syrovio.color.paint.by.number.coloringbook.model.DailyItem;
import com.syrovio.color.paint.by.number.coloringbook.model.RemotePageItem;

import repository.AppContainer;
import repository.PageList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DailyViewModel extends AndroidViewModel {
    private static final String TAG = "DailyViewModel";
    private ArrayList<DailyItem> dailyItems = new ArrayList<>();
    private MutableLiveData<ArrayList<DailyItem>> dailyItemsLiveData;
    public AppContainer dataRepository;
    private PageList pageList;
    private LiveData<String> errorMessage;
    private LiveData<Boolean> pageListIsRefreshing;
    private LiveData<ArrayList<RemotePageItem>> pageListLiveData;

    public DailyViewModel(@NonNull Application application) {
        super(application);
        dataRepository = AppContainer.getInstance(application.getApplicationContext());
        pageList = dataRepository.getPageList("daily");
        pageListLiveData = pageList.getItemsLiveData();
        pageListIsRefreshing = pageList.getIsRefreshing();
        errorMessage = pageList.getErrorMessage();
    }

    /**
     * Created lazily. Its starting value is dailyItems; updateDailyItems later posts a new list.
     */
    public LiveData<ArrayList<DailyItem>> getDailyItemsLiveData() {
        if (dailyItemsLiveData == null) {
            dailyItemsLiveData = new MutableLiveData<>(dailyItems);
        }
        return dailyItemsLiveData;
    }

    /**
     * Does nothing when the page list has no value yet or is empty, leaving the previously posted
     * list in place.
     */
    public void updateDailyItems() {
        List<RemotePageItem> itemList = pageListLiveData.getValue();
        if (itemList == null || itemList.size() == 0) {
            return;
        }
        ArrayList<DailyItem> result = new ArrayList<>();
        // One Calendar, in the default time zone and locale, serves both for today and, through
        // setTime, for each item's date.
        Calendar calendar = Calendar.getInstance();
        boolean isTodayAdd = false;
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Year, month and day of the last day entry added. Starting at -1 matches no real date, so
        // the first item that is not today always gets a header and an entry.
        int lastYear = -1, lastMonth = -1, lastDay = -1;
        int count = itemList.size();
        for (int i = 0; i < count; i++) {
            RemotePageItem item = itemList.get(i);
            // Items without an on-shelf time are left out entirely.
            if (item.getOnshelfTime() == null) {
                continue;
            }
            calendar.setTime(item.getOnshelfTime());
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // Skip items that go on shelf after today (dates compared as yyyymmdd)
            if (year * 10000 + month * 100 + day > currentYear * 10000 + currentMonth * 100 + currentDay) {
                continue;
            }

            // Only the first item dated today becomes the flagged today entry. It leaves the last*
            // values unset, so another item for today falls through to the header and day checks
            // below.
            if (!isTodayAdd && currentYear == year && currentMonth == month && currentDay == day) {
                DailyItem dailyItem = new DailyItem(item, year, month, day, true);
                result.add(dailyItem);
                isTodayAdd = true;
                continue;
            }

            // Month header whenever the month changes
            if (lastYear!= year || lastMonth != month) {
                DailyItem dailyItem = new DailyItem(true, year, month);
                result.add(dailyItem);
            }

            // At most one item per day
            if (lastYear!= year || lastMonth != month || lastDay != day) {
                DailyItem dailyItem = new DailyItem(item, year, month, day, false);
                result.add(dailyItem);
                lastYear = year;
                lastMonth = month;
                lastDay = day;
            }
        }

        // Replaces the list rather than refilling it, so a list the UI already holds is never
        // changed under it. postValue lets this run off the main thread.
        this.dailyItems = result;
        dailyItemsLiveData.postValue(this.dailyItems);
    }

    public AppContainer getDataRepository() {
        return dataRepository;
    }

    public LiveData<String> getErrorMessage() {
        return errorMessage;
    }

    public LiveData<Boolean> getIsRefreshing() {
        return pageListIsRefreshing;
    }

    public LiveData<ArrayList<RemotePageItem>> getPageList() {
        return pageListLiveData;
    }

    @Override
    public void onCleared() {
        super.onCleared();
    }

    public void refresh() {
        pageList.refresh();
    }
}
