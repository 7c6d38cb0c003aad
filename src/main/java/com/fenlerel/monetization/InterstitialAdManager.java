/*
 * Chooses, loads and shows full-screen interstitial ads from AdMob or Facebook, trying networks in
 * an order read from Firebase Remote Config. loadNext refreshes that order, picks the first usable
 * network through selectNetwork, resolveNetwork and nextNetwork, and starts a load. The listener
 * callbacks then record which network holds a loaded ad in loadedNetwork, or fall through to the
 * next network via onNetworkFailed. showIfReady shows whatever getReadyNetwork finds, clears
 * loadedNetwork and immediately calls loadNext for a replacement. Load timestamps drive both a
 * five-second request throttle and a 30-minute expiry of loaded ads.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.facebook.ads.a_2;
import com.facebook.ads.c;
import com.facebook.ads.h;
import com.facebook.ads.j;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.util.ConnectionState;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class InterstitialAdManager implements j {
    private Context context;

    /**
     * Network names split from the remote config string, e.g. "admob-facebook" becomes
     * {"admob","facebook"}. It is null until fetchRemoteConfig runs, and also when the config
     * value is empty; in that state no network is selected or reported ready.
     */
    private String[] networkOrder;
    private InterstitialAd adMobInterstitial;
    private h facebookAd;

    enum AdNetwork {
        AdMob,
        Facebook,
        None
    }

    private long admobLoadTime;
    private long facebookLoadTime;
    /**
     * Which network last reported a finished load. It is set only by the load callbacks, and
     * cleared to None when a new load starts, by reset() and after a show.
     */
    private AdNetwork loadedNetwork;

    // Constructor
    public InterstitialAdManager(Context context) {
        this.context = context;
        admobLoadTime = 0;
        facebookLoadTime = 0;
        loadedNetwork = AdNetwork.None;
    }

    // Ad network helpers
    private AdNetwork selectNetwork(String network) {
        // Returns None when offline, when ads are disabled, or when the resolved network is still
        // inside its load throttle; the name "none" from resolveNetwork falls to the default
        // branch.
        AdNetwork result = AdNetwork.None;
        boolean canConnect = ConnectionState.isNetworkConnected(context);
        boolean canShowAds = AdManager.shouldShowAds(context);
        if (canConnect && canShowAds) {
            String selectedAd = resolveNetwork(context, network);

            switch (selectedAd) {
                case "admob":
                    if (canLoadAdMob()) {
                        result = AdNetwork.AdMob;
                    }
                    break;
                case "facebook":
                    if (canLoadFacebook()) {
                        result = AdNetwork.Facebook;
                    }
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Walks at most networkOrder.length steps after the given network and returns the first usable
     * name, or "none" (also when no order is configured). Example: with order
     * {"admob","facebook"} and start "admob", facebook is checked first, then admob.
     */
    private String resolveNetwork(Context context, String network) {
        if (networkOrder == null)
            return "none";
        String result = network;
        boolean hasResult = false;

        // iterate the list, starting after the given network
        for (int i = 0; i < networkOrder.length; ++i) {
            // Facebook counts as usable only when AdManager.hasAdPublisher is true; "admob" is
            // always accepted, and any other name is skipped.
            result = nextNetwork(result);
            switch (result) {
                case "admob":
                    hasResult = true;
                    break;
                case "facebook":
                    if (AdManager.hasAdPublisher(context))
                        hasResult = true;
                    break;
                default:
                    break;
            }

            if (hasResult)
                break;
        }

        // if no ad can be loaded, return "none"
        if (!hasResult)
            result = "none";

        return result;
    }

    /**
     * Returns the entry after current, wrapping from the last entry back to the first. A name not
     * in the list leaves index at -1, so the first entry is returned; this is how a start of
     * "none" begins at the head of the order. Example with order {"admob","facebook"}: "facebook"
     * is index 1, the last, so "admob" comes back; "none" gives "admob".
     */
    private String nextNetwork(String current) {
        if (networkOrder == null || current == null)
            return current;

        // Find the index of the current network
        int index = -1;
        for (int i = 0; i < networkOrder.length; ++i) {
            if (current.equals(networkOrder[i])) {
                index = i;
                break;
            }
        }

        // Return the next network
        String result;
        if (index < networkOrder.length - 1)
            result = networkOrder[index + 1];
        else
            result = networkOrder[0];

        return result;
    }

    private AdNetwork getReadyNetwork() {
        AdNetwork result = AdNetwork.None;
        boolean canConnect = ConnectionState.isNetworkConnected(context);
        boolean canShowAds = AdManager.shouldShowAds(context);
        if (canConnect && canShowAds) {
            if (networkOrder == null)
                return result;
            // The lowercased enum name matches the config spellings: AdMob becomes "admob",
            // Facebook becomes "facebook", and None becomes "none", which falls to default. A
            // network counts as ready only if its ad object exists and passes its check,
            // isLoaded() for AdMob and c() for Facebook.
            switch (loadedNetwork.name().toLowerCase()) {
                case "admob":
                    if (adMobInterstitial != null && adMobInterstitial.isLoaded()) {
                        result = AdNetwork.AdMob;
                    }
                    break;
                case "facebook":
                    if (facebookAd != null && facebookAd.c()) {
                        result = AdNetwork.Facebook;
                    }
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Called from both networks' failure callbacks. Resolution starts after the failed network, so
     * with order {"admob","facebook"} an AdMob failure tries Facebook, while a single-entry order
     * {"admob"} retries AdMob itself.
     */
    private void onNetworkFailed(String network) {
        String nextNetwork = resolveNetwork(context, network);
        switch (nextNetwork) {
            case "admob":
                if (canLoadAdMob())
                    loadAdMob();
                break;
            case "facebook":
                loadFacebook();
                break;
            default:
                break;
        }
    }

    private boolean hasLoadedAd() {
        return loadedNetwork != AdNetwork.None;
    }

    private boolean isLoadExpired() {
        long now = System.currentTimeMillis();

        // With no loaded network, elapsed stays -1, so nothing is reported expired. Example: a
        // load started at 1,000 ms counts as expired from 1,801,001 ms on, since elapsed must
        // exceed 1,800,000.
        long elapsed = -1;
        switch (loadedNetwork) {
            case AdMob:
                elapsed = now - admobLoadTime;
                break;
            case Facebook:
                elapsed = now - facebookLoadTime;
                break;
            default:
                break;
        }

        return elapsed > 1800000; // 30 minutes
    }

    // Load ad according to network
    private void loadAdMob() {
        // The ad unit ID comes from DictionaryManager.getFullPath(). Each call builds a new
        // InterstitialAd and attaches a listener bound to that instance.
        String adUnitId = DictionaryManager.getInstance(context).getFullPath();
        adMobInterstitial = new InterstitialAd(context);
        adMobInterstitial.setAdListener(new AdMobListener(adMobInterstitial));
        adMobInterstitial.setAdUnitId(adUnitId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            adMobInterstitial.setImmersiveMode(true);
        // Cleared before loadAd so no stale ready state is reported while this request is pending;
        // onAdLoaded sets it back to AdMob.
        loadedNetwork = AdNetwork.None;
        AdRequest request = new AdRequest.Builder().build();
        adMobInterstitial.loadAd(request);
        // The request time feeds both the five-second throttle in canLoadAdMob and the 30-minute
        // check in isLoadExpired.
        admobLoadTime = System.currentTimeMillis();
    }

    private void loadFacebook() {
        String placementID = DictionaryManager.getInstance(context).getDataPath();
        // Any previous Facebook object has b() called on it before being replaced, as destroy also
        // does.
        if (facebookAd != null) {
            facebookAd.b();
        }
        facebookAd = new h(context, placementID);
        facebookAd.a(this);
        // Cleared before a() is called on the new object, mirroring loadAdMob; the callback a(a_2)
        // below sets it to Facebook.
        loadedNetwork = AdNetwork.None;
        facebookAd.a();
        facebookLoadTime = System.currentTimeMillis();
    }

    private void fetchRemoteConfig() {
        FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String networks = firebaseRemoteConfig.getString("interstitial_type_new");
        // Reset to null first so that an empty or missing value disables every network instead of
        // keeping the previous order.
        networkOrder = null;
        if (!TextUtils.isEmpty(networks)) {
            networkOrder = networks.split("-");
        }
    }

    private boolean canLoadAdMob() {
        String adUnitId = DictionaryManager.getInstance(context).getFullPath();
        long now = System.currentTimeMillis();
        // A new AdMob request is allowed when none was ever created, or when more than 5,000 ms
        // have passed since the last one. For example, a request at 10,000 ms blocks another until
        // 15,001 ms. A null ad unit ID blocks loading regardless of timing.
        long elapsed = now - admobLoadTime;

        // Check elapsed time
        boolean loadTimeAllowed = (adMobInterstitial == null) || (elapsed > 5000);

        // Check ad unit id
        boolean isForCurrentDict = adUnitId != null;

        return isForCurrentDict && loadTimeAllowed;
    }

    private boolean canLoadFacebook() {
        String placementID = DictionaryManager.getInstance(context).getDataPath();
        long now = System.currentTimeMillis();
        // Besides the 5,000 ms window, an existing Facebook object must return false from c()
        // before a new load is allowed.
        long elapsed = now - facebookLoadTime;

        // Check elapsed time
        boolean loadTimeAllowed = facebookAd == null ||
                (facebookAd != null && !facebookAd.c() && elapsed > 5000);

        // Check placement id
        boolean isForCurrentDict = placementID != null;

        return isForCurrentDict && loadTimeAllowed;
    }

    // Public API
    public void reset() {
        // Forgets the loaded ad without releasing it, so the next loadNext treats the state as
        // empty.
        loadedNetwork = AdNetwork.None;
    }

    public void loadNext(Context context) {
        // A new load runs when nothing is loaded, when the loaded ad is older than 30 minutes, or
        // when ConnectionState.refreshConnection returns true. The config is re-read each time,
        // and selectNetwork("none") starts at the first entry of the order.
        if (!hasLoadedAd() ||
                isLoadExpired() ||
                ConnectionState.refreshConnection(context)) {
            // Refresh the remote config
            fetchRemoteConfig();

            // Get the next network
            AdNetwork next = selectNetwork("none");

            // Load the next ad
            if (next == AdNetwork.Facebook) {
                loadFacebook();
            } else if (next == AdNetwork.AdMob) {
                loadAdMob();
            }
        }
    }

    public boolean showIfReady(Context context) {
        // Returns true only when an ad was shown. loadNext runs afterwards in every case, and
        // after a show reset() has already cleared loadedNetwork, so that call goes on to select a
        // network.
        boolean result = true;

        // Get the loaded ad network and show the ad
        AdNetwork ready = getReadyNetwork();
        if (ready == AdNetwork.AdMob) {
            adMobInterstitial.show();
        } else if (ready == AdNetwork.Facebook) {
            facebookAd.d();
        } else {
            // With nothing ready and no request inside its throttle window, both ads are dropped
            // so that loadNext builds fresh ones.
            result = false;
            if (canLoadAdMob() && canLoadFacebook())
                destroy();
        }

        if (result)
            reset();

        loadNext(context);

        return result;
    }

    /**
     * Detaches the AdMob listener and passes null to a(...) on the Facebook object before dropping
     * both references. loadedNetwork is left unchanged, but getReadyNetwork then finds no ad
     * object and reports None.
     */
    public void destroy() {
        if (adMobInterstitial != null)
            adMobInterstitial.setAdListener(null);

        if (facebookAd != null) {
            facebookAd.a(null);
            facebookAd.b();
        }

        adMobInterstitial = null;
        facebookAd = null;
    }

    @Override
    public void a(a_2 ad) {
        // Marks Facebook as holding a loaded ad; getReadyNetwork still requires c() to return true
        // before showing it.
        loadedNetwork = AdNetwork.Facebook;
    }

    @Override
    public void a(a_2 ad, c error) {
        // Falls back to the network that follows Facebook in the configured order.
        onNetworkFailed("facebook");
    }

    @Override
    public void b(a_2 ad) {

    }

    @Override
    public void c(a_2 ad) {

    }

    @Override
    public void d(a_2 ad) {

    }

    @Override
    public void e(a_2 ad) {

    }


    /**
     * Bound to one InterstitialAd. It issues a new request on that same instance after it is
     * opened, closed or leaves the app, without updating admobLoadTime, and it reports loads and
     * failures into the enclosing manager's state.
     */
    private class AdMobListener extends AdListener {
        InterstitialAd interstitial;

        private AdMobListener(InterstitialAd interstitial) {
            this.interstitial = interstitial;
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);

            // Load the next network
            onNetworkFailed("admob");
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            loadedNetwork = AdNetwork.AdMob;
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }
    }
}
