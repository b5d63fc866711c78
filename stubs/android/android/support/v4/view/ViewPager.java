package android.support.v4.view;

import android.content.Context;

/**
 * Stand-in for the support library's ViewPager: the pull-to-refresh kernel is built against the
 * support library, which cannot be had beside AndroidX, so this is the AndroidX class.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {
    /**
     * No AttributeSet constructor here, unlike the support class.
     */
    public ViewPager(Context context) {
        super(context);
    }
}
