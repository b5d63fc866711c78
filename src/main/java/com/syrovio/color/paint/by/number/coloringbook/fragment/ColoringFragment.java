/*
 * Runs the paint-by-number screen for one page. It either loads the page archive that is already
 * present or downloads it first, builds a FillerView on a background thread, and switches between
 * the loading, coloring and done scenes each time ColoringViewModel.state changes. FillerListener
 * callbacks drive the number panel and the progress bar, hand saves to the view model, and move
 * the state to SHARING when the page is finished. The hint count lives in viewModel.hintNumber and
 * is persisted on every change. Exits go through onBackPressed, which sets PENDING_EXIT and may
 * show an interstitial through HostActivity, depending on pendingBackAd, a new-user protection
 * window and whether an ad is ready.
 */
package com.syrovio.color.paint.by.number.coloringbook.fragment;

import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import nl.dionsegijn.konfetti.core.emitter.Emitter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.Fade;
import androidx.transition.Scene;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import com.syrovio.color.paint.by.number.coloringbook.R;
import com.syrovio.color.paint.by.number.coloringbook.dialog.RemoveWatermarkDialog;
import com.syrovio.color.paint.by.number.coloringbook.dialog.SettingDialog;
import com.syrovio.color.paint.by.number.coloringbook.dialog.WaitingDialog;
import com.syrovio.color.paint.by.number.coloringbook.filler.surface.ColorSurface;
import com.syrovio.color.paint.by.number.coloringbook.filler.svg.SVGParseException;
import com.syrovio.color.paint.by.number.coloringbook.model.BaseRemoteLog;
import com.syrovio.color.paint.by.number.coloringbook.model.Progress;
import com.syrovio.color.paint.by.number.coloringbook.view.AdBounceView;
import com.syrovio.color.paint.by.number.coloringbook.view.ColorPattern;
import com.syrovio.color.paint.by.number.coloringbook.view.RewardView;
import com.syrovio.color.paint.by.number.coloringbook.view.ShareLayout;
import com.syrovio.color.paint.by.number.coloringbook.view.colornumber.ColorNumberPanel;
import com.syrovio.color.paint.by.number.coloringbook.view.colornumber.HintToolButton;
import com.syrovio.color.paint.by.number.coloringbook.view.shimmer.ShimmerFrameLayout;
import com.syrovio.color.paint.by.number.coloringbook.viewmodel.ColoringViewModel;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdView;

import app.fill.FillerFactory;
import app.fill.FillerListener;
import app.fill.FillerListenerAdapter;
import app.fill.FillerView;

import app.ads.HostAdManager;

import navigation.BackKeyHandler;

import service.AdRevenueTracker;
import service.DownloadManager;
import service.RemoteLogReporter;

import util.AdEventTracker;
import util.AdShowGuard;
import util.AnalyticsEvents;
import util.AppLogger;
import util.AppSchedulers;
import util.CoinManager;
import util.EventLogger;
import util.FilePathHelper;
import util.HintCounter;
import util.PermissionHelper;
import util.RateManager;
import util.ScreenUtil;
import util.ShareCallbacks;
import util.ToastHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import anim.ShimmerCallback;

import nl.dionsegijn.konfetti.xml.KonfettiView;

import host.HostActivity;

import nl.dionsegijn.konfetti.core.PartyFactory;
import nl.dionsegijn.konfetti.core.Position;

/**
 * Implements BackKeyHandler so the host can route back presses here. onBackPressed returns false
 * only once the lifecycle is DESTROYED and claims the event in every other case.
 */
public class ColoringFragment extends Fragment implements BackKeyHandler {
  private ViewGroup doneLayout;
  private ViewGroup colorLayout;
  private ViewGroup downloadLayout;
  private ColorSurface surfaceView;
  private ShimmerFrameLayout shimmerLayout;
  private View shimmerContent;
  private ProgressBar downloadProgressBar;
  private TextView downloadProgressText;
  private ProgressBar progressBar;
  private TextView progressText;
  private View goBackButton;
  private HintToolButton hintButton;
  private View settingButton;
  private View replayView;
  private View scaleButton;
  private FrameLayout bannerContainer;
  private AdView bannerAdView;
  private AdSize bannerAdSize;
  private ColoringViewModel viewModel;
  private TextView continueText;
  private ImageView continueVideoIcon;
  private View shareContainer;
  private ShareLayout shareLayout;
  private View continueButton;
  private ColorNumberPanel colorNumberPanel;
  private ViewGroup sceneRoot;

  /**
   * All three scenes share sceneRoot. TransitionManager.go swaps which of the pre-inflated layouts
   * is attached under it.
   */
  private Scene doneScene;
  private Scene colorScene;
  private Scene downloadScene;

  private FillerView filler;
  /**
   * pageId and source keep these defaults only when the fragment has no arguments. With a Bundle
   * present, onCreate overwrites them.
   */
  private String pageId = "5c9dbf0e396d4c5a4ea35f12";
  private String source = "pages_latest";
  /**
   * Stays -1 only without arguments. With a Bundle that lacks the key, getInt gives 0 instead.
   */
  private int position = -1;
  private boolean showStartInterstitial = true;
  private View rootView;
  private View watermarkContainer;

  private AdBounceView adBounceView;
  private RewardView rewardView;
  private WaitingDialog waitingDialog;
  /**
   * -1 means no hint count has been observed yet. onHintNumberChanged uses it to tell the first
   * value apart from a later increase or decrease.
   */
  private int lastHintNumber = -1;
  /**
   * Padding around the drawing inside the surface. It is filled by calcNormalInset before
   * initFiller passes it to surfaceView.setPadding.
   */
  private final Rect normalInset = new Rect();
  /**
   * Target rectangle for the finished picture in the done scene. It starts empty, and
   * calcDoneViewRect adds to its current top instead of resetting it.
   */
  private final RectF doneShareRect = new RectF();
  /**
   * Only top is written, from the bottom edge of the go-back button each time that button lays
   * out.
   */
  private Rect frameBounds = new Rect();
  /**
   * Set when hints are granted while the fragment is not resumed, so that onResume plays the
   * reward animation later.
   */
  private boolean showRewardOnResume;
  private boolean soundOn = true;
  private boolean vibrateOn = true;
  private boolean adsRemoved = false;
  private View photoFrame;
  private ColorPattern hintPattern;
  /**
   * Mirrors the auto-next setting. It is applied to the filler when the filler is built and on
   * each change, and it decides whether a missing number selection shows a toast.
   */
  private boolean autoNext = true;
  /**
   * Set to true when the coloring scene is entered. It is cleared by errors, download failure, the
   * rewarded continue and the rate dialog. showColorBackAd posts the done interstitial only while
   * it is true.
   */
  private boolean pendingBackAd = false;
  /**
   * Snapshot stored by onGroupsLoaded together with progressRatio. It is read when the coloring
   * scene's enter action runs.
   */
  private ArrayList<FillerView.GroupInfo> initialProgresses;
  private float progressRatio;
  /**
   * Floor of the total progress in percent. It stays -1 until the first update, and onDestroy
   * reports it only when it is above 0.
   */
  private int progressPercent=-1;
  private boolean fireworksStarted;
  private KonfettiView fireworksView;
  /**
   * Makes sure at most one delayed exit callback is ever posted. Nothing sets it back to false.
   */
  private boolean backDelayScheduled = false;
  /**
   * Creation time in milliseconds. getRemainingBackDelay measures the Android 9 exit delay from
   * it.
   */
  private long createTime = -1;

  /**
   * @param id   color page id
   * @param from work filter category
   * @param position work filter position
   * @param showInterstitialOnStart 进入涂色页是否显示插屏广告
   * @return An instance of ColoringFragment.
   */
  public static ColoringFragment newInstance(String id, String from, int position,boolean showInterstitialOnStart) {
    ColoringFragment fragment = new ColoringFragment();
    Bundle args = new Bundle();
    args.putString("id", id);
    args.putString("from", from);
    args.putInt("position",position);
    // These keys must match the ones onCreate reads back. A missing interstitial flag falls back
    // to true there.
    args.putBoolean("show_interstitial_on_start",showInterstitialOnStart);
    fragment.setArguments(args);
    return fragment;
  }

  private void startFillerLoad() {
    // The inset must be computed first, because initFiller applies normalInset to the surface
    // while it builds the filler.
    calcNormalInset();
    // initFiller runs on the io scheduler and observation happens on the main thread. The success
    // value is ignored, and any error, including one thrown inside initFiller, goes to
    // onFillerInitFailed.
    Single.create(this::initFiller)
            .subscribeOn(AppSchedulers.io())
            .observeOn(AppSchedulers.mainThread())
            .subscribe(result -> {
            }, this::onFillerInitFailed);
  }

  /**
   * A second click exits at once. On the first click, if showDoneScene offered a reward,
   * onRewardResult(1) shows the back interstitial and then the reward ad. Otherwise the click
   * exits.
   */
  private void onContinueClicked(View v) {
    if (viewModel.isContinueClicked) {
      onBackPressed();
      return;
    }
    viewModel.isContinueClicked = true;
    if (rewardOnContinue) {
      onRewardResult(1, null);
    } else {
      onBackPressed();
    }
  }

  /**
   * With no stored hints, this tries a COLOR_TIP reward ad. If none is ready, it shows a toast and
   * asks the host to request one. With hints available, it only asks the filler for a hint; the
   * count goes down later in the onHint callback.
   */
  private void onHintClicked(View v) {
    if (HintCounter.getHintCount(getContext()) < 1) {
      if (showRewardAd(null, HostAdManager.AdRewardType.COLOR_TIP)) {
        AnalyticsEvents.logEvent("position_helper", "click_for_ad_success");
        RemoteLogReporter.report(new BaseRemoteLog("ad_color_tip", pageId, source, position));
      } else {
        ToastHelper.showToast(getContext(), R.string.tip_no_ad);
        AnalyticsEvents.logEvent("position_helper", "click_for_ad_fail");
        if (getActivity() != null && getActivity() instanceof HostActivity) {
          ((HostActivity) getActivity()).requestAd();
        }
      }
    } else if (filler != null && surfaceView != null  ) {
      filler.updateHintAsync();
      hintButton.resetAnimation();
    }
  }

  /**
   * Grants the earned reward: extra hints while coloring, watermark removal while sharing.
   */
  @Override
  public boolean onRewarded() {
    if (viewModel == null) {
      return false;
    }
    if (viewModel.state.getValue() == ColoringViewModel.State.COLORING) {
      int rewardCount = CoinManager.getInstance().getRewardCount();
      MutableLiveData<Integer> hintNumber = viewModel.hintNumber;
      // postValue defers the update. The observer onHintNumberChanged then sees the increase and
      // plays the reward animation, unless the state has changed to SHARING by then.
      hintNumber.postValue(hintNumber.getValue() + rewardCount);
      return true;
    }
    if (viewModel.state.getValue() == ColoringViewModel.State.SHARING) {
      // In the sharing state the reward removes the watermark for this page and hides both the
      // overlay and the share layout's watermark.
      viewModel.removeWatermark(pageId);
      watermarkContainer.setVisibility(View.GONE);
      if (shareLayout != null) {
        shareLayout.setWatermarkRemoved(true);
      }
      return true;
    }
    return false;
  }

  @Override
  public boolean onBackPressed() {
    if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return false;
    viewModel.state.setValue(ColoringViewModel.State.PENDING_EXIT);
    long delay = getRemainingBackDelay();
    if (delay == 0) {
      showBackInterstitial();
    } else if (delay > 0 && !backDelayScheduled) {
      backDelayScheduled = true;
      sceneRoot.postDelayed(this::showBackInterstitialDelayed, delay);
    }
    return true;
  }

  /**
   * On Android 9, the exit is held back until two seconds after the fragment was created.
   *
   * @return remaining delay in milliseconds, 0 for none
   */
  private long getRemainingBackDelay() {
    long remain = 0;
    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.P) return remain;
    // Example: created 2500 ms ago gives 2000 - 2500 = -500, which is clamped to 0, so there is no
    // delay.
    remain = 2000L - (System.currentTimeMillis() - createTime);
    remain = remain > 0 ? remain : 0;
    return remain;
  }

  /**
   * Target of the delayed post in onBackPressed. Because backDelayScheduled stays true, this runs
   * at most once per fragment.
   */
  private void showBackInterstitialDelayed() {
    showBackInterstitial();
  }

  private void onSettingClicked(View v) {
    SettingDialog.newInstance().show(getChildFragmentManager(), "dialog_setting");
  }

  /**
   * The dialog opens only when the host has a reward ad ready. Otherwise a not-available toast is
   * shown.
   */
  private void showRemoveWatermark() {
    if (canShowRewardAd()) {
      RemoveWatermarkDialog
          .newInstance(pageId, source, position)
          .show(getChildFragmentManager(), "remove_watermark");
    } else {
      ToastHelper.showToast(getContext(), R.string.reward_video_not_available);
    }
  }

  /**
   * Only result code 1 counts as accepted. pendingBackAd is cleared before showBackInterstitial,
   * so showColorBackAd posts no done ad. The reward ad follows 400 ms later, using the activity
   * captured at this point. Any other code exits.
   */
  private void onRewardResult(int resultCode, Intent data) {
    final Activity activity = getActivity();
    if (resultCode == 1) {
      pendingBackAd = false;
      showBackInterstitial();
      sceneRoot.postDelayed(new Runnable() {
        @Override
        public void run() {
          showRewardAd(activity, HostAdManager.AdRewardType.CONFIRM);
        }
      }, 400);
    } else {
      onBackPressed();
    }
  }

  /**
   * Plays once per fragment. Two parties start at 30% of the height from the left and right edges
   * and are angled toward each other. They share one emitter config: 3 seconds at 25 particles per
   * second, about 75 particles each.
   */
  private void playFireworks() {
    if (fireworksStarted) return;
    fireworksStarted = true;
    if (fireworksView != null) {
      fireworksView.setVisibility(View.VISIBLE);
    }
    final Emitter emitter = new Emitter(3, TimeUnit.SECONDS);
    final EmitterConfig emitterConfig = emitter.perSecond(25);
    fireworksView.start(
        new PartyFactory(emitterConfig)
            .angle(-45)
            .spread(30)
            .colors(Arrays.asList(0xfce18a, 0xff726d, 0xf4306d, 0xb48def))
            .setSpeedBetween(10, 30)
            .position(new Position.Relative(0.0, 0.3))
            .build(),
        new PartyFactory(emitterConfig)
            .angle(225)
            .spread(30)
            .colors(Arrays.asList(0xfce18a, 0xff726d, 0xf4306d, 0xb48def))
            .setSpeedBetween(10, 30)
            .position(new Position.Relative(1.0, 0.3))
            .build());
  }

  /**
   * Pushes the back, setting and hint buttons down by the host's safe-area top. The inset is added
   * to the current margins, so repeated calls would add it again. Cast failures are caught and
   * only printed.
   */
  private void applyTopMargins() {
    Activity activity = getActivity();
    if (!(activity instanceof HostActivity)) return;
    HostActivity host = (HostActivity) activity;
    Rect inset = host.getSafeArea();
    try {
      if (goBackButton != null) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) goBackButton
            .getLayoutParams();
        lp.topMargin += inset.top;
        goBackButton.setLayoutParams(lp);
      }
      if (settingButton != null) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) settingButton
            .getLayoutParams();
        lp.topMargin += inset.top;
        settingButton.setLayoutParams(lp);
      }
      if (hintButton != null) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) hintButton
            .getLayoutParams();
        lp.topMargin += inset.top;
        hintButton.setLayoutParams(lp);
      }
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  /**
   * Falls back to the fragment's own activity. It returns true only when the host reports a reward
   * ready, and in that case marks isAnyRewardShowed and reports the show event before asking the
   * host to play the ad.
   */
  private boolean showRewardAd(Activity activity, String type) {
    if (activity == null) activity = getActivity();
    if (activity == null || !(activity instanceof HostActivity)) return false;
    HostActivity host = (HostActivity) activity;
    if (host.isRewardReady()) {
      if (viewModel != null) {
        viewModel.isAnyRewardShowed = true;
      }
      AdEventTracker.getInstance().reportShow(pageId, source, position, "reward", type);
      host.showRewardAd(type);
      return true;
    }
    return false;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    if (getActivity() != null && getActivity() instanceof HostActivity) {
      ((HostActivity) getActivity()).requestAd();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 100:
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
        break;
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  /**
   * ratio is width over height, because height is computed as width / ratio. The top grows by the
   * safe padding plus a margin that is smaller for tall pages (ratio < 1) and larger for wide
   * ones.
   */
  private void calcDoneViewRect() {
    float ratio = viewModel.getPageRatio();
    doneShareRect.top += normalInset.top;
    doneShareRect.top += getResources().getDimension(
        ratio < 1
            ? R.dimen.share_image_margin_top_small
            : R.dimen.share_image_margin_top_large);
    float width = getResources().getDimension(R.dimen.color_done_page_share_image_width);
    float height = width / ratio;
    float actionSectionHeight = getResources().getDimension(R.dimen.color_done_page_action_section_height);

    float bottomSpace = ScreenUtil.getScreenHeight(getActivity()) - doneShareRect.top - actionSectionHeight;
    // The cap is 60% of the screen height for tall pages and 55% for wide ones, and never more
    // than the space left above the action section.
    float maxHeight = ratio < 1
        ? ScreenUtil.getScreenHeight(getActivity()) * 0.60f
        : ScreenUtil.getScreenHeight(getActivity()) * 0.55f;
    maxHeight = maxHeight > bottomSpace ? bottomSpace : maxHeight;
    // Example: screen 2000, top 150, action section 400 gives bottomSpace 1450. With ratio 0.5 and
    // width 800, the height is 1600 and the cap is min(1200, 1450) = 1200, so the width shrinks to
    // 600. The bottom is always top plus the cap.
    if (height > maxHeight) {
      width = maxHeight * ratio;
    }
    doneShareRect.bottom = (int) (doneShareRect.top + maxHeight);
    // The picture is centred horizontally on the screen width.
    doneShareRect.left = (int) ((ScreenUtil.getScreenWidth(getActivity()) - width) / 2F);
    doneShareRect.right = (int) (doneShareRect.left + width);
  }

  /**
   * For IO or SVG parse errors, the page zip is moved into a trash_zips directory. If that
   * directory cannot be obtained, the method returns without reporting. Every other error is only
   * reported, together with the page, source, position and download URL.
   */
  private void reportFillerError(String cause, Throwable e) {
    Context context = getActivity();
    if (context == null) return;
    String filePath = null;
    boolean shouldRmFile = false;
    if (e instanceof IOException || e instanceof SVGParseException) {
      shouldRmFile = true;
      filePath = FilePathHelper.getPath(context.getApplicationContext(),
          "Documents", "zips", pageId + ".zip");
      File dstDir = FilePathHelper.getDir(context, "trash_zips", null);
      if (dstDir == null || !dstDir.isDirectory()) return;
      FilePathHelper.moveFile(filePath, dstDir.getAbsolutePath(), pageId + ".zip");
    }
    HashMap<String, Object> params = new HashMap<>();
    String url = viewModel != null ? viewModel.getZipDownloadUrl() : null;
    params.put("type", "filler_error");
    params.put("res", pageId);
    params.put("from", source);
    params.put("position", position);
    params.put("url", url);
    params.put("msg", e != null ? e.getMessage() : "unknown");
    FilePathHelper.reportError(pageId, shouldRmFile, cause, params, e);
  }

  /**
   * Example: padding 24, banner 150 px, number panel 300 gives a bottom inset of 474. The top adds
   * the safe-area top and the hint icon size, but only when the activity is a HostActivity.
   */
  private void calcNormalInset() {
    int padding = getResources().getDimensionPixelSize(R.dimen.color_page_filler_drawable_normal_padding);
    normalInset.top = padding;
    normalInset.left = padding;
    normalInset.right = padding;
    normalInset.bottom = getBannerAdSize().getHeightInPixels(getContext())
        + getResources().getDimensionPixelSize(R.dimen.color_numbers_container_height)
        + padding;
    Activity activity = getActivity();
    if (activity instanceof HostActivity) {
      Rect inset = ((HostActivity) activity).getSafeArea();
      normalInset.top += inset.top;
      normalInset.top += getResources().getDimensionPixelSize(R.dimen.color_page_hint_icon_size);
    }
  }

  /**
   * backInterstitialShown holds the result of AdShowGuard.check. Once it is true, later calls
   * return at once. showColorBackAd still runs on each call that gets past that check.
   */
  private void showBackInterstitial() {
    if (backInterstitialShown) return;
    final Activity activity = getActivity();
    if (activity != null) {
      backInterstitialShown = AdShowGuard.check(activity);
    }
    showColorBackAd(activity);
  }

  /**
   * The enter action runs after colorLayout is attached, so it can fill the number panel from the
   * stored group snapshot.
   */
  private void enterColoringScene() {
    if (viewModel != null) {
      viewModel.getValueEventReporter().reportEnterColoring(pageId, source, position);
    }
    colorScene.setEnterAction(this::onColoringSceneEntered);
    TransitionManager.go(colorScene, new Fade());
  }

  /**
   * Each paid event from the banner goes to both the revenue tracker and the ad event tracker.
   */
  private void reportPaid(AdValue value) {
    AdRevenueTracker.getInstance(getContext()).reportPaid(value);
    AdEventTracker.getInstance().reportRevenue(value, "banner", false);
  }

  /**
   * The done interstitial is posted 400 ms later, and only when pendingBackAd is set, the new-user
   * back protection window has passed and the host has an interstitial ready.
   */
  private void showColorBackAd(Activity activity) {
    if (activity == null) activity = getActivity();
    if (activity instanceof HostActivity) {
      HostActivity host = (HostActivity) activity;
      long backProtectSeconds = CoinManager.getInstance().getBackProtectSeconds();
      boolean inNewUserProtectTime = isInNewUserProtectTime(activity, backProtectSeconds);
      boolean shouldShow = (pendingBackAd && !inNewUserProtectTime && host.isInterstitialReady());
      if (shouldShow) {
        sceneRoot.postDelayed(() -> showDoneInterstitial(host), 400);
      }
    }
  }

  private void dismissHostOverlay() {
    Activity activity = getActivity();
    if (activity instanceof HostActivity) {
      ((HostActivity) activity).dismissOverlay();
    }
  }

  /**
   * The start ad needs the remote switch to be on, the start protection window to be over and an
   * interstitial to be ready. The show is reported only when it actually happens.
   */
  private void showColorStartInterstitial() {
    Activity activity = getActivity();
    if (activity instanceof HostActivity) {
      HostActivity host = (HostActivity) activity;
      boolean enabled = CoinManager.getInstance().isStartInterstitialEnabled();
      long startProtectSeconds = CoinManager.getInstance().getStartProtectSeconds();
      boolean inNewUserProtectTime = isInNewUserProtectTime(getContext(), startProtectSeconds);
      boolean shouldShow = (enabled && !inNewUserProtectTime && host.isInterstitialReady());
      if (shouldShow) {
        host.showStartAd();
        AdEventTracker.getInstance().reportShow(pageId, source, position, "interstitial", "color_start");
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Arguments override the field defaults. Glide's memory cache is cleared before this page
    // loads. The view model is scoped to this fragment, and createTime starts the Android 9 exit
    // delay clock.
    super.onCreate(savedInstanceState);
    if (getArguments() != null) {
      pageId = getArguments().getString("id");
      source = getArguments().getString("from");
      position = getArguments().getInt("position");
      showStartInterstitial = getArguments().getBoolean("show_interstitial_on_start", true);
    }
    com.bumptech.glide.Glide.get(getActivity().getApplicationContext()).clearMemory();
    viewModel = new ViewModelProvider(this).get(ColoringViewModel.class);
    viewModel.setPageId(pageId);
    createTime = System.currentTimeMillis();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // All three scene layouts are inflated here without being attached. onViewCreated wraps them
    // in Scenes and looks up their child views.
    doneLayout = (ViewGroup) inflater.inflate(R.layout.scene_coloring_done, container, false);
    colorLayout = (ViewGroup) inflater.inflate(R.layout.scene_coloring_color, container, false);
    downloadLayout = (ViewGroup) inflater
        .inflate(R.layout.scene_coloring_download, container, false);
    return inflater.inflate(R.layout.fragment_coloring, container, false);
  }

  @Override
  public void onDestroy() {
    // The filler is scheduled for destruction and the references are dropped, so later callbacks
    // find null. Progress is reported only if any was made, and the host is released after
    // super.onDestroy.
    if (filler != null) {
      filler.scheduleDestroy();
      filler = null;
      surfaceView = null;
    }
    if(progressPercent>0){
      AdEventTracker.getInstance().reportProgress(progressPercent, pageId);
    }
    AdEventTracker.getInstance().destroyPage(pageId);
    AdEventTracker.getInstance().destroyAd("banner");
    if (bannerAdView != null) {
      bannerAdView.destroy();
    }
    super.onDestroy();
    notifyHostDestroyed();
  }

  private void notifyHostDestroyed(){
    Activity activity = getActivity();
    if(activity instanceof HostActivity){
      ((HostActivity) activity).release();
    }
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // Clears the listeners that refer back to this fragment.
    if (colorNumberPanel != null) {
      colorNumberPanel.setClickListener(null);
    }
    if(adBounceView != null){
      adBounceView.setCallback(null);
    }
  }

  @Override
  public void onPause() {
    // Stops rendering, the banner and the bounce hint while the fragment is not visible.
    if (surfaceView != null) {
      surfaceView.pauseRendering();
    }
    if (bannerAdView != null) {
      bannerAdView.pause();
    }
    super.onPause();
    AdEventTracker.getInstance().pause(pageId);
    if (adBounceView != null) {
      adBounceView.stopBounce();
    }
  }

  @Override
  public void onResume() {
    // Plays a reward animation that was deferred while paused. The bounce restarts only in the
    // COLORING state and only when ads are not removed.
    super.onResume();
    AdEventTracker.getInstance().resume(pageId);
    if (surfaceView != null) {
      surfaceView.resumeRendering();
    }
    if (bannerAdView != null) {
      bannerAdView.resume();
    }
    if (showRewardOnResume) {
      rewardView.show();
      showRewardOnResume = false;
    }
    if (adBounceView != null && !adsRemoved) {
      if(viewModel != null && viewModel.state.getValue() == ColoringViewModel.State.COLORING){
        adBounceView.startBounce();
      }
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    rootView = view;
    sceneRoot = view.findViewById(R.id.coloring_scene_root);
    surfaceView = view.findViewById(R.id.surface_view);
    shimmerLayout = view.findViewById(R.id.shimmer_fl);
    shimmerContent = view.findViewById(R.id.shimmer_content);
    photoFrame = view.findViewById(R.id.photo_frame);
    watermarkContainer = view.findViewById(R.id.watermark_container_cl);
    watermarkContainer.setOnClickListener(clickListener);

    calcColoringInset();
    doneScene = new Scene(sceneRoot, doneLayout);
    colorScene = new Scene(sceneRoot, colorLayout);
    downloadScene = new Scene(sceneRoot, downloadLayout);
    downloadProgressBar = downloadLayout.findViewById(R.id.download_progress_bar);
    downloadProgressText = downloadLayout.findViewById(R.id.download_progress_tv);
    goBackButton = view.findViewById(R.id.coloring_btn_go_back);
    replayView = view.findViewById(R.id.replay_iv);
    progressBar = colorLayout.findViewById(R.id.progress_pb);
    progressText = colorLayout.findViewById(R.id.progress_tv);
    scaleButton = colorLayout.findViewById(R.id.coloring_btn_scale);
    // Stays hidden until onZoomChanged reports a zoom.
    scaleButton.setVisibility(View.GONE);
    hintButton = colorLayout.findViewById(R.id.coloring_btn_hint);
    hintButton.setOnRewardAnimDoneListener(this::onRewardAnimDone);
    settingButton = colorLayout.findViewById(R.id.coloring_btn_setting);
    adBounceView = colorLayout.findViewById(R.id.ad_bounce_view);
    adBounceView.setCallback(adBounceCallback);
    rewardView = colorLayout.findViewById(R.id.reward_view);
    // The reward animation flies toward the hint button, which is also notified when the animation
    // ends.
    rewardView.setDestView(hintButton);
    rewardView.setOnAnimEndCallback(hintButton);
    bannerContainer = colorLayout.findViewById(R.id.banner_container);
    loadBannerAd();

    continueButton = doneLayout.findViewById(R.id.coloring_btn_continue);
    continueText = doneLayout.findViewById(R.id.continue_tv);
    continueVideoIcon = doneLayout.findViewById(R.id.continue_video_iv);
    shareContainer = doneLayout.findViewById(R.id.share_container);
    shareLayout = doneLayout.findViewById(R.id.coloring_share_container);
    setupShareLayout();
    goBackButton.addOnLayoutChangeListener(this::onGoBackLayoutChanged);
    fireworksView = doneLayout.findViewById(R.id.color_done_fireworks);

    goBackButton.setOnClickListener(clickListener);
    replayView.setOnClickListener(clickListener);
    hintButton.setOnClickListener(clickListener);
    scaleButton.setOnClickListener(clickListener);
    continueButton.setOnClickListener(clickListener);
    settingButton.setOnClickListener(clickListener);

    colorNumberPanel = colorLayout.findViewById(R.id.coloring_color_number_panel);
    colorNumberPanel.setClickListener(colorPickListener);
    dismissHostOverlay();

    // If the page resource is already present, the filler loads at once. Otherwise a download
    // starts and its status LiveData drives the loading scene until COMPLETE.
    if (viewModel.checkColorResource(pageId)) {
      startFillerLoad();
    } else {
      viewModel.download(pageId);
      if (viewModel.getDownloadStatusLiveData(pageId) != null) {
        viewModel.getDownloadStatusLiveData(pageId)
            .observe(getViewLifecycleOwner(), this::onDownloadStatusChanged);
      }
    }

    // All observers are bound to the view lifecycle, so they stop when the view is destroyed.
    viewModel.errorMessage.observe(getViewLifecycleOwner(), this::onErrorMessage);
    viewModel.state.observe(getViewLifecycleOwner(), this::onStateChanged);
    viewModel.currentNumber.observe(getViewLifecycleOwner(), this::onCurrentNumberChanged);
    viewModel.hintNumber.observe(getViewLifecycleOwner(), this::onHintNumberChanged);
    viewModel.getHintPatternSettingLiveData().observe(getViewLifecycleOwner(), this::onHintPatternChanged);
    viewModel.getSettingsRepository().getSoundEnabledLiveData().observe(getViewLifecycleOwner(), this::onSoundSettingChanged);
    viewModel.getSettingsRepository().getVibrationEnabledLiveData().observe(getViewLifecycleOwner(), this::onVibrateSettingChanged);
    viewModel.getSettingsRepository().getAutoNextEnabledLiveData().observe(getViewLifecycleOwner(), this::onAutoNextSettingChanged);
    applyTopMargins();
    // The start interstitial is shown only when the caller asked for it in newInstance.
    if(showStartInterstitial){
      showColorStartInterstitial();
    }
  }

  /**
   * Bridges FillerView events to the screen: saves, progress, group selection, hints, and the
   * transitions to COLORING and SHARING.
   */
  private final FillerListener fillerListener = new FillerListenerAdapter() {
    @Override
    public void onSaved(int id, ArrayList<String> layers, Bitmap fullView, float progress) {
      super.onSaved(id, layers, fullView, progress);
      if (viewModel != null) {
        viewModel.save(layers, fullView, progress);
      }
    }

    @Override
    public void onFillError(FillerListener.FillError err) {
      // The pick-a-number toast appears only when auto-advance is off. Any exception from showing
      // it is swallowed.
      if (err == FillerListener.FillError.noNumberSelected && !autoNext) {
        try {
          ToastHelper.showToast(getContext(), R.string.tip_pick_color_number);
        } catch (Exception ignore) {
        }
      }
    }
    @Override
    public void onFilled() {
      super.onFilled();
      if (vibrateOn) {
        // Ignores the system haptic setting, so only the in-app vibrate switch controls this
        // feedback.
        sceneRoot.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
      }
    }

    // Marks a finished page in HintCounter, then moves to SHARING. The state observer reacts to
    // that by running showDoneScene.
    @Override
    public void onComplete() {
      {
        Context context = getContext();
        if (context != null) {
          HintCounter.markColorDone(context.getApplicationContext());
        }
      }
      if (viewModel != null) {
        viewModel.updateState(ColoringViewModel.State.SHARING);
        viewModel.getValueEventReporter().reportComplete(pageId, source, position);
      }
    }

    @Override
    public void onZoomChanged(float bestFitScale, float zoom, boolean zoomed) {
      super.onZoomChanged(bestFitScale, zoom, zoomed);
      // Visible while zoomed and INVISIBLE otherwise, so the button keeps its place in the layout.
      if (zoomed) {
        scaleButton.setVisibility(View.VISIBLE);
      } else {
        scaleButton.setVisibility(View.INVISIBLE);
      }
    }

    @Override
    public void onMissed() {
      super.onMissed();
    }

    @Override
    public void onDuplicate() {
      super.onDuplicate();
    }

    // Each hint the filler shows takes one hint off the count, through postValue. Playing the
    // sound depends on the sound setting.
    @Override
    public void onHint(int hintedNumber) {
      super.onHint(hintedNumber);
      if(soundOn) {
        EventLogger.getInstance(getContext()).play("color_hint");
      }
      if (viewModel.hintNumber.getValue() != null) {
        viewModel.hintNumber.postValue(viewModel.hintNumber.getValue() - 1);
      }
      if (viewModel != null) {
        viewModel.getValueEventReporter().reportHint(pageId, source, position);
      }
    }

    @Override public void onError(Throwable e) {
      super.onError(e);
      // On OutOfMemoryError, Glide's memory cache is cleared. Every error is logged as a warning
      // either way.
      if (e instanceof OutOfMemoryError) {
        try {
          com.bumptech.glide.Glide.get(getActivity().getApplicationContext()).clearMemory();
        } catch (Exception ignore) {
        }
      }
      AppLogger.log(Log.WARN, "ColoringFragment", "filler error", e);
    }

    // Marks the filled count for one number on the panel and updates the overall progress display.
    @Override public void onProgress(int number, int filled, float progress, float totalProgress) {
      if (colorNumberPanel == null) return;
      colorNumberPanel.markDone(number, filled);
      setFillerProgress(totalProgress);
    }

    @Override public void onGroupSelected(int selectedNumber) {
      if (colorNumberPanel == null) return;
      colorNumberPanel.select(selectedNumber);
    }

    // Empty or null groups are reported and trigger an exit. Otherwise the snapshot is stored and
    // the state moves to COLORING, whose scene enter action consumes it.
    @Override public void onGroupsLoaded(ArrayList<FillerView.GroupInfo> progresses, float progress) {
      if (progresses == null || progresses.size() == 0) {
        reportFillerError("filler onReady fail with progresses null or size = 0 ", null);
        onBackPressed();
        return;
      }
      ColoringFragment.this.initialProgresses = progresses;
      ColoringFragment.this.progressRatio = progress;
      if (viewModel != null) {
        viewModel.updateState(ColoringViewModel.State.COLORING);
      }
    }

  };

  /**
   * Callback for the floating ad button. A click plays a FLOATING reward ad only when one is
   * ready.
   */
  private AdBounceView.AdBounceCallback adBounceCallback = new AdBounceView.AdBounceCallback() {
    @Override public void onAdClick() {
      if (canShowRewardAd()) {
        showRewardAd(null, HostAdManager.AdRewardType.FLOATING);
        AnalyticsEvents.logEvent("floating_ad_remind", "click");
      }
    }

    // When no reward is ready, this asks the host to load one, so a later check may succeed.
    @Override public boolean isReady() {
      boolean canShowRewardAd = canShowRewardAd();
      if (!canShowRewardAd) requestHostAd();
      return canShowRewardAd;
    }

    @Override public void onAdDismiss() {

    }
  };

  /**
   * True only when the activity is a HostActivity that reports a reward ad ready.
   */
  private boolean canShowRewardAd() {
    final FragmentActivity activity = getActivity();
    return activity != null && activity instanceof HostActivity
        && ((HostActivity) activity).isRewardReady() ;
  }

  private void requestHostAd() {
    Activity activity = getActivity();
    if(activity instanceof HostActivity ){
      HostActivity host = (HostActivity) activity;
      host.requestAd();
    }
  }

  /**
   * Forwards a panel number tap to the filler. The tap is ignored until the filler has been built.
   */
  private ColorNumberPanel.OnNumberClickListener colorPickListener = new ColorNumberPanel.OnNumberClickListener() {
    @Override public void onNumberClick(int number) {
      if (filler != null) {
        filler.selectGroupAsync(number);
      }
    }
  };

  /**
   * Set by showDoneScene when the continue button offers a reward, and read by onContinueClicked.
   */
  private boolean rewardOnContinue = false;
  private boolean backInterstitialShown = false;
  /**
   * One shared listener dispatches on view id to the handlers for the buttons, the replay view and
   * the watermark.
   */
  private View.OnClickListener clickListener = new View.OnClickListener() {
    @Override public void onClick(View v) {
      switch (v.getId()) {
        case R.id.coloring_btn_continue:
          onContinueClicked(v);
          break;
        case R.id.coloring_btn_go_back:
          onBackClicked(v);
          break;
        case R.id.coloring_btn_hint:
          onHintClicked(v);
          break;
        case R.id.coloring_btn_scale:
          onScaleClicked(v);
          break;
        case R.id.coloring_btn_setting:
          onSettingClicked(v);
          break;
        case R.id.replay_iv:
          onReplayClicked(v);
          break;
        case R.id.watermark_container_cl:
          showRemoveWatermark();
          break;
        default:
          break;
      }
    }
  };

  /**
   * show download progress.
   */
  private void showLoadingScene() {
    TransitionManager.go(downloadScene, new Fade());
  }

  /**
   * Banner height in dp, as used by calcColoringInset.
   */
  private int getBannerHeight() {
    return getBannerAdSize().getHeight();
  }

  private void onColoringSceneEntered() {
    if (colorNumberPanel == null) return;
    if (adBounceView != null && !adsRemoved ) {
      adBounceView.startBounce();
    }
    // The same empty-group check repeats at scene entry, because COLORING can be reached without
    // onGroupsLoaded having stored anything.
    if (initialProgresses == null || initialProgresses.size() == 0) {
      reportFillerError("initialProgresses is null or size = 0", null);
      onBackPressed();
      return;
    }
    // Each group becomes a Progress with its total and filled counts. The list is sorted by
    // Progress's own ordering before it reaches the panel. Setting pendingBackAd here allows the
    // done interstitial on a later exit.
    ArrayList<Progress> progresses = new ArrayList<>();
    for (FillerView.GroupInfo groupInfo : initialProgresses) {
      Progress progress = new Progress(groupInfo.number, groupInfo.color, groupInfo.progressTotal);
      progress.setDone(groupInfo.progressFilled);
      progresses.add(progress);
    }
    Collections.sort(progresses);
    colorNumberPanel.setProgressList(progresses);
    setFillerProgress(progressRatio);
    pendingBackAd = true;
  }

  /**
   *
   * @param frameBorderWidth the photo frame's border width.
   */
  private void showDoneEffects(float frameBorderWidth) {
    if (surfaceView != null) {
      // Makes the picture non-interactive and starts the replay before the frame and the effects
      // are placed.
      surfaceView.setInteractive(false);
    }
    if (filler != null) {
      filler.startReplayAsync();
    }
    // show photo frame.
    RectF shareRect = surfaceView.getContentBounds();
    // Example: content 800 x 1000 with a border of 40 gives a frame of 839 x 1039, centred on the
    // content.
    float w = shareRect.width() + frameBorderWidth - 1;
    float h = shareRect.height() + frameBorderWidth - 1;
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) w, (int) h);
    photoFrame.setLayoutParams(layoutParams);
    photoFrame.setX(shareRect.centerX() - w / 2F);
    photoFrame.setY(shareRect.centerY() - h / 2F);
    photoFrame.setVisibility(View.VISIBLE);
    // start shimmer anim.
    if (shimmerLayout != null) {
      shimmerLayout.setVisibility(View.VISIBLE);
      ShimmerCallback callback = new ShimmerCallback() {
        @Override public void onShimmerStart() {
          if(viewModel != null && !viewModel.isWatermarkRemoved(pageId)){
            watermarkContainer.setVisibility(View.VISIBLE);
          }
        }

        @Override public void onShimmerProgress(float progress) {
          // Fireworks start once the shimmer passes 70%, and only once.
          if (progress > 0.7 && !fireworksStarted) {
            playFireworks();
          }
        }

        @Override public void onShimmerEnd() {

        }
      };
      shimmerLayout.setShimmerCallback(callback);
      shimmerLayout.startShimmer();
    }
    // The share buttons sit right below the picture's bottom edge.
    shareContainer.setY(shareRect.bottom);
    shareContainer.setVisibility(View.VISIBLE);
    // offer the rate dialog a little later.
    sceneRoot.postDelayed(()->tryShowRateUs(), 500);
  }

  /**
   *
   * @param frameBorderWidth the photo frame's border width.
   */
  private void onDoneSceneEntered(float frameBorderWidth) {
    calcDoneViewRect();
    if (filler != null) {
      filler.animateRegionAsync(doneShareRect, 600, new AccelerateDecelerateInterpolator(),
          ()->showDoneEffects(frameBorderWidth));
    }
  }

  /**
   * Null values are ignored. Any other message is shown, the done ad is blocked by clearing
   * pendingBackAd, and the back interstitial is tried 200 ms later.
   */
  private void onErrorMessage(String err) {
    if (err != null) {
      Toast.makeText(getContext(),err, Toast.LENGTH_LONG).show();
      pendingBackAd = false;
      surfaceView.postDelayed(new Runnable() {
        @Override
        public void run() {
          showBackInterstitial();
        }
      },200);
    }
  }

  /**
   * Runs on the io scheduler. Saved tasks load first and are replayed into the new filler.
   * Built-in pages come from assets and others from the downloaded zip. The listener is attached
   * last, just before success is emitted.
   */
  private void initFiller(SingleEmitter<Boolean> emitter) throws Exception {
    ArrayList<String> loadedTasks = viewModel != null ? viewModel.loadTasks() : null;
    if(getContext() == null){
      AppLogger.log(Log.ERROR, "ColoringFragment", "init filler fail because context is null", null);
      onBackPressed();
      return;
    }
    FillerView fillerView = viewModel != null && viewModel.isBuiltIn()
        ? FillerFactory.fromAssets(getContext(), String.format("build_in_pages/%s.zip", pageId), loadedTasks)
        : FillerFactory.fromFile(getContext(),
            FilePathHelper.getPath(getContext(), "Documents", "zips", pageId + ".zip"),
            loadedTasks);
    fillerView.setAutoAdvance(autoNext);
    fillerView.setHintColors(viewModel.getHintPatternColor()[0], viewModel.getHintPatternColor()[1]);
    fillerView.setFillingEnabled(true);
    surfaceView.setPadding(normalInset);
    surfaceView.setDrawable(fillerView);
    surfaceView.setTapEffect(null);
    surfaceView.setDebug(false);
    filler = fillerView;
    fillerView.setListener(fillerListener);
    emitter.onSuccess(true);
  }

  /**
   * Built-in pages are only logged, so their assets are never moved. Downloaded pages go through
   * reportFillerError, which may move the zip to trash. Exceptions thrown here are printed and
   * swallowed.
   */
  private void onFillerInitFailed(Throwable error) throws Exception {
    try {
      if (viewModel != null && viewModel.isBuiltIn()) {
        AppLogger.log(Log.ERROR, "ColoringFragment", "init filler fail:", error);
      } else {
        reportFillerError("init Filler fail", error);
      }
      ToastHelper.showToastText(getContext(), "Load data fail");
      onBackPressed();
    }catch (Exception e){
      e.printStackTrace();
    }
  }

  private void onBackClicked(View v) {
    onBackPressed();
  }

  private void onScaleClicked(View v) {
    if (filler != null) {
      filler.setInteractiveAsync(true);
    }
  }

  private void onReplayClicked(View v) {
    if (filler != null) {
      filler.startReplayAsync();
    }
  }

  /**
   * Shows the fill progress. 0~1
   *
   * @param progress progress
   */
  private void setFillerProgress(float progress) {
    // Example: 0.876 gives 87. Because of the floor, 100 appears only at a ratio of 1.0 or more,
    // which tryShowRateUs requires.
    progressPercent = (int) (Math.floor(progress * 100));
    progressBar.setProgress(progressPercent);
    progressText.setText(String.format("%d%%", progressPercent));
  }

  private void onRewardAnimDone() {
    hintButton.refreshHintCount();
  }

  /**
   * Records the back button's bottom edge as the top of frameBounds after each layout.
   */
  private void onGoBackLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
    frameBounds.top = bottom;
  }

  private void onVibrateSettingChanged(Boolean vibration) {
    vibrateOn = vibration;
    if (colorNumberPanel != null) colorNumberPanel.setVibrate(vibrateOn);
  }

  private void onAutoNextSettingChanged(Boolean isAutoNext) {
    autoNext = isAutoNext;
    // The filler may not exist yet. In that case initFiller applies autoNext when it builds it.
    if (filler != null) {
      filler.setAutoAdvance(isAutoNext);
    }
  }

  private void onDownloadFailedDelayed() {
    showBackInterstitial();
  }

  /**
   * Updates are ignored unless the state is LOADING. RUNNING progress is truncated and then raised
   * to at least 5, so 2.7 shows as 5%. COMPLETE starts the filler. FAIL blocks the done ad;
   * Android 9 exits at once, and other versions try the back interstitial after 200 ms.
   */
  private void onDownloadStatusChanged(@Nullable DownloadManager.DownloadStatus downloadStatus) {
    if (viewModel.state.getValue() != ColoringViewModel.State.LOADING) return;
    if (downloadStatus == null) return;
    if (downloadStatus.getState() == DownloadManager.DownloadState.RUNNING) {
      int percent = (int) downloadStatus.getProgress();
      percent = Math.max(5, percent);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        downloadProgressBar.setProgress(percent, true);
      } else {
        downloadProgressBar.setProgress(percent);
      }
      downloadProgressText.setText(String.format("%d%%", percent));
    } else if (downloadStatus.getState() == DownloadManager.DownloadState.COMPLETE) {
      startFillerLoad();
    } else if (downloadStatus.getState() == DownloadManager.DownloadState.FAIL) {
      pendingBackAd = false;
      Toast.makeText(getContext(),R.string.download_fail,Toast.LENGTH_SHORT).show();
      if(Build.VERSION.SDK_INT != Build.VERSION_CODES.P){
        sceneRoot.postDelayed(this::onDownloadFailedDelayed,200);
      }else{
        //Android 9,download fail,back directly.
        onBackPressed();
      }
    }
  }

  /**
   * Only LOADING, COLORING and SHARING switch scenes. PENDING_EXIT and any other state leave the
   * current scene in place.
   */
  private void onStateChanged(ColoringViewModel.State state) {
    if (ColoringViewModel.State.LOADING == state) {
      showLoadingScene();
    } else if (ColoringViewModel.State.COLORING == state) {
      enterColoringScene();
    } else if (ColoringViewModel.State.SHARING == state) {
      showDoneScene();
    }
  }

  /**
   * Only positive numbers select a panel entry.
   */
  private void onCurrentNumberChanged(Integer newNumber) {
    if (newNumber > 0 && colorNumberPanel != null) {
      colorNumberPanel.select(newNumber);
    }
  }

  /**
   * Every value is persisted. The first value or a drop (for example 5 to 4) only refreshes the
   * button. A rise (for example 3 to 5) plays the reward animation, at once if resumed and
   * otherwise on resume, but not in SHARING.
   */
  private void onHintNumberChanged(Integer hintNumber) {
    HintCounter.saveHintCount(getContext().getApplicationContext(), hintNumber);
    if (lastHintNumber == -1) {
      hintButton.refreshHintCount();
      lastHintNumber = hintNumber;
      return;
    }
    boolean hintAdded = hintNumber > lastHintNumber;
    lastHintNumber = hintNumber;
    if (!hintAdded) {
      // consumed.
      hintButton.refreshHintCount();
      return;
    }
    if (ColoringViewModel.State.SHARING == viewModel.state.getValue()) {
      return;
    }
    // reward added.
    if (Lifecycle.State.RESUMED == getLifecycle().getCurrentState()) {
      rewardView.show();
    } else {
      showRewardOnResume = true;
    }
  }

  /**
   * Keeps the chosen pattern and recolours hints in a filler that already exists.
   */
  private void onHintPatternChanged(String pattern) {
    hintPattern = ColorPattern.getByName(pattern);
    if (filler != null) {
      filler.setHintColors(hintPattern.getDotColor(), hintPattern.getBackgroundColor());
    }
  }

  private void onSoundSettingChanged(Boolean soundEnabled) {
    soundOn = soundEnabled;
    if (colorNumberPanel != null) colorNumberPanel.setSound(soundOn);
  }

  /**
   * Shows the host's done interstitial and reports it as a color_done show.
   */
  private void showDoneInterstitial(HostActivity host) {
    host.showDoneAd();
    AdEventTracker.getInstance().reportShow(pageId, source, position, "interstitial", "color_done");
  }

  /**
   * Hides the coloring controls and stops the bounce before sliding in the done scene. The
   * continue button offers a reward, with text showing the reward count, only when rewards are
   * enabled and one is ready.
   */
  private void showDoneScene() {
    AdEventTracker.getInstance().pause(pageId);
    progressBar.setVisibility(View.GONE);
    progressText.setVisibility(View.GONE);
    hintButton.setVisibility(View.GONE);
    replayView.setVisibility(View.VISIBLE);
    if(adBounceView != null){
      adBounceView.stopBounce();
    }
    float frameBorderWidth = getResources().getDimension(R.dimen.photo_frame_border_width);
    doneScene.setEnterAction(() -> onDoneSceneEntered(frameBorderWidth));
    TransitionManager.go(doneScene, new Slide().setDuration(500));
    if (CoinManager.getInstance().isRewardEnabled() && canShowRewardAd()) {
      rewardOnContinue = true;
      int rewardCount = CoinManager.getInstance().getRewardCount();
      String format = String.format(getString(R.string.reward_confirm_dialog_title), rewardCount);
      continueText.setText(format);
    } else {
      continueVideoIcon.setVisibility(View.GONE);
      rewardOnContinue = false;
    }
  }

  /**
   * if rate show succeed, return true.
   */
  private boolean tryShowRateUs() {
    // Only at 100% progress. isRateShown decides, and when it is true the rate dialog opens with
    // request code 100 and the done ad is blocked.
    if (viewModel != null && progressPercent == 100) {
      viewModel.isRateShowed = RateManager.getInstance(getContext()).isRateShown();
      if (viewModel.isRateShowed) {
        pendingBackAd = false;
        RateUsFragment.newInstance("color_done").showFor(this, 100, getFragmentManager());
        return true;
      }
    }
    return false;
  }

  /**
   * Save events use waiting type 2. A finished or failed save posts the result through
   * scheduleShareSave. Share events are only reported when they succeed.
   */
  private void setupShareLayout() {
    shareLayout.setup(pageId,viewModel.isWatermarkRemoved(pageId));
    shareLayout.setSaveImgCallback(new ShareLayout.ShareSaveCallback() {
      @Override public void onSave() {
        RemoteLogReporter.report(new BaseRemoteLog("save",pageId,source,position));
        scheduleShareSave(2, true);
      }

      @Override
      public void onPermissionNeeded() {
        PermissionHelper.requestPermission(getActivity(),Manifest.permission.WRITE_EXTERNAL_STORAGE,12);
      }

      @Override
      public void onSaveFailed() {
        scheduleShareSave(2, false);
      }

      @Override public void onSaveStarted() {
        showWaitingDialog(2);
      }
    });
    shareLayout.setShareImgCallback(new ShareCallbacks.ShareImageListener() {
      @Override public void onShareStart() {

      }

      @Override public void onShareDone() {
        RemoteLogReporter.report(new BaseRemoteLog("share",pageId,source,position));
      }

      @Override public void onShareFail() {

      }
    });
  }

  /**
   * Does nothing if no waiting dialog was ever created. Type 2 finishes with a result toast after
   * 800 ms; other types only dismiss after 500 ms.
   */
  public void scheduleShareSave(int type, boolean success) {
    if(waitingDialog == null){
      return;
    }
    if (type == 2) {
      sceneRoot.postDelayed(()->onSaveFinished(success),800);
    } else {
      sceneRoot.postDelayed(()->dismissWaitingDialog(),500);
    }
  }

  private void dismissWaitingDialog() {
    waitingDialog.dismissAllowingStateLoss();
  }

  /**
   * The dialog is dismissed and the toast shown only while the fragment is attached.
   */
  private void onSaveFinished(boolean success) {
    if (getActivity() != null) {
      waitingDialog.dismissAllowingStateLoss();
      ToastHelper.showToast(getContext(),
          success ? R.string.save_img_success : R.string.save_img_failed);
    }
  }

  /**
   * Reuses the dialog already tagged in the child manager, if any, so it is not duplicated. It is
   * shown 100 ms later, and only if the fragment is still attached.
   */
  public void showWaitingDialog(int type) {
    Fragment fragment = getChildFragmentManager().findFragmentByTag(WaitingDialog.TAG);
    if (null == fragment) {
      waitingDialog = new WaitingDialog();
    } else {
      waitingDialog = (WaitingDialog) fragment;
    }
    Bundle bundle = new Bundle();
    bundle.putInt("waiting_type", type);
    waitingDialog.setArguments(bundle);
    sceneRoot.postDelayed(new Runnable() {
      @Override public void run() {
        if (getActivity() != null) {
          waitingDialog.show(getChildFragmentManager(), WaitingDialog.TAG);
        }
      }
    }, 100);
  }

  /**
   * Skipped when ads are removed or no size can be computed. The container is given the banner's
   * pixel height before the ad view is added and the request is sent.
   */
  private void loadBannerAd() {
    if(adsRemoved) return;
    bannerAdSize = getBannerAdSize();
    if(bannerAdSize == null){
      return;
    }
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bannerContainer.getLayoutParams();
    lp.height = getBannerAdSize().getHeightInPixels(getContext());
    bannerContainer.setLayoutParams(lp);
    bannerAdView = new AdView(getContext());
    bannerAdView.setOnPaidEventListener(this::reportPaid);
    bannerAdView.setBackgroundColor(Color.WHITE);
    bannerAdView.setAdSize(bannerAdSize);
    bannerAdView.setAdUnitId(getResources().getString(R.string.admob_banner));
    bannerContainer.addView(bannerAdView);
    AdRequest adRequest = new AdRequest.Builder().build();
    bannerAdView.loadAd(adRequest);
    AdEventTracker.getInstance().reportShow(pageId, source, position,"banner","color_bottom");
  }

  /**
   * The size is cached after the first computation. The width in dp is pixels over density: for
   * example, 1080 px at density 2.75 gives 392.
   */
  private AdSize getBannerAdSize() {
    if (bannerAdSize != null)
      return bannerAdSize;

    Activity activity = getActivity();
    if (activity == null) {
      return null;
    }

    // Determine the screen width (less decorations) to use for the ad width.
    Display display = activity.getWindowManager().getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);

    float widthPixels = outMetrics.widthPixels;
    float density = outMetrics.density;

    int adWidth = (int) (widthPixels / density);

    // Get adaptive banner AdSize.
    AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    return adSize;
  }

  /**
   * 判断是否在新用户保护时间内
   * @param context
   * @param protectSeconds
   * @return
   */
  private boolean isInNewUserProtectTime(Context context, long protectSeconds) {
    if(context == null){
      return false;
    }
    long time = (System.currentTimeMillis() - HintCounter.getFirstLaunchTime(
        context.getApplicationContext())) / 1000;
    return time < protectSeconds;
  }

  /**
   * The bottom is the banner height plus a 128 dp hint area, converted to px together: a 50 dp
   * banner gives 178 dp. The top is 60 dp plus the safe-area top in px, and each side is 16 dp.
   */
  private Rect calcColoringInset() {
    float hintIconSize = 128;
    float bottomBarHeight = getBannerHeight();
    bottomBarHeight += hintIconSize;
    int pageBottomPadding = (int) ScreenUtil.dpToPx(getContext(), bottomBarHeight);
    float iconAreaSize = 60;
    int pageTopPadding = (int) ScreenUtil.dpToPx(getContext(), iconAreaSize);
    Activity activity = getActivity();
    if (activity instanceof HostActivity) {
      Rect inset = ((HostActivity)activity).getSafeArea();
      if(inset != null){
        pageTopPadding += inset.top;
      }
    }

    int pageHorizontalPadding = (int) ScreenUtil.dpToPx(getContext(), 16);

    Rect rect = new Rect(pageHorizontalPadding, pageTopPadding,
        pageHorizontalPadding, pageBottomPadding);
    return rect;
  }
}
