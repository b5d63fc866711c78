/*
 * Shows one ProgressView per color number in a row, reports a tap as the tapped number, and
 * removes a number's view with a check animation once its progress is done. setProgressList
 * rebuilds the children and the progressViews map from number to view. select and selectView
 * highlight one view and scroll it into sight, and markDone updates a view's progress and starts
 * the removal. A selection asked for before the list is built, or while a removal animation runs,
 * is parked in pendingNumber, where a later request overwrites an earlier one. The parked number
 * is applied 200 ms after a rebuild or when the animation ends.
 */
package com.syrovio.color.paint.by.number.coloringbook.view.colornumber;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.model.Progress;

import util.EventLogger;

import java.util.ArrayList;

public class ColorNumberPanel extends LinearLayout implements View.OnClickListener {
	public static final String TAG = ColorNumberPanel.class.getSimpleName();
	public SparseArray<ProgressView> progressViews = new SparseArray<>();
	public boolean animating = false;
	public OnNumberClickListener clickListener;
	public int explosionFieldMarginBottom = 0;
	public boolean vibrate = false;
	public boolean sound = false;
	public Integer pendingNumber = null;

	public ColorNumberPanel(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public final void applyPendingSelection() {
		if (pendingNumber != null) {
			select(pendingNumber);
			pendingNumber = null;
		}
	}

	public final ProgressView createButton(Progress progress) {
		LayoutInflater inflater = LayoutInflater.from(getContext());
		ProgressView progressView = (ProgressView) inflater.inflate(R.layout.view_color_number, this, false);
		progressView.setProgress(progress);
		return progressView;
	}

	/**
	 * Scrolls only when the parent is a HorizontalScrollView and neither edge of the view lies
	 * strictly inside the span from scrollX to scrollX plus the screen width. The target puts the
	 * view's center at the screen center and is clamped at 0: with x 900, screen width 1080 and
	 * view width 120, the target is 900 − 480 = 420.
	 */
	public void scrollToCenter(ProgressView view) {
		if (getParent() instanceof HorizontalScrollView) {

			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			int screenWidth = displayMetrics.widthPixels;
			float x = view.getX();
			int offset = (int) x - (screenWidth - view.getWidth()) / 2;
			offset = Math.max(offset, 0);
			HorizontalScrollView scrollView = (HorizontalScrollView) getParent();

			Rect rect = new Rect();
			view.getHitRect(rect);
			int scrollX = scrollView.getScrollX();
			// check visible
			boolean visible = false;
			if ((rect.left > scrollX && rect.left < scrollX + screenWidth)) {
				visible = true;
			}
			if ((rect.right > scrollX && rect.right < scrollX + screenWidth)) {
				visible = true;
			}
			if (!visible) {
				scrollView.smoothScrollTo(offset, 0);
			}
		}
	}

	public void select(int number) {
		if (progressViews.size() == 0) {
			// init not done yet
			pendingNumber = number;
			return;
		}
		if (animating) {
			pendingNumber = number;
			return;
		}
		ProgressView selectedView = progressViews.get(number);
		selectView(selectedView);
	}

	/**
	 * A null view is ignored. Otherwise every ProgressView child is deselected first, so at most
	 * one child stays selected.
	 */
	public final void selectView(ProgressView selectedView) {
		if (selectedView == null) {
			return;
		}

		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = getChildAt(i);
			if (view instanceof ProgressView) {
				view.setSelected(false);
			}
		}
		selectedView.setSelected(true);
		scrollToCenter(selectedView);
	}

	/**
	 * Unknown numbers and views without progress are ignored. invalidate only schedules a redraw,
	 * so the next draw already shows the done count set below. The haptic call ignores the system
	 * haptic setting, and any exception it throws is swallowed.
	 */
	public void markDone(int number, int filled) {
		ProgressView progressView = progressViews.get(number);
		if (progressView == null) {
			return;
		}
		progressView.invalidate();
		Progress progress = progressView.getProgress();
		if (progress == null) {
			return;
		}
		progress.setDone(filled);
		if (vibrate) {
			try {
				progressView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			} catch (Exception e) {
			}
		}
		if (progress.isDone()) {
			if (sound) {
				EventLogger.getInstance(getContext()).play("color_section_done");
			}
			removeWithAnimation(progressView);
		}
	}


	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		Context context = getContext();
		if (context instanceof Activity) {
			bindActivity((Activity) context);
		}
	}

	@Override
	public void onClick(View v) {
		if (v instanceof ProgressView) {
			ProgressView progressView = (ProgressView) v;
			Progress progress = progressView.getProgress();
			if (clickListener != null && progress != null) {
				clickListener.onNumberClick(progress.getNumber());
			}
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		releaseResources();
	}

	public void setClickListener(OnNumberClickListener clickListener) {
		this.clickListener = clickListener;
	}


	public void setExplosionFieldMarginBottom(int explosionFieldMarginBottom) {
		this.explosionFieldMarginBottom = explosionFieldMarginBottom;
	}

	public final void bindActivity(Activity activity) {

	}

	public final void releaseResources() {

	}

	public void setSound(boolean sound) {
		this.sound = sound;
	}

	public void setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
	}

	/**
	 * Old children stop using this panel as their click listener before they are removed.
	 * animating is reset so that select does not keep parking numbers on the new list. In
	 * progressViews a repeated number keeps only the last view, although both views are added to
	 * the layout.
	 */
	public void setProgressList(ArrayList<Progress> progressList) {
		// reset click listener
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View childAt = getChildAt(i);
			childAt.setOnClickListener(null);
		}
		animating = false;
		removeAllViews();
		progressViews.clear();
		for (Progress progress : progressList) {
			ProgressView progressView = createButton(progress);
			progressViews.put(progress.getNumber(), progressView);
			progressView.setOnClickListener(this);
			addView(progressView);
		}


		// The parked number is applied later rather than now because scrollToCenter reads the
		// view's position and width, which layout sets.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				applyPendingSelection();

			}
		}, 200);
	}

	public ColorNumberPanel(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Sets animating until the check animation ends; the view is removed only in the end callback,
	 * which then applies a selection deferred meanwhile.
	 */
	public final void removeWithAnimation(final ProgressView view) {
		if (view == null) {
			return;
		}
		animating = true;
		view.startCheckAnimation(new ProgressView.OnCheckDoneListener() {
			@Override
			public void onCheckDone() {
				animating = false;
				// removeView takes the view out of the layout only; progressViews keeps the entry,
				// so select on that number still finds the removed view.
				removeView(view);
				applyPendingSelection();
			}
		});
	}

	public interface OnNumberClickListener {
		void onNumberClick(int number);
	}
}
