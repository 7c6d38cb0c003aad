package com.fenlerel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.activation.AdOfferManager;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.RatePrompt;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * Decides which dialog the main screen shows at its steps: while starting (remove ads, a partner
 * offer), when an article is shown (licence agreement, rating, offline download, interstitial)
 * and from the download setting (purchase). At most one startup dialog is shown per launch.
 */
public class StartupFlow {

    public enum Action {
        NONE, PROMO, REMOVE_ADS, OFFER, LICENSE_AGREEMENT, INTERSTITIAL, RATE, DOWNLOAD_PROMPT
    }

    /** The text of the licence agreement shown by LICENSE_AGREEMENT. */
    public static String licenseText;
    /** The download prompt was shown over an article. */
    public static boolean downloadPromptFromArticle = false;
    /** The user answered the download prompt in this launch. */
    public static boolean downloadPromptAnswered = false;
    /** The main screen stays open; cleared when it closes for want of a licence. */
    public static boolean keepOpen = true;

    /** A startup dialog was shown in this launch. */
    private static boolean startupActionTaken = false;

    private static final String REMOVE_ADS_ACTION = "com.fenlerel.msdict.intent.action.REMOVE_ADS";

    private static Action once(Action action) {
        if (action == Action.NONE || startupActionTaken) {
            return Action.NONE;
        }
        startupActionTaken = true;
        return action;
    }

    /** Launched to remove the ads while they show: the remove-ads dialog. */
    public static Action getInitAction(Context context, String intentAction) {
        if (REMOVE_ADS_ACTION.equals(intentAction) && AdManager.shouldShowAds(context)) {
            return once(Action.REMOVE_ADS);
        }
        return Action.NONE;
    }

    public static Action getActionAfterPermissionGranted(Context context, String intentAction) {
        return getInitAction(context, intentAction);
    }

    public static Action getActionAfterPermissionRequest(Context context, String intentAction) {
        return getInitAction(context, intentAction);
    }

    /** Once the dictionaries are ready: a partner-app offer that would make the app ad-free. */
    public static Action getStartupAction(Context context, String intentAction) {
        Action init = getInitAction(context, intentAction);
        if (init != Action.NONE) {
            return init;
        }
        if (AdManager.shouldShowAds(context) && AdOfferManager.getActiveOffer(context) != null) {
            return once(Action.OFFER);
        }
        return Action.NONE;
    }

    /**
     * When an article is shown: the licence agreement of a build with a predefined key until it is
     * accepted, then the rating prompt when due, the offline download prompt, or an interstitial.
     */
    public static Action getArticlePopupAction(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        LicenseManager license = LicenseManager.getInstance();
        if (prefs.getBoolean("show_license_agreement", true) && license != null
                && !license.isActivated() && license.getPredefinedKey() != null) {
            licenseText = context.getString(R.string.license_agreement_text);
            return Action.LICENSE_AGREEMENT;
        }
        if (!startupActionTaken && RatePrompt.shouldShowRatePrompt(prefs, DeviceUtils.getVersionCode(context))) {
            return once(Action.RATE);
        }
        if (!MSDictApp.isDownloadPromptSuppressed(context) && shouldPromptDownload(context)) {
            return Action.DOWNLOAD_PROMPT;
        }
        if (AdManager.shouldShowAds(context)) {
            return Action.INTERSTITIAL;
        }
        return Action.NONE;
    }

    /** The download setting asks for the offline data, which comes with the purchase. */
    public static Action getSettingsDownloadAction(Context context) {
        return Action.PROMO;
    }

    /** The offline data is missing and the prompt was not answered in this launch. */
    public static boolean shouldPromptDownload(Context context) {
        return !downloadPromptAnswered && DictionaryManager.getInstance(context).isSearchOnline();
    }

    /** Accepts the partner offer waiting for its app to be installed. */
    public static void handlePendingOffer(Context context) {
        AdOfferManager.acceptCurrentOffer(context);
    }

    public static void saveState(Bundle outState) {
        outState.putBoolean("StartupFlow.actionTaken", startupActionTaken);
        outState.putBoolean("StartupFlow.downloadPromptAnswered", downloadPromptAnswered);
        outState.putBoolean("StartupFlow.downloadPromptFromArticle", downloadPromptFromArticle);
    }

    public static void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        startupActionTaken = savedInstanceState.getBoolean("StartupFlow.actionTaken", startupActionTaken);
        downloadPromptAnswered = savedInstanceState.getBoolean("StartupFlow.downloadPromptAnswered", downloadPromptAnswered);
        downloadPromptFromArticle = savedInstanceState.getBoolean("StartupFlow.downloadPromptFromArticle", downloadPromptFromArticle);
    }
}
