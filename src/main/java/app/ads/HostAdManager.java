package app.ads;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;

import reward.RewardStateManager;

/**
 * Loads and shows the host's full-screen ads, one rewarded and one interstitial ad at a time. The
 * reward state "reward" follows the rewarded ad for the dialogs that wait on it.
 */
public class HostAdManager {
    private static final String REWARD_STATE_KEY = "reward";

    /**
     * What a rewarded ad is shown for.
     */
    public static class AdRewardType {
        public static final String UNLOCK = "unlock";
        public static final String REWARD = "reward";
        public static final String REMOVE_WATERMARK = "remove_watermark";
        public static final String COLOR_TIP = "color_tip";
        public static final String FLOATING = "floating";
        public static final String CONFIRM = "confirm";
    }

    /**
     * Told when a shown rewarded ad has earned its reward.
     */
    public interface RewardListener {
        void onRewardEarned();
    }

    private final Activity activity;
    private final RewardListener rewardListener;
    private RewardedAd rewardedAd;
    private InterstitialAd interstitialAd;
    private boolean rewardLoading;
    private boolean interstitialLoading;

    public HostAdManager(Activity activity, RewardListener rewardListener) {
        this.activity = activity;
        this.rewardListener = rewardListener;
    }

    /**
     * Asks for each ad that is neither ready nor on its way.
     */
    public void load() {
        // The loading flags stop a second load() call from starting a duplicate request while one
        // is in flight. Each callback clears its own flag.
        if (rewardedAd == null && !rewardLoading) {
            rewardLoading = true;
            // Dialogs waiting on "reward" see LOADING until the callback stores the ad and sets
            // READY.
            RewardStateManager.getInstance().setState(REWARD_STATE_KEY, RewardStateManager.RewardState.State.LOADING);
            RewardedAd.load(activity, new AdRequest.Builder().build(), ad -> {
                rewardLoading = false;
                rewardedAd = ad;
                RewardStateManager.getInstance().setState(REWARD_STATE_KEY, RewardStateManager.RewardState.State.READY);
            });
        }
        if (interstitialAd == null && !interstitialLoading) {
            interstitialLoading = true;
            InterstitialAd.load(activity, new AdRequest.Builder().build(), ad -> {
                interstitialLoading = false;
                interstitialAd = ad;
            });
        }
    }

    public boolean isRewardReady() {
        return rewardedAd != null;
    }

    public boolean isInterstitialReady() {
        return interstitialAd != null;
    }

    /**
     * Shows the ready rewarded ad; its reward reaches the listener. Without a ready ad nothing
     * shows; either way the next one is asked for.
     */
    public void showReward() {
        // The ad is taken out before it is shown, so it is shown only once. Because rewardedAd is
        // null again, the load() below asks for a new ad and sets "reward" back to LOADING.
        RewardedAd ad = rewardedAd;
        rewardedAd = null;
        if (ad != null) {
            ad.show(activity, rewardListener::onRewardEarned);
        }
        load();
    }

    /**
     * Shows the ready interstitial, if any, and asks for the next one.
     */
    public void showInterstitial() {
        // The same take-then-show order as showReward: an interstitial is never shown twice.
        InterstitialAd ad = interstitialAd;
        interstitialAd = null;
        if (ad != null) {
            ad.show(activity);
        }
        load();
    }
}
