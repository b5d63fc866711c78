/*
 * Tests that CommonDialog shows the labels it is given and hides the content view when content is
 * null. It reports the choice, with the caller's request code, to the host activity's
 * ActionListener. The confirm button reports confirm, while the cancel button and the close icon
 * both report cancel. After confirm the dialog removes itself from the fragment manager.
 */
package com.syrovio.color.paint.by.number.coloringbook.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrovio.color.paint.by.number.coloringbook.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The yes/no dialog reports the choice with the caller's request code.
 */
@RunWith(RobolectricTestRunner.class)
public class CommonDialogTest {

    /**
     * Logs each callback as "confirm N" or "cancel N", so one list records both the order of the
     * calls and their request codes.
     */
    public static class ListeningActivity extends AppCompatActivity implements CommonDialog.ActionListener {
        final List<String> events = new ArrayList<>();

        @Override
        public void onCancel(int requestCode) {
            events.add("cancel " + requestCode);
        }

        @Override
        public void onConfirm(int requestCode) {
            events.add("confirm " + requestCode);
        }
    }

    /**
     * Idling after show runs the pending fragment transaction, so the dialog's view exists when it
     * is returned.
     */
    private static View show(ListeningActivity activity, CommonDialog dialog) {
        dialog.show(activity.getSupportFragmentManager(), "common");
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getView();
    }

    @Test
    public void reportsConfirmAndCancelWithRequestCode() {
        ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class).setup().get();

        // Request code 100 with a null content argument, which the test expects to leave
        // confirm_content GONE.
        CommonDialog delete = CommonDialog.newInstance(100, "Delete?", null, "Delete", "Keep");
        View view = show(activity, delete);
        // The window is not squeezed to its widest child.
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        assertTrue(delete.getDialog().getWindow().getDecorView().getWidth() > screenWidth / 2);
        assertEquals("Delete", ((TextView) view.findViewById(R.id.confirm_yes)).getText().toString());
        assertEquals("Keep", ((TextView) view.findViewById(R.id.confirm_cancel)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.confirm_content).getVisibility());
        view.findViewById(R.id.confirm_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Once confirmed, the dialog has dismissed itself and no fragment remains.
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());

        show(activity, CommonDialog.newInstance(200, "Restart?", null, "Restart", "Cancel"))
                .findViewById(R.id.confirm_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A null title is accepted as well, and the close icon is reported as a cancel.
        show(activity, CommonDialog.newInstance(300, null, null, "OK", "Cancel"))
                .findViewById(R.id.close_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Three dialogs were shown, and each reported exactly once with its own code.
        assertEquals(List.of("confirm 100", "cancel 200", "cancel 300"), activity.events);
    }
}
