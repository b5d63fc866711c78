package com.syrovio.color.paint.by.number.coloringbook.model;

/**
 * One row of the daily list: a month header, today's page or the page of an earlier day. Month is
 * 0-based as in Calendar.
 */
public class DailyItem {
    public RemotePageItem remotePageItem;
    public int year;
    public int month;
    public int day;
    public boolean isToday;
    public boolean isHeader;

    /**
     * Page rows leave isHeader false.
     */
    public DailyItem(RemotePageItem remotePageItem, int year, int month, int day, boolean isToday) {
        this.remotePageItem = remotePageItem;
        this.year = year;
        this.month = month;
        this.day = day;
        this.isToday = isToday;
    }

    /**
     * Header rows have no page, and day stays 0.
     */
    public DailyItem(boolean isHeader, int year, int month) {
        this.isHeader = isHeader;
        this.year = year;
        this.month = month;
    }
}
