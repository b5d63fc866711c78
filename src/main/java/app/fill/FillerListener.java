package app.fill;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * What a {@link FillerView} tells its screen, always on the main thread. Groups are named by their
 * color number (from 1); progress values run from 0 to 1.
 */
public interface FillerListener {
    /**
     * why a tap filled nothing
     */
    enum FillError {
        miss,
        noNumberSelected,
        currentNumberAllDone
    }

    /**
     * why a hint request moved nothing, or that it showed the same area again
     */
    enum FillNotice {
        noNumberSelected,
        currentNumberAllDone,
        unexpected,
        duplicate
    }

    void onFillError(FillError error);

    /**
     * Also reports duplicate, which is not a failure: the hint went to the same area as before.
     */
    void onNotice(FillNotice notice);

    /**
     * an area was filled
     */
    void onFilled();

    /**
     * after a fill: the group's number, how many of its areas are filled, its progress and the page's
     */
    void onProgress(int number, int filled, float progress, float totalProgress);

    void onGroupDone(int number);

    /**
     * the last area was filled
     */
    void onComplete();

    /**
     * a hint moved the view to an area of this number
     */
    void onHint(int number);

    /**
     * The number now selected, counted from 1.
     */
    void onGroupSelected(int number);

    /**
     * a long press picked another group
     */
    void onGroupPicked();

    /**
     * The page's groups once loaded, with the page's progress from 0 to 1.
     */
    void onGroupsLoaded(ArrayList<FillerView.GroupInfo> groups, float progress);

    void onZoomChanged(float bestFitScale, float zoom, boolean zoomed);

    /**
     * the save of the given id: filled area names in fill order, the picture and the progress
     */
    void onSaved(int id, ArrayList<String> filledNames, Bitmap bitmap, float progress);

    void onError(Throwable e);

    void onReplayPrepared();

    void onReplayStarted();

    void onReplayPaused();

    void onReplayEnded();
}
