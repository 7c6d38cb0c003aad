package com.google.android.gms.ads.formats;

/*
 * A stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads is not
 * served). No ad is ever loaded: every request reports no fill to the listener the code set.
 */
public abstract class UnifiedNativeAd extends NativeAd {
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public abstract NativeAd.Image getIcon();

    public abstract String getHeadline();

    public abstract String getAdvertiser();

    public abstract String getCallToAction();

    public abstract String getPrice();

    public abstract Double getStarRating();

    public abstract void destroy();
}
