/*
 * Shows one category's pages in a grid with pull-to-refresh, driven by a LibraryViewModel keyed by
 * the category ID read from the fragment arguments. A tap on an unfinished page runs the same
 * network and storage checks as the daily list before it opens the page for coloring through the
 * host activity. A finished page opens in the host's completed view instead. A locked page without
 * a saved work is first sent through a reward ad or an unlock dialog. A PendingUnlock then holds
 * that item until both onRewarded and the next onResume have happened, in either order, after
 * which the page is unlocked and opened.
 */
package com.syrovio.color.paint.by.number.coloringbook.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.adapter.PageListAdapter;
import com.syrovio.color.paint.by.number.coloringbook.dialog.PictureUnlockDialog;
import com.syrovio.color.paint.by.number.coloringbook.dialog.PreviewDialog;
import com.syrovio.color.paint.by.number.coloringbook.model.RemotePageItem;
import com.syrovio.color.paint.by.number.coloringbook.model.Work;
import com.syrovio.color.paint.by.number.coloringbook.view.SpaceItemDecoration;
import com.syrovio.color.paint.by.number.coloringbook.viewmodel.LibraryViewModel;
import com.github.ybq.android.spinkit.SpinKitView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import app.ads.HostAdManager;

import navigation.BackKeyHandler;

import util.AdEventTracker;
import util.ToastBuilder;
import util.ScreenUtil;
import util.AppLogger;

import host.HostActivity;

/**
 * 图库分类子页 Fragment
 * 负责：展示分类下的作品列表，支持下拉刷新、加载动画与错误重试
 */
public class LibraryFragment extends Fragment implements BackKeyHandler, PageListAdapter.OnPageItemClickListener {
    /** 列表适配器：显示分类下的作品 */
    public PageListAdapter adapter;
    /** 重试按钮：分类列表加载失败时显示 */
    public View retryButton;
    /** 错误文案：加载失败提示 */
    public TextView errorText;
    /** 列表：展示作品数据 */
    public RecyclerView recyclerView;
    /** 网格布局：根据配置显示列数 */
    public GridLayoutManager layoutManager;
    /** 所属宿主 Activity */
    public Activity activity;
    /** 分类作品列表 ViewModel：管理分类数据和下拉状态 */
    public LibraryViewModel viewModel;
    /** 下拉刷新容器：处理下拉刷新手势 */
    public SmartRefreshLayout refreshLayout;
    /** 加载动画：分类列表首屏加载 */
    public SpinKitView loadingView;
    /** 网络失败容器：显示失败提示 */
    public ConstraintLayout networkFailContainer;
    /** 作品预览对话框 */
    public PreviewDialog previewDialog;
    /** 两阶段广告解锁状态：记录待解锁图像与广告流程标记 */
    public PendingUnlock pendingUnlock;
    /** 为 true 时锁定作品不走解锁流程 */
    public boolean unlockInProgress = false;
    /** 当前分类 ID：传入埋点与跳转参数 */
    public String categoryId = "latest";
    /** 记录待打开作品位置 */
    public int pendingPosition = -1;

    /**
     * 创建分类页 Fragment
     * @param categoryId 分类 ID
     * @return LibraryFragment 实例
     */
    public static LibraryFragment newInstance(String categoryId) {
        // Stores the category under the key that onCreate reads back; fragment arguments survive
        // recreation, unlike constructor parameters.
        Bundle args = new Bundle();
        args.putString("args_category_id", categoryId);

        LibraryFragment fragment = new LibraryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 加载分类列表布局
     * @param inflater 布局加载器
     * @param container 父容器
     * @param savedInstanceState 旧状态
     * @return 分类列表视图
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_library, container, false);
    }

    /**
     * 缓存视图引用并配置列表、刷新回调
     * @param view 根视图
     * @param savedInstanceState 旧状态
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        loadingView = view.findViewById(R.id.loadingView);
        networkFailContainer = view.findViewById(R.id.network_fail_container_cl);
        errorText = view.findViewById(R.id.error_tv);
        retryButton = view.findViewById(R.id.retry_btn);
        // Retry and pull-to-refresh both ask the view model to reload; viewModel already exists
        // because onCreate runs first.
        retryButton.setOnClickListener(v -> viewModel.refresh());
        recyclerView = view.findViewById(R.id.pages_rv);

        SpaceItemDecoration itemDecoration =
                new SpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.page_rv_normal_space));
        recyclerView.addItemDecoration(itemDecoration);

        // The column count comes from an integer resource, so it can differ by device
        // configuration.
        layoutManager = new GridLayoutManager(getContext(),
                getResources().getInteger(R.integer.list_page_line_recycle_grid_num));
        recyclerView.setLayoutManager(layoutManager);
        // The adapter reports taps back to this fragment; its second argument is passed as null.
        adapter = new PageListAdapter(this, null);
        recyclerView.setAdapter(adapter);

        refreshLayout.setOnRefreshListener(refreshLayout -> viewModel.refresh());
    }

    /**
     * 绑定列表数据源、刷新状态与错误提示
     * @param savedInstanceState 旧状态
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A new page list first updates the spinner and failure panel, then replaces the adapter's
        // pages; every observer ends with the view lifecycle.
        viewModel.getPageList().observe(getViewLifecycleOwner(),
                pages -> {
                    updateLoadingStatus();
                    if (adapter != null) {
                        adapter.setPages(pages);
                    }
                });

        viewModel.getIsRefreshing().observe(getViewLifecycleOwner(),
                (Boolean isRefreshing) -> {
                    // Ends the pull-to-refresh indicator when the view model stops refreshing.
                    if (!isRefreshing) refreshLayout.finishRefresh();
                    updateLoadingStatus();
                });

        // Errors only recompute spinner and failure-panel visibility; the message itself is not
        // shown here.
        viewModel.getErrorMessage().observe(getViewLifecycleOwner(),
                error -> {
                    updateLoadingStatus();
                });
    }

    /**
     * 根据刷新状态与列表数据刷新加载/失败容器可见性
     */
    public final void updateLoadingStatus() {
        // Null list while refreshing shows the spinner, null list while idle shows the retry
        // panel, and any list hides both. The refresh flag is unboxed and must hold a value.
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
     * 返回键不在此处理
     * @return 始终为 false
     */
    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * A reward first goes to a pending unlock, then to a visible preview dialog to remove its
     * watermark; true means one of them used it, and false means neither applied.
     */
    @Override
    public boolean onRewarded() {
        /** 存在待解锁作品时，发放解锁奖励 */
        if (pendingUnlock != null && PendingUnlock.isPendingFor(pendingUnlock)) {
            // The item is unlocked here; the page opens now if the fragment has already resumed,
            // or else waits for the next resume.
            PendingUnlock.rewardFor(pendingUnlock);
            return true;
        }
        if (previewDialog != null && previewDialog.isVisible()) {
            previewDialog.onWatermarkRemoved();
            return true;
        }
        return false;
    }

    /**
     * 绑定关联的 Activity
     * @param context 上下文
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    /**
     * 初始化分类 ID 和 ViewModel
     * @param savedInstanceState 旧状态
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the category stays "latest", and a missing key in the arguments also
        // falls back to "latest".
        Bundle args = getArguments();
        if (args != null) {
            categoryId = args.getString("args_category_id", "latest");
        }
        getActivity().setTitle(R.string.pages);

        viewModel = ViewModelProviders.of(this).get(LibraryViewModel.class);
        // The view model loads pages for this category.
        viewModel.setCateId(categoryId);
    }

    /**
     * 清除待解锁状态
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any unfinished unlock with the view, so a later reward or resume finds nothing
        // pending.
        pendingUnlock = null;
    }

    /**
     * 解除 Activity 引用
     */
    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 页面重新可见：继续处理待解锁作品
     */
    @Override
    public void onResume() {
        super.onResume();
        // If the reward already arrived, the page opens now; otherwise the resume is recorded so
        // the reward will open it.
        if (pendingUnlock != null && PendingUnlock.isPendingFor(pendingUnlock)) {
            PendingUnlock.closeFor(pendingUnlock);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * 处理分类列表作品点击
     * @param item 点击的图像数据
     * @param holder 图像视图
     * @param position 位置
     */
    @Override
    public void onPageItemClick(RemotePageItem item, PageListAdapter.ColorPageItemViewHolder holder, int position) {
        // The host is notified even when the item is null.
        notifyBeforeOpen();
        if (item == null) {
            return;
        }
        // Stored before any check and used by openPage as the tapped position; the next step also
        // discards any earlier pending unlock, so only the latest tapped item can be unlocked.
        pendingPosition = position;

        /** 清除待处理图像 */
        pendingUnlock = null;

        /** 埋点：用户点击作品 */
        AdEventTracker.getInstance().trackPageClick(item.getRawId(), categoryId, position);

        /** 是否作品，是否完成 */
        Work work = item.getWork();
        // Only progress of exactly 100 counts as finished.
        boolean isFinished = work != null && work.getProgress() == 100;

        /** 用户点击，自动加载素材到存储 */
        if (!isFinished && !viewModel.getDataRepository().isPageDownloaded(item.getRawId())) {
            // A download starts for built-in or online pages when storage is at least 5, before
            // any error is reported. With no network, a non-built-in page shows the network toast
            // even when storage is also low.
            float availableStorage = ScreenUtil.getAvailableStorage(getContext());
            boolean isBuiltIn = item.isBuildIn();
            boolean networkAvailable = ScreenUtil.isNetworkAvailable(getContext());
            boolean spaceEnough = availableStorage >= 5;

            if ((networkAvailable || isBuiltIn) && spaceEnough) {
                viewModel.getDataRepository().downloadPage(item);
            }

            /** 网络异常 */
            if (!networkAvailable && !isBuiltIn) {
                ToastBuilder.make(getContext(), Toast.LENGTH_SHORT)
                        .setTitle(getString(R.string.network_error_title))
                        .setMessage(getString(R.string.check_internet))
                        .setGravity(Gravity.CENTER, 0, 0)
                        .show();
                return;
            }

            /** 磁盘空间不足 */
            if (!spaceEnough) {
                String msg = "Insufficient storage space: " + availableStorage;
                AppLogger.log(Log.WARN, "LibraryFragment", msg, new Exception(msg));
                Toast.makeText(getContext(), R.string.check_disk_space, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Locked pages with no saved work enter the unlock flow unless unlockInProgress is true.
        // This comes after the download step, so a locked page may already be downloading.
        if (item.isLock() && item.getWork() == null && !unlockInProgress) {
            /** 锁定作品：展示激励广告或解锁弹窗，并记录待解锁状态 */
            if (isRewardReady()) {
                /** 埋点：激励广告解锁 */
                AdEventTracker.getInstance().reportShow(item.getRawId(), categoryId, position, "reward", "unlock");
                requestReward();
            } else {
                PictureUnlockDialog.newInstance().show(getChildFragmentManager(), null);
            }
            // Recorded after the ad or dialog is requested; the page opens only once both
            // onRewarded and onResume have reached this record.
            pendingUnlock = new PendingUnlock(item);
            return;
        }

        // A finished work opens the completed-work view; an unfinished one opens to be colored on.
        if (isFinished) {
            openCompletedPage(item.getRawId(), categoryId, position);
        } else {
            openPage(item.getRawId(), true);
        }
    }

    /**
     * Needs a non-null ID and a HostActivity; passes the category ID and last tapped position,
     * with shouldUnlock true from a tap and false from a finished unlock.
     */
    public final void openPage(String rawId, boolean shouldUnlock) {
        if (rawId == null) return;
        if (activity != null && activity instanceof HostActivity) {
            ((HostActivity) activity).startColoring(this, rawId, categoryId, pendingPosition, shouldUnlock);
        }
    }

    public final void notifyBeforeOpen() {
        Activity hostActivity = getActivity();
        if (hostActivity instanceof HostActivity) {
            ((HostActivity) hostActivity).beforePageOpen();
        }
    }

    /**
     * Opens a finished work in the host's completed view with this fragment's category and the
     * given position.
     */
    public final void openCompletedPage(String itemId, String categoryId, int position) {
        FragmentActivity hostActivity = getActivity();
        if (hostActivity instanceof HostActivity) {
            ((HostActivity) hostActivity).showCompletedWork(this, itemId, this.categoryId, position, null);
        }
    }

    /**
     * Returns false whenever the host is not a HostActivity, and a locked tap then shows the
     * unlock dialog.
     */
    public final boolean isRewardReady() {
        FragmentActivity hostActivity = getActivity();
        if (hostActivity instanceof HostActivity) {
            return ((HostActivity) hostActivity).isRewardReady();
        }
        return false;
    }

    /**
     * Asks the host for a reward ad of UNLOCK type; does nothing when the host is not a
     * HostActivity.
     */
    public final void requestReward() {
        FragmentActivity hostActivity = getActivity();
        if (hostActivity instanceof HostActivity) {
            ((HostActivity) hostActivity).showRewardAd(HostAdManager.AdRewardType.UNLOCK);
        }
    }

    /**
     * 两阶段广告解锁状态：记录待解锁图像与广告流程标记
     */
    public class PendingUnlock {
        /**
         * Item waiting to be unlocked; null means nothing is pending, which is what isPendingFor
         * checks.
         */
        public RemotePageItem item;
        /** 是否已获得解锁奖励 */
        public boolean rewardReady;
        /** 页面是否已恢复，恢复后一旦获得奖励即打开作品 */
        public boolean dismissed;

        public final boolean hasItem() {
            return item != null;
        }

        public PendingUnlock(RemotePageItem item) {
            this.item = item;
        }

        /**
         * Runs on reward: unlocks the item through the unlock manager, then opens it at once if
         * onResume already came and set dismissed, or sets rewardReady so the next resume opens
         * it.
         */
        public final void completeOpen() {
            if (item == null) return;

            viewModel.getDataRepository().getUnlockManager().unlock(item.getRawId());

            if (!dismissed) {
                rewardReady = true;
            } else {
                onDialogClosed();
            }
        }

        /**
         * Opens the page without unlock, then clears all state so the same record cannot open it
         * twice.
         */
        public final void onDialogClosed() {
            if (item != null) {
                openPage(item.getRawId(), false);
            }
            reset();
        }

        /**
         * Runs on resume: opens at once if the reward came first, otherwise sets dismissed so
         * completeOpen opens it later. For example, reward then resume opens on resume, and resume
         * then reward opens on reward.
         */
        public final void onRewardEarned() {
            if (item == null) return;
            if (rewardReady) {
                onDialogClosed();
            } else {
                // 奖励尚未到达，等奖励到达后再打开
                dismissed = true;
            }
        }

        /**
         * Clearing item makes isPendingFor false, which ends the flow even though the fragment may
         * still hold this object.
         */
        public final void reset() {
            item = null;
            rewardReady = false;
            dismissed = false;
        }

        /**
         * These static helpers forward to the instance: isPendingFor to hasItem, rewardFor to
         * completeOpen, and closeFor to onRewardEarned. Callers check for null first.
         */
        public static boolean isPendingFor(PendingUnlock pendingUnlock) {
            return pendingUnlock.hasItem();
        }

        public static void rewardFor(PendingUnlock pendingUnlock) {
            pendingUnlock.completeOpen();
        }

        public static void closeFor(PendingUnlock pendingUnlock) {
            pendingUnlock.onRewardEarned();
        }
    }
}
