package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Mobile Ads interstitial ad (the ad service cannot be had here). The
 * stand-in service answers no load by itself, so no interstitial is ever ready; only a test's own
 * call to fillPendingLoads makes the waiting loads ready. A shown one is closed at once.
 */
public class InterstitialAd {
    private static final List<LoadCallback> pendingLoads = new ArrayList<>();

    public interface LoadCallback {
        void onAdLoaded(InterstitialAd ad);
    }

    private InterstitialAd() {
    }

    /**
     * No ad unit id and no failure callback here, unlike the library's load.
     */
    public static void load(Context context, AdRequest request, LoadCallback callback) {
        pendingLoads.add(callback);
    }

    /** For tests: the ad service answers every waiting load with a ready ad. */
    public static void fillPendingLoads() {
        List<LoadCallback> loads = new ArrayList<>(pendingLoads);
        pendingLoads.clear();
        for (LoadCallback callback : loads) {
            callback.onAdLoaded(new InterstitialAd());
        }
    }

    /** The stand-in ad has nothing to show: it is closed as soon as it is shown. */
    public void show(Activity activity) {
    }
}
