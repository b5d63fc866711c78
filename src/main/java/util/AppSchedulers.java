package util;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The two schedulers the app uses: io for files and network, mainThread for views.
 */
public class AppSchedulers {

    /**
     * An unbounded, cached thread pool for blocking work.
     */
    public static Scheduler io() {
        return Schedulers.io();
    }

    public static Scheduler mainThread() {
        // Runs work on the Android main looper.
        return AndroidSchedulers.mainThread();
    }
}
