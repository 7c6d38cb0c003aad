/*
 * A FrameLayout that rotates through ad sources in an order read from Firebase Remote Config, and
 * shows whichever loads. The constructor builds an AdMob banner, a Facebook banner, a "go premium"
 * image and two native-ad containers, adds all of them as children, and hides them. start() reads
 * the order and calls showBannerType(), which picks the next usable type and starts its load. Each
 * load listener either shows its own view after hideAllAds() or, on failure, calls
 * showBannerType() again with its own type so the next one is tried. The active flag is shared by
 * all of them and stops callbacks from acting after deactivate().
 */
package com.fenlerel.msdict.viewer.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.ads.a_2;
import com.facebook.ads.g;
import com.facebook.ads.l;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.util.BitmapUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Only one child is meant to be visible at a time. Each show path calls hideAllAds() before
 * setting its own view to VISIBLE.
 */
public class SmartAdBanner extends FrameLayout {
    private AdView admobBanner;
    private FrameLayout admobNativeContainer;
    private View facebookNativeView;
    private ImageView goPremiumButton;
    private g facebookBanner;

    private l facebookNativeAd;
    private AdmobNativeListener admobNativeListener;

    private String admobBannerId;
    private String admobNativeId;
    private String facebookBannerId;
    private String facebookNativeId;

    private String[] bannerTypes;


    /**
     * Shared by every instance: createFacebookBanner appends each Facebook banner it builds, and
     * nothing in this class removes them.
     */
    public static List<g> facebookBanners = new ArrayList<>();

    /**
     * Set by showBannerType and cleared by deactivate. Every listener checks it before showing a
     * view or moving to the next type.
     */
    private boolean active = false;
    /**
     * These two flags are set only by the load callbacks. The canLoad checks read them so that a
     * banner that has already loaded is not requested again.
     */
    private boolean admobBannerLoaded = false;
    private boolean facebookBannerLoaded = false;

    /**
     * A value of -1 means no request has been made yet. Otherwise it holds the
     * System.currentTimeMillis() of the last request, which the canLoad methods use to keep
     * requests at least 1500 ms apart.
     */
    private long admobBannerLoadTime = -1;
    private long admobNativeLoadTime = -1;
    private long facebookBannerLoadTime = -1;
    private long facebookNativeLoadTime = -1;

    public SmartAdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);

        // All four unit IDs come from DictionaryManager getters and are read once, here. They must
        // be set before createAdmobBanner and createFacebookBanner run, because both read them.
        admobBannerId = DictionaryManager.getInstance(context).getUserPath();
        admobNativeId = DictionaryManager.getInstance(context).getBackupPath();
        facebookBannerId = DictionaryManager.getInstance(context).getVersionPath();
        facebookNativeId = DictionaryManager.getInstance(context).getLanguageCode();

        admobBanner = createAdmobBanner(context);
        facebookBanner = createFacebookBanner(context);
        goPremiumButton = createGoPremiumView(context);

        facebookNativeView = inflateFacebookNative(context);
        admobNativeContainer = inflateAdmobNative(context);


        // The children are stacked in one FrameLayout, and the order of adding sets their z-order.
        // hideAllAds() right after makes sure none of them shows until a type is chosen.
        addView(admobBanner);
        addView(facebookBanner);
        addView(goPremiumButton);
        addView(facebookNativeView);
        addView(admobNativeContainer);

        hideAllAds();
    }

    /**
     * The banner fills the width and wraps its height, and it uses the adaptive SMART_BANNER size.
     * Its listener drives the fallback chain when a load fails.
     */
    private AdView createAdmobBanner(final Context context) {
        AdView banner = new AdView(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        banner.setLayoutParams(layoutParams);
        banner.setAdSize(AdSize.SMART_BANNER);

        banner.setBackgroundResource(R.color.color_ad_background);
        banner.setAdUnitId(admobBannerId);
        banner.setAdListener(new AdmobBannerListener(context));
        return banner;
    }

    // Walks the configured banner types until one of them can be shown
    private String resolveBannerType(Context ctx, String type) {
        // The loop runs at most six steps, so a list with no usable entry cannot loop forever. The
        // "admob_n" and "facebook_n" checks ask AdManager, while the other two check only that the
        // stored ID is non-null.
        boolean isAvailable = false;
        for(int i = 0; i < 6; ++i) {
            type = nextBannerType(ctx, type);

            switch(type) {
                case "admob":
                    isAvailable = admobBannerId != null;
                    break;
                case "admob_n":
                    isAvailable = AdManager.hasAdKey(ctx);
                    break;
                case "facebook":
                    isAvailable = facebookBannerId != null;
                    break;
                case "facebook_n":
                    isAvailable = AdManager.hasAdUnitId(ctx);
                    break;
                case "ms":
                    isAvailable = true;
                    break;
            }
            if(isAvailable) {
                break;
            }
        }

        // Example: with no remote list, nextBannerType returns the input unchanged, so "none"
        // matches no case. The result is then "ms" when ads are enabled and "none" otherwise.
        if(!isAvailable) {
            return AdManager.isAdEnabled(ctx) ? "ms" : "none";
        }

        return type;
    }

    /**
     * The size is f.d when the multi_pane_layout resource is true and f.c otherwise.
     * loadFacebookBanner and the Facebook banner listener also call this to rebuild the banner
     * after destroy() has set it to null.
     */
    private g createFacebookBanner(final Context context) {
        com.facebook.ads.f size = isMultiPane(context)? com.facebook.ads.f.d : com.facebook.ads.f.c;
        g banner = new g(context, facebookBannerId, size);
        banner.setAdListener(new FacebookBannerListener(context));
        facebookBanners.add(banner);
        return banner;
    }

    /**
     * Returns the entry that follows type in the remote list. An unknown type gives index -1, so
     * the result is the first entry. Example: for ["admob","facebook_n","ms"], "none" gives
     * "admob" and "admob" gives "facebook_n". After the last entry the result is "ms" if ads are
     * enabled, otherwise the list wraps to its first entry.
     */
    private String nextBannerType(Context context, String type) {
        // With no remote list, the type comes back unchanged, and resolveBannerType then falls
        // through to its "ms"/"none" choice.
        if(bannerTypes == null || type == null) {
            return type;
        }

        int bannerId = -1;
        for (int i = 0; i < bannerTypes.length; i++) {
            if (type.equals(bannerTypes[i])) {
                bannerId = i;
                break;
            }
        }

        if (bannerId < bannerTypes.length - 1) {
            return bannerTypes[bannerId + 1];
        } else {
            if(AdManager.isAdEnabled(context)) {
                return "ms";
            } else {
                return bannerTypes[0];
            }
        }
    }

    /**
     * A click is logged to analytics before the listener is called. The listener may be null when
     * no one has set it.
     */
    private ImageView createGoPremiumView(final Context context) {
        ImageView button  = new ImageView(context);
        button.setImageResource(
                R.drawable.banner_go_premium);
        button.setBackgroundResource(R.color.color_ad_background);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsHelper.logSimpleEvent(context, "Banner_Go_Premium_Click");
                if(goPremiumListener != null) {
                    goPremiumListener.onGoPremiumClick();
                }
            }
        });
        return button;
    }

    private boolean isAdmobBannerLoaded() {
        return admobBannerLoaded;
    }

    /**
     * This is the final gate before anything loads. It returns false whenever AdManager says no
     * ads should show, even for "ms". Any other type needs a non-empty unit ID, so "none" and
     * unknown strings are rejected.
     */
    private boolean isTypeAvailable(Context context, String type) {
        if(!AdManager.shouldShowAds(context)) {
            return false;
        }

        String id = null;

        switch (type) {
            case "ms":
                return true;
            case "admob":
                id = admobBannerId;
                break;
            case "admob_n":
                id = admobNativeId;
                break;
            case "facebook":
                id = facebookBannerId;
                break;
            case "facebook_n":
                id = facebookNativeId;
                break;
        }

        return !TextUtils.isEmpty(id);
    }

    /**
     * The layout is inflated with no parent, so the root element's layout_ attributes are not
     * applied. The container still gets default FrameLayout params when it is added.
     */
    private  FrameLayout inflateAdmobNative(Context context) {
        return (FrameLayout) LayoutInflater.from(context).inflate(
                R.layout.native_banner_admob, null);
    }

    private boolean isFacebookBannerLoaded() {
        return facebookBannerLoaded;
    }

    /**
     * Inflating against this view without attaching lets the XML layout params be applied. The
     * constructor adds the view later.
     */
    private View inflateFacebookNative(final Context context) {
        return LayoutInflater.from(context).inflate(
                R.layout.native_banner_facebook, this, false);
    }

    /**
     * Each child is null-checked because destroy() sets facebookBanner to null. The AdMob banner
     * is also paused here, so every later show of it must call resume().
     */
    private void hideAllAds() {
        if(facebookBanner != null) {
            facebookBanner.setVisibility(GONE);
        }
        if(admobBanner != null) {
            admobBanner.setVisibility(GONE);
            admobBanner.pause();
        }
        if(goPremiumButton != null) {
            goPremiumButton.setVisibility(GONE);
        }
        if(facebookNativeView != null) {
            facebookNativeView.setVisibility(GONE);
        }
        if(admobNativeContainer != null) {
            admobNativeContainer.setVisibility(GONE);
        }
    }

    /**
     * Resets the list on every start(), so an empty or missing remote value leaves bannerTypes
     * null. Example: "admob-facebook_n-ms" splits into three entries, in that order.
     */
    private void loadRemoteBannerTypes() {
        String remoteBeTypes = FirebaseRemoteConfig.getInstance().getString("banner_type_new");
        bannerTypes = null;
        if (!TextUtils.isEmpty(remoteBeTypes)) {
            bannerTypes = remoteBeTypes.split("-");
        }
    }

    private boolean isMultiPane(Context context) {
        if (context != null) {
            return context.getResources().getBoolean(R.bool.multi_pane_layout);
        }
        return false;
    }

    /**
     * Releases the AdMob banner and any native AdMob ads, and calls b() on the Facebook banner.
     * The field is set to null so that a later Facebook load builds a fresh banner.
     */
    public void destroy() {
        admobBanner.destroy();
        if(facebookBanner != null) {
            facebookBanner.b();
        }
        facebookBanner = null;
        if(admobNativeListener != null){
            admobNativeListener.destroyAds();
        }
    }

    /**
     * The order is reloaded first, because showBannerType walks it. Passing "none" matches no
     * entry, so the walk starts at the first configured type.
     */
    public void start(Context context) {
        loadRemoteBannerTypes();
        showBannerType(context, "none");
    }

    /**
     * Clearing admobBannerLoaded lets canLoadAdmobBanner allow a new AdMob request once 1500 ms
     * have passed. The image is set again because deactivate() clears it.
     */
    private void showGoPremium() {
        hideAllAds();
        admobBannerLoaded = false;
        goPremiumButton.setVisibility(VISIBLE);
        goPremiumButton.setImageResource(R.drawable.banner_go_premium);
        Context context = this.getContext();
        if(context != null) {
            AnalyticsHelper.logSimpleEvent(context, "Banner_Go_Premium_Show");
        }
    }

    /**
     * With an empty ID this passes "admob" back to showBannerType, which moves on to the entry
     * after "admob". The banner is made visible and resumed before the load, so an ad that is
     * already loaded shows at once.
     */
    private void loadAdmobBanner(Context context) {
        if(!TextUtils.isEmpty(admobBannerId)) {
            admobBanner.setVisibility(VISIBLE);
            admobBanner.resume();
            if (canLoadAdmobBanner()) {
                admobBannerLoadTime = System.currentTimeMillis();
                admobBanner.loadAd((new AdRequest.Builder().build()));
            }
        } else {
            showBannerType(context, "admob");
        }
    }

    /**
     * Example: a request at t=10000 that has not yet loaded blocks any new request until after
     * t=11500. Once the banner has loaded, no new request is made until showGoPremium clears the
     * flag.
     */
    private boolean canLoadAdmobBanner() {
        return admobBannerLoadTime == -1 ||
                (!isAdmobBannerLoaded() && System.currentTimeMillis() - admobBannerLoadTime > 1500);
    }

    /**
     * There is no loaded-flag here, only the 1500 ms spacing. The previous listener is destroyed
     * before a new one is made, so ads from the old loader that arrive late are discarded.
     */
    private void loadAdmobNative(Context context) {
        if(canLoadAdmobNative()) {
            NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build();

            if(admobNativeListener != null){
                admobNativeListener.destroyAds();
            }
            admobNativeListener = new AdmobNativeListener(context);
            AdLoader.Builder builder = new AdLoader.Builder(context, admobNativeId);
            builder.forContentAd(admobNativeListener);
            builder.withAdListener(admobNativeListener);
            builder.withNativeAdOptions(nativeAdOptions);

            // App-install ads are requested only when DeviceUtils reports that the Play Store is
            // installed. Otherwise only content ads are requested.
            if (DeviceUtils.isPlayStoreInstalled(context)) {
                builder.forAppInstallAd(admobNativeListener);
            }

            AdLoader adLoader = builder.build();
            adLoader.loadAd(new AdRequest.Builder().build());
            // The time is stored after the request is made, and it is set only when the guard
            // allowed a request.
            admobNativeLoadTime = System.currentTimeMillis();
        }
    }

    private boolean canLoadAdmobNative() {
        return admobNativeLoadTime == -1 ||
                (System.currentTimeMillis() - admobNativeLoadTime > 1500);
    }

    /**
     * The loaded flag is cleared on every call, so canLoadFacebookBanner allows a new request
     * whenever 1500 ms have passed. An empty ID passes "facebook" to showBannerType, which moves
     * on to the next type.
     */
    private void loadFacebookBanner(Context context) {
        if(!TextUtils.isEmpty(facebookBannerId)) {
            facebookBannerLoaded = false;
            // The banner is rebuilt and added to the view again after destroy() has set the field
            // to null.
            if(facebookBanner == null) {
                facebookBanner = createFacebookBanner(context);
                this.addView(facebookBanner);
            }
            facebookBanner.setVisibility(VISIBLE);
            if (canLoadFacebookBanner()) {
                facebookBannerLoadTime = System.currentTimeMillis();
                facebookBanner.a();
            }
        } else {
            showBannerType(context, "facebook");
        }
    }

    /**
     * This works the same way as canLoadAdmobBanner. It returns true on the first call, and later
     * only when the last request has not loaded and is more than 1500 ms old.
     */
    private boolean canLoadFacebookBanner() {
        return facebookBannerLoadTime == -1 ||
                (!isFacebookBannerLoaded() && System.currentTimeMillis() - facebookBannerLoadTime > 1500);
    }

    /**
     * The previous native object has s() called on it before it is replaced. Each new object gets
     * its own listener, and the time is stored after b() is called.
     */
    private void loadFacebookNative(Context context) {
        if(canLoadFacebookNative()){
            if(facebookNativeAd != null) {
                facebookNativeAd.s();
            }
            facebookNativeAd = new l(context, facebookNativeId);
            facebookNativeAd.a(new FacebookNativeListener(context));
            facebookNativeAd.b();
            facebookNativeLoadTime = System.currentTimeMillis();
        }
    }

    /**
     * A request is allowed when none has been made, when there is no native object, or when more
     * than 1500 ms have passed since the last request.
     */
    private boolean canLoadFacebookNative() {
        return facebookNativeLoadTime == -1 ||
                (facebookNativeLoadTime != -1 &&
                        (facebookNativeAd == null ||
                                System.currentTimeMillis() - facebookNativeLoadTime > 1500));
    }

    /**
     * This is the entry point for start() and for every failure callback. Here type is the type
     * that just failed or was skipped, not the one to show; resolveBannerType moves to the entry
     * after it.
     */
    public void showBannerType(final Context context, String type) {
        // Marked active before any checks, so listener callbacks can act on the load this starts.
        active = true;

        // Called with "facebook" when a Facebook banner fails or has no ID. Native AdMob ads from
        // the earlier listener are destroyed then, so they cannot replace a later choice.
        if("facebook".equals(type) && admobNativeListener != null) {
            admobNativeListener.destroyAds();
        }

        type = resolveBannerType(context, type);

        // If the chosen type fails the gate, the whole view is hidden and deactivated, and no
        // listener will act again until showBannerType is called.
        if(!isTypeAvailable(context, type)) {
            setVisibility(GONE);
            deactivate();
            return;
        }

        setVisibility(VISIBLE);

        // When the device is offline, the premium image is shown instead of making a request.
        if(!DeviceUtils.isOnline(context)) {
            showGoPremium();
            return;
        }

        switch (type) {
            case "admob":
                loadAdmobBanner(context);
                break;
            case "admob_n":
                loadAdmobNative(context);
                break;
            case "facebook":
                loadFacebookBanner(context);
                break;
            case "facebook_n":
                loadFacebookNative(context);
                break;
            case "ms":
                showGoPremium();
                break;
        }
    }

    /**
     * The listeners read this, not the AdmobNativeListener's own field of the same name.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Pauses the AdMob banner and clears the premium image's bitmap, which showGoPremium sets
     * again. It passes null to the a() overload that loadFacebookNative gives the native listener.
     */
    public void deactivate() {
        active = false;
        if(admobBanner != null) {
            admobBanner.pause();
        }
        if(goPremiumButton != null) {
            goPremiumButton.setImageBitmap(null);
        }
        if(facebookNativeAd != null) {
            facebookNativeAd.a((com.facebook.ads.d) null);
        }
        setVisibility(GONE);
    }


    /**
     * This runs on every layout size change, including the change when setVisibility(GONE)
     * collapses the view.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The listener is cleared when the banner is hidden, and hiding resizes it.
        if (bannerSizeListener != null)
            bannerSizeListener.onBannerSizeChanged();
    }

    //Listener

    public interface BannerSizeListener {
        void onBannerSizeChanged();
    }

    public interface GoPremiumListener {
       void onGoPremiumClick();
    }

    /**
     * Both listeners are optional, and each is null-checked before it is called.
     */
    private BannerSizeListener bannerSizeListener;
    private GoPremiumListener goPremiumListener;

    public void setBannerSizeChangedListener(BannerSizeListener sizeChangedListener) {
        this.bannerSizeListener = sizeChangedListener;
    }

    public void setOnGoPremiumListener(GoPremiumListener listener) {
       goPremiumListener = listener;
    }

    // Listeners
    private class AdmobBannerListener extends AdListener {
        /**
         * The context is kept so that a failure can call showBannerType with it.
         */
        private Context context;

        private AdmobBannerListener(Context context) {
            this.context = context;
        }

        /**
         * A failure passes "admob" back only while the view is active, so the next configured type
         * is tried. After deactivate() the chain stops.
         */
        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);

            if(isActive()){
                showBannerType(context, "admob");
            }
        }

        /**
         * All children are hidden even when the view is inactive. In that case the AdMob banner
         * stays hidden and paused, and the loaded flag is not set.
         */
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            hideAllAds();
            if (isActive()) {
                admobBanner.setVisibility(VISIBLE);
                admobBanner.resume();
                admobBannerLoaded = true;
            }
        }
    }

    /**
     * The same fallback pattern as the AdMob banner, on the Facebook listener interface d. Of its
     * callbacks, a(ad) shows the banner, a(ad, error) moves on to the next type, and the rest do
     * nothing.
     */
    private class FacebookBannerListener implements com.facebook.ads.d {
        private Context context;
        private FacebookBannerListener(Context context) {
            this.context = context;
        }

        /**
         * The banner is rebuilt here as well, in case destroy() set the field to null while the
         * load was still in flight.
         */
        @Override
        public void a(a_2 ad) {
            hideAllAds();
            if (isActive()) {
                if(facebookBanner == null) {
                    facebookBanner = createFacebookBanner(context);
                    addView(facebookBanner);
                }
                facebookBanner.setVisibility(VISIBLE);
                facebookBannerLoaded = true;
            }
        }

        /**
         * Passing "facebook" also makes showBannerType destroy any native AdMob ads.
         */
        @Override
        public void a(a_2 ad, com.facebook.ads.c adError) {
            if (isActive()) {
                showBannerType(context,"facebook");
            }
        }

        @Override
        public void b(a_2 ad) {
        }

        @Override
        public void c(a_2 ad) {

        }
    }

    /**
     * One instance serves as the content-ad listener, the app-install-ad listener and the failure
     * listener for a single AdLoader. It keeps the ads it has shown so destroyAds() can release
     * them.
     */
    private class AdmobNativeListener extends AdListener
            implements NativeAppInstallAd.OnAppInstallAdLoadedListener,
            NativeContentAd.OnContentAdLoadedListener {
        private Context context;
        private NativeContentAd nativeContentAd;
        private NativeAppInstallAd nativeAppInstallAd;
        /**
         * This per-listener flag is separate from the outer active field. destroyAds() sets it to
         * false, so ads that arrive after this listener has been replaced are destroyed instead of
         * shown.
         */
        private boolean active;

        private AdmobNativeListener(Context context) {
            this.context = context;
            active = true;
        }

        private void destroyAds() {
            active = false;

            if(nativeContentAd != null) {
                nativeContentAd.destroy();
            }
            if(nativeAppInstallAd != null) {
                nativeAppInstallAd.destroy();
            }
        }

        /**
         * The container is emptied before the check, so an inactive view ends up with an empty,
         * hidden container.
         */
        private void showNativeAd(View nativeAd) {
            hideAllAds();
            admobNativeContainer.removeAllViews();
            if (isActive()) {
                admobNativeContainer.setVisibility(VISIBLE);
                admobNativeContainer.addView(nativeAd);
            }
        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
            // Late ads from a discarded loader are destroyed at once, and this listener keeps no
            // reference to them.
            if(!active) {
                if (appInstallAd != null) {
                    appInstallAd.destroy();
                }
                return;
            }
            nativeAppInstallAd = appInstallAd;
            LayoutInflater inflater = LayoutInflater.from(context);
            View nativeAd = inflater.inflate(R.layout.native_banner_admob_install,
                    admobNativeContainer, false);
            NativeAppInstallAdView installView = (NativeAppInstallAdView)
                    nativeAd.findViewById(R.id.ad_install_native);

            TextView headlineTextView = (TextView)
                    installView.findViewById(R.id.ad_install_text_headline);
            ImageView iconImageView = (ImageView)
                    installView.findViewById(R.id.ad_install_image_icon);
            Button buttonInstall = (Button)
                    installView.findViewById(R.id.ad_install_button);
            TextView priceTextView = (TextView)
                    installView.findViewById(R.id.ad_install_text_price);
            RatingBar ratingBar = (RatingBar)
                    installView.findViewById(R.id.ad_install_rating);

            headlineTextView.setText(appInstallAd.getHeadline());
            iconImageView.setImageDrawable(appInstallAd.getIcon().getDrawable());
            buttonInstall.setText(appInstallAd.getCallToAction());
            CharSequence price = appInstallAd.getPrice();
            // A null price leaves the field unchanged. An empty price shows the localized "free"
            // string in upper case.
            if (price != null) {
                priceTextView.setText((price.length() > 0)? price : context.getString(R.string.free).toUpperCase());
            }
            // The rating is converted through its string form to a Float. Without a rating, the
            // bar is made INVISIBLE rather than GONE, so it keeps its space in the layout.
            if (appInstallAd.getStarRating() != null) {
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setRating(Float.valueOf(appInstallAd.getStarRating().toString()));
            } else {
                ratingBar.setVisibility(View.INVISIBLE);
            }

            // The asset views are registered on the install view and then setNativeAd is called,
            // in that order, following the library's native-ad view pattern.
            installView.setHeadlineView(headlineTextView);
            installView.setIconView(iconImageView);
            installView.setCallToActionView(buttonInstall);
            installView.setPriceView(priceTextView);
            installView.setStarRatingView(ratingBar);

            installView.setNativeAd(appInstallAd);
            showNativeAd(nativeAd);
        }

        @Override
        public void onContentAdLoaded(NativeContentAd contentAd) {
            // Uses the same guard as the install path: a listener that has been destroyed releases
            // the ad instead of showing it.
            if(!active) {
                if(contentAd != null) {
                    contentAd.destroy();
                }
                return;
            }
            nativeContentAd = contentAd;
            LayoutInflater inflater = LayoutInflater.from(context);
            View nativeAd = inflater.inflate(R.layout.native_banner_admob_content, null );
            NativeContentAdView contentView = (NativeContentAdView)nativeAd.findViewById(
                    R.id.native_ad_layout);
            contentView.setLogoView(contentView.findViewById(R.id.ad_content_icon));
            contentView.setHeadlineView(contentView.findViewById(R.id.ad_content_text_headline));
            contentView.setCallToActionView(contentView.findViewById(R.id.ad_content_button));
            contentView.setAdvertiserView(contentView.findViewById(R.id.ad_content_text_advertiser));

            ((TextView)contentView.getHeadlineView()).setText(contentAd.getHeadline());
            ((TextView)contentView.getCallToActionView()).setText(contentAd.getCallToAction());
            ((TextView)contentView.getAdvertiserView()).setText(contentAd.getAdvertiser());

            // When the ad has no logo, the first image, if any, is converted with
            // BitmapUtils.drawableToBitmap at 100 by 100. If there are no images either, the logo
            // view is left empty.
            NativeAd.Image logo = contentAd.getLogo();
            if (logo != null) {
                ((ImageView) contentView.getLogoView()).setImageDrawable(logo.getDrawable());
            } else {
                List<NativeAd.Image> images = contentAd.getImages();
                if (images.size() > 0) {
                    Bitmap bitmap = BitmapUtils.drawableToBitmap(images.get(0).getDrawable(), 100, 100);
                    ((ImageView) contentView.getLogoView()).setImageBitmap(bitmap);
                }
            }
            contentView.setNativeAd(contentAd);
            showNativeAd(nativeAd);
        }

        /**
         * A failure passes "admob_n", so the entry after it in the remote list is tried next.
         */
        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            if (isActive()) {
                showBannerType(context, "admob_n");
            }
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }
    }

    /**
     * Shows a native Facebook ad in the inflated facebookNativeView. a(ad) fills and shows the
     * view, a(ad, error) moves on to the next type, and the other callbacks do nothing.
     */
    private class FacebookNativeListener implements com.facebook.ads.d {

        private Context context;
        private FacebookNativeListener(Context context) { this.context = context;}

        @Override
        public void a(a_2 ad) {
            // Each step is wrapped on its own, so a NullPointerException logs a numbered analytics
            // event (1 to 26) and the remaining steps still run. The outer catch logs event 27.
            try{
                try{
                    hideAllAds();
                } catch (NullPointerException e) {
                    AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.1");
                }
                // hideAllAds() runs first, so an inactive view ends with every child hidden.
                if(!isActive()) {
                    return;
                }

                if(facebookNativeView != null) {
                    try{
                        facebookNativeView.setVisibility(VISIBLE);
                    } catch (NullPointerException e) {
                        AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.2");
                    }

                    ImageView imageViewIcon = null;
                    try{
                        imageViewIcon = (ImageView)facebookNativeView.findViewById(R.id.imageIcon);
                    } catch (NullPointerException e) {
                        AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.3");
                    }

                    Button callToActionButton = null;
                    try{
                        callToActionButton = (Button)facebookNativeView.findViewById(R.id.buttonCallToAction);
                    } catch (NullPointerException e) {
                        AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.4");
                    }

                    TextView textViewTitle = null;
                    try{
                        textViewTitle = (TextView)facebookNativeView.findViewById(R.id.textTitle);
                    } catch (NullPointerException e) {
                        AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.5");
                    }
                    TextView textViewBody = null;
                    try{
                        textViewBody = (TextView)facebookNativeView.findViewById(R.id.textBody);
                    } catch (NullPointerException e) {
                        AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.6");
                    }

                    LinearLayout adChoicesLinearLayout = null;
                    try{
                        adChoicesLinearLayout = (LinearLayout)facebookNativeView.findViewById(R.id.linearAdChoices);
                    } catch (NullPointerException e) {
                        AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.7");
                    }

                    // The view is filled from the facebookNativeAd field, not from the ad
                    // argument. s() is called on it first.
                    if(facebookNativeAd != null) {

                        try{
                            facebookNativeAd.s();
                        } catch (NullPointerException e) {
                            AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.8");
                        }

                        l.a icon = null;
                        try{
                            icon = facebookNativeAd.d();
                        } catch (NullPointerException e) {
                            AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.9");
                        }

                        try{
                            l.a(icon, imageViewIcon);
                        } catch (NullPointerException e) {
                            AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.10");
                        }

                        try{
                            callToActionButton.setText(facebookNativeAd.h());
                        }catch (NullPointerException e) {
                            AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.11");
                        }

                        String title = null;
                        try{
                            title = facebookNativeAd.f();
                        } catch (NullPointerException e) {
                            AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.12");
                        }
                        // The title and its line limits are set only when the title is non-empty,
                        // while the body text is always set.
                        if(!TextUtils.isEmpty(title)) {

                            // The title and body share three lines. Example: a 25-character title
                            // gets two lines and the body one, while a 12-character title gets one
                            // line and the body two.
                            if (title.length() > 20) {
                                try{
                                    textViewTitle.setMaxLines(2);
                                } catch (NullPointerException e) {
                                    AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.13");
                                }
                                try{
                                    textViewBody.setMaxLines(1);
                                } catch (NullPointerException e) {
                                    AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.14");
                                }
                            } else {
                                try{
                                    textViewTitle.setMaxLines(1);
                                } catch (NullPointerException e) {
                                    AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.15");
                                }
                                try{
                                    textViewBody.setMaxLines(2);
                                } catch (NullPointerException e) {
                                    AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.16");
                                }
                            }

                            try{
                                textViewTitle.setText(title);
                            }catch (NullPointerException e) {
                                AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.17");
                            }
                        }

                        try{
                            textViewBody.setText(facebookNativeAd.g());
                        }catch (NullPointerException e) {
                            AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.18");
                        }

                        // The view built here is added after the container is emptied, so repeated
                        // loads do not stack these views.
                        com.facebook.ads.b adChoicesView = null;
                        try{
                            adChoicesView = new com.facebook.ads.b(context, facebookNativeAd, true);
                        }catch (NullPointerException e) {
                            AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.19");
                        }

                        try{
                            adChoicesLinearLayout.removeAllViews();
                        }catch (NullPointerException e) {
                            AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.20");
                        }

                        try{
                            adChoicesLinearLayout.addView(adChoicesView);
                        }catch (NullPointerException e) {
                            AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.21");
                        }

                        // The four asset views are collected as the clickable list and passed to
                        // a() together with facebookNativeView. Any lookup that returned null is
                        // still added to the list.
                        List<View> clickableViews = new ArrayList<>();
                        try{
                            clickableViews.add(imageViewIcon);
                        }catch (NullPointerException e) {
                            AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.22");
                        }

                        try{
                            clickableViews.add(callToActionButton);
                        }catch (NullPointerException e) {
                            AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.23");
                        }

                        try{
                            clickableViews.add(textViewTitle);
                        }catch (NullPointerException e) {
                            AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.24");
                        }

                        try{
                            clickableViews.add(textViewBody);
                        }catch (NullPointerException e) {
                            AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.25");
                        }

                        try{
                            facebookNativeAd.a(facebookNativeView, clickableViews);
                        }catch (NullPointerException e) {
                            AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.26");
                        }
                    }
                }
            } catch (NullPointerException e){
                AnalyticsHelper.logSimpleEvent(context, "NativeFacebookListener.onAdLoaded.27");
            }
        }

        /**
         * A failure passes "facebook_n" while the view is active, so the next configured type is
         * tried.
         */
        @Override
        public void a(a_2 ad, com.facebook.ads.c adError) {
            if (isActive()) {
                showBannerType(context, "facebook_n");
            }
        }

        @Override
        public void b(a_2 ad) {
        }

        @Override
        public void c(a_2 ad) {

        }
    }
}
