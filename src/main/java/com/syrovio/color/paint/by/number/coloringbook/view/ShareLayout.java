/*
 * Wires up the share_btn and save_btn children found after inflation. Sharing goes straight to
 * ShareCallbacks.shareImage. Saving goes through the SaveButton, whose four SaveCallback events
 * setup relays to this layout's ShareSaveCallback under other names. pageId and watermarkRemoved
 * are read at click time, so later setters take effect on the next tap.
 */
package com.syrovio.color.paint.by.number.coloringbook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.syrovio.color.paint.by.number.coloringbook.R;

import util.ShareCallbacks;

/**
 * The share and save buttons of the finished picture; both use the watermark unless it was
 * removed.
 */
public class ShareLayout extends LinearLayout {
    public String pageId;
    public boolean watermarkRemoved;
    public View shareButton;
    public SaveButton saveButton;
    public ShareSaveCallback saveCallback;
    public ShareCallbacks.ShareImageListener shareListener;

    public ShareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        shareButton = findViewById(R.id.share_btn);
        saveButton = findViewById(R.id.save_btn);
        // Reads the fields when tapped; the watermark is drawn unless it was removed.
        shareButton.setOnClickListener(v -> ShareCallbacks.shareImage(getContext(), pageId, !watermarkRemoved, shareListener));
        saveButton.setOnClickListener(v -> saveButton.performSave());
    }

    public void setup(String pageId, boolean watermarkRemoved) {
        this.pageId = pageId;
        this.watermarkRemoved = watermarkRemoved;
        // Needs onFinishInflate to have found saveButton first. The relay reads saveCallback on
        // each event, so setSaveImgCallback may be called before or after setup.
        saveButton.bind(pageId, watermarkRemoved, new SaveButton.SaveCallback() {
            @Override
            public void onWaitingStart() {
                if (saveCallback != null) {
                    saveCallback.onSaveStarted();
                }
            }

            @Override
            public void onRequestPermission() {
                if (saveCallback != null) {
                    saveCallback.onPermissionNeeded();
                }
            }

            @Override
            public void onSaveSuccess() {
                if (saveCallback != null) {
                    saveCallback.onSave();
                }
            }

            @Override
            public void onSaveFailed() {
                if (saveCallback != null) {
                    saveCallback.onSaveFailed();
                }
            }
        });
    }

    public void setWatermarkRemoved(boolean watermarkRemoved) {
        this.watermarkRemoved = watermarkRemoved;
        // SaveButton keeps its own copy of the flag, so the value is pushed down as well;
        // otherwise saves would still follow the old value.
        saveButton.setWatermarkRemoved(watermarkRemoved);
    }

    public void setSaveImgCallback(ShareSaveCallback saveCallback) {
        this.saveCallback = saveCallback;
    }

    public void setShareImgCallback(ShareCallbacks.ShareImageListener shareListener) {
        this.shareListener = shareListener;
    }

    public interface ShareSaveCallback {
        void onSave();

        void onPermissionNeeded();

        void onSaveFailed();

        void onSaveStarted();
    }
}
