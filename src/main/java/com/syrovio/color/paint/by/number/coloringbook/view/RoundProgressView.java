/*
 * Draws a white disc sized to the smaller side of the view. Inside it, inset by an eighth of that
 * size, it draws a filled pie wedge whose sweep is the stored progress as a share of a full turn.
 */
package com.syrovio.color.paint.by.number.coloringbook.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * A small pie showing a work's progress (0-100) on a white disc.
 */
public class RoundProgressView extends View {
    public int progress;
    public Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public RectF arcRect = new RectF();

    public RoundProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        discPaint.setColor(Color.WHITE);
        arcPaint.setColor(Color.parseColor("#3F7FBF"));
    }

    public void setProgress(int progress) {
        // Clamped to 0..100: 150 is stored as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // A 40 px view leaves a 5 px white margin around the pie.
        float inset = size / 8f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2f, discPaint);
        arcRect.set(getWidth() / 2f - size / 2f + inset, getHeight() / 2f - size / 2f + inset,
                getWidth() / 2f + size / 2f - inset, getHeight() / 2f + size / 2f - inset);
        // Starts at 12 o'clock and sweeps clockwise; useCenter closes the arc to the centre, so a
        // progress of 25 draws a quarter pie of 90 degrees.
        canvas.drawArc(arcRect, -90, 360f * progress / 100f, true, arcPaint);
    }
}
