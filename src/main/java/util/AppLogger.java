package util;

import android.util.Log;

/**
 * Writes one message, with the stack trace of the throwable when there is one, to the app log.
 */
public class AppLogger {

    public static void log(int priority, String tag, String msg, Throwable throwable) {
        // One string is given to println, so the message and its trace stay one entry.
        Log.println(priority, tag, throwable == null ? msg : msg + '\n' + Log.getStackTraceString(throwable));
    }
}
