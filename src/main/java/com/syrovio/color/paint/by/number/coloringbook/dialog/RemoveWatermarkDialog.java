/*
 * A dialog that offers to remove the watermark from one work by watching a reward ad. Its
 * arguments carry the work id, source screen and position, which are used for ad event tracking.
 * The host activity, held as a HostActivity, is asked whether a reward is ready and then to show
 * the ad. Each resume sizes the window to 75% of the screen width and sets the shared reward state
 * to loading.
 */
package com.syrovio.color.paint.by.number.coloringbook.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.syrovio.color.paint.by.number.coloringbook.R;

import reward.RewardStateManager;

import util.AdEventTracker;
import util.ToastHelper;
import util.ScreenUtil;

import app.ads.HostAdManager;

import host.HostActivity;

public class RemoveWatermarkDialog extends AppCompatDialogFragment implements View.OnClickListener {

    public static final String TAG          = RemoveWatermarkDialog.class.getSimpleName();
    public               HostActivity        listener;
    public               String              workId;
    public               String              fromScreen;
    public               int                 fromPosition;

    public static RemoveWatermarkDialog newInstance(String workId, String from, int fromPosition) {
        Bundle args = new Bundle();

        args.putString("args_work_id", workId);
        args.putString("args_from", from);
        args.putInt("args_from_position", fromPosition);
        RemoveWatermarkDialog dialog = new RemoveWatermarkDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_remove_watermark, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host activity to be a HostActivity. listener stays null until this
        // runs and again after onDestroy.
        listener = (HostActivity) getActivity();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.close_iv) {
            dismissAllowingStateLoss();
        } else if (id == R.id.remove_watermark_btn_container_cl) {
            // When no reward ad is ready, the dialog stays open and only a toast is shown.
            if (canShowReward()) {
                AdEventTracker.getInstance().reportShow(workId, fromScreen, fromPosition, "reward", HostAdManager.AdRewardType.REMOVE_WATERMARK);
                // Asks the host to show the reward ad; the watermark is removed when the ad's
                // reward is earned, and the dialog closes right after the request.
                notifyRewardGranted();
                dismissAllowingStateLoss();
            } else {
                ToastHelper.showToast(getContext(), R.string.reward_video_not_ready);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (getArguments() != null) {
            // onCreateDialog runs before onCreateView, so these fields are set before any click
            // handler can fire.
            workId = getArguments().getString("args_work_id");
            fromScreen = getArguments().getString("args_from");
            fromPosition = getArguments().getInt("args_from_position");
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        int width = ScreenUtil.getScreenWidth(getActivity());

        // For example, on a 1080 px wide screen the window is 810 px wide; its height follows the
        // content.
        getDialog().getWindow().setLayout((int) (width * 0.75), ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Taps outside the window leave the dialog open.
        getDialog().setCanceledOnTouchOutside(false);

        // Runs on every resume, so returning to the dialog resets the reward state under the key
        // "reward" to LOADING.
        RewardStateManager.getInstance().setState("reward", RewardStateManager.RewardState.State.LOADING);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.close_iv).setOnClickListener(this);
        view.findViewById(R.id.remove_watermark_btn_container_cl).setOnClickListener(this);

    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            // Shows nothing when this instance is already added or another fragment holds the tag,
            // so repeated clicks don't stack dialogs. Any exception from showing is printed and
            // swallowed.
            if (!this.isAdded() && manager.findFragmentByTag(tag) == null) {
                super.show(manager, tag);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public final boolean canShowReward() {
        return listener != null && listener.isRewardReady();
    }
    public final void notifyRewardGranted() {
        if (listener != null) {
            listener.showRewardAd(HostAdManager.AdRewardType.REMOVE_WATERMARK);
        }
    }
}
