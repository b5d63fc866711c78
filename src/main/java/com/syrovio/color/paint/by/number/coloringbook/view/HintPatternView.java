/*
 * Draws a round swatch for one ColorPattern. setHintPattern turns the pattern's bitmap into a
 * repeating, scaled shader on tilePaint. onDraw fills a disc with that shader and strokes a ring
 * around it while the view is selected. With no pattern or no bitmap, the disc is plain light
 * gray.
 */
package com.syrovio.color.paint.by.number.coloringbook.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * A round swatch filled with the tiles of one ColorPattern; a selected swatch gets a ring.
 */
public class HintPatternView extends View {
    public ColorPattern hintPattern;
    public Paint tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HintPatternView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(3 * density);
        ringPaint.setColor(Color.parseColor("#3F7FBF"));
        setClickable(true);
    }

    public ColorPattern getHintPattern() {
        return hintPattern;
    }

    /**
     * The tile is drawn at four times its pixel size so its cells can be told apart.
     */
    public void setHintPattern(ColorPattern hintPattern) {
        this.hintPattern = hintPattern;
        Bitmap tile = hintPattern == null ? null : hintPattern.getBitmap();
        if (tile == null) {
            tilePaint.setShader(null);
            tilePaint.setColor(Color.LTGRAY);
        } else {
            BitmapShader shader = new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            Matrix matrix = new Matrix();
            // At density 3 the scale is 4, so each tile pixel covers a 4 x 4 block of screen
            // pixels.
            float scale = 4 * getResources().getDisplayMetrics().density / 3f;
            matrix.setScale(scale, scale);
            shader.setLocalMatrix(matrix);
            tilePaint.setShader(shader);
        }
        invalidate();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Selection only changes what onDraw paints, so a redraw is requested here.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float ring = ringPaint.getStrokeWidth();
        // Keeps the outer half of the ring's stroke inside the view; for a 48 px square with a 6
        // px stroke, radius is 18.
        float radius = Math.min(cx, cy) - ring;
        // The disc stops one stroke width inside the ring's centre line, leaving half a stroke of
        // gap: in that example the disc has radius 12 and the ring covers 15 to 21.
        canvas.drawCircle(cx, cy, radius - ring, tilePaint);
        if (isSelected()) {
            canvas.drawCircle(cx, cy, radius, ringPaint);
        }
    }
}
