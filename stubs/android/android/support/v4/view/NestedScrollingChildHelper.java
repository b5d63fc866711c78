package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the support library's NestedScrollingChildHelper: the pull-to-refresh kernel is built against the
 * support library, which cannot be had beside AndroidX, so this is the AndroidX class.
 */
public class NestedScrollingChildHelper extends androidx.core.view.NestedScrollingChildHelper {
    public NestedScrollingChildHelper(View view) {
        super(view);
    }
}
