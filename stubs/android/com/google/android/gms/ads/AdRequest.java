package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads ad request (the ad service cannot be had here). A request
 * carries nothing: the stand-in ad service fills none by itself.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
