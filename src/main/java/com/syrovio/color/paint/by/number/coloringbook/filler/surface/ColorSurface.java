/*
 * Displays a Drawable through a pan-and-zoom matrix on a SurfaceView, drawing on its own thread
 * whenever the dirty flag is set. Touch events go to a TouchTransformer for drag and pinch and to
 * a GestureDetector for tap and long press. Gestures and animator frames change currentMatrix, and
 * clampMatrix then keeps the viewport center inside the content, copies the result into baseMatrix
 * for drawing, notifies the ContentListener and requests a render. Layout, setDrawable and
 * setPadding recompute bestFitMatrix, which also sets minScale and seeds currentMatrix the first
 * time. resumeRendering starts the loop thread and pauseRendering stops it and joins it.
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
import android.graphics.PixelFormat;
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
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import debug.FrameCounter;

import app.fill.Zoomable;

public class ColorSurface extends SurfaceView implements Runnable, SurfaceHolder.Callback, Zoomable {
    public final float density;
    public final float scaledDensity;
    /**
     * Shared scratch buffer for Matrix.getValues, used by onScale, updateBestFitMatrix,
     * clampMatrix and zoomToRect. It is static, so every instance shares it, and its contents hold
     * only until the next getValues call.
     */
    public static final float[] MATRIX_VALUES = new float[9];
    /**
     * minimal scale
     */
    public float minScale = 0.1f;
    /**
     * maximum scale
     */
    public final float maxScale;

    /**
     * Created and started by resumeRendering, then joined and cleared by pauseRendering.
     */
    public Thread renderThread;
    /**
     * Loop condition for run. It is volatile so that clearing it in pauseRendering is seen by the
     * render thread.
     */
    public volatile boolean running;
    public int bgColor;
    /**
     * set to request a repaint on the next pass of the render loop
     */
    public volatile boolean dirty = true;
    /**
     * allow user to interactive with drawable
     */
    public boolean interactive = true;
    /**
     * rendering debug
     */
    public boolean debug = false;
    /**
     * Takes effect only while debug is also true, because drawDebugOverlay is called only in that
     * case.
     */
    public boolean debugLayout = false;
    /**
     * track frame rendering
     */
    public final FrameCounter frameCounter = new FrameCounter();

    public final TouchTransformer transformer;

    public final SurfaceHolder holder;
    public Drawable drawable;
    /**
     * Turns pinch and drag callbacks from the TouchTransformer into edits of currentMatrix. Each
     * edit ends in clampMatrix, which repaints and notifies the listener.
     */
    public final TransformListener transformListener = new TransformListener() {
        @Override
        public void onScale(float scaleFactor, float focusX, float focusY, float focusDeltaX, float focusDeltaY) {
            // Bails out before layout or before a drawable exists, because currentMatrix may still
            // be null then.
            if (isNotReady()) return;

            currentMatrix.getValues(MATRIX_VALUES);

            // The scale factor is limited so that the resulting scale stays within [minScale,
            // maxScale]. For example, at scale 4 with maxScale 12 (density 1), a factor of 4 would
            // give 16, so the factor becomes 12/4 = 3.
            float newScale = MATRIX_VALUES[0] * scaleFactor;
            if (newScale > maxScale) {
                scaleFactor = (maxScale / MATRIX_VALUES[0]);
            }
            if (newScale < minScale) {
                scaleFactor = (minScale / MATRIX_VALUES[0]);
            }

            // Once the scale is pinned at a limit, the clamped factor is exactly 1 (for example
            // 12/12), and no postScale or repaint happens.
            if (scaleFactor != 1f) {
                currentMatrix.postScale(scaleFactor, scaleFactor, focusX, focusY);
                clampMatrix();
            }
        }

        @Override
        public void onFling(float velocityX, float velocityY, float x, float y) {
        }

        @Override
        public void onDrag(float dx, float dy) {
            if (isNotReady()) return;

            // Drag deltas are dropped during a pinch, so only the postScale in onScale moves the
            // content while two fingers are scaling.
            if (transformer.isScaling()) return;

            // isNotReady does not check currentMatrix, so the null guard is still needed here.
            if (currentMatrix != null) {
                currentMatrix.postTranslate(dx, dy);
                clampMatrix();
            }
        }

        @Override
        public void onScaleBegin() {
            if (contentListener != null) contentListener.onScaleBegin();
        }

        @Override
        public void onScaleEnd() {
            if (contentListener != null) contentListener.onScaleEnd();
        }

        @Override
        public void onDragBegin() {
            if (contentListener != null) contentListener.onDragBegin();
        }

        @Override
        public void onDragEnd() {
            if (contentListener != null) contentListener.onDragEnd();
        }
    };

    public final GestureDetector gestureDetector;
    /**
     * onDown returns false, so on ACTION_DOWN whether the event is consumed depends on the
     * transformer's result in onTouchEvent.
     */
    public GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            boolean rs = false;
            if (isNotReady()) return rs;
            if (contentListener != null) {
                // The tap is mapped through the inverse of currentMatrix, so the listener receives
                // content coordinates, not view coordinates.
                TouchPoint tp = mapTouchToContent(motionEvent);
                if (tp != null) {
                    rs = contentListener.onTap(tp);
                }
            }
            return rs;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
            if (isNotReady()) return;
            if (contentListener != null) {
                TouchPoint tp = mapTouchToContent(motionEvent);
                if (tp != null) {
                    contentListener.onLongPress(tp);
                }
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }
    };

    /**
     * Callbacks from the surface to the engine that owns the content. setDrawable installs the
     * drawable itself as the listener when it implements this interface.
     */
    public interface ContentListener {
        void onScaleBegin();

        void onScaleEnd();

        void onDragBegin();

        /**
         * animation started
         */
        void onAnimationStart();
        /**
         * matrix changed
         */
        void onMatrixChanged(Matrix drawableMatrix, RectF visibleRect, boolean atMaxScale);
        /**
         * when {@link ColorSurface#updateBestFitMatrix()} completes, bestFitMatrix will be created, call this method pass the bestFitMatrix
         */
        void onFitMatrix(Matrix bestFitMatrix);
        /**
         * touch some where on content
         */
        boolean onTap(TouchPoint tp);
        /**
         * long press on content
         */
        void onLongPress(TouchPoint tp);

        void onDragEnd();

        /**
         * ColorSurface has paused
         */
        void onPause();
        /**
         * ColorSurface has resumed
         */
        void onResume();
        /**
         * called by {@link ColorSurface#drawFrame()}
         * get dirty rect from engine
         */
        Rect getDirtyRect();

        /**
         * ColorSurface call this method to provide a controller
         * so engine can control ColorSurface
         * @param zoomable given controller
         */
        void attachZoomable(Zoomable zoomable);
        void onAnimationEnd();

    }


    /**
     * Created lazily by drawDebugOverlay and used only for debug drawing.
     */
    public Paint paint;
    /**
     * Set in onLayout to the view size with origin (0, 0). A zero width means layout has not
     * happened, and isNotReady then returns true.
     */
    public final Rect viewRect = new Rect();

    /**
     * Posts work to the main thread: tap-effect play and stop, and the end callback passed to
     * animateTo.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public TapEffect tapEffect;

    public ColorSurface(Context context, AttributeSet attrs) {
        super(context, attrs);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this.density = dm.density;
        this.scaledDensity = dm.scaledDensity;

        // The maximum zoom grows with screen density. For example, density 2 gives 8 × 1.5 × 2 =
        // 24.
        this.maxScale = 8 * 1.5f * density;

        bgColor = Color.parseColor("#efefef");
        holder = getHolder();
        holder.addCallback(this);

        // Places the surface above the window. Together with the TRANSLUCENT format this lets the
        // background color and content show over other views.
        setZOrderOnTop(true);
        setZOrderMediaOverlay(false);
        // translucent surface format
        holder.setFormat(PixelFormat.TRANSLUCENT);

        transformer = new TouchTransformer(context, transformListener);
        gestureDetector = new GestureDetector(context, gestureListener);

        // Uses the default tap effect until setTapEffect replaces it.
        tapEffect = new TapEffectView(getContext(), this);
    }

    private void stopTapEffect() {
        if (tapEffect != null) {
            tapEffect.stop();
        }
    }

    /**
     * current scale of matrix
     */
    private float getScale() {
        // Uses a local array rather than MATRIX_VALUES and rounds to two decimals. For example,
        // 1.23456 becomes 123.456, rounds to 123 and returns 1.23. It is used only in the debug
        // text.
        final float[] value = new float[9];
        currentMatrix.getValues(value);
        return Math.round(value[Matrix.MSCALE_X] * 100) / 100f;
    }

    @Override
    public RectF getBounds() {
        // Returns a copy, so callers cannot change viewRect.
        return viewRect == null ? null : new RectF(viewRect);
    }

    /**
     * Shrinks the view rect by padding. For example, a 1080×1920 view with the default padding
     * (40, 0, 40, 100) gives (40, 0, 1040, 1820). It returns null before layout.
     */
    private Rect getViewportRect() {
        if (viewRect.width() <=0) return null;
        final Rect vp = new Rect(viewRect);
        vp.left += padding.left;
        vp.top += padding.top;
        vp.right -= padding.right;
        vp.bottom -= padding.bottom;
        return vp;
    }

    /**
     * Maps the whole view rect, not the padded viewport, back into content coordinates.
     * currentMatrix must be non-null.
     */
    private RectF getVisibleRect() {
        Matrix inverse = new Matrix();
        currentMatrix.invert(inverse);
        final RectF visibleRect = new RectF(viewRect);
        inverse.mapRect(visibleRect);
        return visibleRect;
    }

    /**
     * The listener is told first, and running is set before the thread starts so the loop does not
     * exit at once. requestRender makes sure the first pass draws.
     */
    public void resumeRendering() {
        if (contentListener != null) {
            contentListener.onResume();
        }
        running = true;
        requestRender();
        renderThread = new Thread(this);
        renderThread.setPriority(Thread.MAX_PRIORITY);
        try {
            renderThread.start();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Clears running and then joins, retrying after each interruption until the thread exits.
     * resumeRendering must have run first, so that renderThread is non-null.
     */
    public void pauseRendering() {
        if (contentListener != null) {
            contentListener.onPause();
        }
        boolean retry = true;
        running = false;
        while (retry) {
            try {
                renderThread.join();
                retry = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        renderThread = null;
    }

    /**
     * The most recently started animation. zoomToBestFit and zoomToRect check it to refuse
     * overlapping animations, and cancelAnimation and animateTo use it to cancel.
     */
    public Animator activeAnimator;


    /**
     * Only an animator that is still running gets cancelled and cleared. A finished animator stays
     * referenced but no longer blocks anything.
     */
    public final void cancelAnimation() {
        if (activeAnimator != null && activeAnimator.isRunning()) {
            activeAnimator.cancel();
            activeAnimator = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Draws one frame directly on the callback thread, outside the render loop, so a new
        // surface is not left blank.
        drawFrame();
    }

    /**
     * Needs both a laid-out view and a drawable. setRectToRect with CENTER scales the content
     * uniformly to fit the padded viewport and centers it there.
     */
    public final void updateBestFitMatrix() {
        final Rect viewport = getViewportRect();
        if (viewport == null) return;
        if (drawable == null) return;

        final Rect contentRect = drawable.getBounds();

        bestFitMatrix = new Matrix();
        bestFitMatrix.setRectToRect(new RectF(contentRect), new RectF(viewport), Matrix.ScaleToFit.CENTER);

        //calculate a min scale for the matrix should not less than 80%
        bestFitMatrix.getValues(MATRIX_VALUES);
        // The minimum zoom is 80% of the fit scale. For example, content 1000×2000 in a 1000×1820
        // viewport fits at 0.91, so minScale becomes 0.728.
        minScale = MATRIX_VALUES[Matrix.MSCALE_X] * 0.8f;


        if (contentListener != null) {
            contentListener.onFitMatrix(bestFitMatrix);
        }

        // currentMatrix is seeded only the first time. Later relayouts or padding changes refresh
        // bestFitMatrix and minScale but keep the user's current zoom and pan.
        if (currentMatrix == null) {
            currentMatrix = new Matrix(bestFitMatrix);
            clampMatrix();
        }
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;

        // A drawable that does not implement ContentListener leaves any earlier listener in place.
        if (drawable instanceof ContentListener) {
            contentListener = (ContentListener) drawable;
            contentListener.attachZoomable(this);
        }
        updateBestFitMatrix();

        requestRender();
    }

    /**
     * padding of the viewport inside the view
     */
    public Rect padding = new Rect(40, 0, 40, 100);
    /**
     * Copies the given Rect, so later changes by the caller have no effect. The fit matrix and
     * minScale are then recomputed.
     */
    public void setPadding(Rect padding) {
        this.padding = new Rect(padding);
        updateBestFitMatrix();
    }

    // matrix that fits the drawable into the viewport
    public Matrix bestFitMatrix;
    // matrix changed by gestures and animations
    public Matrix currentMatrix;
    // clamped matrix used for drawing
    public Matrix baseMatrix;

    /**
     * Returns the drawable's bounds in view coordinates. baseMatrix is only created by the first
     * clampMatrix, so this needs a matrix to exist already.
     */
    public RectF getContentBounds() {
        if (drawable == null) return null;
        RectF contentBounds = new RectF(drawable.getBounds());
        baseMatrix.mapRect(contentBounds);
        return contentBounds;
    }

    public ContentListener contentListener;

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Redraws at once for the new size, without waiting for the render loop.
        drawFrame();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops a running animation so no further matrix updates arrive for a surface that has
        // gone away.
        cancelAnimation();
    }

    /**
     * The loop runs every pass without sleeping and draws only when a drawable has produced
     * bestFitMatrix, the surface is valid and dirty is set.
     */
    @Override
    public void run() {
        while (running) {
            if(bestFitMatrix == null) {
                // no drawable attached
                continue;
            }

            if (holder.getSurface().isValid()) {
                if (dirty) {
                    // dirty is cleared before drawing, under the same holder lock drawFrame uses,
                    // so a markDirty that arrives during the draw triggers another pass instead of
                    // being lost.
                    synchronized (holder) {
                        dirty = false;
                    }

                    // In debug mode each frame is timed in milliseconds and fed to the frame
                    // counter shown by the overlay.
                    if (debug) {
                        Long start = System.currentTimeMillis();
                        drawFrame();
                        Long end = System.currentTimeMillis();
                        frameCounter.addFrameTime(end - start);
                        frameCounter.update();
                    } else {
                        drawFrame();
                    }
                }
            }
        }
    }


    public final boolean isNotReady() {
        return drawable == null || viewRect.width() <= 0;
    }

    /**
     * Called from the render loop and directly from the surface callbacks. The lock and the draw
     * share the holder monitor with the flag reset in run.
     */
    public final void drawFrame() {
        Canvas canvas = null;
        try {
            // This local shadows the dirty field. A null rect from the listener makes lockCanvas
            // lock the whole surface.
            Rect dirty = null;
            if (contentListener != null) dirty = contentListener.getDirtyRect();

            canvas = holder.lockCanvas(dirty);
            synchronized (holder) {
                drawContent(canvas);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The canvas is posted only if lockCanvas returned one, so a failed lock does not lead
            // to an unlock.
            if (canvas != null) {
                try {
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * The background is painted first on every frame, so with no baseMatrix yet only the
     * background shows.
     */
    public final void drawContent(final Canvas canvas) {
        // draw the background
        canvas.drawColor(bgColor);

        if (baseMatrix == null) {
            return;
        }
        canvas.save();
        // The content is drawn under baseMatrix between save and restore. The tap effect and the
        // debug overlay are then drawn in plain view coordinates.
        canvas.setMatrix(baseMatrix);
        if (drawable != null) {
            drawable.draw(canvas);
        }
        canvas.restore();

        if (tapEffect != null) {
            tapEffect.draw(canvas);
        }

        if (debug) {
            drawDebugOverlay(canvas);
        }
    }

    public final void drawDebugOverlay(Canvas canvas) {
        if (viewRect == null) return;
        if (paint == null) paint = new Paint();
        String info = "Frame:" + frameCounter.frames + " ,scale:" + getScale() + " ,dpi=" + density;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        paint.setTextSize(16 * scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(info, viewRect.width()/2f, 100*density, paint);

        // Beyond this point the view and viewport outlines are drawn, but only when debugLayout is
        // on.
        if (!debugLayout) return;

        // show viewport
        paint.setStrokeWidth(density);
        paint.setStyle(Paint.Style.STROKE);
        Rect r = new Rect(viewRect);
        // Insets by one density unit so the stroke stays inside the view edge.
        r.inset(Math.round(density), Math.round(density));
        canvas.drawRect(r, paint);


        Rect viewport = getViewportRect();
        if (viewport == null) return;

        {
            // The padded viewport is outlined in yellow with crosshairs through its center, which
            // is the point clampMatrix keeps inside the content.
            viewport.inset(Math.round(density), Math.round(density));
            paint.setColor(Color.YELLOW);
            canvas.drawRect(viewport, paint);

            canvas.drawLine(viewport.left, viewport.centerY(), viewport.right, viewport.centerY(), paint);
            canvas.drawLine(viewport.centerX(), viewport.top, viewport.centerX(), viewport.bottom, paint);
        }
    }

    /**
     * Inverts currentMatrix to map a touch into content space. For example, with scale 2 and
     * translate (100, 50), touch (300, 250) maps to ((300−100)/2, (250−50)/2) = (100, 100).
     */
    public final TouchPoint mapTouchToContent(MotionEvent ev) {
        if (currentMatrix == null || ev == null) return null;

        final float[] values = new float[] { ev.getX(), ev.getY() };
        Matrix inverse = new Matrix();
        currentMatrix.invert(inverse);
        inverse.mapPoints(values);
        return new TouchPoint(ev, new PointF(values[0], values[1]));
    }

    /**
     * Pairs the original MotionEvent with its point in content coordinates for onTap and
     * onLongPress.
     */
    public static class TouchPoint {
        public MotionEvent event;
        // the touch point mapped into content coordinates
        public PointF point;

        public TouchPoint(MotionEvent event, PointF point) {
            this.event = event;
            this.point = point;
        }
    }


    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setDebugLayout(boolean debugLayout) {
        this.debugLayout = debugLayout;
    }

    /**
     * Only sets the flag. The render thread notices it on its next pass.
     */
    public final void markDirty() {
        dirty = true;
    }

    @Override
    public void requestRender() {
        markDirty();
    }

    /**
     * Each animation frame replaces currentMatrix with a copy of the interpolated matrix and
     * clamps it. Animated zooms therefore obey the same center rule and produce the same
     * onMatrixChanged calls as gestures.
     */
    public ValueAnimator.AnimatorUpdateListener matrixUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            final Matrix matrix = (Matrix) animation.getAnimatedValue();
            currentMatrix = new Matrix(matrix);
            clampMatrix();
        }
    };

    /**
     * Keeps the viewport center inside the content rect as mapped by currentMatrix. It needs
     * bestFitMatrix, currentMatrix and a laid-out view, and returns silently otherwise.
     */
    public final void clampMatrix() {
        if (bestFitMatrix == null) return;
        if (currentMatrix == null) return;

        final Rect vp = getViewportRect();
        if (vp == null) return;

        RectF drawableRect = new RectF(drawable.getBounds());
        currentMatrix.mapRect(drawableRect);
        // keep the viewport center inside the content
        float dx = 0f;
        float dy = 0f;

        // Shifts the content only as far as needed. For example, with the viewport center x at 540
        // and the mapped left edge at 600, dx = −60 brings the left edge onto the center.
        if (drawableRect.left > vp.centerX()) {
            dx = vp.centerX() - drawableRect.left;
        }
        if (drawableRect.right < vp.centerX()) {
            dx = vp.centerX() - drawableRect.right;
        }
        if (drawableRect.top > vp.centerY()) {
            dy = vp.centerY() - drawableRect.top;
        }
        if (drawableRect.bottom < vp.centerY()) {
            dy = vp.centerY() - drawableRect.bottom;
        }

        if (dx != 0f || dy != 0f) {
            currentMatrix.postTranslate(dx, dy);
        }

        // After the first call the same baseMatrix object is updated in place, so the reference
        // passed to onMatrixChanged always reflects the latest state.
        if (baseMatrix == null) baseMatrix = new Matrix(currentMatrix);
        else
            baseMatrix.set(currentMatrix);

        if (contentListener != null) {
            baseMatrix.getValues(MATRIX_VALUES);
            // The flag is true only when the current scale is at least 99% of the maximum zoom.
            float ratio = MATRIX_VALUES[Matrix.MSCALE_X] / maxScale;
            // For example, with maxScale 24, a scale of 23.8 gives a ratio of 0.9917 and reports
            // true, while 23.7 gives 0.9875 and reports false.
            boolean atMaxScale = ratio > 0.99f;

            contentListener.onMatrixChanged(baseMatrix, getVisibleRect(), atMaxScale);
        }

        requestRender();
    }
    /**
     *
     * @param animated if true, animate from the current matrix to the best-fit matrix,
     *                 otherwise switch to the best-fit matrix at once
     */
    @Override
    public void zoomToBestFit(boolean animated) {
        // Ignored while another animation runs. bestFitMatrix must already exist. The animated
        // path runs from the clamped baseMatrix to the fit matrix over 400 ms, and
        // animatorListener reports start and end.
        if (activeAnimator != null && activeAnimator.isRunning()) {
            return;
        }

        if (!animated) {
            currentMatrix = new Matrix(bestFitMatrix);
            clampMatrix();
            return;
        }

        ValueAnimator animator = ValueAnimator.ofObject(new MatrixEvaluator(), new Matrix(baseMatrix), new Matrix(bestFitMatrix));
        animator.setDuration(400);
        animator.addUpdateListener(matrixUpdateListener);
        animator.addListener(animatorListener);
        animator.start();
        activeAnimator = animator;
    }

    /**
     * On end, the listener is told and the matrix is clamped once more. On cancel, only the
     * listener is told.
     */
    public Animator.AnimatorListener animatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (contentListener != null) contentListener.onAnimationEnd();

            clampMatrix();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            if (contentListener != null) contentListener.onAnimationEnd();
        }

        @Override
        public void onAnimationStart(Animator animation) {
            if (contentListener != null) contentListener.onAnimationStart();
        }
    };

    @Override
    public void animateTo(RectF viewRect, long duration, Interpolator interpolator, Runnable onAnimationEnd) {
        if (viewRect == null) return;
        if (drawable == null) return;

        cancelAnimation();

        Matrix toMatrix = new Matrix();
        toMatrix.setRectToRect(new RectF(drawable.getBounds()), viewRect, Matrix.ScaleToFit.CENTER);

        final Matrix fromMatrix = new Matrix(baseMatrix);

        ValueAnimator transformAnimator = ValueAnimator.ofObject(new MatrixEvaluator(), fromMatrix, toMatrix);
        if (interpolator != null) transformAnimator.setInterpolator(interpolator);
        transformAnimator.setDuration(duration);
        transformAnimator.addUpdateListener(matrixUpdateListener);
        transformAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                // The caller's end callback is posted to the main thread through handler.
                if (onAnimationEnd != null) handler.post(onAnimationEnd);
            }
        });

        transformAnimator.start();
        activeAnimator = transformAnimator;
    }

    @Override
    public void cancelTapEffect() {
        if (tapEffect != null) {
            handler.post(this::stopTapEffect);
        }
    }

    @Override
    public void zoomToRect(RectF rect) {
        if (activeAnimator != null && activeAnimator.isRunning()) {
            // ignore while an animation is running
            return;
        }
        if (currentMatrix == null) {
            return;
        }

        // Visibility is tested against the content area of the whole view, not the padded
        // viewport.
        final boolean isVisible = getVisibleRect().contains(rect);

        RectF vpRect = new RectF(getViewportRect());
        final Matrix calculatedMatrix = new Matrix();
        calculatedMatrix.setRectToRect(rect, vpRect, Matrix.ScaleToFit.CENTER);

        calculatedMatrix.getValues(MATRIX_VALUES);

        float scale = MATRIX_VALUES[0];
        // Caps the zoom at maxScale. Because CENTER places rect on the viewport center, scaling
        // about that center keeps rect centered. For example, a fit scale of 30 with maxScale 24
        // gives a factor of 0.8 and a final scale of 24.
        if (scale > maxScale) {
            scale = maxScale / scale;
            calculatedMatrix.postScale(scale, scale, vpRect.centerX(), vpRect.centerY());
        }


        // A target that is already visible gets a single 500 ms zoom, with no animatorListener and
        // so no start or end callbacks.
        if (isVisible) {
            ValueAnimator animator = ValueAnimator.ofObject(new MatrixEvaluator(), new Matrix(baseMatrix), new Matrix(calculatedMatrix));
            animator.setDuration(500);
            animator.addUpdateListener(matrixUpdateListener);
            animator.start();
            activeAnimator = animator;
        }
        else {
            // Two stages follow. The first zooms out to a rect covering both the current view and
            // the target. After a 200 ms delay the second zooms into the target. animatorListener
            // is attached to both preAnimator and the set, so the listener hears both of them
            // start and end.
            final RectF expandedRect = expandVisibleRect(rect);


            Matrix expandMatrix = new Matrix();
            expandMatrix.setRectToRect(expandedRect, vpRect, Matrix.ScaleToFit.CENTER);
            // first show the visible area together with the target rect

            ValueAnimator preAnimator = ValueAnimator.ofObject(new MatrixEvaluator(), new Matrix(baseMatrix), new Matrix(expandMatrix));
            preAnimator.setDuration(400);
            preAnimator.setInterpolator(new DecelerateInterpolator());
            preAnimator.addUpdateListener(matrixUpdateListener);
            preAnimator.addListener(animatorListener);

            ValueAnimator postAnimator = ValueAnimator.ofObject(new MatrixEvaluator(), new Matrix(expandMatrix), new Matrix(calculatedMatrix));
            postAnimator.setDuration(500);
            postAnimator.addUpdateListener(matrixUpdateListener);
            postAnimator.setStartDelay(200);

            AnimatorSet animator = new AnimatorSet();

            animator.addListener(animatorListener);
            animator.playSequentially(preAnimator, postAnimator);
            animator.start();
            activeAnimator = animator;
        }
    }

    /**
     * Unions the current visible content rect with rect. For example, visible (0, 0, 500, 800) and
     * target (600, 100, 700, 200) give (0, 0, 700, 800).
     */
    public final RectF expandVisibleRect(RectF rect) {
        final RectF rs = getVisibleRect();

        rs.left = Math.min(rs.left, rect.left);
        rs.top = Math.min(rs.top, rect.top);
        rs.right = Math.max(rs.right, rect.right);
        rs.bottom = Math.max(rs.bottom, rect.bottom);
        return rs;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewRect.set(0, 0, right - left, bottom - top);

        updateBestFitMatrix();

        requestRender();
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interactive) return false;
        if (isNotReady()) return false;

        // On ACTION_DOWN the parent is told not to intercept, so the whole gesture stays with this
        // view and is not taken by scrolling containers.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
        }


        boolean rs = false;
        if (transformer != null) {
            transformer.isScaling();
            transformer.isDragging();
            // The transformer and the gesture detector both see every event, and the event counts
            // as consumed if either handles it.
            rs = transformer.onTouchEvent(event);
        }
        if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
            rs = true;
        }
        return rs;
    }

    private void playTapEffect(PointF point, int color) {
        if (tapEffect != null) {
            tapEffect.play(point, color);
        }
    }

    public void setBgColor(int color) {
        this.bgColor = color;
        requestRender();
    }

    @Override
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    @Override
    public void showTapEffect(PointF point, int color) {
        if (tapEffect != null) {
            handler.post(() -> playTapEffect(point, color));
        }
    }

    /**
     * Passing null turns off tap effects: play, stop and draw all check for null.
     */
    public void setTapEffect(TapEffect tapEffect) {
        this.tapEffect = tapEffect;
    }
}
