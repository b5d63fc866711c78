/*
 * Writes the picture of the bound work to a PNG in a folder named after the app, inside the shared
 * Pictures directory. bind must supply a work id before performSave does anything. performSave
 * checks the storage permission and runs the write on an IO scheduler. Back on the main thread, it
 * registers the file with the media scanner and reports success or failure through SaveCallback.
 * The running save's Disposable is kept so a second tap cannot start another save.
 */
package com.syrovio.color.paint.by.number.coloringbook.view;

import android.Manifest;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatTextView;

import com.syrovio.color.paint.by.number.coloringbook.R;

import java.io.File;

import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import util.AppLogger;
import util.AppSchedulers;
import util.PermissionHelper;
import util.ShareCallbacks;

/**
 * Saves the bound work's picture to the shared Pictures folder, with the watermark unless it was
 * removed, and reports the steps through its SaveCallback.
 */
public class SaveButton extends AppCompatTextView {
    public static final String TAG = SaveButton.class.getSimpleName();
    public String workId;
    public boolean watermarkRemoved;
    public SaveCallback saveCallback;
    public Disposable saving;

    public SaveButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bind(String workId, boolean watermarkRemoved, SaveCallback saveCallback) {
        this.workId = workId;
        this.watermarkRemoved = watermarkRemoved;
        this.saveCallback = saveCallback;
    }

    public void setWatermarkRemoved(boolean watermarkRemoved) {
        this.watermarkRemoved = watermarkRemoved;
    }

    /**
     * Asks for the storage permission first when it is missing; a save already running is not
     * started twice.
     */
    public void performSave() {
        // Nothing to save before bind, and no new save while the previous subscription is still
        // live.
        if (workId == null || (saving != null && !saving.isDisposed())) {
            return;
        }
        // The background write and the scan capture the application context, so they do not hold
        // on to the view's Activity.
        Context context = getContext().getApplicationContext();
        if (!PermissionHelper.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (saveCallback != null) {
                saveCallback.onRequestPermission();
            }
            // Nothing is saved on this call; performSave has to run again once the permission is
            // granted.
            return;
        }
        if (saveCallback != null) {
            saveCallback.onWaitingStart();
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        // The time in the file name keeps repeated saves of one work from overwriting each other.
        File dest = new File(dir, workId + "_" + System.currentTimeMillis() + ".png");
        // Read now, so a setWatermarkRemoved call during the write does not change this save.
        boolean watermark = !watermarkRemoved;
        saving = Single.fromCallable(() -> ShareCallbacks.writeImage(context, workId, watermark, dest))
                .subscribeOn(AppSchedulers.io())
                .observeOn(AppSchedulers.mainThread())
                .subscribe(file -> {
                    // Tells the media scanner about the new PNG so gallery apps can list it.
                    MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()},
                            new String[]{"image/png"}, null);
                    if (saveCallback != null) {
                        saveCallback.onSaveSuccess();
                    }
                }, e -> {
                    // Any exception thrown by the write ends here, as a warning log and an
                    // onSaveFailed call.
                    AppLogger.log(Log.WARN, TAG, "save image failed", e);
                    if (saveCallback != null) {
                        saveCallback.onSaveFailed();
                    }
                });
    }

    public interface SaveCallback {
        void onWaitingStart();

        void onRequestPermission();

        void onSaveSuccess();

        void onSaveFailed();
    }
}
