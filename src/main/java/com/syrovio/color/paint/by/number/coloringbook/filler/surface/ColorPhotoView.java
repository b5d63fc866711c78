/*
 * Shows a drawable under a pan-and-zoom matrix, turns touch gestures and animations into matrix
 * changes, and reports each change to a listener. Each event goes to both a TouchTransformer,
 * whose drag and scale callbacks change imageMatrix, and a GestureDetector, whose taps and long
 * presses are mapped into content coordinates. Every change runs through updateDrawMatrix, which
 * keeps the content touching the viewport centre, copies imageMatrix into drawMatrix, notifies the
 * SurfaceListener and requests a redraw. bestFitMatrix comes from the drawable bounds and the
 * padded viewport; it is rebuilt on layout and on setDrawable, sets minScale and seeds imageMatrix
 * the first time. A drawable that implements SurfaceListener becomes the listener when it is set.
 */
package com.syrovio.color.paint.by.number.coloringbook.filler.surface;

import gesture.MatrixEvaluator;
import gesture.TapEffect;
import gesture.TapEffectView;
import gesture.TouchTransformer;
import gesture.TransformListener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.appcompat.widget.AppCompatImageView;

import debug.FrameCounter;

import app.fill.Zoomable;

/**
 * run() calls drawDirty only while running is true, bestFitMatrix exists and dirty is set; the
 * Zoomable methods let the listener drive zooming, animation, tap effects and interactivity.
 */
public class ColorPhotoView extends AppCompatImageView implements Runnable, Zoomable {

    /**
     * Reached only through a handler post in showTapEffect, so play always runs on the main
     * looper.
     */
    private void startTapEffect(PointF touchPoint, int color) {
        if (tapEffect != null) {
            tapEffect.play(touchPoint, color);
        }
    }

    /**
     * Reached only through a handler post in cancelTapEffect, so stop runs on the main looper.
     */
    private void stopTapEffect() {
        if (tapEffect != null) {
            tapEffect.stop();
        }
    }

    /**
     * Callbacks this view makes; drawDirty asks for getDirtyRect, and every updateDrawMatrix call
     * ends in onMatrixChanged.
     */
    public interface SurfaceListener {
        Rect getDirtyRect();

        void onBestFitChanged(Matrix matrix);

        /**
         * rect is the whole view mapped back into content coordinates; atMaxScale is true once the
         * x scale passes 99% of maxScale.
         */
        void onMatrixChanged(Matrix matrix, RectF rect, boolean atMaxScale);

        /**
         * The returned flag becomes onSingleTapUp's result.
         */
        boolean onSingleTap(TouchPoint touchPoint);

        void onLongPress(TouchPoint touchPoint);

        void onGestureStart();

        void onGestureEnd();

        void onScaleStart();

        void onScaleEnd();


        /**
         * Called by setDrawable when the drawable implements this interface.
         */
        void attachSurface(Zoomable zoomable);

        void onAnimationEnd();

        void onTransitionStart();
    }

    /**
     * Static scratch array shared by every instance and overwritten by onScale,
     * updateBestFitMatrix, updateDrawMatrix and zoomToRect; index 0 is read as the x scale and
     * holds meaningful data only right after a getValues call.
     */
    public static final float[] matrixValues = new float[9];
    /**
     * Pairs the raw event with its position in content coordinates, as built by createTouchPoint.
     */
    public static class TouchPoint {
        public MotionEvent event;
        public PointF point;

        public TouchPoint(MotionEvent motionEvent, PointF pointF) {
            this.event = motionEvent;
            this.point = pointF;
        }
    }

    public Drawable drawable;
    public SurfaceListener surfaceListener;
    public int bgColor;


    /**
     * Copy of imageMatrix taken after clamping; drawContent and getContentBounds use it, and the
     * same instance is handed to onMatrixChanged.
     */
    public Matrix drawMatrix;
    /**
     * Null until both a drawable and a laid-out viewport exist; run and updateDrawMatrix do
     * nothing while it is null.
     */
    public Matrix bestFitMatrix;
    public TapEffect tapEffect;
    /**
     * Replaced by 80% of the best-fit scale in updateBestFitMatrix.
     */
    public float minScale = 0.1f;
    public Paint paint;
    /**
     * Latest started animation; zoomToBestFit and zoomToRect refuse to start while it is running.
     */
    public Animator animator;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final float density;
    public final float scaledDensity;
    /**
     * Scale limit in device pixels per content unit, for example 24 on a display with density 2.
     */
    public final float maxScale;


    public boolean running;
    /**
     * Set by markDirty and cleared only by drawContent.
     */
    public boolean dirty = true;
    public boolean interactive = true;
    /**
     * Working transform that gestures and animation frames modify; null until updateBestFitMatrix
     * seeds it from bestFitMatrix.
     */
    public Matrix imageMatrix;


    //debug
    public boolean debug = false;
    public boolean debugLayout = false;
    public final FrameCounter frameTimer = new FrameCounter();

    /**
     * Field initializers, including transformListener and gestureListener, run before this body,
     * so both detectors receive non-null listeners.
     */
    public ColorPhotoView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        this.density = displayMetrics.density;
        this.scaledDensity = displayMetrics.scaledDensity;
        // Twelve times density, for example 12 × 3 = 36 on a density-3 display.
        this.maxScale = 12.0f * density;
        this.bgColor = Color.parseColor("#efefef");
        this.transformDetector = new TouchTransformer(context, this.transformListener);
        this.gestureDetector = new GestureDetector(context, this.gestureListener);
        // Default effect; setTapEffect can replace it or set it to null, and every use checks for
        // null.
        tapEffect = new TapEffectView(getContext(), this);
    }

    @Override
    public void run() {
        // Iterates until running is cleared; drawDirty does not reset dirty, so once set it stays
        // set until drawContent runs.
        while (running) {
            if (bestFitMatrix == null || !dirty) {

                continue;
            }

            // Debug mode times each drawDirty call in milliseconds and feeds FrameCounter, whose
            // fps drawDebugLayout prints.
            if (debug) {
                Long startTime = System.currentTimeMillis();

                drawDirty();

                Long endTime = System.currentTimeMillis();
                frameTimer.addFrameTime((endTime - startTime));
                frameTimer.update();
            } else {

                drawDirty();
            }
        }
    }

    public final TouchTransformer transformDetector;
    public final GestureDetector gestureDetector;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning false for a non-interactive or empty view leaves the event to other handlers.
        if (!interactive) {
            return false;
        }
        if (isContentEmpty()) {
            return false;
        }


        // On ACTION_DOWN the parent is asked not to intercept, so a scrolling parent cannot take
        // over the drag or pinch that follows.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }


        // Both detectors see every event; the gesture detector call sits on the left of the || so
        // it runs even when the transformer already consumed the event.
        boolean consumed = false;
        if (transformDetector != null) {
            transformDetector.isScaling();
            transformDetector.isDragging();
            consumed = transformDetector.onTouchEvent(motionEvent);
        }


        if (gestureDetector != null) {
            consumed = gestureDetector.onTouchEvent(motionEvent) || consumed;
        }
        return consumed;
    }

    //matrix transform detector
    public final TransformListener transformListener = new TransformListener() {


        @Override
        public void onScale(float scaleFactor, float focusX, float focusY, float focusDeltaX, float focusDeltaY) {

            if (isContentEmpty()) {
                return;
            }

            imageMatrix.getValues(matrixValues);

            float realScale = matrixValues[0] * scaleFactor;

            if (realScale > maxScale) {
                scaleFactor = maxScale / matrixValues[0];
            }
            if (realScale < minScale) {
                scaleFactor = minScale / matrixValues[0];
            }

            // When the matrix already sits exactly at a limit the clamp yields 1, and there is
            // nothing to apply.
            if (scaleFactor == 1.0f) {
                return;
            }


            // Scaling about the focus point keeps the content under the fingers in place.
            imageMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);



            updateDrawMatrix();
        }
        @Override
        public void onFling(float velocityX, float velocityY, float x, float y) {

        }
        @Override
        public void onDrag(float dx, float dy) {



            if (isContentEmpty()) {
                return;
            }
            if (transformDetector.isScaling()) {
                return;
            }
            if (imageMatrix != null) {
                // Translation is in view pixels; updateDrawMatrix may pull part of it back.
                imageMatrix.postTranslate(dx, dy);
                updateDrawMatrix();
            }
        }

        @Override
        public void onDragBegin() {
            if (surfaceListener != null) {
                surfaceListener.onGestureStart();
            }
        }

        @Override
        public void onDragEnd() {
            if (surfaceListener != null) {
                surfaceListener.onGestureEnd();
            }
        }

        @Override
        public void onScaleBegin() {
            if (surfaceListener != null) {
                surfaceListener.onScaleStart();
            }
        }

        @Override
        public void onScaleEnd() {
            if (surfaceListener != null) {
                surfaceListener.onScaleEnd();
            }
        }
    };

    //Gesture Listener
    public GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (isContentEmpty()) {
                return false;
            }

            boolean handled = false;
            if (surfaceListener != null) {
                TouchPoint point = createTouchPoint(e);
                if (point != null) {
                    handled = surfaceListener.onSingleTap(point);
                }
            }


            return handled;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (isContentEmpty()) {
                return;
            }
            if (surfaceListener != null) {
                TouchPoint point = createTouchPoint(e);
                if (point != null) {
                    surfaceListener.onLongPress(point);
                }
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The stored bounds are in the view's own coordinates, the ones it draws and is touched in.
        viewBounds.set(0, 0, right - left, bottom - top);

        updateBestFitMatrix();

        requestRender();
    }

    public final Rect viewBounds = new Rect();


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawContent(canvas);
    }

    /**
     * Insets subtracted from the view bounds to form the viewport; a 1080×1920 view gives the
     * viewport (40, 0, 1040, 1820).
     */
    public Rect padding = new Rect(40, 0, 40, 100);

    /**
     * The info line is always drawn; the view outline and the yellow viewport with its centre
     * cross, which is the point updateDrawMatrix keeps the content touching, appear only with
     * debugLayout.
     */
    public final void drawDebugLayout(Canvas canvas) {
        if (viewBounds == null) {
            return;
        }
        if (paint == null) {
            paint = new Paint();
        }

        // getScale reads imageMatrix, which is set whenever drawContent gets this far, since
        // drawMatrix is only created from it.
        String info = "Frame:" + frameTimer.fps + " ,scale:" + getScale() + " ,dpi=" + this.density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        paint.setTextSize(this.scaledDensity * 16);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(info, viewBounds.width() / 2.0f, 100*density,
                paint);

        if (!debugLayout) {
            return;
        }

        paint.setStrokeWidth(this.density);
        paint.setStyle(Paint.Style.STROKE);
        Rect insetRect = new Rect(viewBounds);
        insetRect.inset(Math.round(this.density), Math.round(this.density));
        canvas.drawRect(insetRect, paint);

        Rect viewport = getViewportRect();
        if (viewport == null) {
            return;
        }

        viewport.inset(Math.round(this.density), Math.round(this.density));
        paint.setColor(Color.YELLOW);
        canvas.drawRect(viewport, paint);
        canvas.drawLine(viewport.left, viewport.centerY(), viewport.right, viewport.centerY(), paint);
        canvas.drawLine(viewport.centerX(), viewport.top, viewport.centerX(), viewport.bottom, paint);
    }

    public void setBgColor(int color) {
        this.bgColor = color;
        requestRender();
    }


    /**
     * Rounds the x scale to two decimals: 2.3456 becomes round(234.56) / 100 = 2.35.
     */
    private float getScale() {
        float[] values = new float[9];
        this.imageMatrix.getValues(values);
        return ((float) Math.round(values[0] * 100.0f)) / 100.0f;
    }


    /**
     * Null before the first layout; each call returns a new Rect, so callers such as
     * drawDebugLayout may inset it.
     */
    private Rect getViewportRect() {
        if (viewBounds.width() <= 0) {
            return null;
        }
        Rect rect = new Rect(viewBounds);
        rect.left += padding.left;
        rect.top += padding.top;
        rect.right -= padding.right;
        rect.bottom -= padding.bottom;

        return rect;
    }

    /**
     * Maps the whole view, not the padded viewport, back through the inverse of imageMatrix; with
     * scale 2, translate (−100, 0) and a 1000-pixel-wide view, content x runs from 50 to 550.
     */
    private RectF getVisibleRect() {
        Matrix inverted = new Matrix();
        imageMatrix.invert(inverted);
        RectF rectF = new RectF(this.viewBounds);
        inverted.mapRect(rectF);
        return rectF;
    }

    /**
     * The new padding changes the best fit and minScale but leaves an existing imageMatrix
     * unchanged.
     */
    public void setPadding(Rect rect) {
        this.padding = new Rect(rect);
        updateBestFitMatrix();
    }

    /**
     * With scale 2 and translate (40, 0), a touch at (240, 100) maps to ((240 − 40) / 2, 100 / 2)
     * = (100, 50) in content coordinates.
     */
    public final TouchPoint createTouchPoint(MotionEvent motionEvent) {
        if (imageMatrix == null || motionEvent == null) {
            return null;
        }
        float[] pointArray = {motionEvent.getX(), motionEvent.getY()};
        Matrix matrix = new Matrix();
        imageMatrix.invert(matrix);
        matrix.mapPoints(pointArray);
        PointF pointF = new PointF(pointArray[0], pointArray[1]);

        return new TouchPoint(motionEvent, pointF);
    }

    /**
     * Smallest rectangle, in content coordinates, that covers both the visible area and rectF;
     * zoomToRect zooms out to it first.
     */
    public final RectF unionWithVisibleRect(RectF rectF) {
        RectF currentVisibleRect = getVisibleRect();
        return new RectF(Math.min(currentVisibleRect.left, rectF.left),
                Math.min(currentVisibleRect.top, rectF.top),
                Math.max(currentVisibleRect.right, rectF.right),
                Math.max(currentVisibleRect.bottom, rectF.bottom)
        );
    }

    /**
     * A running animation is cancelled and cleared, which fires the cancel and end callbacks of
     * its listeners; a finished animator stays referenced.
     */
    public final void cancelAnimation() {
        Animator currentAnimator = animator;
        if (currentAnimator == null) return;

        if (currentAnimator.isRunning()) {
            currentAnimator.cancel();
            animator = null;
        }

    }


    /**
     * CENTER fit: a 1000×2000 drawable in the viewport (40, 0, 1040, 1820) scales by min(1, 0.91)
     * = 0.91 to 910×1820 and shifts right to x = 40 + 45 = 85, so minScale becomes 0.728.
     */
    public final void updateBestFitMatrix() {
        Rect viewport = getViewportRect();
        if (viewport == null) {
            return;
        }
        if (drawable == null) {
            return;
        }
        Rect bounds = drawable.getBounds();

        Matrix bestFit = new Matrix();
        bestFit.setRectToRect(new RectF(bounds), new RectF(viewport), Matrix.ScaleToFit.CENTER);

        this.bestFitMatrix = bestFit;

        bestFit.getValues(matrixValues);
        minScale = matrixValues[0] * 0.8f;

        if (surfaceListener != null) {
            surfaceListener.onBestFitChanged(bestFitMatrix);
        }
        // Only the first successful call seeds imageMatrix; later calls leave the user's zoom
        // alone.
        if (imageMatrix == null) {
            imageMatrix = new Matrix(bestFitMatrix);
            updateDrawMatrix();
        }
    }

    /**
     * If an edge of the content has moved past the viewport's centre lines, the content is shifted
     * back onto them, so some part always touches the centre; with centerX 540 and a content left
     * edge at 700, dx = −160.
     */
    public final void updateDrawMatrix() {
        if (bestFitMatrix == null) {
            return;
        }
        if (imageMatrix == null) {
            return;
        }
        Rect viewport = getViewportRect();
        if (viewport == null) {
            return;
        }
        RectF poster = new RectF(drawable.getBounds());
        imageMatrix.mapRect(poster);

        float dx = 0.0f;
        float dy = 0.0f;
        if (poster.left > viewport.centerX()) {
            dx = viewport.centerX() - poster.left;
        }
        if (poster.right < viewport.centerX()) {
            dx = viewport.centerX() - poster.right;
        }
        if (poster.top > viewport.centerY()) {
            dy = viewport.centerY() - poster.top;
        }

        if (poster.bottom < viewport.centerY()) {
            dy = viewport.centerY() - poster.bottom;
        }

        if (dx != 0.0f || dy != 0.0f) {
            imageMatrix.postTranslate(dx, dy);
        }

        // After its first creation drawMatrix is updated in place, so a reference kept from
        // onMatrixChanged follows later changes.
        if (drawMatrix == null) {
            drawMatrix = new Matrix(imageMatrix);
        } else {
            drawMatrix.set(imageMatrix);
        }

        if (surfaceListener != null) {
            drawMatrix.getValues(matrixValues);
            // With maxScale 24, a scale of 23.9 gives 0.9958, which counts as at the maximum.
            boolean atMaxScale = (matrixValues[0]/maxScale) > 0.99f;
            surfaceListener.onMatrixChanged(drawMatrix, getVisibleRect(), atMaxScale);
        }

        requestRender();
    }


    @Override
    public void zoomToBestFit(boolean animate) {
        if (animator != null && animator.isRunning()) {
            return;
        }
        if (!animate) {
            this.imageMatrix = new Matrix(bestFitMatrix);
            updateDrawMatrix();
            return;
        }

        ValueAnimator valueAnimator = ValueAnimator.ofObject(new MatrixEvaluator(),
                new Matrix(drawMatrix),
                new Matrix(bestFitMatrix)
        );
        valueAnimator.setDuration(400L);
        valueAnimator.addUpdateListener(matrixUpdateListener);
        valueAnimator.addListener(animatorListener);

        valueAnimator.start();

        animator = valueAnimator;
    }

    @Override
    public void requestRender() {
        markDirty();
        invalidate();
    }

    @Override
    public void cancelTapEffect() {
        if (tapEffect != null) {
            handler.post(this::stopTapEffect);
        }
    }


    @Override
    public RectF getBounds() {
        if (viewBounds == null) {
            return null;
        }
        return new RectF(viewBounds);
    }

    /**
     * Screen rectangle the drawable occupies under drawMatrix, which must already exist.
     */
    public RectF getContentBounds() {
        if (drawable == null) {
            return null;
        }

        RectF posterRect = new RectF(drawable.getBounds());
        drawMatrix.mapRect(posterRect);
        return posterRect;
    }

    @Override
    public void animateTo(RectF rectF, long duration, Interpolator interpolator, final Runnable afterAnimation) {
        if (rectF == null) {
            return;
        }
        if (drawable == null) {
            return;
        }

        cancelAnimation();
        Matrix targetMatrix = new Matrix();
        targetMatrix.setRectToRect(new RectF(drawable.getBounds()), rectF, Matrix.ScaleToFit.CENTER);
        ValueAnimator animator = ValueAnimator.ofObject(new MatrixEvaluator(),
                new Matrix(drawMatrix),
                targetMatrix);
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.setDuration(duration);
        animator.addUpdateListener(matrixUpdateListener);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                if (afterAnimation != null) {
                    handler.post(afterAnimation);
                }
            }
        });
        animator.start();
        this.animator = animator;
    }

    @Override
    public void showTapEffect(PointF pointF, int touchColor) {
        if (tapEffect != null) {
            handler.post(() -> startTapEffect(pointF, touchColor));
        }
    }


    /**
     * Adjusts image transformation to fit the specified region within the viewport.
     * When the region is already visible, uses a single animation to fit it precisely.
     * If region is outside viewport, performs 2-stage animation instead:
     * 1. Zooms out to show wider area (content + region)
     * 2. Zooms in to fit target region
     *
     * @param rect Region bounds in content coordinates to fit within visible area
     */
    @Override
    public void zoomToRect(RectF rect) {
        if (animator != null && animator.isRunning()) {
            return;
        }
        if (imageMatrix == null) {
            return;
        }
        // Containment is tested against the whole view, not the padded viewport.
        boolean contains = getVisibleRect().contains(rect);

        RectF viewportRect = new RectF(getViewportRect());

        Matrix targetMatrix = new Matrix();

        targetMatrix.setRectToRect(rect, viewportRect, Matrix.ScaleToFit.CENTER);
        targetMatrix.getValues(matrixValues);
        float scale = matrixValues[0];

        // A 10-unit region fitted into a 1000-pixel viewport would need scale 100; with maxScale
        // 24 the target is scaled by 0.24 about the viewport centre, so the region stays centred.
        if (scale > maxScale) {
            float fixedScale = maxScale / scale;
            targetMatrix.postScale(fixedScale, fixedScale, viewportRect.centerX(), viewportRect.centerY());
        }


        ValueAnimator animator;
        // This single stage has no animatorListener, so the listener gets no start or end
        // callbacks for it.
        if (contains) {
            animator = ValueAnimator.ofObject(new MatrixEvaluator(),
                    new Matrix(drawMatrix),
                    new Matrix(targetMatrix)
            );
            animator.setDuration(500L);
            animator.addUpdateListener(matrixUpdateListener);
            animator.start();
            this.animator = animator;
        } else {


            // The middle matrix fits both the current view and the target region into the
            // viewport, so the move passes through a view that shows both.
            RectF unionRect = unionWithVisibleRect(rect);
            Matrix midMatrix = new Matrix();
            midMatrix.setRectToRect(unionRect, viewportRect, Matrix.ScaleToFit.CENTER);


            ValueAnimator zoomOutAnimator = ValueAnimator.ofObject(new MatrixEvaluator(),
                    new Matrix(drawMatrix),
                    new Matrix(midMatrix)
            );
            zoomOutAnimator.setDuration(400L);
            zoomOutAnimator.setInterpolator(new DecelerateInterpolator());
            zoomOutAnimator.addUpdateListener(matrixUpdateListener);
            // animatorListener is on both this stage and the set, so the listener hears start and
            // end once for this stage and once for the whole sequence.
            zoomOutAnimator.addListener(animatorListener);


            ValueAnimator zoomInAnimator = ValueAnimator.ofObject(new MatrixEvaluator(),
                    new Matrix(midMatrix),
                    new Matrix(targetMatrix)
            );
            zoomInAnimator.setDuration(500L);
            zoomInAnimator.addUpdateListener(matrixUpdateListener);
            // The 200 ms pause makes the sequence last 400 + 200 + 500 = 1100 ms.
            zoomInAnimator.setStartDelay(200L);


            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.addListener(animatorListener);
            animatorSet.playSequentially(zoomOutAnimator, zoomInAnimator);
            animatorSet.start();
            this.animator = animatorSet;
        }



    }


    /**
     * Each frame replaces imageMatrix with a copy of the interpolated matrix, so animated frames
     * are clamped, reported and redrawn exactly like gesture changes.
     */
    public ValueAnimator.AnimatorUpdateListener matrixUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {

            Matrix newMatrix = (Matrix) valueAnimator.getAnimatedValue();

            imageMatrix = new Matrix(newMatrix);

            updateDrawMatrix();

        }
    };



    public Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animator) {
            if (surfaceListener != null) {
                surfaceListener.onAnimationEnd();
            }

            // The last updateDrawMatrix clamps and reports the final matrix; a cancel skips this
            // step.
            updateDrawMatrix();
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            // Notifies the listener as onAnimationEnd does
            if (surfaceListener != null) {
                surfaceListener.onAnimationEnd();
            }
        }

        @Override
        public void onAnimationStart(Animator animator) {
            if (surfaceListener != null) {
                surfaceListener.onTransitionStart();
            }
        }
    };

    /**
     * A drawable that is not a SurfaceListener leaves any earlier listener attached, and since an
     * existing imageMatrix is kept, the new drawable appears under the old zoom.
     */
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        if (drawable instanceof SurfaceListener) {
            this.surfaceListener = (SurfaceListener) drawable;
            this.surfaceListener.attachSurface(this);
        }
        updateBestFitMatrix();

        requestRender();
    }

    @Override
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public void setDebug(boolean enable) {
        this.debug = enable;
    }

    public void setDebugLayout(boolean enable) {
        this.debugLayout = enable;
    }

    public void setTapEffect(TapEffect tapEffect) {
        this.tapEffect = tapEffect;
    }

    /**
     * True before the first layout or while no drawable is set; touch handling stops at this
     * check.
     */
    public final boolean isContentEmpty() {
        return (drawable == null || viewBounds.width() <= 0);
    }

    public final void markDirty() {
        this.dirty = true;
    }
    /**
     * With no listener or no dirty region it returns; any exception is caught and printed so the
     * render loop keeps going.
     */
    public final void drawDirty() {
        try {
            Rect dirtyRect = null;
            if (surfaceListener != null) {
                dirtyRect = surfaceListener.getDirtyRect();
            }

            if (dirtyRect == null) {
                return;
            }

            // No canvas is available for dirty-region rendering
            throw new NullPointerException();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The background is always painted and dirty cleared, even before any matrix exists.
     */
    public final void drawContent(Canvas canvas) {
        canvas.drawColor(bgColor);
        this.dirty = false;

        if (drawMatrix == null) {
            return;
        }


        canvas.save();
        // setMatrix replaces the canvas transform rather than combining with it, so drawMatrix
        // maps content straight into view pixels; restore then returns the tap effect and debug
        // overlay to plain view coordinates.
        canvas.setMatrix(drawMatrix);
        if (this.drawable != null) {
            drawable.draw(canvas);
        }

        canvas.restore();
        if (tapEffect != null) {
            tapEffect.draw(canvas);
        }

        if (debug) {
            drawDebugLayout(canvas);
        }
    }
}
