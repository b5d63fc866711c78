/*
 * Shows a two-column grid of daily pages fed by a DailyViewModel, with a spinner or a retry panel
 * while the page list has no value. A new page list makes the view model rebuild its daily items,
 * and that result is pushed into the adapter. A tap either opens a finished work, or checks
 * network and storage, starts a download when allowed and asks the host activity to open the page
 * for coloring. While the fragment is resumed, a countdown timer pushes the time left until local
 * midnight into the adapter every second and rebuilds the daily items when it runs out.
 */
package com.syrovio.color.paint.by.number.coloringbook.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.adapter.DailyAdapter;
import com.syrovio.color.paint.by.number.coloringbook.model.RemotePageItem;
import com.syrovio.color.paint.by.number.coloringbook.model.Work;
import com.syrovio.color.paint.by.number.coloringbook.view.SpaceItemDecoration;
import com.syrovio.color.paint.by.number.coloringbook.viewmodel.DailyViewModel;
import com.github.ybq.android.spinkit.SpinKitView;

import navigation.BackKeyHandler;

import util.AdEventTracker;
import util.ToastBuilder;
import util.ScreenUtil;
import util.AppLogger;

import java.util.Calendar;

import host.HostActivity;

/**
 * 每日作品 Fragment
 */
public class DailyFragment extends Fragment implements BackKeyHandler, DailyAdapter.OnPageClickListener {
    /**
     * Used as the log tag when a tap finds too little storage.
     */
    public static final String TAG = DailyFragment.class.getSimpleName();
    public DailyAdapter adapter;
    public View retryButton;
    public TextView errorText;
    public RecyclerView recyclerView;
    public GridLayoutManager layoutManager;
    public boolean loadingFlag = false;
    /**
     * Position of the last tapped item, set before any checks in onPageClick and passed to the
     * host when a page opens.
     */
    public int pendingPosition = -1;
    public ConstraintLayout networkFailContainer;
    public Activity activity;
    public SpinKitView loadingView;
    public DailyViewModel viewModel;
    /**
     * Item to open when the fragment next resumes; onResume opens it once and clears it, and
     * onDestroyView drops it.
     */
    public RemotePageItem pendingItem;
    public ViewGroup rootLayout;
    /**
     * Timer for the midnight countdown; scheduleDailyRefresh cancels the old one before creating
     * another, and onPause cancels it.
     */
    public CountDownTimer countdownTimer;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_daily, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadingView = view.findViewById(R.id.loadingView);
        networkFailContainer = view.findViewById(R.id.network_fail_container_cl);
        errorText = view.findViewById(R.id.error_tv);
        retryButton = view.findViewById(R.id.retry_btn);
        // viewModel already exists here because onCreate runs before onViewCreated.
        retryButton.setOnClickListener(v -> viewModel.refresh());
        rootLayout = view.findViewById(R.id.daily_root);
        recyclerView = view.findViewById(R.id.daily_rv);

        SpaceItemDecoration itemDecoration =
                new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.page_rv_normal_space));
        recyclerView.addItemDecoration(itemDecoration);

        layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DailyAdapter(this);
        recyclerView.setAdapter(adapter);

        // Header and today rows take the full two-column width, normal tiles take one column so
        // two sit per row, and any other view type gets a span of 0.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                if (viewType == DailyAdapter.TYPE_HEADER || viewType == DailyAdapter.TYPE_TODAY) {
                    return 2;
                } else if (viewType == DailyAdapter.TYPE_NORMAL) {
                    return 1;
                }
                return 0;
            }
        });

        // Runs after rootLayout has been found, since it pads that view.
        applyWindowPadding();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Observers are bound to the view lifecycle, so they stop with the view; a new page list
        // triggers a rebuild of the daily items, which then reach the adapter through the next
        // observer.
        viewModel.getPageList().observe(getViewLifecycleOwner(),
                pages -> {
                    if (adapter != null) {
                        viewModel.updateDailyItems();
                    }
                });

        viewModel.getDailyItemsLiveData().observe(getViewLifecycleOwner(), items -> {
            if (adapter != null) {
                adapter.setItems(items);
            }
        });

        // Refresh state and error messages both only recompute whether the spinner or the failure
        // panel shows.
        viewModel.getIsRefreshing().observe(getViewLifecycleOwner(),
                (Boolean isRefreshing) -> {
                    updateLoadingStatus();
                });

        viewModel.getErrorMessage().observe(getViewLifecycleOwner(),
                error -> {
                    updateLoadingStatus();
                });
    }

    /**
     * Picks one of three states: no page list while refreshing shows the spinner, no page list
     * while idle shows the failure panel with retry, and any page list, even an empty one, hides
     * both. The refreshing value is unboxed to boolean, so it must hold a value before this runs.
     */
    public final void updateLoadingStatus() {
        boolean isLoading = viewModel.getIsRefreshing().getValue();
        boolean isListEmpty = viewModel.getPageList().getValue() == null;
        if (isListEmpty) {
            if (isLoading) {
                loadingView.setVisibility(View.VISIBLE);
                networkFailContainer.setVisibility(View.GONE);
            } else {
                loadingView.setVisibility(View.GONE);
                networkFailContainer.setVisibility(View.VISIBLE);
            }
        } else {
            networkFailContainer.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for both back and reward events; this fragment does nothing for either.
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public boolean onRewarded() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for openPage and cleared in onDetach; the cast requires the host context to be an
        // Activity.
        activity = (Activity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.daily);
        // Scoped to this fragment, so each DailyFragment gets its own view model.
        viewModel = ViewModelProviders.of(this).get(DailyViewModel.class);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pendingItem = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens a recorded pending item once, without unlock, then clears it so a later resume
        // does not open it again.
        if (pendingItem != null) {
            openPage(pendingItem.getRawId(), false);
            pendingItem = null;
        }
        // Restarts the countdown on every resume, since onPause cancels it.
        scheduleDailyRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the per-second ticks while paused; onResume builds a fresh timer.
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * Does nothing for a null ID or when the host is not a HostActivity; otherwise asks the host
     * to start coloring with source "daily" and the last tapped position.
     */
    public final void openPage(String rawId, boolean unlock) {
        if (rawId == null) return;
        if (activity != null && activity instanceof HostActivity) {
            ((HostActivity) activity).startColoring(this, rawId, "daily", pendingPosition, unlock);
        }
    }

    public final void notifyBeforeOpen() {
        Activity hostActivity = getActivity();
        if (hostActivity instanceof HostActivity) {
            ((HostActivity) hostActivity).beforePageOpen();
        }
    }

    /**
     * Opens a finished work in the host's completed view with source "daily"; index is the tapped
     * position.
     */
    public final void openCompletedPage(String rawId, int index) {
        Activity hostActivity = getActivity();
        if (hostActivity instanceof HostActivity) {
            ((HostActivity) hostActivity).showCompletedWork(this, rawId, "daily", index, null);
        }
    }

    @Override
    public void onPageClick(RemotePageItem item, int position) {
        // The host is notified before the null check, so even a null item triggers it.
        notifyBeforeOpen();
        if (item == null) {
            return;
        }
        pendingPosition = position;

        // 已完成的作品直接打开
        Work work = item.getWork();
        // Only progress of exactly 100 counts as finished; a missing work counts as unfinished.
        boolean isFinished = work != null && work.getProgress() == 100;

        // 埋点: 用户选择作品
        AdEventTracker.getInstance().trackPageClick(item.getRawId(), "daily", position);

        // 未完成且未缓存：检查网络和容量
        if (!isFinished && !viewModel.getDataRepository().isPageDownloaded(item.getRawId())) {
            // These checks apply only to unfinished pages that are not yet stored; finished or
            // already downloaded pages go straight to opening.
            float availableStorage = ScreenUtil.getAvailableStorage(getContext());
            boolean isBuiltIn = item.isBuildIn();
            boolean networkAvailable = ScreenUtil.isNetworkAvailable(getContext());
            // Compared with 5 in whatever unit getAvailableStorage returns; for example 3 fails
            // and 5 passes.
            boolean spaceEnough = availableStorage >= 5;

            // The download starts before any error is reported: a built-in page with no network
            // still downloads when space allows, and the tap then goes on to open it.
            if ((networkAvailable || isBuiltIn) && spaceEnough) {
                viewModel.getDataRepository().downloadPage(item);
            }

            // Network is checked before storage, so a non-built-in page with no network and too
            // little space shows only the network toast.
            if (!networkAvailable && !isBuiltIn) {
                ToastBuilder.make(getContext(), Toast.LENGTH_SHORT)
                        .setTitle(getString(R.string.network_error_title))
                        .setMessage(getString(R.string.check_internet))
                        .setGravity(Gravity.CENTER, 0, 0)
                        .show();
                return;
            }

            if (!spaceEnough) {
                String msg = "Insufficient storage space: " + availableStorage;
                // Logs with a new exception so the warning carries a stack trace.
                AppLogger.log(Log.WARN, TAG, msg, new Exception(msg));
                Toast.makeText(getContext(), R.string.check_disk_space, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Finished works open in the completed view; others open for coloring with unlock set to
        // true.
        if (isFinished) {
            openCompletedPage(item.getRawId(), position);
        } else {
            openPage(item.getRawId(), true);
        }
    }

    /**
     * 将 Daily 刷新调度到每天 00:00
     */
    public final void scheduleDailyRefresh() {
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        int currentSecond = calendar.get(Calendar.SECOND);

        // Seconds left until local midnight; for example at 23:59:30 this is 86400 - 86370 = 30,
        // and at 00:00:00 it is a full 86400.
        int remainingSeconds = 24 * 3600 - (currentHour * 3600 + currentMinute * 60 + currentSecond);

        // 取消之前的倒计时
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        // 启动新的倒计时
        countdownTimer = new CountDownTimer(remainingSeconds * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining milliseconds into hours, minutes and seconds; for example
                // 3,723,000 ms gives 1, 2 and 3, shown as 01:02:03.
                int hours = (int) (millisUntilFinished / (1000 * 60 * 60));
                int minutes = (int) (millisUntilFinished % (1000 * 60 * 60) / (1000 * 60));
                int seconds = (int) (millisUntilFinished % (1000 * 60) / 1000);

                String timeText = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                adapter.setRemainTime(timeText);
            }

            @Override
            public void onFinish() {
                // At midnight the daily items are rebuilt, then a new countdown to the next
                // midnight starts.
                if (viewModel != null) {
                    viewModel.updateDailyItems();
                }
                scheduleDailyRefresh();
            }
        }.start();
    }

    /**
     * 应用系统窗口 padding（沉浸式状态栏）
     */
    public final void applyWindowPadding() {
        // Adds the host's safe-area top inset to the root's current top padding; for example
        // padding 8 plus inset 24 gives 32. Every call adds the inset again, so it runs once for
        // each created view.
        Activity hostActivity = getActivity();
        if (hostActivity instanceof HostActivity) {
            Rect windowInsets = ((HostActivity) hostActivity).getSafeArea();
            rootLayout.setPadding(rootLayout.getPaddingLeft(),
                    rootLayout.getPaddingTop() + windowInsets.top,
                    rootLayout.getPaddingRight(),
                    rootLayout.getPaddingBottom());
        }
    }
}
