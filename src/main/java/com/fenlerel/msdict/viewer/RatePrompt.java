package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;

public class RatePrompt {

    private static int launchesUntilPrompt = 10;
    private static int daysUntilPrompt = 3;
    private static SharedPreferences prefs;

    /**
     * prefs is set by setDaysSinceInstall or shouldShowRatePrompt, so one of them must run first.
     * Restarts the wait, so a dialog dismissed without rating comes back after daysUntilPrompt.
     */
    public static void onRateDialogShown(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("date_firstlaunch", System.currentTimeMillis());
        editor.commit();
    }

    public static boolean shouldShowRatePrompt(SharedPreferences sharedPrefs, int savedVersionCode) {
        // Only the first preferences object passed in is kept for the other static methods.
        if (prefs == null)
            prefs = sharedPrefs;
        if(sharedPrefs.getBoolean("dontshowagain", false)) {//The user asked not to show the prompt again
            return false;
        }

        SharedPreferences.Editor editor = sharedPrefs.edit();
        // Increment launch counter
        long launch_count = sharedPrefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = sharedPrefs.getLong("date_firstlaunch", 0);
        // Zero means no first-launch time has been stored yet.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        //If we have a new version reset the prompt date
        if(sharedPrefs.getInt("savedVersionCode", 0) != savedVersionCode) {
            editor.putInt("savedVersionCode", savedVersionCode);
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
            editor.putBoolean("dontshowagain", false);
        }

        editor.commit();

        // Three days is 259,200,000 ms, which still fits in int arithmetic.
        return (launch_count >= launchesUntilPrompt && System.currentTimeMillis() >= date_firstLaunch
                + (daysUntilPrompt * 24 * 60 * 60 * 1000) && date_firstLaunch>0);

    }

    /**
     * Called on every resume of the main screen; keeps the preferences the other methods use.
     */
    public static void setDaysSinceInstall(SharedPreferences sharedPrefs, int days) {
        prefs = sharedPrefs;
    }

    public static void disableRatePrompt(){
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("dontshowagain", true);
        editor.commit();
    }
}
