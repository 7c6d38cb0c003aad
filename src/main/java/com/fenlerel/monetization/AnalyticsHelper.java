/*
 * Static wrappers that send Firebase Analytics events and set a user property, all through one
 * lazily created FirebaseAnalytics instance. Each log method builds an event name from a fixed
 * prefix plus a part supplied by the caller. It sends the event only when
 * MSDictApp.isSpecialDictionary returns true, while setPublisher skips that check. The uninstall
 * offer is logged only once, guarded by a shared-preferences flag. logCardClick takes its event
 * from the stored next-card preference, which an available promo overrides.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.MSDictApp;

public class AnalyticsHelper
{
    /**
     * Shared by every method. It is set by initAnalytics, or by getAnalytics on first use.
     */
    private static FirebaseAnalytics analytics;

    public static void initAnalytics(Context context)
    {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Creates the instance on first use, so callers need not call initAnalytics beforehand.
     */
    private static FirebaseAnalytics getAnalytics(Context context)
    {
        if(analytics == null)
            initAnalytics(context);
        return analytics;
    }

    public static void logSimpleEvent(Context context, String eventId)
    {
        logEvent2(context, eventId, null);
    }

    /**
     * Sends eventId with an ITEM_ID parameter when id is non-null, or with an empty bundle
     * otherwise. Nothing is sent outside the special dictionary.
     */
    public static void logEvent2(Context context, String eventId, String id)
    {
        if (MSDictApp.isSpecialDictionary(context))
        {
            Bundle bundle = new Bundle();
            if(id != null)
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
            getAnalytics(context).logEvent(eventId, bundle);
        }
    }

    public static void setPublisher(Context context, String name)
    {
        FirebaseAnalytics analytics = getAnalytics(context);
        analytics.setUserProperty("publisher", name);
    }

    public static void logCardShown(Context context, String bannerType)
    {
        // For example, bannerType "Offline" gives the event "Card_Offline_Shown".
        logEvent2(context, "Card_" + bannerType + "_Shown", null);
    }

    public static void logNotificationShown(Context context, String bannerType)
    {
        if (MSDictApp.isSpecialDictionary(context))
        {
            Bundle bundle = new Bundle();
            // Unlike logEvent2, this method calls the analytics instance directly, with the suffix
            // "_Show", and adds no item id.
            getAnalytics(context).logEvent("Notification_" + bannerType + "_Show", bundle);
        }
    }

    public static void logPaymentCard(Context context, String paymentCard)
    {
        logEvent2(context, "Payment_Card_" + paymentCard, null);
    }

    public static void logUninstallOffer(Context context, String type)
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Once the flag is stored, later calls with any type log nothing, so only the first type
        // passed is ever recorded.
        if(!sharedPreferences.getBoolean("accepted-app-uninstall-logged", false)) {
            logSimpleEvent(context, "Offer_Uninstalled_" + type);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("accepted-app-uninstall-logged", true);
            // apply writes to disk asynchronously, but it updates the in-memory value at once, so
            // a call made right after this one already sees true.
            editor.apply();
        }
    }

    public static void logSearch(Context context, String searchTerm)
    {
        if(MSDictApp.isSpecialDictionary(context)) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.SEARCH_TERM, searchTerm);
            getAnalytics(context).logEvent(FirebaseAnalytics.Event.SEARCH, bundle);
        }
    }

    public static void logNotificationOpen(Context context, String intentAction)
    {
        if (MSDictApp.isSpecialDictionary(context)) {
            // An action that matches none of the cases leaves itemName empty, so the event name
            // has nothing between the two underscores before "Open".
            String itemName = "";

            switch (intentAction) {
                case "com.fenlerel.msdict.intent.action.BULK_PROMO":
                    itemName = "Bulk";
                    break;
                case "com.fenlerel.msdict.intent.action.PERSONAL_PROMO":
                    itemName = "Personal";
                    break;
                case "com.fenlerel.msdict.intent.action.WOTD":
                    itemName = "WOTD";
                    break;
                case "com.fenlerel.msdict.intent.action.BUY":
                    itemName = "Trial";
                    break;
                // Both ad activities pass this action, which gives the event
                // "Notification_AD_Open".
                case "com.fenlerel.msdict.intent.action.AD":
                    itemName = "AD";
                    break;

            }
            Bundle bundle = new Bundle();
            getAnalytics(context).logEvent("Notification_" + itemName + "_Open", bundle);
        }
    }

    public static void logNotificationNotShown(Context context, String specialEvt, String description)
    {
        if (MSDictApp.isSpecialDictionary(context)) {
            Bundle bundle = new Bundle();

            // For example, specialEvt "Wotd" and description "Disabled" give
            // "Notification_Wotd_Not_Shown_Disabled".
            getAnalytics(context).logEvent("Notification_" + specialEvt +"_Not_Shown_" + description, bundle);
        }
    }

    public static void logCardClick(Context context) {

        // The stored next-card key defaults to "premium" when unset. An available promo replaces
        // it with "promo" whatever is stored.
        String nextCard = PreferenceManager.getDefaultSharedPreferences(context).getString("next-premium-card", "premium");
        if(Notificator.isPromoAvailable(context))
            nextCard = "promo";

        String eventName = null;

        // A key outside these cases leaves eventName null, and that null is then passed on as the
        // event id.
        switch (nextCard) {
            case "premium":
                eventName = "Card_Premium_Click";
                break;
            case "offline":
                eventName = "Card_Offline_Click";
                break;
            case "ads":
                eventName = "Card_Remove_Ads_Click";
                break;
            case "audio":
                eventName = "Card_Audio_Click";
                break;
            case "trial":
                eventName = "Card_Trial_Click";
                break;
            case "promo":
                eventName = "Card_Promo_Click";
                break;
        }

        logSimpleEvent(context, eventName);

    }
}
