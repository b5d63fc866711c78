package android.support.design.widget;

import android.content.Context;

/**
 * Stand-in for the support library's CoordinatorLayout: the pull-to-refresh kernel is built against
 * the support library, which cannot be had beside AndroidX, so this is the AndroidX class.
 */
public class CoordinatorLayout extends androidx.coordinatorlayout.widget.CoordinatorLayout {
    /**
     * No AttributeSet constructor here, unlike the support class.
     */
    public CoordinatorLayout(Context context) {
        super(context);
    }
}
