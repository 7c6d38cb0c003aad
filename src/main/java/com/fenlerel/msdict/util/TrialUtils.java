/*
 * Works out a trial length in days from a config string that is either a plain number or a list of
 * rules keyed by install day. The install day is a day count since the epoch, taken from
 * LicenseManager when it exists, otherwise from the package's first install time.
 */
package com.fenlerel.msdict.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.fenlerel.msdict.activation.LicenseManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TrialUtils {
    public static int getTrialDaysFor(int installDay, String trialDays) {
        int days;
        // "def" anywhere in the string selects rule parsing. Any other string goes to
        // Integer.valueOf, which throws NumberFormatException if it is not numeric. Example: "7"
        // gives 7.
        if (trialDays.contains("def")) {
            days = parseDaysRule(installDay, trialDays);
        } else {
            days = Integer.valueOf(trialDays);
        }
        return days;
    }

    public static int getInstallDay(Context context) {
        int installDay = 0;
        LicenseManager appState = LicenseManager.getInstance();
        if (appState != null) {
            // Uses the LicenseManager start day. Otherwise the first install time in ms is divided
            // by one day; example: 1,728,000,000 ms gives day 20. The day stays 0 if the package
            // is not found.
            installDay = LicenseManager.getInstance().getStartDay();
        } else {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                long oneDay = 1000L * 60 * 60 * 24;
                long firstInstallTime = packageInfo.firstInstallTime;
                installDay = (int) (firstInstallTime / oneDay);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return installDay;
    }

    public static int getTrialDays(Context context, String trialDays) {
        Log.i("trial", "trial_days - " + trialDays);
        return getTrialDaysFor(getInstallDay(context), trialDays);
    }

    public static long daysToMillis(int days) {
        long oneDay = 1000L * 60 * 60 * 24;
        // oneDay is a long, so the product is computed in long and cannot overflow int.
        return days * oneDay;
    }

    // Parses the given string and returns the trial days.
    private static int parseDaysRule(int installDay, String trialDaysRule) {
        // Rules are "start_days" entries separated by '-'; one may be "def_days". The first entry
        // in written order whose start day is at most installDay wins, so entries should run from
        // latest start to earliest. Example: "def_7-19000_14-18000_10" gives 14 for day 19100, 10
        // for day 18500, and falls back to def's 7 for day 17000.
        String[] rules = trialDaysRule.split("-");
        int trialDays = 0;
        boolean parsed = false;

        for (String rule : rules) {
            String[] parts = rule.trim().split("_");

            String startDayStr = parts[0].trim();
            if ("def".equals(startDayStr))
                continue;

            int startDay = Integer.valueOf(startDayStr);
            if (installDay >= startDay) {
                // An entry with no '_' part makes this index throw.
                String trialDaysStr = parts[1].trim();
                trialDays = Integer.valueOf(trialDaysStr);
                // Logs the matched rule's start day as a date.
                logTrialDate(startDay);
                parsed = true;
                break;
            }
        }

        // Without a match and without a def entry, the result stays 0.
        if (!parsed) {
            // Fall back to the default rule if present
            for (String rule : rules) {
                String[] parts = rule.trim().split("_");
                String startDayStr = parts[0].trim();
                if ("def".equals(startDayStr.trim())) {
                    String trialDaysStr = parts[1].trim();
                    trialDays = Integer.valueOf(trialDaysStr);
                    break;
                }
            }
        }
        return trialDays;
    }

    private static void logTrialDate(int trialDays) {
        // The day count becomes a date through daysToMillis and is formatted in the default time
        // zone.
        Date date = new Date(TrialUtils.daysToMillis(trialDays));
        final String FORMAT = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(FORMAT);
        Log.i("trial", "trial_date - " + sdf.format(date));
    }
}
