/*
 * Works out when each notification type is due, schedules it, and posts it when the broadcast for
 * it arrives. scheduleNotifications picks a time for each due type and hands it to schedule. The
 * broadcast comes back to onReceive, which posts that type and then calls scheduleNotifications
 * again, so the word of the day moves on to the next day once shown. Posting a promotion stores
 * its day and discount in private preferences. The isDiscountActive family reads those back
 * together with the remote config, so a discount counts as running only on the day its
 * notification went out.
 */
package com.fenlerel.msdict.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.util.PromoDiscount;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

import java.util.Calendar;

/**
 * Schedules the app's notifications and posts them when their time comes. The schedule runs
 * through NotificatorJobService (Android 8 and later) or an alarm, both of which broadcast here
 * with the type's name as action. A posted notification opens MainActivity with the action of its
 * type. Posting a promotion (bulk or personal) starts that day's discount.
 */
public class Notificator extends BroadcastReceiver {

    /** The ordinal is the notification id and the request code. */
    public enum NotificationType {
        /**
         * Only WOTD, Trial, Personal and Bulk produce a notification in post; None, Ad and TTT end
         * in its default branch.
         */
        None, WOTD, Bulk, Ad, Trial, Personal, TTT
    }

    /**
     * Private preference file for the promotion state that post writes and that
     * scheduleNotifications and the day checks read.
     */
    private static final String PREFS = "msdict_notificator";
    /**
     * Day, as LicenseManager.today counts it, that the last promotion of either kind was posted;
     * read with -1 as default.
     */
    private static final String KEY_SHOWN_DAY = "shown_day";
    /**
     * Kept apart from KEY_SHOWN_DAY so isDiscountActive can tell which discount applies on a day a
     * promotion went out.
     */
    private static final String KEY_BULK_DAY = "bulk_day";
    /**
     * Set once the personal promotion is posted, after which scheduleNotifications never schedules
     * it again.
     */
    private static final String KEY_PERSONAL_SHOWN = "personal_shown";
    /**
     * The bulk discount string last posted; a different string in the remote config makes the bulk
     * promotion due again.
     */
    private static final String KEY_BULK_DISCOUNT_SHOWN = "bulk_discount_shown";

    /** Notifications are posted at this hour of the day. */
    private static final int NOTIFY_HOUR = 10;
    /** The personal promotion comes this many days after the install. */
    private static final int PERSONAL_PROMO_DAY = 3;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ---- channels ----

    public static String getChannelId(NotificationType type) {
        // Word of the day and tap to translate get channels of their own; None, Bulk, Ad, Trial
        // and Personal all share the offers channel.
        switch (type) {
            case WOTD:
                return "channel_wotd";
            case TTT:
                return "channel_ttt";
            default:
                return "channel_promo";
        }
    }

    /**
     * Cases pair with getChannelId one for one, so each channel id gets exactly one name.
     */
    public static String getChannelName(NotificationType type) {
        switch (type) {
            case WOTD:
                return "Word of the day";
            case TTT:
                return "Tap to translate";
            default:
                return "Offers";
        }
    }

    public static int getChannelImportance(NotificationType type) {
        return type == NotificationType.TTT ? NotificationManager.IMPORTANCE_LOW
                : NotificationManager.IMPORTANCE_DEFAULT;
    }

    public static String getChannelIdForNotification(int notificationId) {
        NotificationType[] types = NotificationType.values();
        // Ids outside 0 to 6 fall back to None and so to the offers channel; id 1, for example,
        // gives the word of the day channel.
        return notificationId >= 0 && notificationId < types.length
                ? getChannelId(types[notificationId]) : getChannelId(NotificationType.None);
    }

    // ---- promotion state ----

    private static String getDiscount(Context context, boolean bulk) {
        // An empty string, when the key has no value, is read by every caller as no promotion of
        // that kind.
        return FirebaseRemoteConfig.getInstance()
                .getString(bulk ? "bulk_notification_discount" : "persona_notification_discount");
    }

    /** A promotion is set up in the remote config. */
    public static boolean isActive(Context context) {
        return !TextUtils.isEmpty(getDiscount(context, true)) || !TextUtils.isEmpty(getDiscount(context, false));
    }

    /** A promotion notification was shown on the given day. */
    public static boolean isShownToday(Context context, int day) {
        // The -1 default means that before the first promotion this is false for any day other
        // than -1.
        return getPrefs(context).getInt(KEY_SHOWN_DAY, -1) == day;
    }

    /** The bulk promotion was posted on the given day. */
    public static boolean isBulkDiscountDay(Context context, int day) {
        return getPrefs(context).getInt(KEY_BULK_DAY, -1) == day;
    }

    /** A promotion notification was posted today and its discount is set: the discount runs. */
    public static boolean isDiscountActive(Context context) {
        int today = LicenseManager.today();
        // Bulk posted on day 100 stores 100 in both keys, so on day 100 the bulk discount is
        // checked. If the personal one is posted on day 105, only KEY_SHOWN_DAY becomes 105, and
        // the personal discount is checked. With both posted on the same day, the bulk one is
        // checked.
        return isShownToday(context, today)
                && !TextUtils.isEmpty(getDiscount(context, isBulkDiscountDay(context, today)));
    }

    /**
     * This and the four methods below each return isDiscountActive unchanged, so they all change
     * together with it.
     */
    public static boolean isPromotionActive(Context context) {
        return isDiscountActive(context);
    }

    public static boolean hasActiveDiscount(Context context) {
        return isDiscountActive(context);
    }

    public static boolean isDiscountAvailable(Context context) {
        return isDiscountActive(context);
    }

    public static boolean isPromoAvailable(Context context) {
        return isDiscountActive(context);
    }

    /** The drawer marks its upgrade row while a promotion runs. */
    public static boolean hasNotification(Context context) {
        return isDiscountActive(context);
    }

    // ---- scheduling ----

    /** Milliseconds of NOTIFY_HOUR on the day that is days after today. */
    private static long timeOfDay(int days) {
        // Adding to DAY_OF_YEAR rolls into the next month or year as needed. Called at 15:20 with
        // days 2, this gives 10:00:00.000 two days later.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        calendar.set(Calendar.HOUR_OF_DAY, NOTIFY_HOUR);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** The next NOTIFY_HOUR: today's if it is still ahead, else tomorrow's. */
    private static long nextNotifyTime() {
        long today = timeOfDay(0);
        // At 09:30 this is 10:00 today; at 10:00 exactly or later, today's time is no longer
        // ahead, so 10:00 tomorrow is used.
        return today > System.currentTimeMillis() ? today : timeOfDay(1);
    }

    private static int getInstallDay() {
        LicenseManager license = LicenseManager.getInstance();
        // Without a LicenseManager instance the install counts as today, which puts the personal
        // promotion the full PERSONAL_PROMO_DAY days ahead.
        return license != null ? license.getStartDay() : LicenseManager.today();
    }

    /**
     * Schedules each notification that is due: the word of the day (when the setting is on), the
     * trial reminder on the last trial day, the personal promotion a few days after the install
     * and the bulk promotion once for each discount the remote config sets.
     */
    public static void scheduleNotifications(Context context) {
        SharedPreferences prefs = getPrefs(context);
        int today = LicenseManager.today();

        // The setting is read with true as default, so the word of the day is scheduled until the
        // user turns it off.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("word_day", true)) {
            schedule(context, nextNotifyTime(), NotificationType.WOTD);
        }

        // An unlocked app gets only the word of the day; the trial and promotion scheduling below
        // is skipped.
        if (MSDictApp.isUnlocked(context)) {
            return;
        }

        LicenseManager license = LicenseManager.getInstance();
        if (license != null && !license.isActivated()) {
            int remaining = license.checkRemaining();
            if (remaining > 0) {
                // A remaining count of 3 schedules the reminder at 10:00 two days from today, and
                // a count of 1 at 10:00 today; 0 or less schedules nothing.
                schedule(context, timeOfDay(remaining - 1), NotificationType.Trial);
            }
        }

        if (!TextUtils.isEmpty(getDiscount(context, false)) && !prefs.getBoolean(KEY_PERSONAL_SHOWN, false)) {
            // Install day 50, today 51: days = 50 + 3 - 51 = 2, so 10:00 on day 53. From day 53
            // on, days is 0 and nextNotifyTime keeps the time ahead of now.
            int days = Math.max(0, getInstallDay() + PERSONAL_PROMO_DAY - today);
            schedule(context, days == 0 ? nextNotifyTime() : timeOfDay(days), NotificationType.Personal);
        }

        String bulkDiscount = getDiscount(context, true);
        // The bulk promotion stays due while the configured discount differs from the one stored
        // at its last post, so each new discount value is posted once.
        if (!TextUtils.isEmpty(bulkDiscount) && !bulkDiscount.equals(prefs.getString(KEY_BULK_DISCOUNT_SHOWN, null))) {
            schedule(context, nextNotifyTime(), NotificationType.Bulk);
        }
    }

    private static void schedule(Context context, long timeMillis, NotificationType type) {
        // From Android 8 on, the job service takes the schedule; below that, an alarm broadcasts
        // to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificatorJobService.scheduleNotification(context, 0, timeMillis, type);
            return;
        }
        Intent intent = new Intent(context, Notificator.class);
        // The action carries the type's name so that onReceive can turn it back into the enum.
        intent.setAction(type.toString());
        intent.putExtra("INSTALL_DAY", getInstallDay());
        intent.putExtra("not_used_request_code", type.ordinal());
        // The ordinal as request code makes a new schedule for a type match its earlier
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras, and AlarmManager.set replaces
        // the alarm already set for it.
        PendingIntent pending = PendingIntent.getBroadcast(context, type.ordinal(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarms != null) {
            alarms.set(AlarmManager.RTC_WAKEUP, timeMillis, pending);
        }
    }

    // ---- posting ----

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationType type;
        // valueOf throws for a null action or for a name not in the enum, and such broadcasts are
        // ignored.
        try {
            type = NotificationType.valueOf(intent.getAction());
        } catch (RuntimeException e) {
            return;
        }
        post(context, type);
        // Scheduling right after posting moves the word of the day to the next day, since the
        // fired time is no longer ahead. It also leaves out the promotions post has just marked as
        // shown.
        scheduleNotifications(context);
    }

    private static void post(Context context, NotificationType type) {
        String action;
        String text;
        Intent open = new Intent();
        switch (type) {
            case WOTD:
                action = "com.fenlerel.msdict.intent.action.WOTD";
                text = context.getString(R.string.notification_wotd_text);
                break;
            case Trial:
                // The reminder is dropped when the app was unlocked after the reminder was
                // scheduled.
                if (MSDictApp.isUnlocked(context)) {
                    AnalyticsHelper.logNotificationNotShown(context, type.toString(), "Unlocked");
                    return;
                }
                action = "com.fenlerel.msdict.intent.action.BUY";
                text = context.getString(R.string.notification_trial_text);
                break;
            case Personal:
            case Bulk:
                boolean bulk = type == NotificationType.Bulk;
                String discount = getDiscount(context, bulk);
                // An unlocked app is logged under No_Discount as well.
                if (MSDictApp.isUnlocked(context) || TextUtils.isEmpty(discount)) {
                    AnalyticsHelper.logNotificationNotShown(context, type.toString(), "No_Discount");
                    return;
                }
                int today = LicenseManager.today();
                // The day is stored before the notification is built, so isDiscountActive is true
                // for the rest of today even if notify is never reached.
                SharedPreferences.Editor editor = getPrefs(context).edit().putInt(KEY_SHOWN_DAY, today);
                if (bulk) {
                    // Storing the discount string is what lets scheduleNotifications skip this
                    // bulk discount from now on.
                    editor.putInt(KEY_BULK_DAY, today).putString(KEY_BULK_DISCOUNT_SHOWN, discount);
                    action = "com.fenlerel.msdict.intent.action.BULK_PROMO";
                    open.putExtra("bulk_notification_target_screen",
                            FirebaseRemoteConfig.getInstance().getString("bulk_notification_target_screen"));
                } else {
                    editor.putBoolean(KEY_PERSONAL_SHOWN, true);
                    action = "com.fenlerel.msdict.intent.action.PERSONAL_PROMO";
                }
                editor.commit();
                text = PromoDiscount.buildDiscountMessage(context, true);
                break;
            default:
                // Nothing to show for the other types here.
                AnalyticsHelper.logNotificationNotShown(context, type.toString(), "No_Content");
                return;
        }

        // CLEAR_TOP with SINGLE_TOP delivers the intent to a MainActivity already on top of the
        // task instead of stacking another one.
        open.setClassName(context, "com.fenlerel.msdict.viewer.MainActivity");
        open.setAction(action);
        open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code is the ordinal, so each type keeps its own content PendingIntent and a
        // repost updates its extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, type.ordinal(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // An app with icon 0 in its ApplicationInfo falls back to the system info icon.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(type))
                .setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon
                        : android.R.drawable.ic_dialog_info)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // Posting under the ordinal replaces a notification of the same type that is still
            // shown.
            manager.notify(type.ordinal(), builder.build());
            AnalyticsHelper.logNotificationShown(context, type.toString());
        }
    }
}
