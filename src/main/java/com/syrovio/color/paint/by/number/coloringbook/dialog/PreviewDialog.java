/*
 * Shows a preview of one stored work, found by the id passed to newInstance, and offers actions
 * that depend on whether the work's progress is 100. A finished work gets share, save and, unless
 * the watermark was already removed, a watermark-removal entry; an unfinished work gets continue.
 * Restart and trash open CommonDialog confirmations whose request codes come back through
 * onConfirm. When the activity is a HostActivity, it is told when the preview appears and
 * disappears, starts coloring and reports whether a reward ad is ready. Saving shows a waiting
 * dialog after 100 ms and a result toast 800 ms after the save callback, both posted on the image
 * view.
 */
package com.syrovio.color.paint.by.number.coloringbook.dialog;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.model.BaseRemoteLog;
import com.syrovio.color.paint.by.number.coloringbook.model.RemotePageItem;
import com.syrovio.color.paint.by.number.coloringbook.model.Work;
import com.syrovio.color.paint.by.number.coloringbook.view.SaveButton;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import service.RemoteLogReporter;
import repository.WatermarkStorage;
import repository.AppContainer;

import com.bumptech.glide.request.RequestOptions;

import util.PermissionHelper;
import util.ShareCallbacks;
import util.FilePathHelper;
import util.ToastHelper;

import com.bumptech.glide.signature.MediaStoreSignature;

import host.HostActivity;

public class PreviewDialog extends Fragment implements View.OnClickListener, CommonDialog.ActionListener {

    /**
     * Looked up by workId in onCreate; null when no work is stored under workId, which
     * onViewCreated shows as unfinished.
     */
    public Work           work;
    public AppCompatImageView                imageView;
    /**
     * Read from the arguments in onCreate. It keys the work lookup, the watermark flag, the page
     * item, the remote logs and every repository call.
     */
    public String                            workId;
    public String                            fromScreen;
    public int                               fromPosition;

    /**
     * Set in onAttach only when the activity is a HostActivity and cleared in onDetach, so every
     * use checks it for null.
     */
    public HostActivity                   listener;

    public WatermarkStorage watermarkStore;

    public SaveButton saveButton;



    /**
     * Loaded from watermarkStore in onCreate and set to true by onWatermarkRemoved. It decides
     * whether the watermark entry shows, what SaveButton is bound with and whether a share keeps
     * the watermark.
     */
    public boolean                           watermarkRemoved        = false;
    public View                              watermarkContainer;
    /**
     * Set only when RemoveWatermarkDialog is opened from the watermark entry; onWatermarkRemoved
     * does nothing while it is false.
     */
    public boolean                           watermarkPending        = false;
    /**
     * Created or reused by showWaitingDelayed; scheduleSaveResult posts nothing while it is null.
     */
    public WaitingDialog                     waitingDialog;


    public String coverPath;


    /**
     * The arguments carry the id, the source screen and its position, and onCreate reads them back
     * under the same keys, so the keys must change together.
     */
    public static PreviewDialog newInstance(String workId, String from, int fromPosition) {
        Bundle args = new Bundle();
        args.putString("args_work_id", workId);
        args.putString("args_from", from);
        args.putInt("args_from_position", fromPosition);
        PreviewDialog previewDialog = new PreviewDialog();
        previewDialog.setArguments(args);
        return previewDialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.dialog_preview,  container,false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            workId = getArguments().getString("args_work_id");
            fromScreen = getArguments().getString("args_from");
            fromPosition = getArguments().getInt("args_from_position");
        }

        // Runs after the arguments are read, because every lookup here is keyed by workId.
        AppContainer appContainer = AppContainer.getInstance(getContext().getApplicationContext());
        work = appContainer.getWorkRepository().getWorkById(workId);
        watermarkStore = appContainer.getWatermarkStorage();
        watermarkRemoved = watermarkStore.isRemoved(workId);
    }

    @Override
    public void onDestroy() {
        imageView = null;
        super.onDestroy();
        // Called after super.onDestroy because the fragment is still attached at this point
        // (onDetach comes later), so getActivity still returns the host.
        notifyPreviewHidden();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        notifyPreviewShown();
        imageView = view.findViewById(R.id.operation_image);

        RemotePageItem remotePageItem = AppContainer.getInstance(getContext().getApplicationContext()).getPageItem(workId);
        // Without a page item for this id the ratio defaults to 1, giving a square box whose sides
        // both equal preview_dialog_image_width.
        float pageRatio = remotePageItem == null ? 1f : remotePageItem.getRatio();

        float imageWidth = this.getResources().getDimension(R.dimen.preview_dialog_image_width);
        // For example, a 300 px base dimension and a ratio of 1.5 give 450 px for the ratio-scaled
        // side.
        float imageHeight = imageWidth * pageRatio;

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) imageView.getLayoutParams();
        layoutParams.width = (int) imageHeight;
        layoutParams.height = (int) imageWidth;
        imageView.setLayoutParams(layoutParams);

        View imageCoverView = view.findViewById(R.id.image_cover_view);
        ConstraintLayout.LayoutParams coverViewLayoutParams = (ConstraintLayout.LayoutParams) imageCoverView.getLayoutParams();
        float rimBorderWidth = this.getResources().getDimension(R.dimen.photo_frame_border_width);

        // The cover view is the image box with the frame border width added once to each axis, so
        // the frame surrounds the image.
        coverViewLayoutParams.width = (int) (imageHeight + rimBorderWidth);//加上边框
        coverViewLayoutParams.height = (int) (imageWidth +rimBorderWidth);//加上边框
        imageCoverView.setLayoutParams(coverViewLayoutParams);


        View closeIcon = view.findViewById(R.id.close_icon);
        closeIcon.setOnClickListener(this);
        View continueView = view.findViewById(R.id.operation_continue);
        View shareView = view.findViewById(R.id.operation_share);
        coverPath = FilePathHelper.getFilePath(getContext(), workId);


        saveButton = view.findViewById(R.id.operation_save);
        // Only a progress of exactly 100 counts as finished; a missing work takes the unfinished
        // branch.
        if (work != null && work.getProgress() == 100) { // 作品已完成
            continueView.setVisibility(View.GONE);
            shareView.setVisibility(View.VISIBLE);
            shareView.setOnClickListener(this);

            saveButton.setVisibility(View.VISIBLE);
            // The button does the saving itself. These callbacks only drive the waiting dialog,
            // the storage permission request (request code 12) and the delayed result toast, and a
            // success is also logged as a save event.
            saveButton.bind(work.getWorkId(), watermarkRemoved, new SaveButton.SaveCallback() {
                @Override
                public void onWaitingStart() {
                    showWaitingDelayed();
                }

                @Override
                public void onRequestPermission() {
                    PermissionHelper.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 12);
                }

                @Override
                public void onSaveSuccess() {
                    RemoteLogReporter.report(new BaseRemoteLog("save", workId, fromScreen, fromPosition));
                    scheduleSaveResult(true, 800);
                }

                @Override
                public void onSaveFailed() {
                    scheduleSaveResult(false, 800);
                }
            });
            saveButton.setOnClickListener(this);
        } else { // 作品未完成
            continueView.setVisibility(View.VISIBLE);
            shareView.setVisibility(View.GONE);

            saveButton.setVisibility(View.GONE);

            continueView.setOnClickListener(this);
        }

        watermarkContainer = view.findViewById(R.id.watermark_container_cl);
        // The entry is made visible and clickable only here, for a finished work whose watermark
        // has not been removed.
        if (work != null && work.getProgress() == 100 && !watermarkRemoved) {
            watermarkContainer.setVisibility(View.VISIBLE);
            watermarkContainer.setOnClickListener(this);
        }

        view.findViewById(R.id.operation_restart).setOnClickListener(this);
        view.findViewById(R.id.operation_trash).setOnClickListener(this);
        view.findViewById(R.id.operation_image).setOnClickListener(this);

        // load cover image
        if (work != null) {
            // Memory caching is skipped and the signature carries the work's last-modified value,
            // so after the file changes Glide builds a new cache key instead of reusing the old
            // image.
            RequestOptions imageOptions = new RequestOptions()
                    .skipMemoryCache(true)
                    .centerCrop()
                    .priority(Priority.HIGH)
                    .signature(new MediaStoreSignature("png", work.getLastModified(), 1));
            Glide.with(this).load(FilePathHelper.getFilePath(getContext(), work.getRawId())).apply(imageOptions).into(imageView);
        }
    }

    public final void notifyPreviewShown() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HostActivity) {
            ((HostActivity) activity).onPreviewShown();
        }
    }

    public final void notifyPreviewHidden() {
        FragmentActivity activity = getActivity();
        if (activity instanceof HostActivity) {
            ((HostActivity) activity).onPreviewHidden();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getActivity() != null && getActivity() instanceof HostActivity) {
            listener = (HostActivity) getActivity();
        }
    }


    @Override
    public void onClick(View v) {
        // Each id matches a view registered in onViewCreated. Save and share receive clicks only
        // for finished works, and continue only for unfinished ones.
        int id = v.getId();
        if (id == R.id.close_icon) {
            closeDialog();
        }
        else if (id == R.id.operation_continue) {
            continueWork();
        }
        else if (id == R.id.operation_restart) {
            showRestartConfirm();
        }
        else if (id == R.id.operation_trash) {
            showTrashConfirm();
        } else if (id == R.id.operation_save) {
            saveButton.performSave();
        } else if (id == R.id.watermark_container_cl) {
            // Reward readiness is checked first, so the removal dialog never opens when no reward
            // ad is available. watermarkPending is set before showing so that a later
            // onWatermarkRemoved takes effect.
            if (canRemoveWatermark()) {
                watermarkPending = true;
                RemoveWatermarkDialog.newInstance(workId, fromScreen, fromPosition).show(this.getChildFragmentManager(), "PreviewDialog");
            } else {
                ToastHelper.showToast(getContext(), R.string.reward_video_not_available);
            }
        }
        else if (id == R.id.operation_share) {

            // The third argument is true while the watermark is still on; only a completed share
            // is logged.
            ShareCallbacks.shareImage(getContext(), workId, !watermarkRemoved, new ShareCallbacks.ShareImageListener() {
                @Override
                public void onShareDone() {
                    RemoteLogReporter.report(new BaseRemoteLog("share", workId, fromScreen, fromPosition));
                }

                @Override
                public void onShareStart() {

                }

                @Override
                public void onShareFail() {

                }
            });
        }
    }

    /**
     * The host is asked to reopen the work only when attached; the preview is closed either way.
     */
    public final void continueWork() {
        closeDialog();
        if (listener != null) {
            listener.startColoring(this, workId, "myworks", fromPosition, true);
        }
    }

    public final void showRestartConfirm() {
        CommonDialog commonDialog = CommonDialog.newInstance(200, getString(R.string.restart_confirm), null, getString(R.string.restart),getString(R.string.cancel));
        commonDialog.show(getChildFragmentManager(), "confirm_restart");
    }

    public final void showTrashConfirm() {
        CommonDialog commonDialog = CommonDialog.newInstance(100, getString(R.string.delete_confirm), null, getString(R.string.delete),getString(R.string.cancel));
        commonDialog.show(getChildFragmentManager(), "confirm_trash");
    }

    /**
     * Reuses a waiting dialog already registered under its tag in the child manager, otherwise
     * creates one, then shows it 100 ms later through a post on the image view.
     */
    public void showWaitingDelayed() {
        Fragment dialogFragment = getChildFragmentManager().findFragmentByTag(WaitingDialog.TAG);
        if (dialogFragment == null) {
            waitingDialog = new WaitingDialog();
        } else {
            waitingDialog = (WaitingDialog) dialogFragment;
        }
        Bundle args = new Bundle();
        waitingDialog.setArguments(args);

        imageView.postDelayed(() -> showWaitingDialog(), 100);
    }

    /**
     * Does nothing when showWaitingDelayed has not run, because showSaveResult dismisses that
     * dialog. Otherwise it posts the result on the image view after delay ms.
     */
    public void scheduleSaveResult(boolean result, long delay) {
        if (waitingDialog == null) {
            return ;
        }

        imageView.postDelayed(() -> showSaveResult(result), delay);
    }

    @Override
    public void onCancel(int requestCode) {

    }

    @Override
    public void onConfirm(int requestCode) {
        // 100 and 200 are the request codes given to CommonDialog by showTrashConfirm and
        // showRestartConfirm.
        if (requestCode == 100) {
            confirmTrash();
        } else if (requestCode == 200) {
            confirmRestart();
        }
    }

    public final void closeDialog() {
        // Closes by popping the top entry of the activity's fragment back stack, not by removing
        // this fragment directly.
        getActivity().getSupportFragmentManager().popBackStack();
    }

    public final boolean canRemoveWatermark() {
        return listener != null && listener.isRewardReady();
    }

    /**
     * Acts only after the watermark entry has opened the removal dialog. It hides the entry,
     * updates the flag and the save button, and stores the removal for this work so that the next
     * onCreate loads it as removed.
     */
    public void onWatermarkRemoved() {
        if (watermarkPending) {
            watermarkContainer.setVisibility(View.GONE);
            watermarkRemoved = true;
            if (saveButton != null) {
                saveButton.setWatermarkRemoved(true);
            }
            if (watermarkStore != null) {
                watermarkStore.markRemoved(workId);
            }
        }
    }

    public final void confirmRestart() {
        // The repository restarts the work and reports back through onRestartDone.
        AppContainer.getInstance(getContext().getApplicationContext()).getWorkRepository().restartWork(workId, this::onRestartDone);
    }

    /**
     * The success flag is not examined. With a listener attached, the preview closes and the work
     * reopens for coloring.
     */
    private void onRestartDone(Boolean success) {
        if (listener != null) {
            closeDialog();
            listener.startColoring(this, workId, "myworks", fromPosition, true);
        }
    }
    public final void confirmTrash() {
        // The repository trashes the work and calls onTrashDone, which closes the preview whatever
        // the outcome.
        AppContainer.getInstance(getContext().getApplicationContext()).getWorkRepository().trashWork(workId, true, this::onTrashDone);
    }

    private void onTrashDone(Boolean success) {
        closeDialog();
    }

    /**
     * Both posted actions check getActivity, so a show or dismiss that runs after the fragment has
     * detached does nothing.
     */
    private void showWaitingDialog() {
        if (getActivity() != null) {
            waitingDialog.show(getChildFragmentManager(), WaitingDialog.TAG);
        }
    }

    private void showSaveResult(boolean result) {
        if(getActivity() != null) {
            waitingDialog.dismissAllowingStateLoss();
            ToastHelper.showToast(getContext(), result ? R.string.save_img_success : R.string.save_img_failed);
        }
    }

}
