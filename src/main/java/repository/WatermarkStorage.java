/*
 * Stores a true flag under each work id in a private preferences file, so any work never passed to
 * markRemoved still counts as watermarked.
 */
package repository;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers on the device which works had their watermark removed.
 */
public class WatermarkStorage {
    private final SharedPreferences preferences;

    public WatermarkStorage(Context context) {
        preferences = context.getSharedPreferences("watermark_removed", Context.MODE_PRIVATE);
    }

    public boolean isRemoved(String workId) {
        return preferences.getBoolean(workId, false);
    }

    public void markRemoved(String workId) {
        // apply writes to disk in the background, but isRemoved sees the new value at once.
        preferences.edit().putBoolean(workId, true).apply();
    }
}
