package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Mobile Ads rewarded ad (the ad service cannot be had here). The stand-in
 * service answers no load by itself, so no rewarded ad is ever ready; only a test's own call to
 * fillPendingLoads makes the waiting loads ready. Showing a ready ad earns its reward as soon as
 * the main thread gets to it, as a watched video would.
 */
public class RewardedAd {
    private static final List<LoadCallback> pendingLoads = new ArrayList<>();

    public interface LoadCallback {
        void onAdLoaded(RewardedAd ad);
    }

    public interface OnUserEarnedRewardListener {
        void onUserEarnedReward();
    }

    private RewardedAd() {
    }

    public static void load(Context context, AdRequest request, LoadCallback callback) {
        pendingLoads.add(callback);
    }

    /** For tests: the ad service answers every waiting load with a ready ad. */
    public static void fillPendingLoads() {
        List<LoadCallback> loads = new ArrayList<>(pendingLoads);
        pendingLoads.clear();
        for (LoadCallback callback : loads) {
            callback.onAdLoaded(new RewardedAd());
        }
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // Posted, so the reward lands only once the main looper runs; the library passes a
        // RewardItem.
        new Handler(Looper.getMainLooper()).post(listener::onUserEarnedReward);
    }
}
