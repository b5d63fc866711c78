package android.support.design.widget;

import android.content.Context;

/**
 * Stand-in for the support library's AppBarLayout: the pull-to-refresh kernel is built against the
 * support library, which cannot be had beside AndroidX, so this is the material class, telling its
 * offset changes to listeners of the support type.
 */
public class AppBarLayout extends com.google.android.material.appbar.AppBarLayout {

    public interface OnOffsetChangedListener {
        void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset);
    }

    /**
     * No AttributeSet constructor here, unlike the support class.
     */
    public AppBarLayout(Context context) {
        super(context);
    }

    public void addOnOffsetChangedListener(OnOffsetChangedListener listener) {
        addOnOffsetChangedListener((com.google.android.material.appbar.AppBarLayout.OnOffsetChangedListener)
                (layout, verticalOffset) -> listener.onOffsetChanged(this, verticalOffset));
    }
}
