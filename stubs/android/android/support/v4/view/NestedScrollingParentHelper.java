package android.support.v4.view;

import android.view.ViewGroup;

/**
 * Stand-in for the support library's NestedScrollingParentHelper: the pull-to-refresh kernel is built against the
 * support library, which cannot be had beside AndroidX, so this is the AndroidX class.
 */
public class NestedScrollingParentHelper extends androidx.core.view.NestedScrollingParentHelper {
    public NestedScrollingParentHelper(ViewGroup viewGroup) {
        super(viewGroup);
    }
}
