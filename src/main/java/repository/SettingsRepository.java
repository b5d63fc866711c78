/*
 * Keeps four settings in the preferences file named settings, each mirrored by a LiveData. Each
 * setter updates its LiveData right after writing the key, so observers and the stored value move
 * together.
 */
package repository;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

/**
 * The user's settings, kept in SharedPreferences and shown as LiveData: sound, vibration,
 * auto-next (all on at first) and the hint pattern's name (circle_classic at first). Set them from
 * the main thread.
 */
public class SettingsRepository {
    private static SettingsRepository instance;
    private final Context context;
    private final SharedPreferences preferences;
    private final MutableLiveData<Boolean> soundEnabled;
    private final MutableLiveData<Boolean> vibrationEnabled;
    private final MutableLiveData<Boolean> autoNextEnabled;
    private final MutableLiveData<String> hintPattern;

    /**
     * Each LiveData starts from the stored value, or from its default when the key has never been
     * written. These keys must match the ones the setters write.
     */
    SettingsRepository(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        soundEnabled = new MutableLiveData<>(preferences.getBoolean("sound", true));
        vibrationEnabled = new MutableLiveData<>(preferences.getBoolean("vibration", true));
        autoNextEnabled = new MutableLiveData<>(preferences.getBoolean("auto_next", true));
        hintPattern = new MutableLiveData<>(preferences.getString("hint_pattern", "circle_classic"));
    }

    /**
     * One instance per application.
     */
    public static synchronized SettingsRepository getInstance(Context context) {
        // A call with a different application context replaces the instance, and observers of the
        // old instance's LiveData then see no further changes.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new SettingsRepository(context.getApplicationContext());
        }
        return instance;
    }

    public LiveData<Boolean> getSoundEnabledLiveData() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean enabled) {
        // apply updates the in-memory preferences at once and writes the file in the background.
        // setValue must run on the main thread, as LiveData requires.
        preferences.edit().putBoolean("sound", enabled).apply();
        soundEnabled.setValue(enabled);
    }

    public LiveData<Boolean> getVibrationEnabledLiveData() {
        return vibrationEnabled;
    }

    public void setVibrationEnabled(boolean enabled) {
        preferences.edit().putBoolean("vibration", enabled).apply();
        vibrationEnabled.setValue(enabled);
    }

    public LiveData<Boolean> getAutoNextEnabledLiveData() {
        return autoNextEnabled;
    }

    public void setAutoNextEnabled(boolean enabled) {
        preferences.edit().putBoolean("auto_next", enabled).apply();
        autoNextEnabled.setValue(enabled);
    }

    public LiveData<String> getHintPatternLiveData() {
        return hintPattern;
    }

    public void setHintPattern(String name) {
        // Any name is stored as given, and nothing here checks it against known patterns.
        preferences.edit().putString("hint_pattern", name).apply();
        hintPattern.setValue(name);
    }
}
