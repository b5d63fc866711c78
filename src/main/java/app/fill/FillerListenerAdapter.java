/*
 * Implements every FillerListener callback as an empty method, so a subclass overrides only what
 * it uses. The exceptions are onFillError and onNotice, which each forward one enum value to a
 * hook of its own.
 */
package app.fill;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A {@link FillerListener} that does nothing, to override only what a screen needs; a missed tap
 * also reaches {@link #onMissed()} and a repeated hint {@link #onDuplicate()}.
 */
public class FillerListenerAdapter implements FillerListener {
    @Override
    public void onFillError(FillError error) {
        // Only miss reaches onMissed; noNumberSelected and currentNumberAllDone are dropped unless
        // onFillError itself is overridden.
        if (error == FillError.miss) onMissed();
    }

    @Override
    public void onNotice(FillNotice notice) {
        // Only duplicate is forwarded; a subclass that overrides onNotice without calling super
        // stops onDuplicate from firing.
        if (notice == FillNotice.duplicate) onDuplicate();
    }

    /**
     * Empty by default; called for each tap that filled nothing because it hit no area.
     */
    public void onMissed() {
    }

    public void onDuplicate() {
    }

    @Override
    public void onFilled() {
    }

    @Override
    public void onProgress(int number, int filled, float progress, float totalProgress) {
    }

    @Override
    public void onGroupDone(int number) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onHint(int number) {
    }

    @Override
    public void onGroupSelected(int number) {
    }

    @Override
    public void onGroupPicked() {
    }

    @Override
    public void onGroupsLoaded(ArrayList<FillerView.GroupInfo> groups, float progress) {
    }

    @Override
    public void onZoomChanged(float bestFitScale, float zoom, boolean zoomed) {
    }

    @Override
    public void onSaved(int id, ArrayList<String> filledNames, Bitmap bitmap, float progress) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onReplayPrepared() {
    }

    @Override
    public void onReplayStarted() {
    }

    @Override
    public void onReplayPaused() {
    }

    @Override
    public void onReplayEnded() {
    }
}
