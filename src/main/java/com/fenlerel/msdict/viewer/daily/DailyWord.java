/*
 * Picks a dictionary article as the word of the day, or a random one, and hands its link to an
 * ArticleCallback. openDaily resets the attempt counter and either runs openWithRetry at once or
 * queues a RefreshTask that runs it once the dictionary manager starts it. openWithRetry builds a
 * link through buildDailyLink, buildArticleLink and selectDictionaryUrl, opens a dictionary when
 * the link is empty or its article is not loaded, and filters words through isAllowedWord. The
 * static seedOffset and retryCount are shared by every lookup, and a rejected word bumps
 * seedOffset so the next date-seeded pick lands elsewhere.
 */
package com.fenlerel.msdict.viewer.daily;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.msdict.query.Location;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.RandomWordList;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorHandler;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class DailyWord {

    /**
     * Added to every date seed; isAllowedWord raises it by one per rejected word, so a seeded pick
     * for the same date moves on instead of returning the rejected word again.
     */
    public static int seedOffset = 0;
    /**
     * Attempt counter for the current lookup, set to 1 by openDaily and capped at 10 in
     * openWithRetry; being static, it is shared by all lookups in progress.
     */
    private static int retryCount;

    private static final int DAYS_IN_YEAR = 366;
    private static final int WORDS_IN_DAY = 1024;

    /**
     * Gives the same seed, and so the same sequence of draws, for the same date and offset.
     * Example: year 10, day 5, offset 0 gives 10*366 + 5*1024 = 3660 + 5120 = 8780; after one
     * rejected word the seed is 8781.
     */
    public static int calendarSeed(Calendar calendarDaily) {
        return calendarDaily.get(Calendar.YEAR) * DAYS_IN_YEAR + calendarDaily.get(Calendar.DAY_OF_YEAR) * WORDS_IN_DAY + seedOffset;
    }

    private static String buildDailyLink(Context context, Calendar calendarDaily, boolean isSynonym) {
        int dictionary = 0;

        Random random;
        // A date seed makes the choice repeatable for that date; without it each call draws a
        // fresh random article.
        if (isSynonym) {
            random = new Random(calendarSeed(calendarDaily));
        } else {
            random = new Random();
        }

        DictionaryManager dictionaryManager = DictionaryManager.getInstance(context);
        DictionaryInfo[] dictionaries = dictionaryManager.getDictionaries();
        // This draw consumes one value whenever there are two or more dictionaries, which shifts
        // the index drawn later in buildArticleLink for every seed.
        if (dictionaries.length > 1) {
            dictionary = random.nextInt(2);
        }

        return buildArticleLink(context, dictionaries, random);
    }

    /**
     * Returns the manager's current path when one is set, except with two or more dictionaries
     * where the second has isOpus() true and the user is neither premium nor subscribed; then, or
     * when no path is set, it falls back to dictionaries[0], which needs a non-empty array.
     */
    private static String selectDictionaryUrl(Context context, DictionaryInfo[] dictionaries) {
        DictionaryInfo dictionary;

        if (dictionaries.length > 1) {
            if (dictionaries[1].isOpus() && !MSDictApp.isPremium(context) && !MSDictApp.isSubscribed(context))
                dictionary = dictionaries[0];
            else if (DictionaryManager.getInstance(context).getPath() == null)
                dictionary = dictionaries[0];
            else
                return DictionaryManager.getInstance(context).getPath();
        } else {
            if(DictionaryManager.getInstance(context).getPath() == null)
                dictionary = dictionaries[0];
            else
                return DictionaryManager.getInstance(context).getPath();
        }

        return dictionary.getPath();
    }

    /**
     * Builds a link only when the selected path is the one the manager has open, since the index
     * range comes from that dictionary's getCacheVersion; otherwise it returns an empty string,
     * which openWithRetry treats as a signal to open dictionary 0 first.
     */
    private static String buildArticleLink(Context context, DictionaryInfo[] dictionaries, Random random) {
        String articleLink;
        String dicPath;
        int cacheVersion;

        articleLink = "";
        dicPath = selectDictionaryUrl(context, dictionaries);
        if (dicPath.equals(DictionaryManager.getInstance(context).getPath())) {
            cacheVersion = DictionaryManager.getInstance(context).getCacheVersion();
            // nextInt needs a positive cacheVersion; with 500 the index runs 0 to 499, giving for
            // example the path followed by "?article&open&idx=137".
            articleLink = dicPath + "?article&open&idx=" + random.nextInt(cacheVersion);
        }

        return articleLink;
    }

    private static void advanceSeedOffset() {
        seedOffset++;
    }

    /**
     * Reads the dictionary index from the link's query through Location and has the manager open
     * that dictionary, running callback afterwards.
     */
    private static void openWithCallback(Context context, String articleLink, Runnable callback) {
        int index;

        Location loc = Location.parse(Uri.parse(articleLink).getQuery());
        index = loc.getIndex();
        DictionaryManager.getInstance(context).openDictionaryWith(index, callback);
    }

    public interface ArticleCallback {
        void onArticleReady(String articleLink);
    }

    public static void openToday(ArticleCallback callback, Context context) {
        openOn(callback, context, Calendar.getInstance());
    }

    /**
     * Queued when no dictionary is loaded yet; it carries the lookup arguments, passes dictPath to
     * the ErrorHandler base and runs openWithRetry from onStart2.
     */
    private static class RefreshTask extends ErrorHandler {
        private Context context;
        private ArticleCallback callback;
        private Calendar calendar;
        private boolean isSynonym;

        @Override
        protected Context getContext2() {
            return context;
        }

        RefreshTask(Context context, ArticleCallback callback, String dictPath, Calendar calendar, boolean isSynonym) {
            super(dictPath);
            this.context = context;
            this.callback = callback;
            this.calendar = calendar;
            this.isSynonym = isSynonym;
        }

        @Override
        public void onStart2() {
            openWithRetry(callback, context, calendar, isSynonym);
        }
    }

    /**
     * Always date-seeded: the same day yields the same article while seedOffset and the open
     * dictionary stay unchanged.
     */
    public static void openOn(ArticleCallback callback, Context context, Calendar calendar) {
        openDaily(callback, context, calendar, true);
    }

    public static void openDaily(ArticleCallback callback, Context context, Calendar calendar, boolean isSynonym) {
        // A lookup that begins while another is still retrying resets this shared counter.
        retryCount = 1;
        if (DictionaryManager.getInstance(context).isLoaded())
            openWithRetry(callback, context, calendar, isSynonym);
        else {
            RefreshTask refreshTask;
            DictionaryManager dictionaryManager = DictionaryManager.getInstance(context);
            String dictPath = selectDictionaryUrl(context, dictionaryManager.getDictionaries());
            refreshTask = new RefreshTask(context, callback, dictPath, calendar, isSynonym);
            dictionaryManager.enqueueTask(refreshTask);
        }
    }

    /**
     * isDefault is passed as isSynonym, so true gives the date-seeded word and false a fresh
     * random one.
     */
    public static void openTodayOption(ArticleCallback callback, Context context, boolean isDefault) {
        openDaily(callback, context, Calendar.getInstance(), isDefault);
    }

    private static boolean isArticleAvailable(Context context, String articleLink) {
        Location location = Location.parse(Uri.parse(articleLink).getQuery());
        int index = location.getIndex();
        return DictionaryManager.getInstance(context).isDictionaryLoaded(index);
    }

    /**
     * Compares the lower-cased text before the first "(" against the word lists, e.g. "Run(v)"
     * becomes "run", while a "(" at position 0 keeps the whole text. A null path returns false
     * without touching seedOffset.
     */
    public static boolean isAllowedWord(String articleLink, Context context) {
        boolean retval = false;

        Location location = Location.parse(Uri.parse(articleLink).getQuery());
        String path = DictionaryManager.getInstance(context).getPathAt(location.getIndex());
        if (path != null) {
            String word = path.toLowerCase(Locale.UK);
            int paren = word.indexOf("(");
            if (paren > 0)
                word = word.substring(0, paren);

            RandomWordList includeList = RandomWordList.getIncludedWords(context);
            // A loaded include list takes precedence and the word must be in it; otherwise any
            // word not on the exclude list is accepted.
            boolean allowed = includeList.isLoaded() ? includeList.containsWord(word) : !RandomWordList.getExcludedWords(context).containsWord(word);
            if (!allowed)
                advanceSeedOffset();
            else
                retval = true;
        }

        return retval;
    }


    /**
     * Each pass either delivers the link, stops silently at the limit without calling the
     * callback, recurses with another pick, or opens a dictionary and comes back here from its
     * callback.
     */
    private static void openWithRetry(final ArticleCallback callback, final Context context, final Calendar calendar, final boolean isSynonym) {
        String articleLink;

        articleLink = buildDailyLink(context, calendar, isSynonym);
        if (articleLink.isEmpty()) {
            // the chosen dictionary (the first) is not the open one: open it, then choose again
            // (within the same 10 attempts)
            if (retryCount++ >= 10)
                return;
            // Dictionary 0 matches the dictionaries[0] fallback in selectDictionaryUrl.
            DictionaryManager.getInstance(context).openDictionaryAsync(0, new Runnable() {
                public void run() {
                    openWithRetry(callback, context, calendar, isSynonym);
                }
            });
            return;
        }
        if (isArticleAvailable(context, articleLink)) {
            if (isAllowedWord(articleLink, context))
                callback.onArticleReady(articleLink);
            else {
                // Try another word, at most 10 attempts in total
                if (retryCount < 10) {
                    retryCount++;
                    // isAllowedWord has already bumped seedOffset, so a seeded pick here uses a
                    // new seed.
                    openWithRetry(callback, context, calendar, isSynonym);
                }
            }
        } else {
            // This branch leaves retryCount unchanged.
            openWithCallback(context, articleLink, new Runnable() {
                public void run() {
                    openWithRetry(callback, context, calendar, isSynonym);
                }
            });
        }
    }
}
