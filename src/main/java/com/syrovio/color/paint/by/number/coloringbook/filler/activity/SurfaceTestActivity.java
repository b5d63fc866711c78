/*
 * Test screen that loads one fill drawing from a fixed bundled zip path, puts it on a
 * ColorSurface, and links a row of buttons to the filler's operations. At startup the filled ids
 * saved earlier are read from a JSON file in the app's external "test" folder and passed to the
 * factory. When the filler reports a save, the listener writes the bitmap as a JPEG and the ids as
 * JSON under the same base name, so the next launch restores that progress. Pause and resume are
 * passed on to the surface, and the filler's destruction is scheduled in onDestroy.
 */
package com.syrovio.color.paint.by.number.coloringbook.filler.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.filler.filler.FillerException;
import com.syrovio.color.paint.by.number.coloringbook.filler.surface.ColorSurface;
import com.syrovio.color.paint.by.number.coloringbook.filler.svg.SVGParseException;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;

import app.fill.FillerListener;
import app.fill.FillerFactory;
import app.fill.FillerView;
import app.fill.FillerListenerAdapter;

public class SurfaceTestActivity extends AppCompatActivity {
    public ColorSurface colorSurface;
    /**
     * Null when loadFiller failed; the click handlers test for that before each use.
     */
    public FillerView filler;
    /** Build-in file name up to the first `.`, used to name the output files */
    public String sourceName;
    /**
     * Passed to scheduleSave and then incremented, so the first save gets 0, the next 1, and so
     * on.
     */
    public int stepIndex = 0;

    /**
     * Receives fill events and data from the {@link FillerView}
     */
    public final FillerListener fillerListener = new FillerListenerAdapter() {

        // The stepIndex parameter hides the activity field, so this callback only vibrates and
        // leaves the counter alone.
        @Override
        public void onGroupSelected(int stepIndex) {
            hapticPulse();
        }

        // The image and the id list are written separately, each skipped when null. Each write
        // catches its own IOException, so a failed JPEG write does not stop the JSON write.
        @Override
        public void onSaved(int type, ArrayList<String> filledIds, Bitmap bitmap, float process) {

            // save bitmap
            if (bitmap != null) {
                try {
                    File filePath = new File(getTestDir(),
                            sourceName + ".jpg");
                    try (FileOutputStream fos = new FileOutputStream(filePath)) {
                        // Quality 100 is the highest JPEG setting; try-with-resources closes the
                        // stream even if compress throws.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // save filled data
            if (filledIds != null) {
                try {
                    // The anonymous TypeToken subclass keeps the generic type ArrayList<String>,
                    // matching the type readJsonList asks Gson for.
                    Type listType = new TypeToken<ArrayList<String>>() {
                    }.getType();
                    Gson gson = new Gson();
                    String json = gson.toJson(filledIds, listType);
                    // Same folder and base name that readJsonList reads, which is how saved
                    // progress returns on the next launch.
                    File filePath = new File(getTestDir(),
                            sourceName + ".json");
                    try (FileWriter writer = new FileWriter(filePath)) {
                        writer.write(json);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onComplete() {
            hapticPulse();
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before the layout is set, and again in onWindowFocusChanged.
        hideSystemUi();
        setContentView(R.layout.b_surface_test);

        colorSurface = findViewById(R.id.surface);

        // May be null after a load error; it is handed to the surface as is.
        filler = loadFiller();
        colorSurface.setDrawable(filler);

        findViewById(R.id.fill).setOnClickListener(this::onFillToggleClick);
        findViewById(R.id.reset).setOnClickListener(this::onResetClick);
        findViewById(R.id.next).setOnClickListener(this::onNextClick);
        findViewById(R.id.undo).setOnClickListener(this::onUndoClick);
        findViewById(R.id.animate).setOnClickListener(this::onAnimateClick);
        findViewById(R.id.preview).setOnClickListener(this::onPreviewClick);
        findViewById(R.id.clear).setOnClickListener(this::onClearClick);
        findViewById(R.id.advance).setOnClickListener(this::advanceStep);
        findViewById(R.id.colorize).setOnClickListener(this::onColorizeClick);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (filler != null) {
            filler.scheduleDestroy();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (colorSurface != null) colorSurface.pauseRendering();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (colorSurface != null) colorSurface.resumeRendering();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Reapplied each time the window regains focus, so the system bars are set up again
            // after another window has taken focus.
            setImmersiveMode(getWindow());
        }
    }

    public final FillerView loadFiller() {
        FillerView fillerView = null;
        try {
            String path = "build-in/6259584036ba365c13427dd1.zip";

            File file = new File(path);
            // split takes a regex, so the dot is escaped; an unescaped "." matches every character
            // and yields an empty array, making [0] throw. For "pic.v2.zip" the result is "pic".
            sourceName = file.getName().split("\\.")[0];

            // On a first run readJsonList returns null, and that null is what the factory
            // receives.
            fillerView = FillerFactory.create(this, path, readJsonList(sourceName));
            fillerView.setListener(fillerListener);

        } catch (IOException | SVGParseException | FillerException e) {

            // Errors are only printed, and the method then returns null.
            e.printStackTrace();
        }

        return fillerView;
    }

    public final File getTestDir() {
        // If this returns null, new File(null, name) falls back to the bare relative name.
        return this.getExternalFilesDir("test");
    }

    /**
     * Returns null when the file can't be read or parsed, and also when it is empty, since Gson
     * yields null for empty input.
     */
    public final ArrayList<String> readJsonList(String name) {
        ArrayList<String> fieldList = null;
        File f = null;
        try {
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            Gson gson = new Gson();
            f = new File(getTestDir(), name + ".json");

            // A missing file, as on a first run, throws FileNotFoundException, which the catch
            // below absorbs, leaving null.
            try (FileReader fileReader = new FileReader(f)) {
                fieldList = gson.fromJson(fileReader, listType);
            }
        } catch (IOException | JsonParseException e) {
            // The exception is not rethrown, so any read or parse failure ends in a null return.
            e.getCause();

        }
        return fieldList;
    }

    private void onFillToggleClick(View view) {

        // Only turns interaction on; nothing in this class turns it off again.
        colorSurface.setInteractive(true);

    }

    private void onResetClick(View view) {
        if (filler != null) {
            filler.updateHintAsync();
        }
    }

    private void onColorizeClick(View view) {
        // A "#RRGGBB" string has no alpha, so parseColor returns fully opaque colours, e.g.
        // 0xFFD9EAF3.
        @ColorInt int halo = Color.parseColor("#D9EAF3");
        @ColorInt int bg = Color.parseColor("#BFD7F3");

        if (filler != null) {
            filler.setHintColors(halo, bg);
        }
    }

    private void onNextClick(View view) {
        if (filler != null) {
            // Post-increment: the save uses the current index, then the counter moves on.
            filler.scheduleSave(stepIndex++);
        }
    }

    private void advanceStep(View view) {
        if (filler != null) {
            filler.scheduleSave(stepIndex++);
            // release the filler shortly after the save has been scheduled
            new Handler(Looper.getMainLooper()).postDelayed(this::releaseFiller, 100L);
        }
    }

    private void onUndoClick(View view) {
        if (filler != null) {
            filler.clearFilledAsync();
        }
    }

    private void onAnimateClick(View view) {
        if (filler != null) {

            // The rectangle starts at (100, 100) and is 700 wide and 900 tall;
            // inspectContentBounds is passed as the last argument.
            filler.animateRegionAsync(new RectF(100, 100, 800, 1000), 800, null, this::inspectContentBounds);
        }
    }

    /**
     * The preview button stops the replay and the clear button resumes it; startReplayAsync is
     * called only from inspectContentBounds.
     */
    private void onPreviewClick(View view) {
        if (filler != null) {
            filler.stopReplayAsync();
        }
    }

    private void onClearClick(View view) {
        if (filler != null) {
            filler.resumeReplayAsync();
        }
    }

    private void releaseFiller() {
        // No null check here; it is reached only from advanceStep, which has already tested
        // filler.
        filler.scheduleDestroy();
    }

    /**
     * Returns early when the window or its decor view is null.
     */
    public static void setImmersiveMode(Window window) {
        if (window == null) return;

        View decorView = window.getDecorView();
        if (decorView == null) return;

        // From API 23 onward, the status bar is drawn transparent over the content with dark
        // icons; older versions hide it entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            // This flag lets the window draw the system bar backgrounds, which setStatusBarColor
            // needs; 0 is a fully transparent colour.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(0);
        } else {
            // Adds SYSTEM_UI_FLAG_FULLSCREEN to hide the status bar, since light status bar icons
            // are unavailable here.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public final void hideSystemUi() {
        setImmersiveMode(getWindow());
    }

    private void inspectContentBounds() {
        // Paints the surface background yellow before the replay starts.
        colorSurface.setBgColor(Color.YELLOW);
        filler.startReplayAsync();
        colorSurface.getContentBounds();

    }

    public final void hapticPulse() {
        if (colorSurface == null) return;
        // FLAG_IGNORE_GLOBAL_SETTING makes the pulse run even when haptic feedback is turned off
        // in system settings.
        colorSurface.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);

    }
}
