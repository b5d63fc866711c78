/*
 * Plays a raw sound resource looked up by name, each play on its own player that releases itself
 * when done, from one instance bound to the application context.
 */
package util;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * Plays the app's short sounds, named by their raw resource.
 */
public class EventLogger {
    private static EventLogger instance;
    private final Context context;

    private EventLogger(Context context) {
        this.context = context;
    }

    public static synchronized EventLogger getInstance(Context context) {
        // The instance is rebuilt when the application context differs from the stored one.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new EventLogger(context.getApplicationContext());
        }
        return instance;
    }

    public void play(String soundName) {
        // getIdentifier returns 0 when no raw resource has that name, and then nothing plays.
        int resId = context.getResources().getIdentifier(soundName, "raw", context.getPackageName());
        MediaPlayer player = resId == 0 ? null : MediaPlayer.create(context, resId);
        if (player != null) {
            // Releasing on completion frees each player once its sound ends.
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }
}
