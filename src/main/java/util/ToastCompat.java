/*
 * Collects a duration, a text resource id, an optional custom view and optional gravity through
 * chained setters, then builds and shows one Toast in show(). The toast is created from the
 * resource id every time, and a set view replaces its content afterwards. Gravity is applied only
 * when setGravity gave a value other than -1.
 */
package util;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Builds a text toast; a custom view, when set, replaces the text.
 */
public class ToastCompat {
    private final Context context;
    private final int duration;
    private View view;
    /**
     * Stays 0 until setText is called, and show() hands it to Toast.makeText even when a view will
     * replace the text.
     */
    private int textRes;
    private int gravity = -1;
    private int xOffset;
    private int yOffset;

    private ToastCompat(Context context, int duration) {
        this.context = context;
        this.duration = duration;
    }

    public static ToastCompat makeText(Context context, int duration) {
        return new ToastCompat(context, duration);
    }

    public ToastCompat setView(View view) {
        this.view = view;
        return this;
    }

    public ToastCompat setText(int resId) {
        this.textRes = resId;
        return this;
    }

    public ToastCompat setGravity(int gravity, int xOffset, int yOffset) {
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        return this;
    }

    public void show() {
        Toast toast = Toast.makeText(context, textRes, duration);
        // The view is swapped in only after the text toast exists, so the view takes over the
        // toast's content.
        if (view != null) {
            toast.setView(view);
        }
        if (gravity != -1) {
            toast.setGravity(gravity, xOffset, yOffset);
        }
        toast.show();
    }
}
