package app.fill;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.animation.Interpolator;

/**
 * The view side that shows a filler: the filler asks it to redraw, to move the content into view
 * (rects in content coordinates, except animateTo whose rect is in view pixels), to lock touches and
 * to show the tap effect at a view point.
 */
public interface Zoomable {
    /**
     * the view rect in pixels, or null before layout
     */
    RectF getBounds();

    void requestRender();

    /**
     * With false, it jumps to the best fit at once.
     */
    void zoomToBestFit(boolean animated);

    /**
     * animates the content so its whole bounds land in viewRect, then posts onAnimationEnd
     */
    void animateTo(RectF viewRect, long duration, Interpolator interpolator, Runnable onAnimationEnd);

    void cancelTapEffect();

    /**
     * zooms so the content rect fills the viewport
     */
    void zoomToRect(RectF rect);

    /**
     * False locks touches while the filler moves the view. True lets touches through again.
     */
    void setInteractive(boolean interactive);

    void showTapEffect(PointF point, int color);

    void cancelAnimation();
}
