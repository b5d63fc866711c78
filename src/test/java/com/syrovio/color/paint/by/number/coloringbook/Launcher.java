package com.syrovio.color.paint.by.number.coloringbook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syrovio.color.paint.by.number.coloringbook.filler.activity.SurfaceTestActivity;
import com.syrovio.color.paint.by.number.coloringbook.filler.surface.ColorSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric: {@code mvn -B -q test -Dtest=Launcher}, another activity with
 * {@code -Dlauncher.activity=CLASS} (a name starting with '.' is under the app's package). It lets
 * the loopers run, writes the window to target/screen.png and prints the texts on screen. Robolectric
 * has no compositor, so the content of a ColorSurface is drawn here at the surface's place.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("launcher.activity", SurfaceTestActivity.class.getName());
        if (name.startsWith(".")) name = "com.syrovio.color.paint.by.number.coloringbook" + name;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) ->
                System.out.println("launcher: " + thread.getName() + " stopped: " + e));
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup();
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        View decor = controller.get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        drawSurfaces(decor, canvas);
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("launcher: " + name + " " + decor.getWidth() + "x" + decor.getHeight() + " written to " + out);
        printTexts(decor);
        controller.pause().stop().destroy();
    }

    private static void drawSurfaces(View view, Canvas canvas) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ColorSurface) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            canvas.clipRect(0, 0, view.getWidth(), view.getHeight());
            ((ColorSurface) view).drawContent(canvas);
            canvas.restore();
        } else if (view instanceof ViewGroup && !(view instanceof SurfaceView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) drawSurfaces(group.getChildAt(i), canvas);
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("text: " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
