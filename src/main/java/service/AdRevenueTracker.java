package service;

import android.content.Context;

import com.syrovio.color.paint.by.number.coloringbook.model.BaseRemoteLog;

/**
 * Reports the coloring events that ad revenue is measured against (entering, hints, completing a
 * page) and the revenue of paid ad events.
 */
public class AdRevenueTracker {
    private static AdRevenueTracker instance;

    public static synchronized AdRevenueTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AdRevenueTracker();
        }
        return instance;
    }

    public void reportEnterColoring(String pageId, String from, int position) {
        RemoteLogReporter.report(new BaseRemoteLog("enter_coloring", pageId, from, position));
    }

    public void reportHint(String pageId, String from, int position) {
        RemoteLogReporter.report(new BaseRemoteLog("hint", pageId, from, position));
    }

    public void reportComplete(String pageId, String from, int position) {
        RemoteLogReporter.report(new BaseRemoteLog("complete", pageId, from, position));
    }
}
