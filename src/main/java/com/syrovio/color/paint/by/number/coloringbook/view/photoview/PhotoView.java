/*
 * An image view that lets the user pan, pinch-zoom and fling a drawable by editing one matrix,
 * suppMatrix, which is reset to a centered fit by initBaseMatrix whenever the frame, drawable,
 * padding or scale type changes. Touches go through onTouchEvent to a ScaleDragDetector, which
 * calls back onDrag, onScale and onFling, and to a GestureDetector for taps and long presses. Each
 * change to suppMatrix goes through updateMatrix, which moves the drawable so it covers the view's
 * center, applies the matrix and posts a throttled visible-area report. Listener callbacks get
 * both view coordinates and drawable coordinates from mapPointToDrawable.
 */
package com.syrovio.color.paint.by.number.coloringbook.view.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import gesture.OnScaleDragListener;
import androidx.core.view.ViewCompat;
import gesture.PhotoViewGestureListener;
import gesture.ScaleDragDetector;

@SuppressWarnings({"unused", "SuspiciousNameCombination"})
public class PhotoView extends AppCompatImageView implements OnScaleDragListener {
    // Length in milliseconds of the snap-back zoom; it is the starting value of zoomDuration for
    // each new view.
    public static int DEFAULT_ZOOM_DURATION = 200;
    // Fit-to-view matrix built by initBaseMatrix; suppMatrix is copied from it on each refit.
    public final Matrix baseMatrix = new Matrix();
    // The matrix actually drawn: the base fit plus all user panning, zooming and fling steps,
    // post-multiplied in place.
    public final Matrix suppMatrix = new Matrix();
    // Scratch inverse of suppMatrix, overwritten on each mapPointToDrawable call.
    public final Matrix inverseMatrix = new Matrix();
    // Shared buffer for getMatrixValue, so a result must be read before the next call overwrites
    // it.
    public final float[] matrixValues = new float[9];
    // Instance returned by getDisplayRect and overwritten on each call; callers that keep it need
    // their own copy.
    public final RectF displayRect = new RectF();
    public PhotoViewGestureListener gestureListener = null;
    public DragListener dragListener = null;
    public DisplayUpdateListener displayUpdateListener;
    public Rect inset = null;
    // Reused on each display update, so listeners receive the same instance every time.
    public RectF visibleRect = new RectF();
    // Set when a display update is queued and cleared when it runs, so at most one is pending.
    public boolean updatePosted = false;
    public boolean interactionEnabled = true;
    // When true, initBaseMatrix returns at once and the current zoom and pan survive frame,
    // drawable and padding changes.
    public boolean keepPosition;
    // The three scale limits are set by initBaseMatrix and stay zero until a drawable has been
    // fitted.
    public float maxScale;
    public float midScale;
    public float minScale;
    public float scaleFactor = 2.0f;
    public int zoomDuration = DEFAULT_ZOOM_DURATION;
    public ScaleType scaleType = ScaleType.FIT_CENTER;
    public ViewMode mode = ViewMode.MODE_NORMAL;
    public Vibrator vibrator = null;
    public FlingRunnable flingRunnable;
    public GestureDetector gestureDetector;
    public ScaleDragDetector scaleDragDetector;
    // When true and a drag listener is set, drag moves go to the listener instead of panning;
    // ACTION_DOWN resets it to false.
    public boolean dragging;
    
    public PhotoView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }
    
    public PhotoView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Runs after the superclass constructor, so the gesture detectors exist before any touch
        // arrives.
        initGestures();
    }
    
    // Drops all user zoom and pan by copying the fit back into suppMatrix, then re-applies it
    // through the bounds check.
    public final void applyBaseMatrix() {
        suppMatrix.set(baseMatrix);
        updateMatrix();
    }
    
    // Shifts suppMatrix so the scaled drawable spans the view's center on both axes, and returns
    // false only when the drawable has zero width, including when there is none.
    public boolean checkAndFixBounds() {
        RectF displayRect2 = getDisplayRect();
        if (displayRect2.width() == 0.0f) {
            return false;
        }
        // The viewport is collapsed to its center point before the bounds are checked.
        RectF viewportRect = getViewportRect();
        float viewRight = viewportRect.right;
        // getViewportRect starts at the origin, so half of right and bottom is the center point.
        viewportRect.left = viewRight / 2.0f;
        viewportRect.right = viewRight / 2.0f;
        float viewBottom = viewportRect.bottom;
        viewportRect.top = viewBottom / 2.0f;
        viewportRect.bottom = viewBottom / 2.0f;
        float deltaX;
        if (displayRect2.width() <= viewportRect.width()) {
            if (displayRect2.left < viewportRect.left) {
                deltaX = viewportRect.left - displayRect2.left;
            } else if (displayRect2.right > viewportRect.right) {
                deltaX = viewportRect.right - displayRect2.right;
            } else {
                deltaX = 0.0f;
            }
        } else {
            deltaX = 0.0f;
        }
        // With the viewport now of zero size, a drawable of positive width is handled here: for a
        // view 1000 wide the center is 500, and a left edge at 600 gives deltaX = 500 - 600 =
        // -100, pulling that edge onto the center.
        if (displayRect2.width() > viewportRect.width()) {
            if (displayRect2.left > viewportRect.left) {
                deltaX = viewportRect.left - displayRect2.left;
            }
            if (displayRect2.right < viewportRect.right) {
                deltaX = viewportRect.right - displayRect2.right;
            }
        }
        float deltaY;
        if (displayRect2.height() <= viewportRect.height()) {
            deltaY = displayRect2.top < viewportRect.top ? viewportRect.top - displayRect2.top : 0.0f;
            if (displayRect2.bottom > viewportRect.bottom) {
                deltaY = viewportRect.bottom - displayRect2.bottom;
            }
        } else {
            deltaY = 0.0f;
        }
        // The vertical check works the same way: a bottom edge at 300 in a view 1000 high gives
        // deltaY = 500 - 300 = 200.
        if (displayRect2.height() > viewportRect.height()) {
            if (displayRect2.top > viewportRect.top) {
                deltaY = viewportRect.top - displayRect2.top;
            }
            if (displayRect2.bottom < viewportRect.bottom) {
                deltaY = viewportRect.bottom - displayRect2.bottom;
            }
        }
        // A translation is posted only when a shift is needed, but true is returned either way so
        // updateMatrix still applies the matrix.
        if (deltaX != 0.0f || deltaY != 0.0f) {
            suppMatrix.postTranslate(deltaX, deltaY);
        }
        return true;
    }
    
    public final boolean hasDrawable() {
        return getDrawable() != null;
    }
    
    // Fits the drawable's intrinsic size into the view minus any inset, keeping its aspect ratio
    // and centering it; for a 500 by 1000 drawable in a 1000 by 1000 view the scale is 1.0 with a
    // 250 pixel horizontal offset, giving minScale 1, midScale 2 and maxScale 8.
    public final void initBaseMatrix() {
        if (!keepPosition) {
            Drawable drawable = getDrawable();
            if (drawable != null) {
                if (baseMatrix != null) {
                    baseMatrix.reset();
                    int intrinsicWidth = drawable.getIntrinsicWidth();
                    int intrinsicHeight = drawable.getIntrinsicHeight();
                    // The fit ignores padding, so padding must not crop the drawn image either.
                    setCropToPadding(false);
                    RectF viewRect = getViewportRectWithInsets();
                    RectF matrixRect = new RectF(0.0f, 0.0f, intrinsicWidth, intrinsicHeight);
                    baseMatrix.setRectToRect(matrixRect, viewRect, Matrix.ScaleToFit.CENTER);
                    suppMatrix.set(baseMatrix);
                    // Index 0 is MSCALE_X, so minScale is the fit scale. midScale is scaleFactor
                    // times it (2x by default), and maxScale is an absolute 8.0 rather than a
                    // multiple of the fit, raised to the fit scale when that is larger.
                    minScale = getMatrixValue(suppMatrix, 0);
                    midScale = scaleFactor * minScale;
                    maxScale = Math.max(8.0f, minScale);
                    applyBaseMatrix();
                }
            }
        }
    }
    
    // Reports the part of the drawable currently on screen, in drawable coordinates, by
    // inverse-mapping the view's corners. updateMatrix only posts this while displayUpdateListener
    // is set, but it may have been cleared before the post runs.
    public final void runDisplayUpdate() {
        float scale = getMatrixValue(suppMatrix, 0);
        float[] topLeft = mapPointToDrawable(0.0f, 0.0f);
        float[] bottomRight = mapPointToDrawable(getWidth(), getHeight());
        visibleRect.set(topLeft[0], topLeft[1], bottomRight[0], bottomRight[1]);
        if (this.displayUpdateListener != null) {
            this.displayUpdateListener.onUpdate(this, scale, visibleRect, minScale, maxScale);
        }
        // Cleared last, so a matrix change made from inside the listener can queue the next
        // report.
        this.updatePosted = false;
    }
    
    // Single path for applying suppMatrix: when checkAndFixBounds returns false, as with no
    // drawable, the image matrix is left as it was and no report is queued.
    public final void updateMatrix() {
        if (checkAndFixBounds()) {
            setImageMatrix(suppMatrix);
            if (displayUpdateListener != null && !updatePosted) {
                updatePosted = true;
                // The 33 ms delay merges all matrix changes made in that window into one listener
                // call, about 30 per second at most.
                postDelayed(() -> {
                    runDisplayUpdate();
                }, 33L);
            }
        }
    }
    
    public final float getMatrixValue(Matrix matrix, int index) {
        matrix.getValues(matrixValues);
        return matrixValues[index];
    }
    
    // Uses scale X and skew Y (indices 0 and 3), so the value stays correct if the matrix ever
    // holds rotation; for plain scaling it equals MSCALE_X.
    public float getScale() {
        // For a plain scale of 2 this gives sqrt(2 * 2 + 0 * 0) = 2.
        return (float) Math.sqrt((float) Math.pow(getMatrixValue(suppMatrix, 0), 2.0) + (float) Math.pow(getMatrixValue(suppMatrix, 3), 2.0));
    }
    
    public float getMaxScale() {
        return maxScale;
    }
    
    public float getMinScale() {
        return minScale;
    }
    
    public ViewMode getMode() {
        return mode;
    }
    
    public float getScaleFactor() {
        return scaleFactor;
    }
    
    @Override
    public ScaleType getScaleType() {
        return scaleType;
    }
    
    @Override
    public void onDrag(float dx, float dy, float x, float y) {
        if (dragging && dragListener != null) {
            float[] drawablePoint = mapPointToDrawable(x, y);
            dragListener.onDragMoved(dx, dy, drawablePoint[0], drawablePoint[1], x, y);
            return;
        }
        suppMatrix.postTranslate(dx, dy);
        updateMatrix();
    }
    
    @Override
    public void onDragBegin(float x, float y) {
        // Begin and end are reported only while dragging is set with a listener attached;
        // otherwise they do nothing.
        if (dragging && dragListener != null) {
            float[] drawablePoint = mapPointToDrawable(x, y);
            dragListener.onDragBegan(drawablePoint[0], drawablePoint[1], x, y);
        }
    }
    
    @Override
    public void onDragEnd(float x, float y) {
        if (dragging && dragListener != null) {
            float[] drawablePoint = mapPointToDrawable(x, y);
            dragListener.onDragEnded(drawablePoint[0], drawablePoint[1], x, y);
        }
    }
    
    // Each fling replaces the previous runnable; the caller is expected to have cancelled any
    // running one.
    @Override
    public void onFling(float x, float y, float velocityX, float velocityY) {
        // The runnable's scroller is started before posting, so its first run already has a fling
        // in progress.
        flingRunnable = new FlingRunnable(getContext());
        flingRunnable.startFling((int) velocityX, (int) velocityY);
        post(flingRunnable);
    }
    
    @Override
    public void onScale(float scale, float focusX, float focusY, float dx, float dy) {
        // The scale is a relative factor applied on top of the current one around the focus point,
        // so callers that want an absolute scale must divide by getScale first, as
        // AnimatedScaleRunnable does.
        suppMatrix.postScale(scale, scale, focusX, focusY);
        suppMatrix.postTranslate(dx, dy);
        updateMatrix();
    }
    
    // Maps the drawable's full intrinsic bounds through suppMatrix, giving where the image lies in
    // view coordinates.
    public RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            // An empty rect makes checkAndFixBounds return false and startFling return without
            // starting.
            displayRect.set(0.0f, 0.0f, 0.0f, 0.0f);
            return displayRect;
        }
        displayRect.set(0.0f, 0.0f, (float) drawable.getIntrinsicWidth(), (float) drawable.getIntrinsicHeight());
        suppMatrix.mapRect(displayRect);
        return displayRect;
    }
    
    // Y of the drawn image's bottom edge, or -1 with no drawable; with MTRANS_Y 100, height 500
    // and MSCALE_Y 2 this is 100 + 500 * 2 = 1100.
    public float getScaledDrawableBottomToTop() {
        float bottom;
        float[] values = new float[9];
        suppMatrix.getValues(values);
        float translateY = values[Matrix.MTRANS_Y];
        Drawable drawable = getDrawable();
        if (drawable == null) {
            bottom = -1.0f;
        } else {
            bottom = translateY + (((float) drawable.getIntrinsicHeight()) * values[Matrix.MSCALE_Y]);
        }
        return bottom;
    }
    
    // Y of the drawn image's vertical center, or -1 with no drawable; the same numbers give 100 +
    // 500 * 2 / 2 = 600.
    public float getScaledDrawableCenterToTop() {
        float center;
        float[] values = new float[9];
        suppMatrix.getValues(values);
        float translateY = values[Matrix.MTRANS_Y];
        Drawable drawable = getDrawable();
        if (drawable == null) {
            center = -1.0f;
        } else {
            center = translateY + (((float) drawable.getIntrinsicHeight()) * values[Matrix.MSCALE_Y]) / 2.0f;
        }
        return center;
    }
    
    // Returns a fresh rect each call, sized to the whole view without padding, so callers may
    // change it freely.
    public RectF getViewportRect() {
        float height = (float) getHeight();
        float width = (float) getWidth();
        return new RectF((float) 0, (float) 0, width, height);
    }
    
    // Shrinks the viewport by each inset side; a 1000 by 1000 view with a 100 pixel top inset
    // gives a fit area 900 high starting at y 100. A null inset leaves the full view.
    public RectF getViewportRectWithInsets() {
        RectF viewportRect = getViewportRect();
        if (inset != null) {
            viewportRect.set(viewportRect.left + ((float) inset.left), viewportRect.top + ((float) inset.top), viewportRect.right - ((float) inset.right), viewportRect.bottom - ((float) inset.bottom));
        }
        return viewportRect;
    }
    
    public void initGestures() {
        try {
            // A failed lookup is only logged and leaves vibrator null.
            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Calls the superclass directly so the view draws through the image matrix while the
        // overridden setScaleType keeps its stored value and skips a refit.
        super.setScaleType(ScaleType.MATRIX);
        // This view is passed in as the callback target, so drag, scale and fling events from this
        // detector arrive at onDrag, onScale and onFling.
        scaleDragDetector = new ScaleDragDetector(getContext(), this);
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            public boolean onDown(MotionEvent motionEvent) {
                return false;
            }
            
            // Flings and scrolls are not taken from this detector, which only supplies long
            // presses and single taps here.
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
            
            public void onLongPress(MotionEvent motionEvent) {
                if (gestureListener != null) {
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    // Listeners get the point in drawable coordinates first and the raw view
                    // coordinates after.
                    float[] drawablePoint = mapPointToDrawable(x, y);
                    gestureListener.onLongPress(drawablePoint[0], drawablePoint[1], x, y);
                }
            }
            
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }
            
            public void onShowPress(MotionEvent motionEvent) {
            }
            
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                try {
                    if (gestureListener == null) {
                        return false;
                    }
                    float x = motionEvent.getX();
                    float y = motionEvent.getY();
                    float[] drawablePoint = mapPointToDrawable(x, y);
                    // Returns true so the tap counts as handled in onTouchEvent; an exception
                    // thrown by the listener is logged and reported as not handled.
                    gestureListener.onSingleTap(drawablePoint[0], drawablePoint[1], x, y);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        });
    }
    
    // Stops the scroller and drops the runnable; a run already posted then sees a finished
    // scroller and ends.
    public final void cancelFling() {
        if (flingRunnable != null) {
            flingRunnable.cancelFling();
            this.flingRunnable = null;
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Returning false leaves the events to other views, so a disabled or empty view takes no
        // part in the gesture.
        if (!interactionEnabled) {
            return false;
        }
        if (!hasDrawable()) {
            return false;
        }
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a scrolling parent from taking over the gesture once a finger lands on
                    // the image.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                // A new touch stops any running fling so the image doesn't move under the finger.
                cancelFling();
                dragging = false;
                break;
            default:
                break;
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            if (dragging && gestureListener != null) {
                mapPointToDrawable(motionEvent.getX(), motionEvent.getY());
                gestureListener.onUp(motionEvent.getX(), motionEvent.getY());
            }
            // On release, a zoom beyond either limit is animated back to that limit around the
            // view's center over zoomDuration; within the limits nothing is posted.
            if (getScale() < minScale) {
                RectF viewportRect = getViewportRect();
                if (viewportRect != null) {
                    post(new AnimatedScaleRunnable(getScale(), minScale, viewportRect.centerX(), viewportRect.centerY()));
                }
            } else if (getScale() > maxScale) {
                RectF viewportRect = getViewportRect();
                if (viewportRect != null) {
                    post(new AnimatedScaleRunnable(getScale(), maxScale, viewportRect.centerX(), viewportRect.centerY()));
                }
            }
        }
        // Both detectors see every event, and the event counts as handled if either one consumes
        // it.
        boolean handled = scaleDragDetector.handleTouch(motionEvent);
        if (gestureDetector != null && gestureDetector.onTouchEvent(motionEvent)) {
            handled = true;
        }
        return handled;
    }
    
    // Turns a view point into drawable coordinates by removing padding and applying the inverse of
    // suppMatrix; with scale 2 and translation (100, 0), touch (300, 50) maps to (100, 25). If
    // suppMatrix can't be inverted, inverseMatrix keeps its previous value.
    public float[] mapPointToDrawable(float x, float y) {
        x -= getPaddingLeft();
        y -= getPaddingTop();
        suppMatrix.invert(inverseMatrix);
        float[] result = new float[2];
        result[0] = x;
        result[1] = y;
        inverseMatrix.mapPoints(result);
        return result;
    }
    
    @Override
    public boolean setFrame(int left, int top, int right, int bottom) {
        // The superclass returns true only when the frame changed, so a layout pass with the same
        // bounds keeps the current zoom.
        boolean frame = super.setFrame(left, top, right, bottom);
        if (frame) {
            initBaseMatrix();
        }
        return frame;
    }
    
    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        // Each way of setting the image refits it, which clears any zoom and pan unless
        // keepPosition is set.
        super.setImageDrawable(drawable);
        initBaseMatrix();
    }
    
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        initBaseMatrix();
    }
    
    @Override
    public void setImageURI(@Nullable Uri uri) {
        super.setImageURI(uri);
        initBaseMatrix();
    }
    
    public void setDisplayUpdateListener(DisplayUpdateListener displayUpdateListener) {
        this.displayUpdateListener = displayUpdateListener;
    }
    
    public void setInset(Rect rect) {
        // Takes effect at the next refit; setting it alone does not move the image.
        inset = rect;
    }
    
    public void setInteraction(boolean enabled) {
        interactionEnabled = enabled;
    }
    
    public void setKeepPosition(boolean keep) {
        keepPosition = keep;
    }
    
    public void setMode(ViewMode viewMode) {
        mode = viewMode;
    }
    
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // The refit runs only when some side of the padding actually changes, so repeated
        // identical calls keep the user's zoom.
        if (!(left == getPaddingLeft() && right == getPaddingRight() && top == getPaddingTop() && bottom == getPaddingBottom())) {
            super.setPadding(left, top, right, bottom);
            initBaseMatrix();
        }
    }
    
    public void setPhotoViewDragListener(PhotoView.DragListener dragListener) {
        this.dragListener = dragListener;
    }
    
    public void setPhotoViewGestureListener(PhotoViewGestureListener listener) {
        gestureListener = listener;
    }
    
    public void setScaleFactor(float factor) {
        // Only read by initBaseMatrix, so a new factor changes midScale at the next refit.
        scaleFactor = factor;
    }
    
    @Override
    public void setScaleType(ScaleType scaleType) {
        // The stored value is what getScaleType reports; the fit uses ScaleToFit.CENTER either
        // way, and the superclass stays in MATRIX mode.
        this.scaleType = scaleType;
        initBaseMatrix();
    }
    
    public enum ViewMode {
        MODE_NORMAL,
        MODE_DRAW
        
    }
    
    // Animates a fling by running an OverScroller and translating suppMatrix by each frame's
    // change in scroll position.
    public class FlingRunnable implements Runnable {
        public float lastX;
        public float lastY;
        /**
         * Fields are written by startFling and read by run, so startFling must come first.
         */
        public final OverScroller scroller;
        
        public FlingRunnable(Context context) {
            scroller = new OverScroller(context);
        }
        
        public void cancelFling() {
            scroller.forceFinished(true);
        }
        
        public void startFling(int velocityX, int velocityY) {
            int minX;
            int maxX;
            int minY;
            int maxY;
            RectF displayRect = PhotoView.this.getDisplayRect();
            RectF viewportRect = PhotoView.this.getViewportRect();
            if (displayRect.width() == 0.0f) {
                return;
            }
            int startX = Math.round(displayRect.left);
            int startY = Math.round(displayRect.top);
            // An axis is free only when the drawable is larger than the view on it; otherwise min
            // and max both equal the start and that axis can't move.
            if (displayRect.width() > viewportRect.width()) {
                minX = Integer.MIN_VALUE;
                maxX = Integer.MAX_VALUE;
            } else {
                minX = startX;
                maxX = minX;
            }
            if (displayRect.height() > viewportRect.height()) {
                minY = Integer.MIN_VALUE;
                maxY = Integer.MAX_VALUE;
            } else {
                minY = startY;
                maxY = minY;
            }
            // The scroller runs against the gesture direction.
            int scrollVelocityX = velocityX * -1;
            int scrollVelocityY = velocityY * -1;
            lastX = startX;
            lastY = startY;
            // When both axes are locked, start equals max on both and no fling starts; a free axis
            // has max at Integer.MAX_VALUE, which never equals the start.
            if (startX != maxX || startY != maxY) {
                scroller.fling(startX, startY, scrollVelocityX, scrollVelocityY, minX, maxX, minY, maxY, 0, 0);
            }
        }
        
        @Override
        public void run() {
            // A scroller that was never started or was force-finished ends the loop here.
            if (scroller.isFinished()) {
                return;
            }
            if (scroller.computeScrollOffset()) {
                int currX = scroller.getCurrX();
                int currY = scroller.getCurrY();
                // Applies only the step since the last frame, because the matrix already holds
                // earlier steps; bounds correction in updateMatrix can still clamp each step.
                suppMatrix.postTranslate(currX - lastX, currY - lastY);
                updateMatrix();
                lastX = currX;
                lastY = currY;
                // Re-posts itself each animation frame until the scroller reports that the fling
                // is over.
                ViewCompat.postOnAnimation(PhotoView.this, this);
            }
        }
    }
    
    // Animates the zoom from startScale to targetScale around a fixed focal point, optionally
    // adding a pan of deltaX and deltaY spread over the same easing.
    public class AnimatedScaleRunnable implements Runnable {
        public final float focalX;
        public final float focalY;
        public final long startTime;
        public final float startScale;
        public final float targetScale;
        /**
         * The pan totals start at zero, giving a pure zoom unless a caller sets them before the
         * first run.
         */
        public float deltaX;
        public float deltaY;
        public float lastDeltaX;
        public float lastDeltaY;
        public Interpolator interpolator = new AccelerateDecelerateInterpolator();
        
        public AnimatedScaleRunnable(float scale, float targetScale, float focalX, float focalY) {
            this.focalX = focalX;
            this.focalY = focalY;
            startTime = System.currentTimeMillis();
            startScale = scale;
            this.targetScale = targetScale;
        }
        
        public final float interpolateProgress() {
            // Elapsed time over zoomDuration, capped at 1 so the final frame lands exactly on the
            // target.
            float progress = Math.min(1.0f, (System.currentTimeMillis() - startTime) * 1.0f / zoomDuration);
            return interpolator.getInterpolation(progress);
        }
        
        @Override
        public void run() {
            float interpolateProgress = interpolateProgress();
            // The wanted absolute scale is divided by the current one because onScale multiplies;
            // from 10 toward 8 at progress 0.5 the goal is 9, and at a current 9.5 the factor is 9
            // / 9.5, about 0.947.
            float scale = (startScale + (targetScale - startScale) * interpolateProgress) / PhotoView.this.getScale();
            // Only the part of the pan not yet applied is sent, since earlier frames already moved
            // the matrix by lastDeltaX and lastDeltaY.
            float dx = (interpolateProgress * deltaX) - lastDeltaX;
            float dy = (interpolateProgress * deltaY) - lastDeltaY;
            lastDeltaX = deltaX * interpolateProgress;
            lastDeltaY = deltaY * interpolateProgress;
            PhotoView.this.onScale(scale, focalX, focalY, dx, dy);
            // Stops re-posting once progress reaches 1, after the frame that applied the target
            // scale.
            if (interpolateProgress < 1.0f) {
                ViewCompat.postOnAnimation(PhotoView.this, this);
            }
        }
    }
    
    // Receives drag events while dragging is set; each method gets the drawable point first, then
    // the view point.
    public interface DragListener {
        void onDragMoved(float dx, float dy, float drawableX, float drawableY, float x, float y);
        
        void onDragEnded(float drawableX, float drawableY, float x, float y);
        
        void onDragBegan(float drawableX, float drawableY, float x, float y);
    }
    
    // Gets the current MSCALE_X scale, the visible area in drawable coordinates and the scale
    // limits, at most once per 33 ms.
    public interface DisplayUpdateListener {
        void onUpdate(PhotoView view, float scale, RectF visibleRect, float minScale, float maxScale);
    }
        
}
