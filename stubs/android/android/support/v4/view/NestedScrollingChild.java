package android.support.v4.view;

/**
 * Stand-in for the support library's NestedScrollingChild: the pull-to-refresh kernel is built against the
 * support library, which cannot be had beside AndroidX, so this is the AndroidX class.
 */
public interface NestedScrollingChild extends androidx.core.view.NestedScrollingChild {
}
