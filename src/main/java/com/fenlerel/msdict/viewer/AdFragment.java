/*
 * Base fragment that owns an optional banner and native ad, and keeps whether the banner should be
 * visible across pauses and recreation. Subclasses assign banner and nativeAd; onResume and
 * onComplete re-apply the stored state.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.fenlerel.monetization.SmartNativeAd;
import com.fenlerel.msdict.viewer.dictionary.Registration;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;

public abstract class AdFragment extends Fragment implements MSDictApp.Callback
        , Registration.RegistrationListener {
    protected SmartAdBanner banner;
    protected SmartNativeAd nativeAd;

    private boolean showBanner;
    private SmartNativeAd.SmartNativeAdListener adListener;

    public void setAdListener(SmartNativeAd.SmartNativeAdListener adListener) {
        this.adListener = adListener;

        if (nativeAd != null) {
            nativeAd.setSmartNativeAdListener(adListener);
        }
    }

    /**
     * Re-applies the stored listener so one set before the ad existed is not lost.
     */
    protected void setNativeAd(SmartNativeAd nativeAd) {
        this.nativeAd = nativeAd;
        setAdListener(adListener);
    }

    public void setBannerVisible(boolean visible) {
        applyBannerState(visible, true);
    }

    /**
     * Records the wanted state. Outside ArticleFragment, a visible banner starts, while a hidden
     * banner lets the native ad show its next ad. A false showAds hides the native ad in every
     * case.
     */
    public void applyBannerState(boolean visible, boolean showAds) {
        showBanner = visible;

        if (!(this instanceof ArticleFragment)) {
            if (banner != null && visible) {
                banner.start(getActivity());
            }
            if (nativeAd != null && !visible) {
                nativeAd.showNextAd(getActivity());
            }
        }

        if (!showAds && nativeAd != null) {
            nativeAd.hideAd();
        }
    }

    protected boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    protected void openMainPage() {
        ((MainActivity) getActivity()).setHomeAsUpEnabled(false);
        ((MainActivity) getActivity()).refreshOptionsMenu();
        ((MainActivity) getActivity()).showMainPage();
    }

    @Override
    public void onComplete() {
        setBannerVisible(showBanner);
    }

    @Override
    public void onDone() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The banner defaults to visible unless a saved state says otherwise.
        if (savedInstanceState != null && savedInstanceState.containsKey("KEY_SHOW_BANNER")) {
            showBanner = savedInstanceState.getBoolean("KEY_SHOW_BANNER");
        } else {
            showBanner = true;
        }
    }

    @Override
    public void onDestroy() {
        if (banner != null) {
            banner.destroy();
        }

        if (nativeAd != null) {
            nativeAd.destroyAds();
        }


        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        setBannerVisible(showBanner);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("KEY_SHOW_BANNER", showBanner);
    }
}
