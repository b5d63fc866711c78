package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads banner view: a blank view. Its requests are never filled, so
 * it shows nothing and its paid-event listener is never called.
 */
public class AdView extends View {
    private AdSize adSize;
    private String adUnitId;
    private OnPaidEventListener onPaidEventListener;

    /**
     * A plain View, unlike the library's ViewGroup-based AdView.
     */
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    /** The stand-in ad service fills no banner: the view stays blank. */
    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        onPaidEventListener = null;
    }
}
