/*
 * Tests how RewardConfirmDialog returns its answer. With a target fragment set, the answer goes to
 * that fragment's onActivityResult with the target request code. Without one, it goes to the host
 * activity's onResult. Playing the reward gives REWARD, and every other way out gives CANCEL: the
 * ignore button, the close button or cancelling the dialog. Every dialog is shown through showFor
 * and then idled, so its window exists before it is clicked.
 */
package com.syrovio.color.paint.by.number.coloringbook.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.liulishuo.okdownload.OkDownloadProvider;
import com.syrovio.color.paint.by.number.coloringbook.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import util.CoinManager;

/**
 * The reward question answers its target fragment, or else an activity that listens.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardConfirmDialogTest {

    /**
     * Records the request code and result code of each onActivityResult call.
     */
    public static class Target extends Fragment {
        final List<int[]> results = new ArrayList<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            results.add(new int[]{requestCode, resultCode});
        }
    }

    /**
     * Host activity that receives results only when the dialog has no target fragment.
     */
    public static class ListeningActivity extends AppCompatActivity implements RewardConfirmDialog.ResultListener {
        final List<Integer> results = new ArrayList<>();

        @Override
        public void onResult(int result) {
            results.add(result);
        }
    }

    @Before
    public void startApp() {
        // Done by the manifest's provider when the app starts.
        Robolectric.setupContentProvider(OkDownloadProvider.class);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The target is set before show, and a null target sends results to the activity instead;
     * request code 7 comes back as requestCode.
     */
    private RewardConfirmDialog showFor(AppCompatActivity activity, Fragment target) {
        RewardConfirmDialog dialog = new RewardConfirmDialog();
        dialog.setTargetFragment(target, 7);
        dialog.show(activity.getSupportFragmentManager(), "reward");
        idle();
        return dialog;
    }

    @Test
    public void playDeliversRewardOtherwiseCancel() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Target target = new Target();
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();

        RewardConfirmDialog dialog = showFor(activity, target);
        // The label is "+" followed by CoinManager's reward amount, so an amount of 10 would read
        // "+10".
        int coins = CoinManager.getInstance().getRewardAmount();
        assertEquals("+" + coins, ((TextView) dialog.dialog.findViewById(R.id.rewardCountTv)).getText().toString());
        // Playing the reward delivers REWARD to the target once.
        dialog.dialog.findViewById(R.id.playRewardContainer).performClick();
        idle();
        assertEquals(1, target.results.size());
        assertEquals(7, target.results.get(0)[0]);
        assertEquals(RewardConfirmDialog.REWARD, target.results.get(0)[1]);
        // After delivering its result, the dialog no longer holds its target fragment.
        assertNull(dialog.getTargetFragment());

        // Three more dialogs, each closed a different way: ignore, close button, and cancel() on
        // the dialog itself.
        showFor(activity, target).dialog.findViewById(R.id.ignoreRewardVideo).performClick();
        idle();
        showFor(activity, target).dialog.findViewById(R.id.closeBtn).performClick();
        idle();
        showFor(activity, target).dialog.cancel();
        idle();
        // One REWARD followed by three CANCEL results, all to the same target.
        assertEquals(4, target.results.size());
        for (int i = 1; i < 4; i++) {
            assertEquals(RewardConfirmDialog.CANCEL, target.results.get(i)[1]);
        }
    }

    @Test
    public void withoutTargetTheActivityHearsTheResult() {
        ListeningActivity activity = Robolectric.buildActivity(ListeningActivity.class).setup().get();
        // With a null target, play and then ignore reach the activity's onResult as REWARD and
        // then CANCEL.
        showFor(activity, null).dialog.findViewById(R.id.playRewardContainer).performClick();
        idle();
        showFor(activity, null).dialog.findViewById(R.id.ignoreRewardVideo).performClick();
        idle();
        assertEquals(List.of(RewardConfirmDialog.REWARD, RewardConfirmDialog.CANCEL), activity.results);
    }
}
