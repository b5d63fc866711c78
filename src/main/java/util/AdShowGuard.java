package util;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Leaves the coloring screen before an exit ad may show.
 */
public class AdShowGuard {

    /**
     * Pops the host's back stack, so the screen returns to where the coloring page was opened.
     *
     * @return true when a page was left; false when there was none or the state is already saved
     */
    public static boolean check(Activity activity) {
        // Only a FragmentActivity has a support fragment manager.
        if (!(activity instanceof FragmentActivity)) return false;
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        // Popping after the state is saved throws, so the guard stops there.
        if (manager.isStateSaved() || manager.getBackStackEntryCount() == 0) return false;
        // The pop is asynchronous and runs later on the main thread.
        manager.popBackStack();
        return true;
    }
}
