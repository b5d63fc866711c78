package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads paid-event value. The stand-in ad service never fills an ad,
 * so none is ever paid for and no value is made; the type is here for the listeners that take one.
 */
public final class AdValue {
    private final long valueMicros;
    private final String currencyCode;

    private AdValue(long valueMicros, String currencyCode) {
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
