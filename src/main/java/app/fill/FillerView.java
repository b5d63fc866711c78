/*
 * Runs a paint-by-number game over an SVG artwork, with its game logic on its own HandlerThread.
 * The constructor scales the artwork into a working view box, builds fill areas and colour groups
 * from it, and restores previously filled areas by name. Touch, matrix and replay requests arrive
 * from the surface and the UI and are hopped onto the filler thread through runOnFiller or
 * postFiller. There fillAt marks an area filled and drives a ValueAnimator that carves a growing
 * hole in the area's overlay. draw() reads the shared paths and lists under this object's monitor,
 * while every listener callback is delivered on the main looper through runOnMain. Saves come from
 * an idle timer, onPause, scheduleSave and completion; replay mode redraws filledAreas one per
 * frame in fill order.
 */
package app.fill;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import svg.PathGroup;
import svg.SvgDocument;

import debug.Tracer;

import com.syrovio.color.paint.by.number.coloringbook.filler.filler.FillerException;
import com.syrovio.color.paint.by.number.coloringbook.filler.surface.ColorSurface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class FillerView extends FillerBase implements ColorSurface.ContentListener {
    /**
     * Bound to the main looper; runOnMain posts here, so listener callbacks run in the order they
     * were posted.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Areas drawn in replay mode. prepareReplay creates the list and addReplayArea grows it under
     * the lock. It stays null until a replay starts, which resumeReplay uses to choose between
     * starting fresh and continuing.
     */
    public ArrayList<FillArea> replayAreas;
    /**
     * Paints hintPath, the merged number glyphs of unfilled areas.
     */
    public final Paint numberPaint;
    /*********
     * control parameters
     **********/
    public FillerListener listener = new FillerListenerAdapter();
    /**
     * Remaining uncovered part of the area being filled. It is set in fillAt, replaced each frame
     * by fillUpdateListener and cleared by fillEndListener.
     */
    public FillAnimation fillAnimation;
    /**
     * Swapped as a whole under the lock by rebuildHintPath, so draw never sees a half-built path.
     */
    public Path hintPath;
    public final HintLayer hintLayer;
    /**
     * When true, rebuildHintPath adds visible numbers whatever their on-screen height; set from
     * onMatrixChanged.
     */
    public boolean forceHints;
    /**
     * Latest surface matrix, copied on every onMatrixChanged; fillAt maps an area's canvas box
     * through it to get screen coordinates.
     */
    public final Matrix lastMatrix = new Matrix();
    /**
     * Null until attachZoomable and again after doDestroy, so every use is guarded.
     */
    public Zoomable view;
    /********
     * Area data
     ********/
    public ArrayList<FillArea> areas;
    public HashMap<String, FillArea> areasByName;
    public ArrayList<ColorGroup> groups;
    /**
     * Keyed by ColorGroup.key and looked up with FillArea.groupKey.
     */
    public SparseArray<ColorGroup> groupsByNumber;
    // 當前選中的分組
    public ColorGroup currentGroup;
    /**
     * Last group passed to selectGroup, even null. Unlike currentGroup it is not cleared when a
     * group finishes, so selectNextGroup can search outward from the finished group.
     */
    public ColorGroup selectedGroup;
    // 上次提示的區域
    public FillArea lastArea;
    // 已填充的區域
    public final ArrayList<FillArea> filledAreas;
    /**
     * Each group with at least one filled area, held once; draw paints each group's filledPath in
     * its colour.
     */
    public final ArrayList<ColorGroup> coloredGroups;
    /**
     * MSCALE_X of the fit matrix from onFitMatrix; touch radius, number size and the zoomed flag
     * are measured against it.
     */
    public float bestFitScale = 1;
    // 1: 1 view pixel = 1 canvasPixel, <1: 1 vp = more than 1 cp, 1>: more one vp = 1 cp
    public float zoom = 0.1f;
    /**
     * Until the first applyMatrix this is empty, and an empty RectF contains nothing, so
     * rebuildHintPath adds no numbers before then.
     */
    public RectF visibleRect = new RectF();
    /**
     * Screen-space region of the last fill, returned by getDirtyRect; cleared on any matrix change
     * and when the fill animation ends.
     */
    public Rect dirtyRect;
    /********
     * Painters
     ********/
    public final Paint fillPaint, outlinePaint;
    /**
     * viewPath is the view box rectangle painted white first in every draw; outlinePath is drawn
     * last on top of the fills.
     */
    public Path outlinePath, borderPath, viewPath;
    /**
     * Working coordinate space for all paths and the size of the save bitmap.
     */
    public final Rect scaledViewBox;
    public HandlerThread fillerThread;
    /**
     * Becomes null in doDestroy, which turns runOnFiller and postFiller into no-ops.
     */
    public Handler fillerHandler;
    /**
     * Width ratio of the working box to the artwork; a 3000-wide artwork shrinks to 750, giving
     * 0.25.
     */
    public final float scale;
    /********
     * Metrics
     ********/
    public final float scaledDensity, density;
    public boolean suspended = false;
    public ValueAnimator fillAnimator;
    public FillMode mode = FillMode.game;
    public boolean tracing = false;
    /**
     * Raised on each fill and on clearFilled; doSave returns early while savedCounter has caught
     * up with it, so unchanged state is not saved twice.
     */
    public int fillCounter = 0;
    public int savedCounter = 0;
    public final Metrics metrics = new Metrics();
    public final SvgDocument artwork;
    public final SvgDocument numberArtwork;
    /**
     * Maps the artwork viewBox onto scaledViewBox; loadAreas and loadOutline transform paths with
     * it.
     */
    public final Matrix scaleMatrix = new Matrix();
    /**
     * Kept as one instance so resetIdleTimer can remove an earlier posting before reposting.
     */
    public final Runnable saveTask = () -> doSave();
    /**
     * When true, finishing a group selects the next unfinished one after 400 ms.
     */
    public boolean autoAdvance = true;
    /********
     * debug
     ********/
    public final Tracer tracer = new Tracer("Filler", "draw");
    /**
     * Each frame copies the current remainder and subtracts a circle of the animated radius around
     * the tap point. The group fill beneath already includes the area, so the shrinking overlay,
     * drawn with the hint layer's paint, reveals the colour from the tap outward.
     */
    public final ValueAnimator.AnimatorUpdateListener fillUpdateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The end listener may already have cleared the animation when a late frame arrives.
            if (fillAnimation == null)
                return;
            float radius = (Float) animation.getAnimatedValue();

            // Works on a copy so the Path that draw may be reading is never modified; only the
            // reference swap is locked.
            Path fillPath = new Path(fillAnimation.path);
            Path modifyPath = new Path();
            modifyPath.addCircle(fillAnimation.origin.x, fillAnimation.origin.y, radius, Path.Direction.CCW);
            fillPath.op(modifyPath, Path.Op.DIFFERENCE);
            synchronized (FillerView.this) {
                fillAnimation.path = fillPath;

            }
            invalidateView();
        }
    };
    public final Animator.AnimatorListener fillEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // Locks the FillerView, as draw() does, so a concurrent draw sees the animation either
            // still set or cleared.
            synchronized (FillerView.this) {
                // getDirtyRect returns null from here on, until the next fill sets it again.
                dirtyRect = null;
                fillAnimation = null;
            }
            invalidateView();
        }
    };
    /**
     * Gates checkLongPress, so long presses do nothing when false.
     */
    public boolean longPressEnabled = true;
    /**
     * Created on the first renderSaveBitmap and redrawn in place by every later save; the same
     * object is handed to onSaved each time.
     */
    public Bitmap saveBitmap = null;
    public Canvas saveCanvas = null;
    /**
     * Coalesces matrix updates: while true, onMatrixChanged only records the matrix, and
     * applyMatrix clears it.
     */
    public boolean matrixUpdatePending;
    public boolean replaying = false;
    /**
     * Position in filledAreas of the next area playNext will add; it survives pauses so
     * resumeReplay continues.
     */
    public int replayIndex = 0;
    public boolean savePending = false;
    /**
     * scheduleSave ignores calls while a save is pending, so the id reported is the one from the
     * call that scheduled it.
     */
    public int saveId = 0;

    public FillerView(Context context, SvgDocument artwork, SvgDocument numbers, ArrayList<String> filledNames, Rect scaledViewBox) throws FillerException {
        this.artwork = artwork;
        this.numberArtwork = numbers;

        // Without a given box the artwork's own viewBox is halved until under 1500 wide.
        if (scaledViewBox == null) {
            this.scaledViewBox = shrinkViewBox(artwork.viewBox);
        } else {
            this.scaledViewBox = scaledViewBox;
        }

        this.scale = 1f * this.scaledViewBox.width() / artwork.viewBox.width();
        // CENTER keeps the aspect ratio; shrinkViewBox halves both right and bottom, so the ratio
        // is unchanged.
        this.scaleMatrix.setRectToRect(new RectF(artwork.viewBox), new RectF(this.scaledViewBox),
                Matrix.ScaleToFit.CENTER);

        setBounds(this.scaledViewBox);

        // Started before loading so it can be quit if loading fails; doDestroy quits it otherwise.
        fillerThread = new HandlerThread("filler-thread");
        fillerThread.start();
        fillerHandler = new Handler(fillerThread.getLooper());

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        density = dm.density;
        scaledDensity = dm.scaledDensity;
        viewPath = new Path();
        viewPath.addRect(new RectF(this.scaledViewBox), Path.Direction.CCW);
        fillPaint = new Paint();
        fillPaint.setColor(Color.BLACK);
        outlinePaint = new Paint();
        outlinePaint.setColor(Color.BLACK);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setDither(true);
        outlinePaint.setFilterBitmap(true);
        outlinePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        numberPaint = new Paint();
        numberPaint.setColor(Color.BLACK);
        numberPaint.setAntiAlias(true);

        // loadOutline and loadAreas must run after scale and scaleMatrix are set, because both
        // transform paths with them; loadAreas may throw and abort construction, and then the
        // filler thread is quit.
        try {
            loadOutline();
            loadAreas();
        } catch (FillerException e) {
            fillerThread.quit();
            throw e;
        }

        // visibleRect is still empty here, so this yields an empty path; real numbers appear after
        // the first applyMatrix.
        rebuildHintPath();

        // 初始化填充区域列表和颜色组列表
        this.filledAreas = new ArrayList<FillArea>();
        this.coloredGroups = new ArrayList<ColorGroup>();

        // 如果有已填充的区域名称列表，则根据名称恢复填充区域
        if (filledNames != null && filledNames.size() > 0) {
            for (String name : filledNames) {
                FillArea area = this.areasByName.get(name);
                if (area != null) {
                    // 标记区域为已填充
                    area.setFilled(true);
                    this.filledAreas.add(area);
                    // 将区域添加到对应的颜色组中
                    ColorGroup group = this.groupsByNumber.get(area.groupKey);
                    if (group != null) group.markFilled(area);
                    // 如果颜色组不在已填充颜色组列表中，则添加进去
                    if (!this.coloredGroups.contains(group)) {
                        this.coloredGroups.add(group);
                    }
                }
            }
        }
        this.hintLayer = new HintLayer(16);
    }

    /********
     * filling logic
     ********/
    private void animateRegion(@NonNull RectF rect, long duration, Interpolator interpolator, Runnable onCompleteRunnable) {
        if (this.view != null) this.view.animateTo(rect, duration, interpolator, onCompleteRunnable);
    }

    /**
     * Runs on the filler thread and reposts itself every 16 ms (1000 / 60 in integer division),
     * adding one area per step. For example, 120 areas take about 1.9 s. Clearing replaying makes
     * a pending call return without work.
     */
    public final void playNext() {
        if (this.replaying) {
            if (this.replayIndex >= this.filledAreas.size()) {
                this.replaying = false;
                this.onReplayFinished();
                return;
            }

            FillArea area = this.filledAreas.get(this.replayIndex);
            this.addReplayArea(this.replayIndex, area);
            this.replayIndex++;
            this.invalidateView();

            if (this.fillerHandler != null)
                this.fillerHandler.postDelayed(() -> this.playNext(), 1000 / 60);
        }
    }

    /**
     * Only right and bottom are halved, so for a box at the origin the width halves each pass.
     * Example: 3000 → 1500 → 750; a width of exactly 1500 is halved too.
     */
    public final Rect shrinkViewBox(Rect box) {
        Rect outRect = new Rect();
        outRect.set(box);

        while (outRect.width() >= 1500) {
            outRect.right /= 2;
            outRect.bottom /= 2;
        }
        return outRect;
    }

    /**
     * Scans circularly from the selected group's index and takes the unfinished group with the
     * smallest index distance, the start itself having distance 0. Ties go to the forward one,
     * which is visited first. Example with 5 groups, start 3, groups 3 and 4 done: distances 0→3,
     * 1→2, 2→1, so group 2 wins. If all are done, selectGroup receives null.
     */
    public final void selectNextGroup() {
        int index = this.selectedGroup == null ? 0 : this.groups.indexOf(this.selectedGroup);
        if (index < 0) index = 0;

        ColorGroup next = null;
        int step = this.groups.size();
        for (int i = 0; i < this.groups.size(); i++) {
            int nextIndex = (index + i) % this.groups.size();
            ColorGroup group = this.groups.get(nextIndex);
            int diff = Math.abs(index - nextIndex);
            if (group.isDone()) continue;
            if (diff >= step) continue;

            step = diff;
            next = group;
        }
        this.selectGroup(next);
    }

    /**
     * Runs on the filler thread. Number size is 7.1 sp in pixels divided by bestFitScale; with
     * scaledDensity 3 and best fit 0.5 that is 42.6 units, so numbers show at 7.1 sp at best fit.
     * Areas are updated under the lock shared with draw.
     */
    public final void onBestFitLoaded() {
        float pixelPerSp = this.scaledDensity;

        float px = metrics.textSizeSp * pixelPerSp / this.bestFitScale;
        synchronized (this) {
            for (FillArea area : this.areas) {
                area.updateNumberSize(px);
            }
        }
        float minDim = this.density * 3 / this.bestFitScale;
        this.hintLayer.setMinSize(minDim);
        this.rebuildHintPath();
    }

    /**
     * Nulling the handler first makes later async calls no-ops. quitSafely still runs messages
     * already due but drops delayed ones such as the idle save.
     */
    public void doDestroy() {
        if (this.view != null) {
            this.view.setInteractive(false);
        }

        this.view = null;
        this.fillerHandler = null;
        this.saveBitmap = null;
        this.saveCanvas = null;

        if (this.fillerThread != null) {
            this.fillerThread.quitSafely();
            this.fillerThread = null;
        }
    }

    /**
     * The snapshot is built on the calling thread and only delivery hops to the main thread.
     */
    public final void notifyGroups() {
        ArrayList<GroupInfo> groupInfos = this.buildGroupInfos();
        float progress = this.getProgress();
        this.runOnMain(() -> this.notifyGroupsChanged(groupInfos, progress));
    }

    /**
     * Runs on the filler thread. It hit-tests a circle of touch radius around the canvas point,
     * then fills the chosen area with an expanding-hole animation; screenPoint holds screen coordinates
     * used for the dirty rectangle and the tap effect.
     */
    public final void fillAt(@NonNull PointF origin, PointF screenPoint) {
        // Touch radius in canvas units, shared by the hit circle and findArea.
        float distance = this.getTouchRadius();

        Path touchCircle = new Path();
        touchCircle.addCircle(origin.x, origin.y, distance, Path.Direction.CCW);
        touchCircle.close();

        // Order matters: no group, then finished group, then a miss are each reported separately
        // and end the tap.
        if (this.currentGroup == null) {
            this.runOnMain(() -> this.notifyNoNumberSelectedTap());
            return;
        }

        if (this.currentGroup.isDone()) {
            this.runOnMain(() -> this.notifyCurrentNumberDone());
            return;
        }

        FillArea area = this.currentGroup.findArea(origin, touchCircle, distance);
        if (area == null) {
            this.runOnMain(() -> this.notifyMissed());
            this.invalidateView();
            return;
        }
        // Stops the view's own animation and ends any running fill, so only one fill animation
        // exists at a time.
        if (this.view != null) this.view.cancelAnimation();
        this.stopFillAnimation();
        try {
            Thread.sleep(20); // 确保填充动画开始前，之前的动画已经完全停止
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Final circle radius: the farthest point of the area from the tap, so at the end the
        // circle covers the whole area.
        float length = area.getMaxDistance(origin);

        Tracer tracer = new Tracer("Filler", "fill");
        // Counter, filled lists and the new animation change together under the lock, so a draw
        // never sees the area filled without its overlay.
        synchronized (this) {
            this.fillCounter++;
            this.addFilledArea(this.currentGroup, area);
            tracer.mark("setDone");
            this.fillAnimation = new FillAnimation(new Path(area.path), area, origin);
            tracer.mark("updateHint");
            tracer.finish();

            // Started on the filler thread, which has a looper, so the update and end callbacks
            // run there.
            this.fillAnimator = ValueAnimator.ofFloat(0, length);
            this.fillAnimator.addUpdateListener(this.fillUpdateListener);
            this.fillAnimator.addListener(this.fillEndListener);
            this.fillAnimator.setInterpolator(new AccelerateInterpolator());

            long scaledDuration = this.computeFillDuration(length);
            this.fillAnimator.setDuration(scaledDuration)
                    .start();

            // Union of the area's screen box and a 30 dp square centred on the tap; the negative
            // inset grows the point by 15 dp each side, for example 30 px at density 2.
            RectF changeRect = area.getBox();
            this.lastMatrix.mapRect(changeRect);
            RectF dotRect = new RectF(screenPoint.x, screenPoint.y, screenPoint.x, screenPoint.y);
            float expand = -30 * this.density / 2;
            dotRect.inset(expand, expand);
            changeRect.union(dotRect);
            Rect dirtyRect = new Rect();
            changeRect.round(dirtyRect);
            this.dirtyRect = dirtyRect;
        }
        if (this.view != null) this.view.showTapEffect(screenPoint, area.color);

        this.invalidateView();
        // Read after addFilledArea, so the counts include this fill.
        float progress = this.currentGroup.getProgress();

        // Captured into locals because currentGroup may be set to null just below, before the
        // posted lambdas run.
        ColorGroup currentGroup = this.currentGroup;
        int number = currentGroup.number;
        int filled = currentGroup.getFilledCount();

        float totalProgress = this.getProgress();

        this.runOnMain(() -> this.notifyProgress(number, filled, progress, totalProgress));
        this.runOnMain(() -> this.listener.onFilled());

        // A finished group is deselected so further taps report that no number is selected. The
        // last area disables interaction and saves at once; otherwise auto-advance searches from
        // selectedGroup, which still points at the finished group.
        if (this.currentGroup.isDone()) {
            this.currentGroup = null;
            this.runOnMain(() -> this.notifyGroupDone(number));

            if (this.allAreasFilled()) {
                if (this.view != null) this.view.setInteractive(false);
                this.runOnMain(() -> this.notifyComplete());
                this.doSave();
            } else {
                if (this.autoAdvance) {
                    this.fillerHandler.postDelayed(() -> this.selectNextGroup(), 400);
                }
            }
        }

        // Each fill pushes the idle save five seconds later.
        this.resetIdleTimer();
    }

    @Override
    public void onScaleEnd() {
        this.outlinePaint.setAntiAlias(true);
        this.invalidateView();
    }

    /**
     * Picks the current group's next unfilled area, notifies, and zooms the view to it. Asking
     * again for the same area gives a duplicate notice but still zooms.
     */
    public final void updateHint() {
        if (this.currentGroup == null) {
            this.runOnMain(() -> this.notifyNoNumberSelected());
            return;
        }

        if (this.currentGroup.isDone()) {
            this.runOnMain(() -> this.notifyCurrentNumberAllDone());
            return;
        }

        FillArea current = this.currentGroup.nextUnfilled();
        if (current == null) {
            this.runOnMain(() -> this.notifyUnexpected());
            return;
        }
        int number = current.getNumber();

        if (current == this.lastArea) {
            this.runOnMain(() -> this.notifyDuplicate());
        } else {
            this.runOnMain(() -> this.notifyHint(number));
        }

        RectF bound = current.getHintRect();
        if (this.view != null) this.view.zoomToRect(bound);

        this.lastArea = current;
    }

    @Override
    public void onDragBegin() {
        this.outlinePaint.setAntiAlias(true);
        this.invalidateView();
    }

    /**
     * Scores every unfilled area against the touch circle; the highest score above zero wins and
     * ties keep the earlier area. The winner's group is selected unless it is already current.
     */
    public final void checkLongPress(PointF point) {
        if (!longPressEnabled) return;
        Tracer tracer = new Tracer("Filler", "checkLongPress");
        float distance = this.getTouchRadius();
        Path path = new Path();
        path.addCircle(point.x, point.y, distance, Path.Direction.CCW);
        path.close();
        float max = 0;
        FillArea maxArea = null;
        for (FillArea area : this.areas) {
            if (area.isFilled()) continue;
            float score = area.hitScore(point, path, distance);
            if (score > max) {
                max = score;
                maxArea = area;
            }
        }

        tracer.mark("search");

        if (maxArea != null) {
            ColorGroup group = this.groupsByNumber.get(maxArea.groupKey);
            if (group != null && group != this.currentGroup) {
                this.selectGroup(group);
                tracer.mark("update");
                this.runOnMain(() -> this.notifyGroupPicked());
            }
        }
        tracer.finish();
    }

    /**
     * Runs on the filler thread about 16 ms after onMatrixChanged. The caller's RectF is stored
     * and widened in place by 100 × zoom per side. The zoomed flag is set above 1.2 × best fit,
     * for example beyond 0.6 when best fit is 0.5.
     */
    public final void applyMatrix(Matrix matrix, RectF visibleRect) {
        this.matrixUpdatePending = false;

        float[] values = new float[9];
        matrix.getValues(values);

        this.zoom = values[Matrix.MSCALE_X];
        this.visibleRect = visibleRect;
        visibleRect.inset(-100 * this.zoom, -100 * this.zoom);
        this.rebuildHintPath();
        this.invalidateView();

        boolean zoomed = this.zoom > this.bestFitScale * 1.2f;
        this.runOnMain(() -> this.notifyZoomChanged(zoomed));
    }

    /**
     * Layer order: white box, hint layer, numbers, group fills, the fill overlay, replay fills,
     * then the outline on top. All of it is under the lock that guards the filler thread's swaps
     * and list changes.
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        if (tracing) this.tracer.start();
        synchronized (this) {
            this.fillPaint.setColor(Color.WHITE);
            canvas.drawPath(this.viewPath, this.fillPaint);

            // 游戏模式才画
            if (this.isGameMode()) {
                this.hintLayer.draw(canvas);
                if (tracing) this.tracer.mark("hint");

                if (this.hintPath != null) {
                    canvas.drawPath(this.hintPath, this.numberPaint);
                    if (tracing) this.tracer.mark("number");
                }
                for (ColorGroup group : this.coloredGroups) {
                    this.fillPaint.setColor(group.color);
                    canvas.drawPath(group.filledPath, this.fillPaint);
                    if (tracing) this.tracer.mark("colored");
                }
                // Read once so the check and the draw use the same animation.
                FillAnimation anim = this.fillAnimation;
                if (anim != null) {
                    canvas.drawPath(anim.path, this.hintLayer.getPaint());
                    if (tracing) this.tracer.mark("animation");
                }
            }


            if (this.isReplayMode() && this.replayAreas != null) {
                for (FillArea area : this.replayAreas) {
                    this.fillPaint.setColor(area.color);
                    canvas.drawPath(area.path, this.fillPaint);
                }
                if (tracing) this.tracer.mark("colored");
            }

            if (this.outlinePaint != null) {
                canvas.drawPath(this.outlinePath, this.outlinePaint);
                if (tracing) this.tracer.mark("outline");
            }
        }
        if (tracing) this.tracer.finish();
    }

    /**
     * Only pauses; the next scheduled playNext sees replaying false and stops, and replayIndex is
     * kept for resumeReplay.
     */
    public final void stopReplay() {
        if (!this.isReplayMode()) return;
        if (!this.replaying) return;
        this.replaying = false;
        this.onReplayPaused();
    }

    /**
     * Switches to replay mode and disables interaction even if a replay is already running. A new
     * start gets a fresh replayAreas list and begins at index 0.
     */
    public final void startReplay() {
        this.mode = FillMode.replay;
        if (this.view != null) this.view.setInteractive(false);

        if (this.replaying) return;

        this.replaying = this.prepareReplay();
        if (this.replaying) {
            this.replayIndex = 0;
            this.onReplayPrepared();
            this.playNext();
        }
    }

    /**
     * Called on the surface's side for each change. lastMatrix is always updated, but only the
     * first change in a 16 ms window schedules applyMatrix, with the matrix, rect and forceHints
     * of that call.
     */
    @Override
    public void onMatrixChanged(Matrix matrix, RectF visibleRect, boolean forceHints) {
        this.dirtyRect = null;
        this.lastMatrix.set(matrix);
        if (this.matrixUpdatePending) return;
        this.forceHints = forceHints;
        this.matrixUpdatePending = true;
        this.postFiller(() -> this.applyMatrixChange(matrix, visibleRect), 1000 / 60);
    }

    /**
     * Resets areas and groups under the lock; the counter bump marks the state unsaved so the next
     * doSave stores the empty picture. currentGroup is left as it is.
     */
    public void clearFilled() {
        synchronized (this) {
            // 将已填充的区域重置为未填充状态
            for (FillArea area : this.filledAreas) {
                area.setFilled(false);
            }
            // 清空已填充的区域列表
            this.filledAreas.clear();
            // 清空颜色组填充状态
            for (ColorGroup group : this.coloredGroups) {
                group.reset();
            }
            this.coloredGroups.clear();

            // 增加填充计数器
            this.fillCounter++;
        }
        this.invalidateView();
    }

    public void addReplayArea(int index, FillArea area) {
        // draw iterates replayAreas under the same lock.
        synchronized (this) {
            this.replayAreas.add(area);
        }
    }

    /**
     * Before any replay was prepared it starts from scratch; otherwise it continues from
     * replayIndex.
     */
    public final void resumeReplay() {
        if (!this.isReplayMode()) return;
        if (this.replaying) return;
        if (this.replayAreas == null) {
            this.startReplayAsync();
            return;
        }
        this.replaying = true;
        this.playNext();
        this.onReplayStarted();
    }

    /**
     * bestFitScale is set on the calling thread, while the number resize and hint rebuild run on
     * the filler thread.
     */
    @Override
    public void onFitMatrix(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        this.bestFitScale = values[Matrix.MSCALE_X];
        this.runOnFiller(() -> this.onBestFitLoaded());
    }

    /**
     * Runs on the filler thread. Skipped when nothing changed since the last save. A render
     * failure is reported, yet onSaved is still sent with whatever saveBitmap holds.
     */
    public final void doSave() {
        this.savePending = false;
        int myId = this.saveId;
        if (this.savedCounter >= this.fillCounter) return;

        float progress = this.getProgress();
        Tracer tracer = new Tracer("Filler", "doSave");

        // Names are snapshotted here so the main-thread callback gets a list the filler thread no
        // longer changes.
        ArrayList<String> names = new ArrayList<>();
        for (FillArea area : this.filledAreas) {
            names.add(area.name);
        }

        tracer.mark("prepare");
        try {
            this.renderSaveBitmap();
        } catch (Throwable e) {
            this.runOnMain(() -> this.notifyError(e));
        }
        this.runOnMain(() -> this.notifySaved(myId, names, progress));
        tracer.mark("work");
        tracer.finish();
        // Set only at the end, so later saves see this state as saved.
        this.savedCounter = this.fillCounter;
    }

    public void scheduleSave(int id) {
        if (this.savePending) return;
        this.saveId = id;
        this.savePending = true;
        this.postFiller(() -> this.doSave(), 1000 / 60);
    }

    /********
     * touch events
     ********/
    @Override
    public boolean onTap(ColorSurface.TouchPoint tp) {
        // Screen coordinates are read now; the canvas point travels in tp to the filler thread.
        PointF screenPoint = new PointF(tp.event.getX(), tp.event.getY());

        this.runOnFiller(() -> this.handleTap(tp, screenPoint));
        return false;
    }

    /**
     * Matches by displayed number; unknown numbers and the already current group are ignored.
     */
    public final void selectGroupByNumber(int number) {
        ColorGroup group = null;
        for (ColorGroup candidate : this.groups) {
            if (candidate.number == number) {
                group = candidate;
                break;
            }
        }
        if (group == null) return;
        if (this.currentGroup == group) return;

        this.selectGroup(group);
    }

    // 最后一次填充 5 秒后保存
    public final void resetIdleTimer() {
        // Removing the earlier posting means only the last fill's timer fires.
        if (this.fillerHandler != null) this.fillerHandler.removeCallbacks(this.saveTask);
        this.postFiller(this.saveTask, 5000);
    }

    /**
     * Called under the lock from fillAt. The area goes to the end of filledAreas, keeping fill
     * order.
     */
    public void addFilledArea(@NonNull ColorGroup group, @NonNull FillArea area) {
        area.setFilled(true);
        this.currentGroup.markFilled(area);
        if (!this.coloredGroups.contains(this.currentGroup))
            this.coloredGroups.add(this.currentGroup);
        this.filledAreas.add(area);
    }

    /**
     * Returns an empty list when areas were never loaded.
     */
    public final ArrayList<GroupInfo> buildGroupInfos() {
        ArrayList<GroupInfo> result = new ArrayList<>();
        if (this.groups == null) return result;

        for (ColorGroup group : this.groups) {
            GroupInfo info = new GroupInfo(group.number, group.color, group.getFilledCount(), group.getAreaCount());
            result.add(info);
        }
        return result;
    }

    /**
     * Converts length to screen pixels with zoom and compares it to the view diagonal: 150 + 450 ×
     * (1 − (1 − l/d)^4) ms. Example: a 1080×1920 view (d ≈ 2203) and length 200 at zoom 2 give l =
     * 400 and about 398 ms. Anything longer than d takes 600; without a view, 375.
     */
    public final long computeFillDuration(float length) {
        if (this.view == null) return 375;
        RectF bounds = this.view.getBounds();
        if (bounds == null) return 375;
        float vw = bounds.width();
        float vh = bounds.height();
        float vd = (float) Math.sqrt(vw * vw + vh * vh);
        length *= this.zoom;
        if (length > vd) return 600;
        long duration = 150;
        float f = 1 - length / vd;
        duration += Math.round(450 * (1 - (float) Math.pow(f, 4)));

        return duration;
    }

    /**
     * Runs inline when already on the filler thread and posts otherwise; it does nothing once the
     * thread is gone.
     */
    public void runOnFiller(Runnable runnable) {
        if (this.fillerThread == null) return;
        if (Looper.myLooper() != this.fillerThread.getLooper()) {
            if (this.fillerHandler != null) this.fillerHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * 15 dp turned into canvas units by dividing by the larger of best fit and zoom, so it never
     * grows beyond its best-fit size. Example: density 3 at zoom 2 gives 22.5 units.
     */
    public final float getTouchRadius() {
        float scale = Math.max(this.bestFitScale, this.zoom);
        return this.density * metrics.touchRadiusDp / scale;
    }

    public void postFiller(Runnable runnable, long delay) {
        if (this.fillerThread != null && this.fillerHandler != null) {
            this.fillerHandler.postDelayed(runnable, delay);
        }
    }

    /**
     * Inline on the main thread, otherwise posted.
     */
    public void runOnMain(Runnable task) {
        if (Looper.myLooper() != Looper.getMainLooper())
            this.mainHandler.post(task);
        else
            task.run();
    }

    @Override
    public void onAnimationEnd() {
        this.outlinePaint.setAntiAlias(true);
        this.invalidateView();
    }

    /**
     * selectedGroup is recorded even for null or an unchanged group; only a real change updates
     * hints, redraws and notifies.
     */
    public final void selectGroup(ColorGroup newGroup) {
        this.selectedGroup = newGroup;
        if (newGroup == null) return;
        if (this.currentGroup == newGroup) return;

        synchronized (this) {
            this.currentGroup = newGroup;
        }

        this.updateHintForGroup();
        if (this.view != null) this.view.requestRender();

        int number = this.currentGroup.number;

        this.runOnMain(() -> this.notifyGroupSelected(number));
    }

    /**
     * Each child of the "areas" group becomes a FillArea, its path transformed in place into
     * working space. Groups are numbered 1, 2, 3… by first appearance of a groupKey. For example,
     * keys A, B, A, C give numbers 1, 2, 1, 3. Each number needs a matching group in the numbers
     * artwork or loading fails.
     */
    public final void loadAreas() throws FillerException {
        PathGroup mainGroup = this.artwork.root.find("areas");
        if (mainGroup == null) throw new FillerException("No 'areas' group Found.");
        ArrayList<PathGroup> areaGroups = mainGroup.getGroups();
        if (areaGroups.size() == 0) throw new FillerException("Can't find any path in group areas");

        this.areas = new ArrayList<>();
        this.areasByName = new HashMap<>();
        this.groups = new ArrayList<>();
        this.groupsByNumber = new SparseArray<>();

        int colorGroupCounter = 1;

        for (PathGroup areaGroup : areaGroups) {
            String name = areaGroup.id;
            int color = areaGroup.color;
            if (this.scale != 1) {
                areaGroup.path.transform(this.scaleMatrix);
            }
            FillArea area = new FillArea(name, color, areaGroup.path, areaGroup.label.scaled(this.scale));
            this.areas.add(area);
            this.areasByName.put(area.name, area);

            ColorGroup group = this.groupsByNumber.get(area.groupKey);
            if (group == null) {
                PathGroup numberPathGroup = this.numberArtwork.root.find("" + colorGroupCounter);
                if (numberPathGroup == null)
                    throw new FillerException("Can't find number path for " + colorGroupCounter);
                group = new ColorGroup(area, colorGroupCounter, numberPathGroup.path);
                this.groupsByNumber.append(group.key, group);
                this.groups.add(group);
                colorGroupCounter++;
            } else {
                group.addArea(area);
            }
        }
    }

    /**
     * Without an "outline" group, outlinePath is empty, so draw() and renderSaveBitmap draw no
     * lines.
     */
    public final void loadOutline() {
        PathGroup outlineGroup = this.artwork.root.find("outline");
        if (outlineGroup == null) {
            this.outlinePath = new Path();
            return;
        }
        // All outline paths are merged into one path drawn in a single call.
        ArrayList<Path> paths = outlineGroup.getPaths();
        // 边线
        Path outlinePath = new Path();
        for (Path path : paths) {
            outlinePath.addPath(path);
        }

        // 边框
        Path borderPath = new Path(outlinePath);
        // Border bars of ceil(density) width are laid along the edges of the widened box in
        // artwork units, then scaled together with the outline.
        float borderWidth = (float) Math.ceil(this.density);
        RectF box = new RectF(this.artwork.viewBox);
        box.inset(-borderWidth / 2, -borderWidth / 2);


        borderPath.addRect(new RectF(0, 0, box.right, borderWidth), Path.Direction.CCW);
        borderPath.addRect(new RectF(0, 0, borderWidth, box.bottom), Path.Direction.CCW);
        borderPath.addRect(new RectF(box.right - borderWidth, 0, box.right, box.bottom), Path.Direction.CCW);
        borderPath.addRect(new RectF(0, box.bottom - borderWidth, box.right, box.bottom), Path.Direction.CCW);

        if (this.scale != 1) {
            borderPath.transform(this.scaleMatrix);
            outlinePath.transform(this.scaleMatrix);
        }
        this.borderPath = borderPath;
        this.outlinePath = outlinePath;
    }

    /**
     * Sending the groups and auto-selecting the first unfinished one happen here, so play begins
     * once a listener is set.
     */
    public void setListener(@Nullable FillerListener listener) {
        this.listener = (listener == null) ? new FillerListenerAdapter() : listener;
        this.notifyGroups();
        this.selectNextGroup();
    }

    /**
     * Checks the flag on every area rather than comparing counts.
     */
    public final boolean allAreasFilled() {
        for (FillArea area : this.areas) {
            if (!area.isFilled()) return false;
        }
        return true;
    }

    public void setHintColors(int dotColor, int backgroundColor) {
        this.hintLayer.setColors(dotColor, backgroundColor);
        this.invalidateView();
    }

    public void setFillingEnabled(boolean enabled) {
    }

    public boolean isGameMode() {
        return (FillMode.game == this.mode);
    }

    public boolean isReplayMode() {
        return (FillMode.replay == this.mode);
    }

    /**
     * end() jumps to the final value and fires fillEndListener, clearing the overlay.
     */
    public final void stopFillAnimation() {
        if (this.fillAnimator != null && this.fillAnimator.isRunning()) {
            this.fillAnimator.end();
        }
    }

    public final void updateHintForGroup() {
        if (this.currentGroup == null) return;
        // Points the hint layer at the current group's areas; called whenever the group changes.
        this.hintLayer.setHints(this.currentGroup.getHintAreas());
    }

    private void setRendererInteractive(boolean interactive) {
        if (this.view != null) this.view.setInteractive(interactive);
    }

    /**
     * An unfilled area's number is added only when its bounds lie wholly inside visibleRect and it
     * would be taller on screen than 7 sp, unless forceHints. Example: with scaledDensity 3 the
     * threshold is 21 px, so a 15-unit number passes at zoom 1.5 (22.5). Built outside the lock
     * and swapped in under it.
     */
    public final void rebuildHintPath() {
        Path hintPath = new Path();

        float minHeight = metrics.hintThresholdSp * this.scaledDensity;
        for (FillArea area : this.areas) {
            // 没有填写 且在可见区域内
            if (area.isFilled()) continue;
            if (this.visibleRect.contains(area.numberBounds)) {
                if (area.numberBounds.height() * this.zoom > minHeight || forceHints)
                    hintPath.addPath(area.numberPath);
            }
        }
        synchronized (this) {
            this.hintPath = hintPath;
        }
    }

    /**
     * Redraws the whole picture at working size: white, filled areas in fill order, then the
     * outline in black.
     */
    public void renderSaveBitmap() {
        if (this.saveBitmap == null) {
            this.saveBitmap = Bitmap.createBitmap(this.scaledViewBox.width(), this.scaledViewBox.height(), Bitmap.Config.ARGB_8888);
            this.saveCanvas = new Canvas(this.saveBitmap);
        }
        this.saveCanvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        Path path = new Path();
        for (FillArea area : this.filledAreas) {
            path.set(area.path);
            paint.setColor(area.color);
            this.saveCanvas.drawPath(path, paint);
        }

        path.set(this.outlinePath);
        paint.setColor(Color.BLACK);
        this.saveCanvas.drawPath(path, paint);
    }

    /**
     * The notify methods are only called through runOnMain, so listeners see them on the main
     * thread.
     */
    private void notifyMissed() {
        this.listener.onFillError(FillerListener.FillError.miss);
    }

    private void notifyProgress(int number, int total, float progress, float totalProgress) {
        this.listener.onProgress(number, total, progress, totalProgress);
    }

    private void notifyGroupDone(int number) {
        this.listener.onGroupDone(number);
    }

    private void notifyComplete() {
        this.listener.onComplete();
    }

    private void notifyCurrentNumberAllDone() {
        this.listener.onNotice(FillerListener.FillNotice.currentNumberAllDone);
    }

    private void notifyUnexpected() {
        this.listener.onNotice(FillerListener.FillNotice.unexpected);
    }

    private void notifyDuplicate() {
        this.listener.onNotice(FillerListener.FillNotice.duplicate);
    }

    private void notifyHint(int number) {
        this.listener.onHint(number);
    }

    private void notifyNoNumberSelected() {
        this.listener.onNotice(FillerListener.FillNotice.noNumberSelected);
    }

    private void notifyGroupPicked() {
        this.listener.onGroupPicked();
    }

    /**
     * bestFitScale and zoom are read when this runs on the main thread, not when the update was
     * posted.
     */
    private void notifyZoomChanged(boolean zoomed) {
        this.listener.onZoomChanged(this.bestFitScale, this.zoom, zoomed);
    }

    private void notifyError(Throwable e) {
        this.listener.onError(e);
    }

    private void notifySaved(int id, ArrayList<String> names, float progress) {
        // Passes the shared saveBitmap, which the next save redraws.
        this.listener.onSaved(id, names, this.saveBitmap, progress);
    }

    private void notifyGroupsChanged(ArrayList<GroupInfo> groupInfos, float progress) {
        this.listener.onGroupsLoaded(groupInfos, progress);
    }

    private void handleLongPress(ColorSurface.TouchPoint tp) {
        this.checkLongPress(tp.point);
    }

    private void applyMatrixChange(Matrix matrix, RectF visibleRect) {
        this.applyMatrix(matrix, visibleRect);
    }

    private void notifyReplayEnded() {
        this.listener.onReplayEnded();
    }

    private void notifyReplayPaused() {
        this.listener.onReplayPaused();
    }

    private void notifyReplayStarted() {
        this.listener.onReplayStarted();
    }

    private void notifyReplayPrepared() {
        this.listener.onReplayPrepared();
    }

    private void handleTap(ColorSurface.TouchPoint tp, PointF screenPoint) {
        this.fillAt(tp.point, screenPoint);
    }

    private void notifyGroupSelected(int number) {
        this.listener.onGroupSelected(number);
    }

    private void onGroupRequested(int number) {
        this.selectGroupByNumber(number);
    }

    private void notifyNoNumberSelectedTap() {
        this.listener.onFillError(FillerListener.FillError.noNumberSelected);
    }

    private void notifyCurrentNumberDone() {
        this.listener.onFillError(FillerListener.FillError.currentNumberAllDone);
    }

    public final void animateRegionAsync(@NonNull RectF rect, long duration, Interpolator interpolator, Runnable onCompleteRunnable) {
        this.runOnFiller(() -> this.animateRegion(rect, duration, interpolator, onCompleteRunnable));
    }

    public final void setInteractiveAsync(boolean interactive) {
        this.runOnFiller(() -> this.setRendererInteractive(interactive));
    }

    /**
     * The 500 ms delay lets work already queued, such as a save posted by onPause, run first.
     */
    public final void scheduleDestroy() {
        this.postFiller(this::doDestroy, 500);
    }

    @Override
    public void onDragEnd() {
        this.outlinePaint.setAntiAlias(false);
    }

    public void onReplayFinished() {
        this.runOnMain(() -> this.notifyReplayEnded());
    }

    public void onReplayPaused() {
        this.runOnMain(() -> this.notifyReplayPaused());
    }

    public void onReplayStarted() {
        this.runOnMain(() -> this.notifyReplayStarted());
    }

    @Override
    public void onAnimationStart() {
        this.outlinePaint.setAntiAlias(false);
    }

    public void onReplayPrepared() {
        this.runOnMain(() -> this.notifyReplayPrepared());
    }

    @Override
    public void attachZoomable(Zoomable zoomable) {
        this.view = zoomable;
    }

    public final void stopReplayAsync() {
        this.runOnFiller(() -> this.stopReplay());
    }

    @Override
    public void onScaleBegin() {
        this.outlinePaint.setAntiAlias(false);
    }

    public final void startReplayAsync() {
        this.runOnFiller(() -> this.startReplay());
    }

    @Override
    public Rect getDirtyRect() {
        return this.dirtyRect;
    }

    /*********
     * replay methods
     ***********/

    public boolean prepareReplay() {
        this.replayAreas = new ArrayList<>();
        return true;
    }

    @Override
    public void onLongPress(ColorSurface.TouchPoint tp) {
        this.runOnFiller(() -> this.handleLongPress(tp));
    }

    public void clearFilledAsync() {
        this.runOnFiller(() -> this.clearFilled());
    }

    public void resumeReplayAsync() {
        this.runOnFiller(() -> this.resumeReplay());
    }

    /*********
     * misc methods
     ***********/

    public final float getProgress() {
        return this.filledAreas.size() * 1.0f / this.areas.size();
    }

    @Override
    public void onPause() {
        // Saving on pause still skips when nothing changed since the last save.
        this.runOnFiller(() -> this.doSave());
    }

    @Override
    public void onResume() {
    }

    public final void updateHintAsync() {
        this.runOnFiller(() -> this.updateHint());
    }

    public final void selectGroupAsync(int number) {
        this.runOnFiller(() -> this.onGroupRequested(number));
    }

    public void setAutoAdvance(boolean autoAdvance) {
        this.autoAdvance = autoAdvance;
    }

    public final void invalidateView() {
        if (this.view != null) {
            this.view.requestRender();
        }
    }

    /**
     * path is replaced every animation frame; origin is the tap in canvas coordinates.
     */
    public static class FillAnimation {
        public Path path;
        public FillArea area;
        public PointF origin;

        public FillAnimation(Path path, FillArea area, PointF origin) {
            this.path = path;
            this.area = area;
            this.origin = origin;
        }
    }

    /**
     * Text sizes are in sp and the touch radius in dp, converted with scaledDensity and density.
     */
    public static class Metrics {
        public final float textSizeSp = 7.1f;
        public final float hintThresholdSp = 7;
        public final float touchRadiusDp = 15;
    }

    /**
     * Snapshot of one group's counts, taken on the filler thread for onGroupsLoaded.
     */
    public static class GroupInfo {
        public final int color;
        public final int progressFilled;
        public final int progressTotal;
        public final int number;

        public GroupInfo(int number, int color, int filled, int total) {
            this.color = color;
            this.progressFilled = filled;
            this.progressTotal = total;
            this.number = number;
        }
    }

    /**
     * game draws hints, group fills and the fill overlay; replay draws replayAreas only.
     */
    public enum FillMode {
        game,
        replay
    }
}
