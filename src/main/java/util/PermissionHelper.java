/*
 * Checks and requests one runtime permission at a time through the androidx compat helpers.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permissions. Writing pictures to the shared folder needs WRITE_EXTERNAL_STORAGE only
 * below Android 10.
 */
public class PermissionHelper {

    public static boolean hasPermission(Context context, String permission) {
        // From Android 10 on, this permission is reported as granted without asking the system, so
        // callers skip the request.
        if (android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission, int requestCode) {
        // With no activity, no request is made and no result will arrive.
        if (activity == null) {
            return;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }
}
