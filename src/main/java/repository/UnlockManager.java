/*
 * Stores a true flag under each unlocked page id in a private preferences file, so an id never
 * passed to unlock reads back as locked.
 */
package repository;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers on the device which locked pages the user unlocked.
 */
public class UnlockManager {
    private final SharedPreferences preferences;

    public UnlockManager(Context context) {
        preferences = context.getSharedPreferences("unlocked_pages", Context.MODE_PRIVATE);
    }

    public boolean isUnlocked(String pageId) {
        return preferences.getBoolean(pageId, false);
    }

    public void unlock(String pageId) {
        // apply writes to disk in the background, but isUnlocked sees the new value at once.
        preferences.edit().putBoolean(pageId, true).apply();
    }
}
