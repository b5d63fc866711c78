/*
 * Reads display metrics, connectivity and free space from the given context, each call fresh.
 */
package util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Screen sizes, dp conversion, network state and free storage.
 */
public class ScreenUtil {

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the cast rounds to nearest for positive values: 10 dp at density 2.625
        // is 26.25, giving 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, which counts as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Free space for the app's files, in MB.
     */
    public static float getAvailableStorage(Context context) {
        // Bytes are divided by 1024 twice, so 1,572,864 bytes gives 1.5.
        return context.getFilesDir().getUsableSpace() / (1024f * 1024f);
    }
}
