/*
 * Inflates each listed layout into a throwaway FrameLayout parent and checks that every listed id
 * finds a view of the required class, with id 0 standing for the inflated root. The row format is
 * described on LAYOUTS itself. Afterwards two layouts are inflated with no parent to check which
 * LayoutParams classes some of their views get from their own parents. A renamed id, a changed
 * view class or a view moved to a different parent kind fails the test, with the layout and id
 * names in the message.
 */
package com.syrovio.color.paint.by.number.coloringbook;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.syrovio.color.paint.by.number.coloringbook.filler.surface.ColorSurface;
import com.syrovio.color.paint.by.number.coloringbook.view.AdBounceView;
import com.syrovio.color.paint.by.number.coloringbook.view.HintPatternView;
import com.syrovio.color.paint.by.number.coloringbook.view.RewardView;
import com.syrovio.color.paint.by.number.coloringbook.view.RoundProgressView;
import com.syrovio.color.paint.by.number.coloringbook.view.SaveButton;
import com.syrovio.color.paint.by.number.coloringbook.view.ShareLayout;
import com.syrovio.color.paint.by.number.coloringbook.view.colornumber.ColorNumberPanel;
import com.syrovio.color.paint.by.number.coloringbook.view.colornumber.HintToolButton;
import com.syrovio.color.paint.by.number.coloringbook.view.colornumber.ProgressView;
import com.syrovio.color.paint.by.number.coloringbook.view.shimmer.ShimmerFrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import nl.dionsegijn.konfetti.xml.KonfettiView;

/**
 * Every screen layout inflates, with the view types the code casts its views to, inside the
 * parents whose layout params the code casts to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    /** Layout, then pairs of view id and the type the code needs (0 for the root). */
    private static final Object[][] LAYOUTS = {
            {R.layout.dialog_common, R.id.confirm_yes, TextView.class, R.id.confirm_cancel, TextView.class,
                    R.id.confirm_title, TextView.class, R.id.confirm_content, TextView.class, R.id.close_iv, View.class},
            {R.layout.dialog_hint_pattern, R.id.hints_rv, RecyclerView.class, R.id.close_iv, View.class},
            {R.layout.dialog_reward_confirm, R.id.titleTv, TextView.class, R.id.rewardCountTv, TextView.class,
                    R.id.playRewardContainer, View.class, R.id.ignoreRewardVideo, View.class, R.id.closeBtn, View.class},
            {R.layout.dialog_setting, R.id.dialog_setting_sound, SwitchCompat.class, R.id.dialog_setting_vibration,
                    SwitchCompat.class, R.id.dialog_setting_auto_next, SwitchCompat.class,
                    R.id.dialog_setting_hint_pattern_container, android.view.ViewGroup.class},
            {R.layout.dialog_rate_us, R.id.rate_now_btn, View.class, R.id.rate_later_btn, View.class},
            {R.layout.dialog_pic_unlock, R.id.cat_loading_view, SpinKitView.class, R.id.tip_tv, TextView.class,
                    R.id.reward_loading_retry, View.class, R.id.close_iv, View.class},
            {R.layout.dialog_remove_watermark, R.id.close_iv, View.class, R.id.remove_watermark_btn_container_cl, View.class},
            {R.layout.dialog_preview, R.id.operation_image, AppCompatImageView.class, R.id.image_cover_view, View.class,
                    R.id.close_icon, View.class, R.id.operation_continue, View.class, R.id.operation_share, View.class,
                    R.id.operation_save, SaveButton.class, R.id.watermark_container_cl, View.class,
                    R.id.operation_restart, View.class, R.id.operation_trash, View.class},
            {R.layout.fragment_library, R.id.swipeRefreshLayout, SmartRefreshLayout.class, R.id.loadingView, SpinKitView.class,
                    R.id.network_fail_container_cl, ConstraintLayout.class, R.id.error_tv, TextView.class,
                    R.id.retry_btn, View.class, R.id.pages_rv, RecyclerView.class},
            {R.layout.fragment_daily, R.id.daily_root, android.view.ViewGroup.class, R.id.loadingView, SpinKitView.class,
                    R.id.network_fail_container_cl, ConstraintLayout.class, R.id.error_tv, TextView.class,
                    R.id.retry_btn, View.class, R.id.daily_rv, RecyclerView.class},
            {R.layout.library_recycle_item, R.id.thumbnail_iv, ImageView.class, R.id.play_iv, View.class},
            {R.layout.myworks_recycle_item, R.id.thumbnail_iv, ImageView.class, R.id.progress_view, RoundProgressView.class},
            {R.layout.view_daily_item_header, R.id.monthTv, TextView.class},
            {R.layout.view_daily_item_content_today, R.id.todayIv, ImageView.class, R.id.remainTimeTv, TextView.class},
            {R.layout.view_daily_item_content_normal, R.id.daily_item_iv, ImageView.class, R.id.date_tv, TextView.class},
            {R.layout.view_banner_item, R.id.banner_bg, View.class},
            {R.layout.view_color_number, 0, ProgressView.class},
            {R.layout.view_hint_pattern, 0, HintPatternView.class},
            {R.layout.fragment_coloring, 0, RelativeLayout.class, R.id.coloring_scene_root, android.view.ViewGroup.class,
                    R.id.surface_view, ColorSurface.class, R.id.shimmer_fl, ShimmerFrameLayout.class,
                    R.id.shimmer_content, View.class, R.id.photo_frame, View.class, R.id.watermark_container_cl, View.class,
                    R.id.coloring_btn_go_back, View.class, R.id.replay_iv, View.class},
            {R.layout.scene_coloring_download, R.id.download_progress_bar, ProgressBar.class,
                    R.id.download_progress_tv, TextView.class},
            {R.layout.scene_coloring_color, 0, RelativeLayout.class, R.id.progress_pb, ProgressBar.class,
                    R.id.progress_tv, TextView.class, R.id.coloring_btn_scale, View.class,
                    R.id.coloring_btn_hint, HintToolButton.class, R.id.coloring_btn_setting, View.class,
                    R.id.ad_bounce_view, AdBounceView.class, R.id.reward_view, RewardView.class,
                    R.id.banner_container, FrameLayout.class, R.id.coloring_color_number_panel, ColorNumberPanel.class,
                    R.id.hint_count_tv, TextView.class},
            {R.layout.scene_coloring_done, R.id.coloring_btn_continue, View.class, R.id.continue_tv, TextView.class,
                    R.id.continue_video_iv, ImageView.class, R.id.share_container, View.class,
                    R.id.coloring_share_container, ShareLayout.class, R.id.color_done_fireworks, KonfettiView.class},
    };

    @Test
    public void everyLayoutInflatesWithTheTypesTheCodeNeeds() {
        // A fully set-up AppCompatActivity provides the themed context and inflater, so AppCompat
        // and library widgets inflate as they would in a real screen.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        for (Object[] layout : LAYOUTS) {
            // The resource entry name is used only in failure messages.
            String name = activity.getResources().getResourceEntryName((Integer) layout[0]);
            // Passing a parent with attachToRoot false lets the root's layout attributes become
            // params while the root itself comes back unattached; the parent is then discarded.
            View root = activity.getLayoutInflater().inflate((Integer) layout[0], new FrameLayout(activity), false);
            // Pairs start at index 1 and step by two, so every row must have an odd length or
            // layout[i + 1] runs past the end.
            for (int i = 1; i < layout.length; i += 2) {
                int id = (Integer) layout[i];
                // findViewById also matches the root itself; an id missing from the layout gives
                // null, and isInstance(null) is false, so absence fails too.
                View view = id == 0 ? root : root.findViewById(id);
                // The failure message reads, for example, "fragment_coloring surface_view", or
                // "view_color_number root" for a root check.
                assertTrue(name + " " + (id == 0 ? "root" : activity.getResources().getResourceEntryName(id)),
                        ((Class<?>) layout[i + 1]).isInstance(view));
            }
        }
        // With a null parent the root gets no params, but its children still get params from the
        // parent they sit in, and only those children are checked here.
        View colorScene = activity.getLayoutInflater().inflate(R.layout.scene_coloring_color, null);
        // banner_container's params must be RelativeLayout.LayoutParams, so it has to stay a
        // direct child of a RelativeLayout.
        assertTrue(colorScene.findViewById(R.id.banner_container).getLayoutParams() instanceof RelativeLayout.LayoutParams);
        // Any parent whose params carry margins passes this check, not only one specific layout
        // class.
        assertTrue(colorScene.findViewById(R.id.coloring_btn_hint).getLayoutParams() instanceof android.view.ViewGroup.MarginLayoutParams);
        View preview = activity.getLayoutInflater().inflate(R.layout.dialog_preview, null);
        // Both preview views must stay direct children of a ConstraintLayout.
        assertTrue(preview.findViewById(R.id.operation_image).getLayoutParams() instanceof ConstraintLayout.LayoutParams);
        assertTrue(preview.findViewById(R.id.image_cover_view).getLayoutParams() instanceof ConstraintLayout.LayoutParams);
    }
}
