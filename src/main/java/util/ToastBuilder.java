/*
 * Collects a title, message, duration and optional gravity through chained setters, then builds
 * and shows one Toast when show() is called. Instances come only from make(), since the
 * constructor is private. The title, when present, becomes the first line of the toast text.
 */
package util;

import android.content.Context;
import android.widget.Toast;

/**
 * Builds a toast with a title line above its message.
 */
public class ToastBuilder {
    private final Context context;
    private final int duration;
    private String title;
    private String message;
    /**
     * -1 marks gravity as unset, so show() keeps the toast's default position; passing -1 to
     * setGravity has the same effect.
     */
    private int gravity = -1;
    private int xOffset;
    private int yOffset;

    private ToastBuilder(Context context, int duration) {
        this.context = context;
        this.duration = duration;
    }

    public static ToastBuilder make(Context context, int duration) {
        return new ToastBuilder(context, duration);
    }

    public ToastBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ToastBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    public ToastBuilder setGravity(int gravity, int xOffset, int yOffset) {
        this.gravity = gravity;
        this.xOffset = xOffset;
        this.yOffset = yOffset;
        return this;
    }

    public void show() {
        // A null title shows the message alone; with title "Done" and message "Saved" the text is
        // "Done\nSaved".
        Toast toast = Toast.makeText(context, title == null ? message : title + "\n" + message, duration);
        if (gravity != -1) {
            toast.setGravity(gravity, xOffset, yOffset);
        }
        toast.show();
    }
}
