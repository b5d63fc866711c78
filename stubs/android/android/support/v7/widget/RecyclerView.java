package android.support.v7.widget;

import android.content.Context;

/**
 * Stand-in for the support library's RecyclerView: the pull-to-refresh kernel is built against the
 * support library, which cannot be had beside AndroidX, so this is the AndroidX class.
 */
public class RecyclerView extends androidx.recyclerview.widget.RecyclerView {
    /**
     * No AttributeSet constructor here, unlike the support class.
     */
    public RecyclerView(Context context) {
        super(context);
    }
}
