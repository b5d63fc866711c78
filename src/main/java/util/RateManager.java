package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Decides when to ask for a store rating: until the user has rated, at most once a day.
 */
public class RateManager {
    /**
     * 24 hours = 86,400,000 ms.
     */
    private static final long INTERVAL = 24L * 60 * 60 * 1000;
    private static RateManager instance;
    private final Context context;
    private final SharedPreferences preferences;

    private RateManager(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("rate", Context.MODE_PRIVATE);
    }

    public static synchronized RateManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new RateManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * True when the rate prompt is to be shown now.
     */
    public boolean isRateShown() {
        // Once rated, the prompt is never shown again.
        if (preferences.getBoolean("rated", false)) {
            return false;
        }
        // last_shown is 0 before the first prompt, so the first check is true. If the clock is set
        // back, this is false until the interval has passed again.
        return System.currentTimeMillis() - preferences.getLong("last_shown", 0) >= INTERVAL;
    }

    /**
     * Until this is called, isRateShown keeps returning true.
     */
    public void markShown() {
        preferences.edit().putLong("last_shown", System.currentTimeMillis()).apply();
    }

    public void markRated() {
        preferences.edit().putBoolean("rated", true).apply();
    }
}
