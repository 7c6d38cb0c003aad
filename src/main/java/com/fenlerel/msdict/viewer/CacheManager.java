package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.io.File;

/**
 * The dictionaries' record cache on the device: the files under DictionaryManager's cache path and
 * the mark that says the cache from the assets is installed.
 */
public class CacheManager
{
    private static CacheManager instance;
    private final Context context;

    private CacheManager(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static synchronized CacheManager getInstance(Context context)
    {
        if (instance == null)
            instance = new CacheManager(context);
        return instance;
    }

    /**
     * Drops the installed mark (the version DictionaryManager.markCacheVersion stored), so the
     * cache counts as not installed and the next start copies it from the assets again.
     */
    public void invalidate()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        preferences.edit().remove("PREFKEY_DIRTY_CACHE_VERSION").commit();
    }

    /**
     * Deletes every file under the cache path, keeping the folder itself.
     */
    public static void deleteFiles(Context context)
    {
        String path = DictionaryManager.getInstance(context).getCachePath();
        if (path == null)
            return;
        File[] files = new File(path).listFiles();
        if (files == null)
            return;
        for (File file : files)
            delete(file);
    }

    private static void delete(File file)
    {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }
}
