/*
 * Shows the hint count on a button and makes it bounce when a reward reaches it. initViews
 * inflates the layout into this view and prepares a RewardAnimator that targets it.
 * refreshHintCount reads the current count. onRewardArrived starts the bounce, and the end of the
 * bounce is reported to the listener set with setOnRewardAnimDoneListener.
 */
package com.syrovio.color.paint.by.number.coloringbook.view.colornumber;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.view.RewardView;

import anim.RewardAnimator;
import util.HintCounter;

public class HintToolButton extends ConstraintLayout implements RewardView.RewardTarget {
    public static final String TAG = HintToolButton.class.getSimpleName();
    public TextView hintCountText;
    public int hintCount;
    public RewardAnimator rewardAnimator;
    public OnRewardAnimDoneListener rewardAnimDoneListener;

    public HintToolButton(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public HintToolButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void initViews() {
        View view = inflate(getContext(), R.layout.view_hint_tool, this);
        hintCountText = view.findViewById(R.id.hint_count_tv);
        rewardAnimator = new RewardAnimator();
        rewardAnimator.setDuration(100L).setTarget(this).setStartDelay(0L);
    }

    /**
     * The scale runs 1, 0.9, 1, 1.2, 1 over 500 ms, and the one reverse repeat plays it backward
     * once more, so the listener is told after about 1000 ms. An ObjectAnimator also calls
     * onAnimationEnd when it is cancelled.
     */
    public final void playBounceAnimation() {
        ObjectAnimator animator;
        animator = ObjectAnimator.ofPropertyValuesHolder(
                HintToolButton.this,
                PropertyValuesHolder.ofFloat("ScaleX", 1f, 0.9f, 1f, 1.2f, 1f),
                PropertyValuesHolder.ofFloat("ScaleY", 1f, 0.9f, 1f, 1.2f, 1f));
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setRepeatMode(ObjectAnimator.REVERSE);
        animator.setRepeatCount(1);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (rewardAnimDoneListener != null) {
                    rewardAnimDoneListener.onRewardAnimDone();
                }
            }
        });
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Restarts the reward animator from the beginning, first cancelling a run that is still in
     * progress.
     */
    public void resetAnimation() {
        if (rewardAnimator.isRunning()) {
            rewardAnimator.cancel();
        }
        rewardAnimator.start();
    }

    /**
     * A count below 1, that is zero or negative, shows the text "AD" in place of a number.
     */
    public void refreshHintCount() {
        hintCount = HintCounter.getHintCount(getContext());
        if (hintCount < 1) {
            hintCountText.setText("AD");
        } else {
            hintCountText.setText("" + hintCount);
        }
    }

    public void setOnRewardAnimDoneListener(OnRewardAnimDoneListener rewardAnimDoneListener) {
        this.rewardAnimDoneListener = rewardAnimDoneListener;
    }

    @Override
    public void onRewardArrived() {
        playBounceAnimation();
    }


    public interface OnRewardAnimDoneListener {
        void onRewardAnimDone();
    }
}
