package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads paid-event listener: told what an ad that was shown earned.
 */
public interface OnPaidEventListener {
    void onPaidEvent(AdValue value);
}
