/*
 * Chooses which purchase screen to present and remembers whether one has been shown. getInAppType
 * reads the remote-config key "inapp_type" only when DictionaryManager reports hasAnyPath, and
 * otherwise falls back to "one-time". getBuyScreenTag maps that type to a fragment tag. The shown
 * flag is kept in default shared preferences under "buy-screen-shown".
 */
package com.fenlerel.buy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.viewer.dialogs.BuyFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class PurchaseUtils {

    public static String getInAppType(Context context) {
        if (isRemoteInAppEnabled(context)) {
            return FirebaseRemoteConfig.getInstance().getString("inapp_type");
        } else {
            return "one-time";
        }
    }

    public static String getBuyScreenTag(Context context) {
        String type = getInAppType(context);

        // Each of the three known types maps to its own fragment tag.
        switch (type) {
            case "one-time":
                return BuyFragment.FRAGMENT_TAG;
            case "subscription":
                return SingleSubscriptionFragment.TAG;
            case "subscription-triple":
                return SubscriptionFragment.FRAGMENT_TAG;
            // Any other remote value is logged and mapped to the one-time screen, so that screen
            // is also the fallback.
            default:
                Log.e("MSDict:", "Unknown inapp type: " + type);
                return BuyFragment.FRAGMENT_TAG;
        }
    }

    public static boolean wasBuyScreenShown(Context context) {
        // A null context reads as "not shown".
        if (context != null) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("buy-screen-shown", false);
        }

        return false;
    }

    public static void markBuyScreenShown(Context context) {
        if (context != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("buy-screen-shown", true);
            // apply writes to disk in the background, but the in-memory preferences already hold
            // true once it returns.
            editor.apply();
        }
    }

    private static boolean isRemoteInAppEnabled(Context context) {
        return DictionaryManager.getInstance(context).hasAnyPath();
    }

}
