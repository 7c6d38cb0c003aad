package com.fenlerel.msdict.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.activation.AdOfferManager;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * The ad gate: ads are shown only to users who have not paid (no purchase, subscription or
 * activated licence) and are not in an ad-free period from a partner offer. It also serves the
 * publisher's own ads ("ms"), which come from no network here: a refresh reports the native ad
 * failed and the ad view stays empty.
 */
public class AdManager {

    /** Told when the publisher's native ad is ready or failed. */
    public interface NativeAdCallback {
        void onNativeAdReady(Context context, String orientationMode, String bannerType, Bitmap bannerImage, int index);

        void onNativeAdFailed(Context context);
    }

    private static AdManager instance;

    private NativeAdCallback callback;

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /** The user has not paid: no purchase, subscription or activated licence. */
    public static boolean isAdEnabled(Context context) {
        if (MSDictApp.isPremium(context) || MSDictApp.isSubscribed(context) || MSDictApp.isRegistered(context)) {
            return false;
        }
        if (BillingManager.isPurchased(context)) {
            return false;
        }
        LicenseManager license = LicenseManager.getInstance();
        return license == null || !license.isActivated();
    }

    /** Ads are on: the user has not paid and no accepted partner offer keeps the app ad-free. */
    public static boolean shouldShowAds(Context context) {
        return isAdEnabled(context) && !AdOfferManager.logOfferState(context);
    }

    public static boolean areAdsEnabled(Context context) {
        return shouldShowAds(context);
    }

    /** An AdMob native unit is configured. */
    public static boolean hasAdKey(Context context) {
        return !TextUtils.isEmpty(DictionaryManager.getInstance(context).getBackupPath());
    }

    /** A Facebook native placement is configured. */
    public static boolean hasAdUnitId(Context context) {
        return !TextUtils.isEmpty(DictionaryManager.getInstance(context).getLanguageCode());
    }

    /** A Facebook interstitial placement is configured. */
    public static boolean hasAdPublisher(Context context) {
        return !TextUtils.isEmpty(DictionaryManager.getInstance(context).getDataPath());
    }

    public void setCallback(NativeAdCallback callback) {
        this.callback = callback;
    }

    /** Asks for the publisher's native ad; no ad source answers, so it has failed. */
    public void refresh(Activity activity) {
        if (callback != null) {
            callback.onNativeAdFailed(activity);
        }
    }

    /** The kind of publisher ad held: none. */
    public String getAdType(Context context) {
        return "none";
    }

    /** A view for the publisher ad of the given size in dp; empty and hidden while none is held. */
    public View getAdView(Context context, int widthDp, int heightDp) {
        FrameLayout view = new FrameLayout(context);
        view.setVisibility(View.GONE);
        return view;
    }
}
