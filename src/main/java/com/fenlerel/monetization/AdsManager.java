package com.fenlerel.monetization;

import com.facebook.ads.l;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

/**
 * Holds the native ads loaded ahead for the ad screens (AdActivityAdMob, AdActivityFacebook).
 * Each is null until an ad is set.
 */
public class AdsManager {
    private static AdsManager instance;

    private NativeContentAd contentAd;
    private NativeAppInstallAd installAd;
    private l facebookAd;

    public static synchronized AdsManager getInstance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    public NativeContentAd getContentAd() {
        return contentAd;
    }

    public void setNativeContentAd(NativeContentAd ad) {
        contentAd = ad;
    }

    public NativeAppInstallAd getInstallAd() {
        return installAd;
    }

    public void setNativeAppInstallAd(NativeAppInstallAd ad) {
        installAd = ad;
    }

    public l getFacebookAd() {
        return facebookAd;
    }

}
