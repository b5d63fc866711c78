package util;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts from a string resource or a text.
 */
public class ToastHelper {

    /**
     * Both helpers always use LENGTH_SHORT and show at once.
     */
    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToastText(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
