package com.fenlerel.msdict.viewer;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.activation.AdOfferManager;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslatePrefs;

/**
 * The application. It installs the Play-services crash filter, hands the remote config its
 * defaults and creates the notification channels. Its statics tell the edition and flavour of
 * the build (from resources), keep the purchase state (premium, subscribed, activated) in the
 * app preference file, track whether an activity is in the foreground, and start or stop the
 * tap-to-translate service.
 */
public class MSDictApp extends Application {

    public static final boolean DEBUG = false;

    /** Set when the build still carries a placeholder app name; ShareDialog then traces. */
    public static boolean isPlaceholderAppName = false;

    private static final String APP_PREFS = "msdict_app";
    private static final String HISTORY_PREFS = "msdict_history";
    private static final String BOOKMARKS_PREFS = "msdict_bookmarks";

    private static final String KEY_PREMIUM = "premium";
    private static final String KEY_SUBSCRIBED = "subscribed";
    private static final String KEY_ACTIVATED = "activated";
    private static final String KEY_CONFIG_VERSION = "config_version_code";

    private static final String TTT_SERVICE = "com.fenlerel.msdict.viewer.taptotranslate.TTTService";

    private static MSDictApp instance;
    private static int resumedActivities = 0;
    private static Typeface symbolTypeface;

    /** Told when the dictionaries are ready. */
    public interface Callback {
        void onDone();
    }

    /** Told when a fragment asks its host to open a location. */
    public interface FragmentListener {
        void onFragmentResult(Fragment from, String uri);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Thread.setDefaultUncaughtExceptionHandler(new GmsExceptionFilterHandler());

        FirebaseRemoteConfig.initialize(getResources());
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.default_config);
        AdOfferManager.init(this);

        createNotificationChannels(this);
    }

    private static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        for (Notificator.NotificationType type : Notificator.NotificationType.values()) {
            manager.createNotificationChannel(new NotificationChannel(Notificator.getChannelId(type),
                    Notificator.getChannelName(type), Notificator.getChannelImportance(type)));
        }
        manager.createNotificationChannel(new NotificationChannel("channel_download",
                context.getString(R.string.channel_download_name), NotificationManager.IMPORTANCE_LOW));
    }

    // ---- foreground tracking ----

    public static synchronized void onActivityResumed() {
        resumedActivities++;
    }

    public static synchronized void onActivityPaused() {
        if (resumedActivities > 0) {
            resumedActivities--;
        }
    }

    public static synchronized boolean isInForeground() {
        return resumedActivities > 0;
    }

    /** TTTService ignores the clipboard while the app itself is shown. */
    public static boolean isAppForeground() {
        return isInForeground();
    }

    /** Answered to other dictionaries' tap-to-translate: true while this app is shown. */
    public static boolean isTapToTranslateActive() {
        return isInForeground();
    }

    /** From Android 8 on, a background service may only be started while the app is shown. */
    public static boolean canRunBackgroundService() {
        return isInForeground();
    }

    // ---- contexts, preferences, resources ----

    /** Dialogs are built in the dialog theme. */
    public static Context getDialogContext(Context context) {
        return new ContextThemeWrapper(context, R.style.MSDictDialogTheme);
    }

    public static Context getThemedContext(Context context) {
        return getDialogContext(context);
    }

    public static SharedPreferences getAppPreferences(Context context) {
        return context.getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getHistoryPrefs(Context context) {
        return context.getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getBookmarksPrefs(Context context) {
        return context.getSharedPreferences(BOOKMARKS_PREFS, Context.MODE_PRIVATE);
    }

    /** The dictionary the user chose last (the language switch); the first one before any choice. */
    public static String getLastOpenedDict(Context context) {
        DictionaryInfo[] dicts = DictionaryManager.getInstance(context).getDictionaries();
        return PreferenceManager.getDefaultSharedPreferences(context).getString("LastOpenDict",
                dicts.length > 0 ? dicts[0].getPath() : "");
    }

    /** The dictionary to load at start: the one last opened. */
    public static String getDictionaryId(Context context) {
        return getLastOpenedDict(context);
    }

    /** The path of the dictionary open now. */
    public static String getCurrentDictionary(Context context) {
        String path = DictionaryManager.getInstance(context).getPath();
        return path != null ? path : getLastOpenedDict(context);
    }

    public static String getDictionaryLabel(Context context) {
        return context.getString(R.string.app_name);
    }

    /** The publisher's name of the dictionary. */
    public static String getDictionaryDisplayName(Context context) {
        return context.getString(R.string.dictionary_publisher);
    }

    /** A media directory the build keeps its data under, or null for the default storage. */
    public static String getMediaDirectory() {
        if (instance == null) {
            return null;
        }
        String dir = instance.getString(R.string.media_directory);
        return TextUtils.isEmpty(dir) ? null : dir;
    }

    /** The typeface of phonetic symbols: the build's asset font, else the default. */
    public static synchronized Typeface getSymbolTypeface(Context context) {
        if (symbolTypeface == null) {
            String asset = context.getString(R.string.symbol_typeface_asset);
            if (!TextUtils.isEmpty(asset)) {
                try {
                    symbolTypeface = Typeface.createFromAsset(context.getAssets(), asset);
                } catch (RuntimeException e) {
                    symbolTypeface = null;
                }
            }
            if (symbolTypeface == null) {
                symbolTypeface = Typeface.DEFAULT;
            }
        }
        return symbolTypeface;
    }

    // ---- edition, flavour, build ----

    private static String edition(Context context) {
        return context.getString(R.string.edition);
    }

    private static String flavor(Context context) {
        return context.getString(R.string.flavor);
    }

    private static String buildVariant(Context context) {
        return context.getString(R.string.build_variant);
    }

    private static String themeEdition(Context context) {
        return context.getString(R.string.theme_edition);
    }

    /** Analytics events are sent for these builds only. */
    public static boolean isSpecialDictionary(Context context) {
        return context.getResources().getBoolean(R.bool.special_dictionary);
    }

    public static boolean isWordNet(Context context) {
        return "wordnet".equals(edition(context)) || isWordnetTrial(context);
    }

    public static boolean isWordnetTrial(Context context) {
        return "wordnet_trial".equals(edition(context));
    }

    public static boolean isPromoAllowed(Context context) {
        return isWordnetTrial(context);
    }

    public static boolean isOxford(Context context) {
        return "oxford".equals(edition(context));
    }

    public static boolean isMcGrawHill(Context context) {
        return "mcgraw_hill".equals(edition(context));
    }

    public static boolean isCollins(Context context) {
        return "collins".equals(edition(context)) || isCollinsFreemium(context);
    }

    public static boolean isDiscountTitleEdition(Context context) {
        return isCollins(context);
    }

    public static boolean isCollinsFreemium(Context context) {
        return "collins_freemium".equals(edition(context));
    }

    /** The free American Heritage thesaurus edition. */
    public static boolean isAhFree(Context context) {
        return "ah_free".equals(edition(context));
    }

    public static boolean isThesaurus(Context context) {
        return isAhFree(context);
    }

    public static boolean isAmericanHeritagePlus(Context context) {
        return "ah_plus".equals(edition(context));
    }

    public static boolean isAhPlus(Context context) {
        return isAmericanHeritagePlus(context);
    }

    public static boolean isPlusEdition(Context context) {
        return isAmericanHeritagePlus(context);
    }

    public static boolean isSimpleDictionary(Context context) {
        return "simple".equals(edition(context));
    }

    public static boolean isAdmostBuild(Context context) {
        return "admost".equals(buildVariant(context));
    }

    public static boolean isPartnerBuild(Context context) {
        return "partner".equals(buildVariant(context));
    }

    public static boolean isOemBuild(Context context) {
        return "oem".equals(buildVariant(context));
    }

    public static boolean isBrandedBuild(Context context) {
        return "branded".equals(buildVariant(context));
    }

    public static boolean isPublisherBuild(Context context) {
        return "publisher".equals(buildVariant(context));
    }

    public static boolean isLicensedBuild(Context context) {
        return "licensed".equals(buildVariant(context));
    }

    public static boolean isWhiteLabelBuild(Context context) {
        return "white_label".equals(buildVariant(context));
    }

    /** Sold in the store: unlocked through in-app billing. */
    public static boolean isFreeFlavor(Context context) {
        return "free".equals(flavor(context));
    }

    public static boolean usesInAppBilling(Context context) {
        return isFreeFlavor(context);
    }

    /** The lite flavour: unlocked by card payment or key. */
    public static boolean isLiteFlavor(Context context) {
        return "lite".equals(flavor(context));
    }

    public static boolean usesAlternativeBilling(Context context) {
        return isLiteFlavor(context);
    }

    public static boolean isLiteEdition(Context context) {
        return isLiteFlavor(context);
    }

    public static boolean isTrialEdition(Context context) {
        return "trial".equals(flavor(context));
    }

    /** Bought as a paid app. */
    public static boolean isFullVersionFlavor(Context context) {
        return "full".equals(flavor(context));
    }

    public static boolean isPaidEdition(Context context) {
        return isFullVersionFlavor(context);
    }

    public static boolean isFullVersion(Context context) {
        return isFullVersionFlavor(context);
    }

    /** Pre-installed on a device. */
    public static boolean isProFlavor(Context context) {
        return "pro".equals(flavor(context));
    }

    public static boolean isPreloadedEdition(Context context) {
        return isProFlavor(context);
    }

    public static boolean isBundleFlavor(Context context) {
        return "bundle".equals(flavor(context));
    }

    public static boolean hasAudioFeature(Context context) {
        return context.getResources().getBoolean(R.bool.audio_supported);
    }

    public static boolean isAudioSupported(Context context) {
        return hasAudioFeature(context);
    }

    /** The audio comes with the dictionary rather than with premium. */
    public static boolean isAudioExcluded(Context context) {
        return context.getResources().getBoolean(R.bool.audio_included);
    }

    public static boolean isAudioIncluded(Context context) {
        return isAudioExcluded(context);
    }

    public static boolean isRedeemCodeSupported(Context context) {
        return context.getResources().getBoolean(R.bool.redeem_code_supported);
    }

    public static boolean shouldShowBanner(Context context) {
        return context.getResources().getBoolean(R.bool.show_banner);
    }

    public static boolean isPrimaryBlueLightEdition(Context context) {
        return "primary_blue_light".equals(themeEdition(context));
    }

    public static boolean isBlueDarkEdition(Context context) {
        return "blue_dark".equals(themeEdition(context));
    }

    public static boolean isPrimaryOrangeEdition(Context context) {
        return "primary_orange".equals(themeEdition(context));
    }

    public static boolean isPrimaryRedEdition(Context context) {
        return "primary_red".equals(themeEdition(context));
    }

    public static boolean isSecondaryBlueLightEdition(Context context) {
        return "secondary_blue_light".equals(themeEdition(context));
    }

    public static boolean isSecondaryOrangeEdition(Context context) {
        return "secondary_orange".equals(themeEdition(context));
    }

    public static boolean isSecondaryRedEdition(Context context) {
        return "secondary_red".equals(themeEdition(context));
    }

    // ---- purchase and licence state ----

    public static boolean isPremium(Context context) {
        return getAppPreferences(context).getBoolean(KEY_PREMIUM, false);
    }

    public static void setPremium(boolean premium, Context context) {
        getAppPreferences(context).edit().putBoolean(KEY_PREMIUM, premium).apply();
    }

    public static boolean isSubscribed(Context context) {
        return getAppPreferences(context).getBoolean(KEY_SUBSCRIBED, false);
    }

    public static void setSubscribed(boolean subscribed, Context context) {
        getAppPreferences(context).edit().putBoolean(KEY_SUBSCRIBED, subscribed).apply();
    }

    /** Set once a key or a predefined licence activated the app. */
    public static void setActivated(boolean activated, Context context) {
        getAppPreferences(context).edit().putBoolean(KEY_ACTIVATED, activated).apply();
    }

    /** Registered: a purchase was applied (PurchaseActivity's "registered") or the licence is active. */
    public static boolean isRegistered(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("registered", false)) {
            return true;
        }
        if (!getAppPreferences(context).getBoolean(KEY_ACTIVATED, false)) {
            return false;
        }
        LicenseManager license = LicenseManager.getInstance();
        return license != null && license.isActivated();
    }

    public static boolean isFullyUnlocked(Context context) {
        return isPremium(context) || isSubscribed(context) || isRegistered(context);
    }

    public static boolean isUnlocked(Context context) {
        return isFullyUnlocked(context);
    }

    public static boolean isPopupUnlocked(Context context) {
        return isFullyUnlocked(context);
    }

    public static boolean isAudioUnlocked(Context context) {
        return isFullyUnlocked(context);
    }

    /** Builds sold with a licence (not through billing) check it at start. */
    public static boolean needsLicenseCheck(Context context) {
        return !isFullVersion(context) && !isPreloadedEdition(context);
    }

    public static boolean isDownloadPromptSuppressed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("suppres-download-prompt", false);
    }

    /** The remote config is fetched again once per installed version. */
    public static boolean shouldReloadConfiguration(Context context) {
        SharedPreferences prefs = getAppPreferences(context);
        int version = com.fenlerel.msdict.activation.DeviceUtils.getVersionCode(context);
        if (prefs.getInt(KEY_CONFIG_VERSION, -1) == version) {
            return false;
        }
        prefs.edit().putInt(KEY_CONFIG_VERSION, version).apply();
        return true;
    }

    /** After an update the tap-to-translate service is brought in line with the settings. */
    public static void onAppUpdated(Context context) {
        updateTapToTranslate(context);
    }

    // ---- tap to translate ----

    public static boolean supportsTapToTranslate(Context context) {
        return context.getResources().getBoolean(R.bool.tap_to_translate_supported);
    }

    /** Other dictionaries of the maker that never serve as tap-to-translate targets. */
    public static boolean isExcludedPackage(String packageName) {
        if (packageName == null || instance == null) {
            return false;
        }
        for (String excluded : instance.getResources().getStringArray(R.array.ttt_excluded_packages)) {
            if (packageName.equals(excluded)) {
                return true;
            }
        }
        return false;
    }

    public static void startTttService(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, TTT_SERVICE);
        intent.setAction("com.fenlerel.msdict.intent.action.TTT_START");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (IllegalStateException e) {
            // Not allowed from the background; the next start of the app tries again.
        }
    }

    public static void stopTttService(Context context) {
        context.stopService(new Intent().setClassName(context, TTT_SERVICE));
    }

    /** Runs the service when tap to translate is on and this app is its target. */
    public static void updateTapToTranslate(Context context) {
        TapToTranslatePrefs.initialize(context);
        TapToTranslatePrefs prefs = TapToTranslatePrefs.getInstance();
        if (prefs != null && prefs.isEnabled() && supportsTapToTranslate(context)
                && context.getPackageName().equals(prefs.getTargetPackage())) {
            startTttService(context);
        } else {
            stopTttService(context);
        }
    }
}
