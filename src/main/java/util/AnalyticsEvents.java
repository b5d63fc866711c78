package util;

import android.util.Log;
import android.text.TextUtils;

/**
 * Analytics events (a name and its values) go to the app log.
 */
public class AnalyticsEvents {
    private static final String TAG = "AnalyticsEvents";

    public static void logEvent(String event, String... values) {
        // With no values only the name is logged; ("page_time", "p1", "3") logs "page_time: p1,
        // 3".
        Log.i(TAG, event + (values.length == 0 ? "" : ": " + TextUtils.join(", ", values)));
    }
}
