/*
 * Tests that the settings dialog and the hint pattern dialog write their choices to
 * SettingsRepository and redraw from its LiveData. The settings dialog's switches write sound,
 * vibration and auto-next flags, and they follow changes made to the repository elsewhere. Its
 * pattern row holds one view per ColorPattern and marks only the chosen one as selected. The hint
 * pattern dialog's RecyclerView marks the stored pattern, stores a clicked one, and closes on its
 * close icon. Each test builds a fresh AppCompatActivity in setUp.
 */
package com.syrovio.color.paint.by.number.coloringbook.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.view.ColorPattern;
import com.syrovio.color.paint.by.number.coloringbook.view.HintPatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import repository.SettingsRepository;

/**
 * The settings sheet and the hint pattern dialog write SettingsRepository and follow its LiveData.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingDialogTest {
    private AppCompatActivity activity;
    /**
     * Set in each test from the shown dialog's view model, so assertions read the same repository
     * the dialog writes.
     */
    private SettingsRepository settings;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * The repository is taken from the dialog's view model: the view model factory keeps the
     * first test's application.
     */
    private View show(androidx.fragment.app.DialogFragment dialog) {
        // Idling runs the pending transaction, so getView returns the dialog's inflated view.
        dialog.show(activity.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getView();
    }

    @Test
    public void switchesAndPatternRowWriteAndFollowSettings() {
        SettingDialog dialog = SettingDialog.newInstance();
        View view = show(dialog);
        settings = dialog.viewModel.getSettingsRepository();
        SwitchCompat sound = view.findViewById(R.id.dialog_setting_sound);
        SwitchCompat vibration = view.findViewById(R.id.dialog_setting_vibration);
        SwitchCompat autoNext = view.findViewById(R.id.dialog_setting_auto_next);
        // Sound starts switched on, which later makes the first click write false.
        assertTrue(sound.isChecked());

        // Clicks are read back through getValue without an idle in between, so each switch click
        // writes the repository at once.
        sound.performClick();
        autoNext.performClick();
        assertFalse(settings.getSoundEnabledLiveData().getValue());
        assertFalse(settings.getAutoNextEnabledLiveData().getValue());
        // Vibration was not clicked and still holds true.
        assertTrue(settings.getVibrationEnabledLiveData().getValue());

        // A change made to the repository directly must reach the switch through its LiveData
        // observer once the looper is idled.
        settings.setVibrationEnabled(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(vibration.isChecked());

        ViewGroup row = view.findViewById(R.id.dialog_setting_hint_pattern_container);
        // The row has one HintPatternView per ColorPattern.getAll() entry.
        assertEquals(ColorPattern.getAll().size(), row.getChildCount());
        HintPatternView blue = (HintPatternView) row.getChildAt(2);
        blue.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking a pattern view stores that pattern's name as the hint pattern.
        assertEquals(blue.getHintPattern().getName(), settings.getHintPatternLiveData().getValue());
        // Only the clicked child, index 2, is selected; every other child is deselected.
        for (int i = 0; i < row.getChildCount(); i++) {
            assertEquals(i == 2, row.getChildAt(i).isSelected());
        }
    }

    @Test
    public void hintPatternDialogSelectsAPattern() {
        HintPatternSettingDialog dialog = new HintPatternSettingDialog();
        View view = show(dialog);
        settings = dialog.viewModel.getSettingsRepository();
        androidx.recyclerview.widget.RecyclerView list = view.findViewById(R.id.hints_rv);
        // A RecyclerView outside a window lays out no children by itself, so it is measured and
        // laid out by hand: exactly 1000 wide and at most 2000 high.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 2000);
        // The adapter starts out selecting whatever pattern the repository already holds.
        assertEquals(settings.getHintPatternLiveData().getValue(), dialog.adapter.selectedId);

        HintPatternView last = (HintPatternView) list.getChildAt(list.getChildCount() - 1);
        String name = last.getHintPattern().getName();
        last.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A second layout pass rebinds the rows, so the selection state shown below reflects the
        // click.
        list.layout(0, 0, 1000, 2000);
        assertEquals(name, settings.getHintPatternLiveData().getValue());
        assertEquals(name, dialog.adapter.selectedId);
        assertTrue(((HintPatternView) list.getChildAt(list.getChildCount() - 1)).isSelected());
        // The first row loses its selection, which assumes the list shows more than one row.
        assertFalse(list.getChildAt(0).isSelected());

        // The close icon dismisses the dialog, leaving no fragment in the manager.
        view.findViewById(R.id.close_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
    }
}
