package android.support.v4.content;

/**
 * Stand-in for the support library's ContextCompat: the pull-to-refresh kernel is built against the
 * support library, which cannot be had beside AndroidX, so this is the AndroidX class.
 */
public class ContextCompat extends androidx.core.content.ContextCompat {
    protected ContextCompat() {
    }
}
