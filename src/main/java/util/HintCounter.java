package util;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrovio.color.paint.by.number.coloringbook.R;

/**
 * Kept on the device: the hints left (starting from a resource value), how many pages were
 * finished and when the app was first started.
 */
public class HintCounter {
    private static final String PREFS = "hints";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getHintCount(Context context) {
        // Until a count is saved, the resource default is returned, so changing the resource
        // affects everyone who has never saved one.
        return prefs(context).getInt("hint_count", context.getResources().getInteger(R.integer.initial_hint_count));
    }

    public static void saveHintCount(Context context, int count) {
        // The count is stored as given; it is not checked for range.
        prefs(context).edit().putInt("hint_count", count).apply();
    }

    public static void markColorDone(Context context) {
        SharedPreferences prefs = prefs(context);
        // The count starts at 0 and grows by one per call.
        prefs.edit().putInt("color_done_count", prefs.getInt("color_done_count", 0) + 1).apply();
    }

    /**
     * The time of the first call is stored and returned from then on.
     */
    public static long getFirstLaunchTime(Context context) {
        SharedPreferences prefs = prefs(context);
        long time = prefs.getLong("first_launch_time", 0);
        // 0 means no time is stored yet.
        if (time == 0) {
            time = System.currentTimeMillis();
            // Stored so every later call returns this first time.
            prefs.edit().putLong("first_launch_time", time).apply();
        }
        return time;
    }
}
