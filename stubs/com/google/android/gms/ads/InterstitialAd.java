package com.google.android.gms.ads;

import android.content.Context;

/*
 * A stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads is not
 * served). No ad is ever loaded: every request reports no fill to the listener the code set.
 */
public class InterstitialAd {
    private AdListener listener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setImmersiveMode(boolean immersive) {
    }

    public void loadAd(AdRequest request) {
        AdRequest.reportNoFill(listener);
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing was loaded, so nothing is shown. */
    public void show() {
    }
}
