/*
 * Draws one color number as a filled circle in that number's color with the number on top, a ring
 * whose arc grows with the fill percent, and, on request, an animated check mark. setProgress
 * stores the progress and picks light or dark contrast for the text and image from the fill color.
 * onDraw paints the circle, ring and check in that order, and falls back to plain image-button
 * drawing only while no progress is set. startCheckAnimation traces the mark over 500 ms and tells
 * its listener when a run ends without being cancelled. setSelected scales the view up or back
 * down.
 */
package com.syrovio.color.paint.by.number.coloringbook.view.colornumber;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.model.Progress;

import util.ScreenUtil;

public class ProgressView extends AppCompatImageButton {
	public static final String TAG = ProgressView.class.getSimpleName();
	public float numberBaseline;
	public Paint fillPaint;
	public Paint numberPaint;
	public Paint ringPaint;
	public int fillColor;
	public int numberColor;
	public int progressColor;
	public int trackColor;
	public int strokeWidth;
	public Progress progress;
	public boolean selected;
	public int numberTextSize;
	public PathMeasure checkMeasure;
	public Path checkPath, checkSegmentPath;
	public float checkFraction;
	public Paint checkPaint;
	public ValueAnimator checkAnimator;
	public boolean checkVisible;
	public OnCheckDoneListener checkDoneListener;
	public boolean checkCancelled;

	public ProgressView(@NonNull Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public ProgressView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints(context);
	}

	private void updateFraction(ValueAnimator animation) {
		checkFraction = animation.getAnimatedFraction();
		invalidate();
	}

	/**
	 * Weighs the channels by 0.299, 0.587 and 0.114 into a brightness from 0 to 255, and calls the
	 * color dark when one minus brightness/255 is at least 0.3, that is, when brightness is at
	 * most 178.5. Pure red gives a brightness of 76.2 and a darkness of 0.70, so it is dark; a
	 * gray of 200 gives 0.22, so it is light.
	 */
	public static boolean isDarkColor(int color) {
		double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
		if (darkness < 0.3) {
			return false; // It's a light color
		} else {
			return true; // It's a dark color
		}
	}

	/**
	 * Returns early when the color is unchanged. initPaints starts at Color.RED with white text
	 * and the light image, which is exactly what this method would set for red, so the early
	 * return leaves consistent state.
	 */
	private void setColor(int color) {
		if (color == fillColor) {
			return;
		}
		fillColor = color;
		fillPaint.setColor(color);
		if (isDarkColor(color)) {
			numberPaint.setColor(0xffffffff); // white
			setImageResource(R.drawable.ic_right_light);
		} else {
			numberPaint.setColor(0xff444444); // dark gray
			setImageResource(R.drawable.ic_right_dark);
		}
	}

	/**
	 * getSegment appends to its target path, so the segment path is reset on every frame before
	 * the part from 0 to length × checkFraction is copied; a fraction of 0.5 draws the first half
	 * of the mark.
	 */
	public final void drawCheck(Canvas canvas) {
		float pathLength = checkMeasure.getLength();
		float stop = pathLength * checkFraction;
		checkSegmentPath.reset();
		checkMeasure.getSegment(0, stop, checkSegmentPath, true);
		canvas.drawPath(checkSegmentPath, checkPaint);
	}

	/**
	 * The circle's bounds use the width for both sides, and drawArc over 360 degrees with
	 * fillPaint's default fill style paints a full disc. The number is drawn at the center plus
	 * numberBaseline and is hidden once the progress is done.
	 */
	public final void drawNumber(Canvas canvas) {
		if (progress == null) {
			return;
		}
		strokeWidth = 0;
		RectF area = new RectF(0, 0, getWidth(), getWidth()); // bounds for the circle
		canvas.drawArc(area, 0, 360, false, fillPaint);
		if (!progress.isDone()) {
			canvas.drawText(String.valueOf(progress.getNumber()), area.centerX(), area.centerY() + numberBaseline, numberPaint);
		}
	}

	public final void drawRing(Canvas canvas) {
		if (progress == null) {
			return;
		}
		if (progress.getPercent() == 0 && !selected) {
			return;
		}
		RectF area = new RectF(0, 0, getWidth(), getHeight()); // bounding rectangle
		float innerCircleSize = area.width();
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setColor(trackColor);
		// The track circle and the arc sit on the view's edges, so half of each stroke falls
		// outside the bounds. The arc starts at the top (−90 degrees) and sweeps 360 × percent
		// clockwise, so 0.5 covers half the ring.
		canvas.drawCircle(area.centerX(), area.centerY(), innerCircleSize / 2, ringPaint);
		ringPaint.setColor(progressColor);
		canvas.drawArc(area, -90, 360 * progress.getPercent(), false, ringPaint);
	}

	public final void initCheckPaint() {
		checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		checkPaint.setStyle(Paint.Style.STROKE);
		checkPaint.setColor(Color.GREEN);
		int strokeWidth = getResources().getDimensionPixelSize(R.dimen.color_progress_right_mark_stroke_width);
		checkPaint.setStrokeWidth(strokeWidth);
		checkPath = new Path();
		checkSegmentPath = new Path();
	}

	public final void initPaints(Context context) {
		fillColor = Color.RED;
		numberColor = Color.WHITE;
		numberTextSize = ScreenUtil.dpToPx(context, 21);
		fillPaint = new Paint();
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(fillColor);
		numberPaint = new Paint();
		numberPaint.setAntiAlias(true);
		numberPaint.setColor(numberColor);
		numberPaint.setTextSize(numberTextSize);
		numberPaint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fontMetrics = numberPaint.getFontMetrics();
		// This is the offset from the vertical center to the baseline that centers the text's
		// top-to-bottom box. With top −20 and bottom 5 it is 12.5 − 5 = 7.5, so the box spans from
		// center −12.5 to center +12.5.
		numberBaseline = (fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom;
		strokeWidth = ScreenUtil.dpToPx(context, 3);
		trackColor = Color.parseColor("#BDBDBD");
		progressColor = Color.parseColor("#C0CA66");
		ringPaint = new Paint();
		ringPaint.setAntiAlias(true);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(strokeWidth);
		ringPaint.setColor(trackColor);
		initCheckPaint();
		setImageResource(R.drawable.ic_right_light);
		setScaleType(ImageView.ScaleType.CENTER);
	}

	/**
	 * The check path and animator are built once from the current size and color; later calls
	 * cancel and restart the same animator, and the latest listener is told of its end. Requires
	 * progress to be set.
	 */
	public void startCheckAnimation(final OnCheckDoneListener listener) {
		checkDoneListener = listener;
		if (checkAnimator == null) {
			if (isDarkColor(progress.getColor())) {
				checkPaint.setColor(0xffffffff);
			} else {
				checkPaint.setColor(0xff000000);
			}
			// The mark's three points scale with the shorter side; on a 100 px view they are (30,
			// 50), (43, 66) and (75, 36). A view that has not been laid out yet has size 0, which
			// would leave a zero-length path for every later run.
			float minValue = Math.min(getWidth(), getHeight());
			checkPath.moveTo(0.30f * minValue, 0.50f * minValue);
			checkPath.lineTo(0.43f * minValue, 0.66f * minValue);
			checkPath.lineTo(0.75f * minValue, 0.36f * minValue);
			checkMeasure = new PathMeasure(checkPath, false);
			checkAnimator = ValueAnimator.ofFloat(0, 1);
			checkAnimator.addListener(new ValueAnimator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
					checkVisible = true;
					checkCancelled = false;
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// The done listener runs only on normal end; cancel also ends the animator, and
					// that end of a cancelled run is skipped.
					checkVisible = false;
					if (checkDoneListener != null && !checkCancelled) {
						checkDoneListener.onCheckDone();
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
					checkCancelled = true;
				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			checkAnimator.addUpdateListener(animation -> updateFraction(animation));
			checkAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			checkAnimator.setDuration(500);
		} else {
			checkAnimator.cancel();
		}
		checkAnimator.start();
	}

	public Progress getProgress() {
		return progress;
	}

	public final void scaleTo(float targetScale, boolean animated) {
		if (animated) {
			ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat("scaleX", targetScale), PropertyValuesHolder.ofFloat("scaleY", targetScale));
			animator.setDuration(200);
			animator.start();
		} else {
			setScaleX(targetScale);
			setScaleY(targetScale);
		}
	}


	@Override
	public void onDraw(Canvas canvas) {
		if (progress == null) {
			super.onDraw(canvas);
			return;
		}
		drawNumber(canvas);
		drawRing(canvas);
		if (checkVisible) {
			drawCheck(canvas);
		}
	}

	/**
	 * progress must be non-null, since its color is read at once.
	 */
	public void setProgress(Progress progress) {
		this.progress = progress;
		setColor(progress.getColor());
		invalidate();
	}

	/**
	 * Does not call the superclass, so the View's own selected state stays unchanged and only the
	 * scale moves: to 1.15 when selected and back to 1 otherwise. A call with the current value is
	 * ignored, so a running scale is not restarted.
	 */
	@Override
	public void setSelected(boolean selected) {
		if (selected == this.selected) {
			return;
		}
		this.selected = selected;
		if (selected) {
			scaleTo(1.15f, true);
		} else {
			scaleTo(1f, true);
		}
	}

	public interface OnCheckDoneListener {
		void onCheckDone();
	}
}
