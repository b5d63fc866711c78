package android.support.v4.widget;

import android.content.Context;

/**
 * Stand-in for the support library's NestedScrollView: the pull-to-refresh kernel is built against the
 * support library, which cannot be had beside AndroidX, so this is the AndroidX class.
 */
public class NestedScrollView extends androidx.core.widget.NestedScrollView {
    /**
     * No AttributeSet constructor here, unlike the support class.
     */
    public NestedScrollView(Context context) {
        super(context);
    }
}
