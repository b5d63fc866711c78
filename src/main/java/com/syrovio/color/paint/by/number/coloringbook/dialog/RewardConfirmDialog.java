/*
 * An alert dialog that asks whether to watch a reward video for the coin amount from CoinManager,
 * and records REWARD or CANCEL depending on the control pressed. On dismissal, unless the activity
 * is changing configuration, the result goes to the target fragment through onActivityResult, or
 * else to an activity that implements ResultListener.
 */
package com.syrovio.color.paint.by.number.coloringbook.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.syrovio.color.paint.by.number.coloringbook.R;

import util.AnalyticsEvents;
import util.CoinManager;
import util.AppLogger;

public class RewardConfirmDialog extends DialogFragment implements View.OnClickListener {
    public static final int REWARD   = 1;
    public static final int CANCEL   = 0;

    /**
     * Stays CANCEL unless the play control is clicked, so a dismissal by any other means reports
     * CANCEL.
     */
    public              int    result           = CANCEL;

    public Dialog dialog;
    public boolean changingConfigurations = false;

    @Override
    public void onClick(View v) {
        // The close button and the ignore control both fall to the default branch and record
        // CANCEL.
        switch (v.getId()) {
            case R.id.playRewardContainer:
                AnalyticsEvents.logEvent("share_continue_reward_dialog_play");
                result = REWARD;
                break;
            case R.id.ignoreRewardVideo:
            default:
                result = CANCEL;
                break;
        }
        try {
            dismissAllowingStateLoss();
        } catch (Exception e) {
            AppLogger.log(Log.WARN, "DialogRewardConfirmFrag", "dismiss reward confirm dialog error", e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View                dialogView = View.inflate(getActivity(), R.layout.dialog_reward_confirm, null);
        TextView            titleTv = dialogView.findViewById(R.id.titleTv);
        TextView tvReward = dialogView.findViewById(R.id.rewardCountTv);
        int          coins   = CoinManager.getInstance().getRewardAmount();
        // The title format receives the coin count, and the badge shows it with a plus sign; for
        // example, 50 becomes "+50".
        titleTv.setText(String.format(getString(R.string.reward_confirm_dialog_title), coins));
        tvReward.setText("+"+coins);
        builder.setView(dialogView);
        bindButtons(dialogView);
        Dialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
        this.dialog = dialog;
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The flag is recorded in onPause, so no result is delivered for a dismissal that happens
        // while the activity is being recreated.
        if (!changingConfigurations) {
            deliverResult();
        }
        // Releases the dialog's listeners and the target fragment link once the result has been
        // handled.
        this.dialog.setOnDismissListener(null);
        this.dialog.setOnCancelListener(null);
        this.dialog.setOnShowListener(null);
        this.dialog = null;

        setTargetFragment(null, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        changingConfigurations = getActivity().isChangingConfigurations();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The target is cleared before state is saved, so a restored dialog has no target and
        // deliverResult falls back to the activity.
        setTargetFragment(null, 0);
        super.onSaveInstanceState(outState);
    }

    public final void bindButtons(View rootView) {
        rootView.findViewById(R.id.playRewardContainer).setOnClickListener(this);
        rootView.findViewById(R.id.ignoreRewardVideo).setOnClickListener(this);
        rootView.findViewById(R.id.closeBtn).setOnClickListener(this);
    }

    public final void deliverResult(){
        // A target fragment takes precedence. The activity is used only when no target is set and
        // it implements ResultListener; otherwise the result is dropped.
        Fragment fragment = getTargetFragment();
        FragmentActivity activity = getActivity();
        if (null != fragment) {
            fragment.onActivityResult(getTargetRequestCode(), result, null);
        } else if (null != activity && activity instanceof ResultListener){
            ((ResultListener) activity).onResult(result);
        }
    }

    public interface ResultListener {

        void onResult(int result);
    }
}
