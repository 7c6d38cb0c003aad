/*
 * Wraps a single DictionaryCore in a process-wide singleton, forwarding most queries to it and
 * adding dictionary selection, word lookup, cache preparation and a task queue. Tasks are
 * ErrorHandler objects linked through their parent field, newest first. enqueueTask pushes one,
 * and QueueRunner on the main looper pops the head, makes it currentTask and asks the core to
 * start its key. The core reports back through CallbackForwarder, which relays events to
 * currentTask only. On onStart2 it clears currentTask and schedules the next task. lookupWord
 * opens dictionaries one at a time to test a word, then starts MainActivity with a dictionary
 * search or a plain search.
 */
package com.fenlerel.msdict.viewer.dictionary;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.header.InflateException;
import com.fenlerel.msdict.header.parser.DictionaryIndex;
import com.fenlerel.msdict.index.FileRecordCache;
import com.fenlerel.msdict.query.LocationWriter;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.util.PromoDiscount;
import com.fenlerel.msdict.util.TrialUtils;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DictionaryManager
{
    /**
     * The task whose key was last handed to the core, or null when idle. Core events reach only
     * this task.
     */
    protected ErrorHandler currentTask;
    /**
     * Head of the pending tasks, a singly linked list through ErrorHandler.parent with the newest
     * task first.
     */
    protected ErrorHandler taskQueue;

    DictionaryCore core;
    /**
     * Bound to the main looper, so QueueRunner, and with it core.startTask, runs on the main
     * thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks can drop an earlier pending post before posting
     * again, leaving at most one run scheduled.
     */
    Runnable queueRunner = new QueueRunner();
    static DictionaryManager instance;
    /**
     * Given to the core both as its operation listener and as its core listener.
     */
    final CallbackForwarder listenerAdapter = new CallbackForwarder();
    
    DictionaryManager(Context context)
    {
        // The application context keeps the long-lived singleton from holding on to an activity.
        core = new DictionaryCore(context.getApplicationContext(), listenerAdapter, listenerAdapter);
    }

    /**
     * Creates the singleton on first use and prepares its storage once. Later calls ignore the
     * context argument.
     */
    public static DictionaryManager getInstance(Context context)
    {
        if (instance == null)
        {
            // instance must be assigned before prepareCache, because prepareCache calls
            // getInstance again. In the other order it would recurse.
            instance = new DictionaryManager(context);
            prepareCache(context);
        }
        return instance;
    }

    /**
     * Builds a URI from the dictionary path and a LocationWriter query carrying the text, then
     * starts MainActivity with the custom search action. FLAG_ACTIVITY_NEW_TASK is needed because
     * the context may not be an activity.
     */
    private void startSearchIntent(Context context, String path, String text)
    {
        LocationWriter querySuffix = new LocationWriter();
        querySuffix.setText(text);
        querySuffix.setMethod((byte) 2);
        String data = path + "?" + querySuffix.toString();
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", Uri.parse(data), context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);

        context.startActivity(intent);
    }

    /**
     * Switches the core to the given index when another dictionary is open, then tests the word.
     * Returns false when the core is not loaded or has no database right after that open. The
     * tested dictionary stays open afterwards.
     */
    private boolean lookupInDictionary(int index, String text)
    {
        String current = getDictionaries()[index].getPath();

        if (!current.equals(getPath()))
        {
            resetCore();
            openDictionary(index);
        }

        if (!isLoaded() || !hasDatabase())
            return false;

        return isValidWord(text);
    }

    /**
     * Listeners need only implement onReady, since the default method routes a dictionary change
     * notification to it.
     */
    public interface DictionaryListener extends com.fenlerel.msdict.viewer.dictionary.DictionaryListener
    {
        public void onReady();

        @Override
        default void onDictionariesChanged()
        {
            onReady();
        }
    }

    /**
     * Returns the part before the first "?", or null when there is none. For example,
     * "dict/a?idx=2" gives "dict/a".
     */
    public static String stripQuery(String path)
    {
        String res = null;

        int qindex = path.indexOf("?");
        if (qindex != -1)
            res = path.substring(0, qindex);

        return res;
    }

    public void startSearchIntent(Context context, String text)
    {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, text);
        intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
        intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Unlike stripQuery, keeps the "?" itself, so "dict/a?idx=2" gives "?idx=2". Returns null
     * without "?".
     */
    public static String getQueryPart(String path)
    {
        String res = null;

        int qindex = path.indexOf("?");
        if (qindex != -1)
            res = path.substring(qindex);

        return res;
    }

    /**
     * Parses everything after the first "idx=" as an integer, so "?idx=2" gives 2 and a string
     * with no "idx=" gives -1. Trailing text, as in "idx=2&x", makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static int parseIndex(String query)
    {
        int res = -1;

        String prefix = "idx=";
        int index = query.indexOf(prefix);
        if (index != -1)
            res = Integer.valueOf(query.substring(index + prefix.length()));

        return res;
    }

    /**
     * True when the stored version code is at least the current one. The default -1 keeps it false
     * until markCacheVersion has run. For example, stored 40 with current 40 gives true, and
     * current 41 gives false.
     */
    public static boolean isCacheInstalled(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int key = preferences.getInt("PREFKEY_DIRTY_CACHE_VERSION", -1);
        int version = DeviceUtils.getVersionCode(context);
        return key >= version;
    }

    /**
     * Resets the core, wipes the record cache under the dirty path, clears the download-prompt
     * suppression flag and prepares storage again.
     */
    public static void clearCache(Context context)
    {
        DictionaryManager manager = getInstance(context);
        DictionaryCore core = manager.core;

        core.reset();

        String root = core.getDirtyPath();
        if (root != null)
            FileRecordCache.resetCache(root);

        // With a null context only the core and the file cache are reset, because the preferences
        // and storage setup need a context.
        if (context != null)
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean("suppres-download-prompt", false);
            // commit() writes synchronously, so the prompt flag is cleared before prepareCache
            // runs.
            editor.commit();

            prepareCache(context);
        }
    }

    /**
     * Stores the current version code. Per isCacheInstalled, the cache then counts as dirty until the
     * version code increases.
     */
    public static void markCacheVersion(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        int version = DeviceUtils.getVersionCode(context);
        editor.putInt("PREFKEY_DIRTY_CACHE_VERSION", version);

        editor.apply();
    }

    /**
     * Chooses the storage root. When a media directory exists, the root is a fixed subfolder plus
     * the package name under it. Otherwise initStorage is called with 0 when external storage is
     * mounted and 1 when it is not.
     */
    public static void prepareCache(Context context)
    {
        DictionaryManager manager = getInstance(context);
        DictionaryCore core = manager.core;

        String mediaDirectory = MSDictApp.getMediaDirectory();
        if (mediaDirectory != null)
        {
            String path = mediaDirectory + "/Mobile Systems/" + context.getPackageName();
            core.setRootPath(path);
        }
        else
        {
            String state = Environment.getExternalStorageState();
            boolean sdCardMounted = state.equals(Environment.MEDIA_MOUNTED);
            core.initStorage(context, sdCardMounted ? 0 : 1);
        }
    }

    /**
     * Defaults to the first dictionary. With exactly two dictionaries, where the second is usable,
     * returns the second when a last-opened path is stored and differs from the first's path. For
     * example, stored "b" with first "a" gives index 1, and stored "a" gives 0. At least one
     * dictionary must exist.
     */
    private DictionaryInfo selectDictionary(Context context)
    {
        DictionaryInfo[] infos = getDictionaries();

        int ix = 0;
        if (infos.length == 2 && isDictionaryUsable(context, infos[1]))
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            String lastUrl = preferences.getString("LastOpenDict", null);
            if (!TextUtils.isEmpty(lastUrl))
            {
                String newUrl = infos[0].getPath();
                if (!lastUrl.equals(newUrl))
                    ix = 1;
            }
        }

        return infos[ix];
    }
    
    public String getStoragePath()
    {
        return core.getStoragePath();
    }
    
    public String getDictionaryName()
    {
        return core.getDictionaryName();
    }
    
    public boolean isPremium()
    {
        return core.isPremium();
    }

    public void resetCore()
    {
        core.reset();
    }
    
    public void reloadFirst()
    {
        openDictionary(0);
    }
    
    public int getCacheVersion()
    {
        return core.getCacheVersion();
    }
    
    public DictionaryIndex getDictionaryInfo()
    {
        return core.getDictionaryIndex();
    }
    
    public String getServerUrl()
    {
        return core.getEncoding();
    }
    
    public String getDirtyPath()
    {
        return core.getDirtyPath();
    }
    
    /**
     * Picks the core's new-engine path when isNewEngine holds, and its default path otherwise.
     */
    public String getSelectedDictionaryName()
    {
        DictionaryManager manager = getInstance(core.appContext);
        boolean selected = manager.isNewEngine();
        
        String res = selected ? core.getNewEnginePath() : core.getDefaultPath();
        
        return res;
    }
    
    public String getPrimaryPath()
    {
        return core.getPrimaryPath();
    }
    
    public String getSecondaryPath()
    {
        return core.getSecondaryPath();
    }
    
    public String getTertiaryPath()
    {
        return core.getTertiaryPath();
    }

    public String getQuaternaryPath()
    {
        return core.getQuaternaryPath();
    }

    public String getQuinaryPath()
    {
        return core.getQuinaryPath();
    }

    public String getSenaryPath()
    {
        return core.getSenaryPath();
    }

    public String getSeptenaryPath()
    {
        return core.getSeptenaryPath();
    }

    public String getOctonaryPath()
    {
        return core.getOctonaryPath();
    }

    public String getNonaryPath()
    {
        return core.getNonaryPath();
    }

    public String getDecenaryPath()
    {
        return core.getDecenaryPath();
    }

    public String getUndecenaryPath()
    {
        return core.getUndecenaryPath();
    }

    /**
     * Online only when the core says so and the new engine is not in use. isSearchOffline is its
     * exact negation.
     */
    public boolean isSearchOnline()
    {
        return core.isOnlineSearch() && !isNewEngine();
    }
    
    public boolean isSearchOffline()
    {
        return !isSearchOnline();
    }
    
    /**
     * True only when the MSDictApp.isWordNet check passes and the install day from TrialUtils is
     * at least the fixed 17980.
     */
    public boolean isNewEngine()
    {
        Context context = core.getContext();
        int day = TrialUtils.getInstallDay(context);

        boolean res = MSDictApp.isWordNet(context) && day >= 17980;
        
        return res;
    }
    
    public String getUpdateUrl()
    {
        return core.getUpdateUrl();
    }
    
    public boolean isUpdating()
    {
        return core.isUpdating();
    }
    
    public DictionaryInfo[] getDictionaries()
    {
        return core.getDictionaries();
    }
    
    public DictionaryInfo findDictionary(String key, String value)
    {
        return core.findDictionary(key, value);
    }
    
    public String getLabelAt(int index)
    {
        return core.getLabel(index);
    }
    
    /**
     * Does nothing when there are no dictionaries or the index is past the end. Otherwise passes
     * the entry and the runnable, which may be null, to core.open.
     */
    public void openDictionaryAsync(int index, final Runnable runnable)
    {
        DictionaryInfo[] infos = getDictionaries();
        if (infos != null && infos.length > index)
            core.open(infos[index], runnable);
    }
    
    /**
     * Prefers the dictionary selectDictionary picks, and falls back to the first on a null pick.
     */
    public void lookupWord(Context context, String text)
    {
        String shortUrl;

        DictionaryInfo selected = selectDictionary(context);
        if (selected == null)
            selected = getDictionaries()[0];
        shortUrl = selected.getPath();

        // With one dictionary, a hit searches in it and a miss falls through to the plain search.
        if (getDictionaries().length == 1)
        {
            if (lookupInDictionary(0, text))
            {
                startSearchIntent(context, shortUrl, text);
                return;
            }
        }
        else
        {
            // hotInLast is true when the picked dictionary is not the first. Both dictionaries are
            // tested, so the second is left open afterwards.
            boolean hotInLast = !getDictionaries()[0].getPath().equals(shortUrl);
            boolean hasHotWord = lookupInDictionary(0, text);
            boolean hasColdWord = lookupInDictionary(1, text);

            // Keeps the picked dictionary if it has the word, else takes the first one that has
            // it, else null. For example, when the second is picked and the word is only in the
            // first, the search targets the first's path.
            if (!hotInLast && hasHotWord || hotInLast && hasColdWord)
            { /* the selected dictionary already has the word */ }
            else if (hasHotWord)
                shortUrl = getDictionaries()[0].getPath();
            else if (hasColdWord)
                shortUrl = getDictionaries()[1].getPath();
            else
                shortUrl = null;

            if (shortUrl != null)
            {
                startSearchIntent(context, shortUrl, text);
                return;
            }
        }

        // Plain ACTION_SEARCH, reached when no dictionary had the word.
        startSearchIntent(context, text);
    }
    
    public void openDictionary(int index)
    {
        openDictionaryAsync(index, null);
    }

    /**
     * Pops the head of taskQueue into currentTask and starts its key in the core. An empty queue
     * leaves currentTask null. Running while another task is current throws.
     */
    class QueueRunner implements Runnable
    {
        @Override
        public void run()
        {
            if (currentTask != null)
                throw new RuntimeException("OPS");

            currentTask = taskQueue;

            if (currentTask != null)
            {
                taskQueue = currentTask.parent;
                Log.d("DictionaryManager", "exec: " + currentTask.getKey());
                core.startTask(currentTask.getKey());
            }
        }
    }

    class CallbackForwarder implements OperationListener, DictionaryCore.CoreListener
    {
        /**
         * onStart2 ends the current task: the task is notified, cleared, and the next queued one
         * is posted to the handler rather than started inside this callback.
         */
        @Override
        public void onStart2()
        {
            if (currentTask != null)
            {
                currentTask.onStart2();
                currentTask = null;
            }
            if (taskQueue != null)
            {
                handler.removeCallbacks(queueRunner);
                handler.post(queueRunner);
            }
        }

        /**
         * Events that arrive with no current task, for example after onStart2 or dequeueTask
         * cleared it, are dropped.
         */
        @Override
        public void onCount(int cnt)
        {
            if (currentTask != null)
                currentTask.onCount(cnt);
        }

        @Override
        public void onBytes(long position, long total)
        {
            if (currentTask != null)
                currentTask.onBytes(position, total);
        }

        @Override
        public void onItem(String item)
        {
            if (currentTask != null)
                currentTask.onItem(item);
        }

        @Override
        public void onStream(String url, int length, InputStream stream)
        {
            if (currentTask != null)
                currentTask.onStream(url, length, stream);
        }

        @Override
        public void onResult(String current, HtmlNode result, String imagePath)
        {
            if (currentTask != null)
                currentTask.onResult(current, result, imagePath);
        }

        /**
         * Errors with no current task are only printed.
         */
        @Override
        public void handleError2(Throwable ex)
        {
            if (currentTask != null)
                currentTask.handleError2(ex);
            else
                ex.printStackTrace();
        }

        @Override
        public void onUrlChanged(String url)
        {
            if (currentTask != null)
                currentTask.onUrlChanged(url);
        }

        @Override
        public void onCancel()
        {
            if (currentTask != null)
                currentTask.onCancel();
        }

        @Override
        public void onFinish()
        {
            if (currentTask != null)
                currentTask.onFinish();
        }

        @Override
        public void onPause2()
        {
            if (currentTask != null)
                currentTask.onPause2();
        }

        @Override
        public void onResume2()
        {
            if (currentTask != null)
                currentTask.onResume2();
        }
    }

    /**
     * Wraps the text and runnable in a DatabaseHelper bound to the given context and queues it
     * like any other task.
     */
    public void openWithCallback(final Context context, String text, Runnable runnable)
    {
        DatabaseHelper info = new DatabaseHelper(text, runnable)
        {
            @Override
            protected Context getContext2()
            {
                return context;
            }
        };

        enqueueTask(info);
    }
    
    /**
     * A task that is already running is ignored. A queued one is first unlinked so it appears only
     * once, then pushed to the head, so the newest task runs next. The runner is posted only when
     * idle; otherwise onStart2 schedules it. For example, while A runs, enqueue B then C, and C
     * runs before B.
     */
    public void enqueueTask(ErrorHandler task)
    {
        if (task == currentTask)
            return;
        
        dequeueTask(task);
        
        task.parent = taskQueue;
        taskQueue = task;
        
        if (currentTask != null)
            return;
        
        handler.removeCallbacks(queueRunner);
        handler.post(queueRunner);
    }

    /**
     * Only opus dictionaries are restricted, and only for users who are neither premium nor
     * subscribed.
     */
    public boolean isDictionaryUsable(Context context, DictionaryInfo info)
    {
        boolean selectable = true;

        //noinspection RedundantIfStatement
        if (info.isOpus() && !MSDictApp.isPremium(context)&& !MSDictApp.isSubscribed(context))
            selectable = false;

        return selectable;
    }

    public boolean isInstalled(String url)
    {
        return core.checkInstalled(url);
    }
    
    /**
     * True when any of the primary through decenary paths is set.
     */
    public boolean hasAnyPath()
    {
        boolean res = getPrimaryPath() != null
                || getSecondaryPath() != null
                || getTertiaryPath() != null
                || getQuaternaryPath() != null
                || getQuinaryPath() != null
                || getSenaryPath() != null
                || getSeptenaryPath() != null
                || getOctonaryPath() != null
                || getNonaryPath() != null
                || getDecenaryPath() != null
        ;
        
        return res;
    }

    /**
     * True when any dictionary has an alternate url that differs from its url, ignoring case.
     * "A.dict" and "a.dict" count as the same.
     */
    public boolean hasDifferentName()
    {
        boolean res = false;
        
        for (DictionaryInfo info: getDictionaries())
        {
            if (info.getAlternateUrl() != null &&
                    !info.getUrl().equalsIgnoreCase(
                    info.getAlternateUrl()))
            {
                res = true;
                break;
            }
        }
        
        return res;
    }
    
    public int getSearchLimit(Context context)
    {
        return core.getSearchLimit(context);
    }
    
    public DictionaryCore.PageLayout getCallbacks()
    {
        return core.getPageLayout();
    }
    
    /**
     * Unlike openDictionaryAsync, hands the index straight to core.openAt with no bounds check
     * here.
     */
    public void openDictionaryWith(int index, Runnable runnable)
    {
        core.openAt(index, runnable);
    }

    /**
     * Removing the current task only clears the reference, so its remaining core events are
     * dropped. A queued task is unlinked from the list, and a task that is not found leaves
     * everything unchanged.
     */
    public void dequeueTask(ErrorHandler task)
    {
        if (task == currentTask)
        {
            currentTask = null;
            return;
        }

        ErrorHandler last = null;
        ErrorHandler next = taskQueue;

        // last trails next so a match can be unlinked. With no predecessor, the head itself moves.
        while (next != null)
        {
            if (task == next)
            {
                if (last != null)
                    last.parent = next.parent;
                else
                    taskQueue = next.parent;

                return;
            }

            last = next;
            next = next.parent;
        }
    }
    
    public String getPathAt(int index)
    {
        return core.getPathAt(index);
    }
    
    /**
     * Without an active notification, returns the selected dictionary name. If the notification
     * was not yet shown today, the persona discount message replaces the name when there is one.
     * If it was already shown today, the remote config value decides: empty keeps the name, "auto"
     * uses the bulk discount message, and any other text is returned as is.
     */
    public String getDisplayName(Context context)
    {
        String res = getSelectedDictionaryName();
        
        if (Notificator.isActive(context))
        {
            if (!Notificator.isShownToday(context, LicenseManager.today()))
            {
                String discount = PromoDiscount.getPersonaDiscountMessage(context);
                if (discount == null)
                    return res;

                res = discount;
            }
            else
            {
                FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
                String notificationText = config.getString("bulk_notification_inapp");

                if (TextUtils.isEmpty(notificationText))
                    return res;

                if (!notificationText.equals("auto"))
                    return notificationText;

                res = PromoDiscount.getBulkDiscountMessage(context);
            }
        }

        return res;
    }
    
    public void refresh()
    {
        core.refresh();
    }
    
    public String getTitle()
    {
        return core.getTitle();
    }
    
    /**
     * Collects, in order, the selected name, the persona discount message when not empty, the bulk
     * discount message unless already present, then each set path from primary to decenary.
     */
    public List<String> getDictionaryPaths(Context context)
    {
        List<String> collected = new ArrayList<>();

        collected.add(getSelectedDictionaryName());

        String paymentAnniversary = PromoDiscount.getPersonaDiscountMessage(context);
        if (!TextUtils.isEmpty(paymentAnniversary))
            collected.add(paymentAnniversary);

        String bulkAmount = PromoDiscount.getBulkDiscountMessage(context);
        if (!collected.contains(bulkAmount))
            collected.add(bulkAmount);
        
        if (getPrimaryPath() != null)
            collected.add(getPrimaryPath());
        
        if (getSecondaryPath() != null)
            collected.add(getSecondaryPath());
        
        if (getTertiaryPath() != null)
            collected.add(getTertiaryPath());

        if (getQuaternaryPath() != null)
            collected.add(getQuaternaryPath());

        if (getQuinaryPath() != null)
            collected.add(getQuinaryPath());

        if (getSenaryPath() != null)
            collected.add(getSenaryPath());

        if (getSeptenaryPath() != null)
            collected.add(getSeptenaryPath());

        if (getOctonaryPath() != null)
            collected.add(getOctonaryPath());

        if (getNonaryPath() != null)
            collected.add(getNonaryPath());

        if (getDecenaryPath() != null)
            collected.add(getDecenaryPath());

        return collected;
    }
    
    public boolean isValidWord(String text)
    {
        return core.isValidWord(text);
    }

    public String getNameAt(int index)
    {
        return core.getNameAt(index);
    }
    
    public String getCurrentPath()
    {
        return core.getCurrentPath();
    }
    
    public boolean isDictionaryLoaded(int index)
    {
        return core.isLoadedAt(index);
    }
    
    public String getUserPath()
    {
        return core.getUserPath();
    }
    
    public boolean isDifferentFrom(String path)
    {
        return !getPath().equals(path);
    }
    
    public String getVersionPath()
    {
        return core.getVersionPath();
    }
    
    public String getFullPath()
    {
        return core.getFullPath();
    }
    
    /**
     * Any one of the listed conditions makes this true, as does a completed purchase. License
     * checks are skipped when LicenseManager has no instance. The remaining-count test applies
     * only in offline mode and needs a value below 4.
     */
    public boolean shouldShowAds(@NonNull Context context)
    {
        Registration registration = Registration.getInstance(context);
        LicenseManager license = LicenseManager.getInstance();

        boolean shouldShowAds = (isLoaded() && registration.isAllowed(getEntryCount(), getMaxIndex()))
                || (license != null && license.isActivated())
                || (license != null && isSearchOffline() && license.checkRemaining() < 4)
                || MSDictApp.isAmericanHeritagePlus(context);
                    
        return shouldShowAds || BillingManager.isPurchased(context);
    }
    
    public String getDataPath()
    {
        return core.getDataPath();
    }
    
    public String getIndexPath()
    {
        return core.getIndexPath();
    }
    
    public String getTempPath()
    {
        return core.getTempPath();
    }
    
    public String getBackupPath()
    {
        return core.getBackupPath();
    }
    
    public boolean hasDatabase()
    {
        return core.hasDatabase();
    }
    
    public boolean isReady()
    {
        return core.isReady();
    }
    
    public boolean alwaysAvailable()
    {
        return true;
    }
    
    /**
     * Online search always reports the fixed 366. Otherwise returns the core's value.
     */
    public int getDefaultVersion()
    {
        if (isSearchOnline())
            return 366;
        
        return core.getDefaultVersion();
    }
    
    public boolean isLoaded()
    {
        return core.isLoaded();
    }
    
    public boolean isLoading()
    {
        return core.isLoading();
    }
    
    public int getState()
    {
        return core.getState();
    }
    
    public String getPath()
    {
        return core.getPath();
    }
    
    public int getIndexCount()
    {
        return core.getIndexCount();
    }
    
    public int getEntryCount()
    {
        return core.getEntryCount();
    }
    
    public int getMaxIndex()
    {
        return core.getMaxIndex();
    }
    
    public HtmlNode getFullDictionary() throws InflateException
    {
        return core.getFullDictionary();
    }
    
    public HtmlNode getDictionaryData() throws InflateException
    {
        return core.getDictionaryData();
    }

    public String getLanguageCode()
    {
        return core.getLanguageCode();
    }

    /**
     * Same value as getDirtyPath.
     */
    public String getCachePath()
    {
        return getDirtyPath();
    }

    /**
     * Loads the dictionary the callback names, as a task.
     */
    public void load(LoadCallback callback)
    {
        enqueueTask(callback);
    }

    /**
     * Clears the dictionary state and the cache.
     */
    public static void reset(Context context)
    {
        clearCache(context);
    }

    public String getCurrentDictionary()
    {
        return getPath();
    }

    /**
     * The path of the dictionary last opened, or null.
     */
    public String getLastDictionary()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(core.appContext);
        return preferences.getString("LastOpenDict", null);
    }

    /**
     * True while the dictionary has no downloaded file.
     */
    public boolean isMissing(String path)
    {
        return !isInstalled(path);
    }

    /**
     * Same test as isMissing.
     */
    public boolean needsDownload(String path)
    {
        return !isInstalled(path);
    }

    /**
     * After a purchase, dictionaries with another url for paying users are opened anew.
     */
    public boolean requiresRestart()
    {
        return hasDifferentName();
    }

    /**
     * True when the dictionary read from its server has been downloaded meanwhile.
     */
    public boolean hasNewDictionaries()
    {
        return isSearchOnline() && getPath() != null && isInstalled(getPath());
    }

    public int checkStorage(Context context)
    {
        return getSearchLimit(context);
    }

    public String getDictionary()
    {
        return getPath();
    }

    /**
     * The methods from here on return existing values under other names. For example,
     * getRegistrationId is the entry count and getRegistrationKey the max index, the same pair
     * shouldShowAds passes to Registration.
     */
    public int getRegistrationId()
    {
        return getEntryCount();
    }

    public int getRegistrationKey()
    {
        return getMaxIndex();
    }

    public boolean isRegistrationRequired()
    {
        return isLoaded();
    }

    public boolean isPremiumUnlocked()
    {
        return isSearchOnline();
    }

    public boolean isTrialPromoEnabled()
    {
        return isNewEngine();
    }

    public String getFullVersionProductId()
    {
        return getSelectedDictionaryName();
    }

    public String getPromoProductId()
    {
        return getOctonaryPath();
    }

    public String getNoAdsProduct()
    {
        return getUserPath();
    }

    public String getNativeAdId()
    {
        return getTempPath();
    }

    /**
     * Returns the query part of the path with its "?", or null, exactly as getQueryPart does.
     */
    public static String getDictionaryPaths(String path)
    {
        return getQueryPart(path);
    }
}
