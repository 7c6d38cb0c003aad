/*
 * Exchanges tap-to-translate settings between this app and other packages that declare a receiver
 * for the TTT query broadcast, using ContentProvider queries as the transport. query dispatches on
 * the selection string: the app-state selection returns a one-row cursor, while the query,
 * response and notify selections read a six-slot projection (target package, peer package,
 * dictionary package, "true" or "false", prompt type, notifier package) and hand parts of it to
 * sendResponse, saveSettings or refreshSettings. The static helpers reach other packages'
 * providers at authority "<package>.TTTProvider", or this package's own in queryRemoteState.
 * Settings live in the default SharedPreferences under the ttt_ keys and in TapToTranslatePrefs.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;

import java.util.List;

public class TTTProvider extends ContentProvider
{
    /**
     * Answers the app-state selection with a single "visible" column holding
     * MSDictApp.isTapToTranslateActive(); queryRemoteState reads it back as text.
     */
    private MatrixCursor buildVisibleCursor()
    {
        MatrixCursor cursor = new MatrixCursor(new String[] { "visible" });
        cursor.addRow(new Object[] {MSDictApp.isTapToTranslateActive()});
        return cursor;
    }

    /**
     * Sends a notify query to every package found by TTTReceiver.queryReceivers except this one
     * and ignores the returned cursor. This package's name goes in slot 5; the receiving
     * provider's notify branch reads only that slot and refreshes when it differs from its own
     * package name.
     */
    public static void queryOthers(Context context, String query)
    {
        List<ResolveInfo> resolveInfos = TTTReceiver.queryReceivers(context);
        for (ResolveInfo resolveInfo : resolveInfos)
        {
            if (context.getPackageName().equals(resolveInfo.activityInfo.packageName))
                continue;

            String authority = resolveInfo.activityInfo.packageName + ".TTTProvider";
            String contentUri = "content://" + authority;
            String selection = "com.fenlerel.msdict.intent.action.ttt.notify";
            String[] projection = new String[] {"", "", query, "false", "", context.getPackageName()};
            ContentResolver resolver = context.getContentResolver();
            resolver.query(Uri.parse(contentUri), projection, selection, null, null);
        }
    }

    /**
     * Replies only when targetPackage is this app, broadcasting its stored switch, dictionary
     * package and prompt type, and echoing packageNotifier as "package-query" so the asking
     * package can recognise the reply. Defaults are switch on, a null dictionary package and the
     * settings_ttt_prompt_icon string.
     */
    private void sendResponse(Context context, String targetPackage, String packageNotifier)
    {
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
            response.putExtra("package-query", packageNotifier);
            context.sendBroadcast(response);
        }
    }

    /**
     * Stores settings meant for this app. An empty or null dictPackage means this app, e.g. ""
     * becomes getPackageName() and so starts the service; any other package stops it.
     */
    private void saveSettings(Context context, String targetPackage, String dictPackage, boolean enabled, String promptType)
    {
        if (context.getPackageName().equals(targetPackage))
        {
            String packageName = context.getPackageName();
            if (TextUtils.isEmpty(dictPackage))
                dictPackage = packageName;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ttt_dict_package", dictPackage);
            editor.putBoolean("ttt_translate_switch", enabled);
            editor.putString("ttt_prompt_type", promptType);
            editor.putBoolean("ttt_settings_initialized", true);
            // commit writes synchronously, so the values are stored before the service is started
            // or stopped below.
            editor.commit();

            if (packageName.equals(dictPackage))
                MSDictApp.startTttService(context);
            else
                MSDictApp.stopTttService(context);
        }
    }

    /**
     * Same fan-out as queryOthers, but slot 3 carries the switch as "true" or "false" and the
     * other text slots stay empty.
     */
    public static void notifyEnabledChanged(Context context, boolean enabled)
    {
        List<ResolveInfo> resolveInfos = TTTReceiver.queryReceivers(context);
        for (ResolveInfo resolveInfo : resolveInfos)
        {
            if (context.getPackageName().equals(resolveInfo.activityInfo.packageName))
                continue;

            String authority = resolveInfo.activityInfo.packageName + ".TTTProvider";
            String contentUri = "content://" + authority;
            String selection = "com.fenlerel.msdict.intent.action.ttt.notify";
            String[] projection = new String[] {"", "", "", enabled ? "true" : "false", "", context.getPackageName()};
            ContentResolver resolver = context.getContentResolver();
            resolver.query(Uri.parse(contentUri), projection, selection, null, null);
        }
    }

    /**
     * Asks this package's own provider for the app-state row and parses its first column with
     * Boolean.valueOf; a null cursor or one with no rows counts as true. The finally block closes
     * the cursor on every path, including the early returns.
     */
    public static boolean queryRemoteState(Context context)
    {
        String authority = context.getPackageName() + ".TTTProvider";
        String contentUri = "content://" + authority;
        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(Uri.parse(contentUri), null, "com.fenlerel.msdict.intent.action.ttt.app.state", null, null);
        try
        {
            if (c != null && c.moveToFirst())
                return Boolean.valueOf(c.getString(0));
            else
                return true;
        }
        finally
        {
            if (c != null)
                c.close();
        }
    }

    /**
     * Skips notifications this package sent itself. Otherwise it reloads TapToTranslatePrefs and
     * copies its switch, target package and entry value into the default preferences, writing only
     * keys whose values differ, then refreshes the tap-to-translate state.
     */
    private void refreshSettings(Context context, String packageNotifier)
    {
        if (!context.getPackageName().equals(packageNotifier))
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            // These values are read before loadState so they can be compared with the reloaded
            // ones.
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

            // apply updates the in-memory preferences at once and writes to storage in the
            // background, so updateTapToTranslate already sees the new values.
            editor.apply();
            MSDictApp.updateTapToTranslate(context);
        }
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder)
    {
        Cursor cursor = null;
        // selection must be non-null because equals is called on it; the app-state branch ignores
        // projection.
        if (selection.equals("com.fenlerel.msdict.intent.action.ttt.app.state"))
            cursor = buildVisibleCursor();
        else if (projection != null)
        {
            // The other selections need at least six projection entries; Boolean.valueOf gives
            // true only for "true" in any letter case, so an empty or null slot gives false.
            String targetPackage = projection[0];
            String query = projection[1];
            String dictPackage = projection[2];
            boolean enabled = Boolean.valueOf(projection[3]);
            String promptType = projection[4];
            String packageNotifier = projection[5];

            // Slot 1 has two roles: for query it is echoed back in the reply as "package-query",
            // and for response it is the package that must match this app before anything is
            // saved.
            if (selection.equals("com.fenlerel.msdict.intent.action.ttt.query"))
                sendResponse(getContext(), targetPackage, query);
            else if (selection.equals("com.fenlerel.msdict.intent.action.ttt.response"))
                saveSettings(getContext(), query, dictPackage, enabled, promptType);
            else if (selection.equals("com.fenlerel.msdict.intent.action.ttt.notify"))
                refreshSettings(getContext(), packageNotifier);
        }

        // Only the app-state selection returns a cursor; every other selection returns null.
        return cursor;
    }

    /**
     * Only query carries data; type, insert, delete and update do nothing and return null or 0.
     */
    @Nullable
    @Override
    public String getType(@NonNull Uri uri)
    {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues)
    {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String s, @Nullable String[] strings)
    {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String s, @Nullable String[] strings)
    {
        return 0;
    }
}
