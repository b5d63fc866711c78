package util;

import android.os.SystemClock;

import java.util.HashMap;

/**
 * Ad and page events for analytics: page clicks, ads shown, a page's coloring progress and how
 * long a page was on screen (resume to pause, summed until the page is destroyed).
 */
public class AdEventTracker {
    private static AdEventTracker instance;
    private final HashMap<String, Long> resumedAt = new HashMap<>();
    private final HashMap<String, Long> visibleMillis = new HashMap<>();

    public static synchronized AdEventTracker getInstance() {
        if (instance == null) {
            instance = new AdEventTracker();
        }
        return instance;
    }

    public void trackPageClick(String pageId, String from, int position) {
        AnalyticsEvents.logEvent("page_click", pageId, from, String.valueOf(position));
    }

    public void reportShow(String pageId, String from, int position, String adType, String placement) {
        AnalyticsEvents.logEvent("ad_show", pageId, from, String.valueOf(position), adType, placement);
    }

    public void reportProgress(int percent, String pageId) {
        AnalyticsEvents.logEvent("page_progress", pageId, String.valueOf(percent));
    }

    public void resume(String pageId) {
        resumedAt.put(pageId, SystemClock.elapsedRealtime());
    }

    public void pause(String pageId) {
        Long start = resumedAt.remove(pageId);
        if (start != null) {
            Long sum = visibleMillis.get(pageId);
            visibleMillis.put(pageId, (sum == null ? 0 : sum) + SystemClock.elapsedRealtime() - start);
        }
    }

    public void destroyPage(String pageId) {
        pause(pageId);
        Long sum = visibleMillis.remove(pageId);
        AnalyticsEvents.logEvent("page_time", pageId, String.valueOf(sum == null ? 0 : sum / 1000));
    }

    public void destroyAd(String adType) {
        AnalyticsEvents.logEvent("ad_destroy", adType);
    }
}
