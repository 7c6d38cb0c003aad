/*
 * Broadcast side of the same tap-to-translate settings exchange, using the query, response and
 * notify actions. A query broadcast names a target package, which replies with its stored settings
 * in a response broadcast addressed back through "package-query"; the addressed package saves them
 * and starts or stops its service. Notify broadcasts, sent by the static notify methods and tagged
 * with the sender's package name, make every other package re-sync its default preferences from
 * TapToTranslatePrefs after a short random delay. queryReceivers lists the packages taking part,
 * and TTTProvider uses it to reach their providers.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;

import java.util.List;
import java.util.Random;

public class TTTReceiver extends BroadcastReceiver
{
    /**
     * Lists installed broadcast receivers for the query action; callers skip entries whose package
     * is their own.
     */
    public static List<ResolveInfo> queryReceivers(Context context)
    {
        Intent query = new Intent("com.fenlerel.msdict.intent.action.ttt.query");
        PackageManager pm = context.getPackageManager();
        return pm.queryBroadcastReceivers(query, 0);
    }

    /**
     * The "package-target" extra must be present since equals is called on it; only the addressed
     * package replies, with the same defaults as TTTProvider.sendResponse.
     */
    private void handleQuery(Context context, Intent intent)
    {
        String targetPackage = intent.getStringExtra("package-target");
        String queryPackage = intent.getStringExtra("package-query");

        if (targetPackage.equals(context.getPackageName()))
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String dictPackage = prefs.getString("ttt_dict_package", null);
            boolean enabled = prefs.getBoolean("ttt_translate_switch", true);
            String promptType = prefs.getString("ttt_prompt_type", context.getString(R.string.settings_ttt_prompt_icon));

            Intent response = new Intent("com.fenlerel.msdict.intent.action.ttt.response");
            response.putExtra("ttt-enabled", enabled);
            response.putExtra("ttt-package-selected", dictPackage);
            response.putExtra("ttt-prompt-type", promptType);
            response.putExtra("package-query", queryPackage);
            context.sendBroadcast(response);
        }
    }

    /**
     * Each notify broadcast carries the sender's package so the sender's own handleNotify ignores
     * it; handleNotify does not read the other extras and takes its values from
     * TapToTranslatePrefs instead.
     */
    public static void notifySelectedPackage(Context context, String packageSelected)
    {
        Intent notify = new Intent("com.fenlerel.msdict.intent.action.ttt.notify");
        notify.putExtra("package-notifier", context.getPackageName());
        notify.putExtra("ttt-package-selected", packageSelected);
        context.sendBroadcast(notify);
    }


    public static void notifyEnabled(Context context, boolean enabled)
    {
        Intent notify = new Intent("com.fenlerel.msdict.intent.action.ttt.notify");
        notify.putExtra("package-notifier", context.getPackageName());
        notify.putExtra("ttt-enabled", enabled);
        context.sendBroadcast(notify);
    }

    /**
     * Reinitialises TapToTranslatePrefs from context before refreshing the tap-to-translate state.
     */
    public static void refreshFromTranslator(Context context)
    {
        TapToTranslatePrefs.initialize(context);
        MSDictApp.updateTapToTranslate(context);
    }

    /**
     * Acts only on replies addressed to this package. A missing "ttt-enabled" counts as true, and
     * an empty or missing selected package means this app, which starts the service; any other
     * package stops it.
     */
    private void handleResponse(Context context, Intent intent)
    {
        String queryPackage = intent.getStringExtra("package-query");

        if (context.getPackageName().equals(queryPackage))
        {
            String dictPackage = intent.getStringExtra("ttt-package-selected");
            String packageName = context.getPackageName();
            if (TextUtils.isEmpty(dictPackage))
                dictPackage = packageName;

            boolean enabled = intent.getBooleanExtra("ttt-enabled", true);
            String promptType = intent.getStringExtra("ttt-prompt-type");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ttt_dict_package", dictPackage);
            editor.putBoolean("ttt_translate_switch", enabled);
            editor.putString("ttt_prompt_type", promptType);
            editor.putBoolean("ttt_settings_initialized", true);
            // commit stores the settings synchronously before the service is started or stopped.
            editor.commit();

            if (packageName.equals(dictPackage))
                MSDictApp.startTttService(context);
            else
                MSDictApp.stopTttService(context);

        }
    }

    public static void notifyPromptType(Context context, String promptType)
    {
        Intent notify = new Intent("com.fenlerel.msdict.intent.action.ttt.notify");
        notify.putExtra("package-notifier", context.getPackageName());
        notify.putExtra("ttt-prompt-type", promptType);
        context.sendBroadcast(notify);
    }

    private void handleNotify(Context context, Intent intent)
    {
        String packageNotifier = intent.getStringExtra("package-notifier");
        if (!context.getPackageName().equals(packageNotifier))
        {
            // Re-read the shared settings after a random delay of up to 1.5 s
            final Random random = new Random();
            // nextInt(1500) gives 0 to 1499 ms, drawn anew for each notification.
            int delay = random.nextInt(1500);

            // new Handler() binds to the looper of the thread running onReceive, so the re-sync
            // later runs on that thread.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // These values are read before loadState so that only keys whose values
                    // changed are rewritten; apply then stores them without blocking.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    boolean prefEnabled = prefs.getBoolean("ttt_translate_switch", true);
                    String dictPackage = prefs.getString("ttt_dict_package", null);
                    String promptType = prefs.getString("ttt_prompt_type", null);

                    TapToTranslatePrefs.initialize(context);
                    TapToTranslatePrefs.getInstance().loadState(context);
                    boolean enabledState = TapToTranslatePrefs.getInstance().isEnabled();

                    String ttpSavedPackage = TapToTranslatePrefs.getInstance().getTargetPackage();
                    String ttpSavedPrompt = TapToTranslatePrefs.getInstance().getEntryValue();

                    if (enabledState != prefEnabled)
                        editor.putBoolean("ttt_translate_switch", enabledState);

                    if (!TextUtils.equals(ttpSavedPackage, dictPackage))
                        editor.putString("ttt_dict_package", ttpSavedPackage);

                    if (!TextUtils.equals(ttpSavedPrompt, promptType))
                        editor.putString("ttt_prompt_type", ttpSavedPrompt);

                    editor.apply();
                    MSDictApp.updateTapToTranslate(context);
                }
            }, delay
            );
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Any action other than these three is ignored; a null action would fail on equals.
        if (action.equals("com.fenlerel.msdict.intent.action.ttt.query"))
            handleQuery(context, intent);
        else if (action.equals("com.fenlerel.msdict.intent.action.ttt.response"))
            handleResponse(context, intent);
        else if (action.equals("com.fenlerel.msdict.intent.action.ttt.notify"))
            handleNotify(context, intent);
    }
}
