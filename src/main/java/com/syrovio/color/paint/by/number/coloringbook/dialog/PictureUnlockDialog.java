/*
 * Dialog shown while a rewarded video is fetched to unlock a picture. It observes the shared
 * reward state in RewardStateManager. LOADING shows the spinner and tip, READY closes the dialog
 * and asks the host activity to play the ad, and FAIL or EMPTY lead to an error toast. A
 * five-second countdown started in onCreate gates that toast, and its end shows the toast by
 * itself. onResume sets the state to LOADING, and onDestroy cancels the timers and drops the
 * activity reference.
 */
package com.syrovio.color.paint.by.number.coloringbook.dialog;

import android.animation.ValueAnimator;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.github.ybq.android.spinkit.SpinKitView;

import app.ads.HostAdManager;
import reward.RewardStateManager;
import util.ScreenUtil;
import util.ToastCompat;
import host.HostActivity;

public class PictureUnlockDialog extends AppCompatDialogFragment implements View.OnClickListener {

    public View rewardRetryView;
    public SpinKitView loadingView;
    public TextView tipText;

    public ProgressBar progressBar;
    public ValueAnimator progressAnimator;

    public CountDownTimer countDownTimer;
    /**
     * Set when the five-second countdown finishes. Until then showNotReadyError does nothing.
     */
    public boolean timedOut;
    /**
     * Limits the error toast and the dismissal to a single occurrence.
     */
    public boolean toastShown;

    /**
     * The host activity, assigned in onActivityCreated and cleared in onDestroy. The retry and
     * ready paths skip the call while it is null.
     */
    public HostActivity listener;

    public PictureUnlockDialog() {
    }

    public static PictureUnlockDialog newInstance() {
        return new PictureUnlockDialog();
    }

    public final void onRetryClicked() {
        if (listener != null) {
            listener.requestAd();
        }
    }

    public final void onRewardReady() {
        if (listener != null) {
            listener.showRewardAd(HostAdManager.AdRewardType.REWARD);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_pic_unlock, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hosting activity must be a HostActivity, otherwise this cast throws
        // ClassCastException.
        listener = (HostActivity) getActivity();

        // onViewCreated has already run, so the views that onRewardStateChanged touches are found
        // before the first state arrives.
        RewardStateManager.getInstance().getStateLiveData("reward")
                .observe(getViewLifecycleOwner(), this::onRewardStateChanged);
    }

    @Override
    public void onClick(View v) {
        // The close icon dismisses. The retry view asks the host activity to load an ad again.
        if (v.getId() == R.id.close_iv) {
            dismiss();
        } else if (v.getId() == R.id.reward_loading_retry) {
            onRetryClicked();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configured to animate an int from 5 to 100 over 20 seconds, speeding up as it goes, with
        // each frame handed to onProgressUpdate.
        progressAnimator = ValueAnimator.ofInt(5, 100).setDuration(20 * 1000);
        progressAnimator.setInterpolator(new AccelerateInterpolator());
        progressAnimator.addUpdateListener(animator -> onProgressUpdate(animator));

        // The countdown starts when the fragment is created, not when the dialog becomes visible.
        startCountdown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        listener =  null;

        if (progressAnimator != null) {
            progressAnimator.cancel();
        }

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        int screenWidth = ScreenUtil.getScreenWidth(getActivity());
        // The window width is 75 percent of the screen, for example 810 px on a 1080 px wide
        // screen, and the height wraps the content.
        getDialog().getWindow().setLayout((int) (screenWidth * 0.75), WindowManager.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getDialog().setCanceledOnTouchOutside(false);

       // Runs on every resume, so returning to the dialog resets the shared reward state to
       // LOADING.
       RewardStateManager.getInstance().setState("reward", RewardStateManager.RewardState.State.LOADING);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rewardRetryView = view.findViewById(R.id.reward_loading_retry);
        loadingView = view.findViewById(R.id.cat_loading_view);
        tipText = view.findViewById(R.id.tip_tv);
        rewardRetryView.setOnClickListener(this);
        view.findViewById(R.id.close_iv).setOnClickListener(this);
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        try {
            // Skips showing when this instance is already added or another fragment holds the tag.
            // Any exception from the framework is printed instead of thrown.
            if (isAdded() || manager.findFragmentByTag(tag) != null) {
                return;
            }

            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onProgressUpdate(ValueAnimator animator) {
        int progress = (Integer) animator.getAnimatedValue();
        // The animated overload of setProgress exists from API 24; older versions jump straight to
        // the value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(progress, true);
        } else {
            progressBar.setProgress(progress);
        }
    }

    public final void startCountdown() {
        // Counts down 5000 ms with 1000 ms ticks. Ticks do nothing; only onFinish acts.
        countDownTimer = new CountDownTimer(5000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                timedOut = true;
                showNotReadyError();
            }
        }.start();
    }

    // Shows the error toast once, only after the countdown has finished.
    public final void showNotReadyError() {
        // onFinish calls this whatever the reward state is, so the toast appears at five seconds
        // whether the ad is still loading or has failed. A FAIL arriving at 2 s is not reported
        // until then.
        if (toastShown || !timedOut) {
            return;
        }

        toastShown = true;

        // Shows the not-ready message when a network is available, otherwise asks the user to
        // check the connection.
        int resText = ScreenUtil.isNetworkAvailable(getContext()) ?  R.string.reward_video_not_ready : R.string.check_internet;
        ToastCompat.makeText(getContext(), Toast.LENGTH_SHORT)
                .setView(null)
                .setText(resText)
                .setGravity(Gravity.CENTER, 0,0)
                .show();

        // Closes the dialog along with the toast. The state-loss variant lets this run from the
        // timer callback even after the state has been saved.
        dismissAllowingStateLoss();
    }

    private void onRewardStateChanged(RewardStateManager.RewardState rewardState) {
        switch (rewardState.state) {
            case LOADING:
                rewardRetryView.setVisibility(View.GONE);
                tipText.setText(getString(R.string.video_is_loading));
                loadingView.setVisibility(View.VISIBLE);
                break;
            case FAIL:
            case EMPTY:
                showNotReadyError();
                break;
            case READY:
                // The dialog is dismissed first, then onRewardReady asks the host to show the
                // rewarded ad, if the host is still set.
                dismissAllowingStateLoss();
                onRewardReady();
                break;
        }
    }
}
