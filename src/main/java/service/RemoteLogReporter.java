package service;

import android.util.Log;

import com.google.gson.Gson;
import com.syrovio.color.paint.by.number.coloringbook.model.BaseRemoteLog;

/**
 * Sends user actions to the remote log; here that log is the app log, one JSON line each.
 */
public class RemoteLogReporter {
    private static final String TAG = "RemoteLog";

    public static void report(BaseRemoteLog log) {
        // Each report is a single Log.i line with the RemoteLog tag.
        Log.i(TAG, new Gson().toJson(log));
    }
}
