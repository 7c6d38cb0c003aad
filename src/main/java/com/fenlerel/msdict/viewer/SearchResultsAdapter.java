/*
 * Supplies a ListView with the results of one dictionary query, interleaving ad rows, section
 * headers, a searching row and a no-matches row. A ResultSource reads keys and names from
 * DictionaryManager and queues a LookupTask whenever the manager's data is not for the current
 * query; the task's callbacks refresh the list and resume the active search. The filter mode
 * chooses the row source: no search (-1), a WordSearch over the result source (1 to 3), or a
 * SearchHelper (4); setFilterMode keeps at most one of the two at a time. Each position-to-result
 * mapping subtracts the ad slots counted by adCountBefore before indexing results.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.fenlerel.monetization.AdsManager;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.header.parser.DictionaryIndex;
import com.fenlerel.msdict.query.LocationWriter;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.text.DictTextFormatter;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorHandler;

public class SearchResultsAdapter extends SearchFragmentListener.MenuAdapter implements AdManager.NativeAdCallback
{
    /**
     * Serves one query's results to a WordSearch from DictionaryManager's shared state.
     * cachedCount stays unknown until the manager's current path matches the adapter's query.
     */
    public class ResultSource implements WordSearch.WordSource
    {
        String query;
        LookupTask lookupTask;
        int cachedCount = -1; // == not known
        boolean pending = false;
        
        public ResultSource(String query)
        {
            this.query = query;
        }
        
        @Override
        public DictionaryIndex getIndex()
        {
            return DictionaryManager.getInstance(getActivity()).getDictionaryInfo();
        }

        @Override
        public String getKey(int index)
        {
            String key = DictionaryManager.getInstance(getActivity()).getPathAt(index);
            // A missing key forces a new lookup; the row shows no text for now, and the task's
            // onFinish refreshes the list later.
            if(key == null)
                ensureLookup(true);
            return key;
        }

        @Override
        public String getLanguage()
        {
            return DictionaryManager.getInstance(getActivity()).getServerUrl();
        }
        
        public String getQuery()
        {
            return query;
        }
        
        /**
         * Returns true while the manager's data is not usable for this query. When forced, or when
         * the adapter's current query differs from the manager's path, it keeps an already queued
         * task for the same query, or dequeues the older task and queues a new one. Returns false
         * only when no lookup is needed and the manager can be read directly. The comparison uses
         * the adapter's current query, not this source's own field.
         */
        boolean ensureLookup(boolean force)
        {
            DictionaryManager dm = DictionaryManager.getInstance(getActivity());
            
            if(force || !SearchResultsAdapter.this.getQuery().equals(dm.getPath()))
            {
                // lookup needed
                
                if(lookupTask != null)
                {
                    if(lookupTask.getQueryKey().equals(query))
                    {
                        // same query left -- no need to run it again
                        return true;
                    }
                    else
                    {
                        // cancel previous query
                        dm.dequeueTask(lookupTask);
                    }
                }
                
                lookupTask = new LookupTask(query);
                dm.enqueueTask(lookupTask);
                
                return true;
            }

            return false;
        }
                
        @Override
        public int size()
        {
            // try lookup
            if(cachedCount < 0)
            {
                // While a lookup is pending the list reports zero rows. Once the manager matches,
                // the count is read from getCacheVersion and kept for the life of this source.
                if(ensureLookup(false))
                    return 0;
                else
                {
                    cachedCount = DictionaryManager.getInstance(getActivity()).getCacheVersion();
                }
            }
            
            return cachedCount;
        }
        
        @Override
        public String getWord(int index)
        {
            // Nothing is returned while a lookup is pending; rows fill in after onFinish refreshes
            // the list.
            if(ensureLookup(false))
                return null;
            
            String name = DictionaryManager.getInstance(getActivity()).getNameAt(index);
            if(name == null)
            {
                // no name yet - run the lookup again
                ensureLookup(true);
            }
            
            return name;
        }
        
        /**
         * Queued on DictionaryManager for one query key. When run, it clears the source's
         * lookupTask so later calls can queue again, and its finish callbacks refresh the adapter
         * and resume whichever search is active.
         */
        class LookupTask extends ErrorHandler
        {
            public LookupTask(String key)
            {
                super(key);
            }
            
            @Override
            protected Context getContext2()
            {
                return getActivity();
            }
            
            String getQueryKey()
            {
                return getKey();
            }

            @Override
            public void onStart2()
            {
                // Without clearing this first, ensureLookup would keep returning early on a task
                // that is already done, and size would stay 0.
                lookupTask = null;
                
                // update indexes
                if(cachedCount < 0)
                {
                    cachedCount = DictionaryManager.getInstance(getContext2()).getCacheVersion();
                }
                
                // handleError2 sets handled; after an error onFinish is skipped, so the search
                // paused there stays paused. The flag is then reset so the next run starts clear.
                if(!handled)
                    onFinish();
                
                handled = false;
                super.onStart2();
            }
            
            boolean handled = false;
            @Override
            public void handleError2(Throwable t)
            {
                handled = true;
                
                // pause the search
                if(getWordSearch() != null)
                    getWordSearch().pauseSearch();

                // normal error handling
                super.handleError2(t);
            }
            
            @Override
            public void onCancel()
            {
                notifyDataSetChanged();
            }

            @Override
            public void onFinish()
            {
                notifyDataSetChanged();
                
                // resume suspended search
                if(getWordSearch() != null)
                    getWordSearch().resumeSearch();
                else if(searchHelper != null)
                    searchHelper.continueSearch();
            }
        }
    }
    
    /**
     * While false, isAdPosition is always false and adCountBefore is always 0, so positions map
     * one to one onto results.
     */
    static public boolean filteringEnabled;
    
    protected Activity activity;
    ResultSource resultSource = null;
    WordSearch wordSearch;
    SearchHelper searchHelper;
    private void refreshView()
    {
        // Off the main thread the refresh is posted to the activity's UI thread, and it is skipped
        // when no activity is set.
        if(DeviceUtils.isMainThread()) {
            notifyDataSetChanged();
        }
        else
        {
            if(activity != null){
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        notifyDataSetChanged();
                    }
                });
            }
        }
    }

    public SearchResultsAdapter()
    {
        // Registers for native ad callbacks, so a loaded or failed ad refreshes the list.
        super();
        // listen to the ad manager
        AdManager.getInstance().setCallback(this);
    }

    public Activity getActivity()
    {
        return activity;
    }

    public void setActivity(Activity a)
    {
        activity = a;
    }

    @Override
    public void onNativeAdReady(Context context, String orientationMode
            , String bannerType, Bitmap bannerImage, int index)
    {
        refreshView();
    }

    @Override
    public void onNativeAdFailed(Context context)
    {
        AdsManager.getInstance().setNativeAppInstallAd((NativeAppInstallAd) null);
        AdsManager.getInstance().setNativeContentAd((NativeContentAd)null);
        refreshView();
    }
    
    public void setQuery(String query)
    {
        // The old source is dropped and any WordSearch cancelled, because that search was built
        // over the old source; a SearchHelper is kept. Afterwards getFilterMode reports -1 unless
        // a SearchHelper exists. A null query leaves no source, and getCount returns 0.
        resultSource = null;

        if(wordSearch != null)
        {
            // cancel the running search
            wordSearch.cancelSearch();
            wordSearch = null;
        }
        
        if(query != null)
            resultSource = new ResultSource(query);
        
        notifyDataSetChanged();
    }
    
    /**
     * Returning false makes the ListView ask isEnabled for each row, so the trailing searching row
     * can be made unclickable.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }
    
    public String getQuery()
    {
        if(resultSource == null)
            return null;
        
        return resultSource.getQuery();
    }
    
    public void setFilterText(String text)
    {
        if(getWordSearch() != null)
            getWordSearch().setFilterText(text);
    }

    /**
     * Ad slots are position 4 and each positive multiple of 30 (30, 60, ...). Position 0 is
     * excluded explicitly because 0 % 30 == 0.
     */
    public boolean isAdPosition(int position)
    {
        if (!filteringEnabled)
            return false;
        if (position == 4)
            return true;
        if (position == 0)
            return false;
        if (position % 30 == 0)
            return true;
        return false;
    }

    /**
     * Counts ad slots strictly before position. position / 30 counts the multiples up to position,
     * one is removed when position itself is a multiple, and slot 4 adds one once passed.
     * Examples: 61 gives 2 + 1 = 3 (slots 4, 30, 60); 30 gives 1 - 1 + 1 = 1 (slot 4 only); 4
     * gives 0.
     */
    public int adCountBefore(int position)
    {
        if (!filteringEnabled)
            return 0;

        int count = position / 30;
        if (position != 0 && position % 30 == 0)
            count--;

        if (position > 4)
            count++;

        return count;
    }

    public ResultSource getResultSource()
    {
        return resultSource;
    }

    public boolean updateSearch(String text)
    {
        // a new text drops the last "no matches" also in the unfiltered mode, which has no search
        noResults = false;
        // Returns false in mode -1, where no search exists to take the text.
        if(wordSearch != null)
        {
            noResults = false;
            wordSearch.startSearch(text);
            return true;
        }
        else if(searchHelper != null)
        {
            noResults = false;
            searchHelper.search(text);
            return true;
        }

        return false;
    }

    protected void clearSearch()
    {
        // The field is cleared before cancelling, so code that reads wordSearch during
        // cancelSearch, such as searchListener, already sees null.
        WordSearch wordSearch = this.wordSearch;
        this.wordSearch = null;

        if(wordSearch != null)
            wordSearch.cancelSearch();        
    }
    
    public void setFilterMode(int filterMode)
    {
        // Because of this early return, case 4 never meets an existing SearchHelper, while cases 1
        // to 3 may replace one.
        if(getFilterMode() == filterMode)
            return;

        switch(filterMode)
        {
            case -1:
                if(searchHelper != null)
                {
                    searchHelper.cancelSearch();
                    searchHelper = null;
                }
                clearSearch();
                break;
            case 1:
            case 2:
            case 3:
                if(searchHelper != null)
                {
                    searchHelper.cancelSearch();
                    searchHelper = null;
                }

                // Switching among modes 1 to 3 keeps the running WordSearch and only changes its
                // mode. A new one is built over the current resultSource.
                if(wordSearch == null)
                    wordSearch =
                        new WordSearch(
                            resultSource,
                            searchListener,
                            filterMode);
                else
                    wordSearch.setFilterMode(filterMode);
                break;
            case 4:
                clearSearch();
                searchHelper = new SearchHelper(this);
                break;
            default:
                throw new RuntimeException("Unknown filtering mode");
        }
        notifyDataSetChanged();
    }
    
    public int getFilterMode()
    {
        // A SearchHelper wins over a WordSearch; mode -1 means neither exists.
        if(searchHelper != null)
            return 4;
        if(wordSearch != null)
            return wordSearch.getFilterMode();
        else
            return -1;
    }
    
    public String getFilterText()
    {
        if(getWordSearch() != null)
            return getWordSearch().getFilterText();
        else
            return null;
    }

    /**
     * Set by onSearchDone when nothing matched and cleared by updateSearch. While true, the list
     * is a single no-matches row.
     */
    public boolean noResults = false;

    public boolean isNoResults()
    {
        return noResults;
    }

    @Override
    public int getCount()
    {
        if(noResults)
            return 1;

        if(resultSource == null)
            return 0;
        else
        {
            int count, adCount;

            // Mode 4 adds a matches label, a suggestions header when there are matches beyond the
            // pinned ones, and a pending row. Example with filteringEnabled: 10 matches, 3 pinned
            // and a pending search give 10 + 1 + 1 + 1 + adCountBefore(10) = 1, so 14 rows.
            if(getFilterMode() == 4)
            {
                count = searchHelper.matchCount();
                if(count > 0)
                    count++; // "matches" label

                if (searchHelper.getPinnedCount() > 0)
                    if (searchHelper.matchCount() > searchHelper.getPinnedCount())
                        count++;

                if(searchHelper.hasPendingSearch())
                    count++;

                adCount = adCountBefore(searchHelper.matchCount());
            }
            else if(wordSearch != null && wordSearch.getResultCount() >= 0)
            {
                count = wordSearch.getResultCount();
                if(wordSearch.isSearching())
                    // add "searching" entry
                    count++;

                adCount = adCountBefore(wordSearch.getResultCount());
            }
            else
            {
                count = resultSource.size();
                adCount = adCountBefore(resultSource.size());
            }

            return count + adCount;
        }
    }


    @Override
    public Object getItem(int position)
    {
        int index;

        // Undoes the rows added in mode 4: the label at row 0, the ads before the row, and the
        // suggestions header after the pinned matches; then maps to a match index.
        if (getFilterMode() == 4)
        {
            if ( position > 0)
                position -= 1;

            position -= adCountBefore(position);

            if (searchHelper.getPinnedCount() > 0)
                if (position > searchHelper.getPinnedCount())
                    position -= 1;

            index = searchHelper.matchAt(position);
        }
        else if(getFilterMode() != -1)
        {
            position -= adCountBefore(position);
            index = wordSearch.getResultAt(position);
        }
        else
        {
            // Example with filteringEnabled: position 6 has adCountBefore(6) = 1, so it maps to
            // result 5.
            position -= adCountBefore(position);
            index = position;
        }

        // The item is the query, then "?", then a location encoding method 1 and the result index.
        LocationWriter writer = new LocationWriter();
        writer.setMethod((byte) 1);
        writer.setIndex(index);
        return new String(getQuery() + "?" + writer.toString());
    }


    @Override
    public long getItemId(int id)
    {
        return id;
    }
    
    /**
     * Types: 0 result, 1 searching, 2 matches header, 3 suggestions header, 4 ad, 5 no matches.
     * getViewTypeCount returns 6 to match, and getView branches on these values.
     */
    @Override
    public int getItemViewType(int position)
    {
        // overridden to support section headers
        
        if(noResults)
        {
            return 5;
        }

        if(searchHelper != null)
        {
            // With pinned matches, row 0 is the matches header and every later row shifts by one.
            if(searchHelper.getPinnedCount() > 0)
            {
                if(position == 0)
                    return 2;
                position -= 1;
            }

            if(searchHelper.matchCount() > searchHelper.getPinnedCount())
            {
                int adCount;
                adCount = adCountBefore(position);
                // The suggestions header sits right after the pinned rows and the ads before them,
                // unless that position is an ad slot; rows after it shift by one more.
                if (!isAdPosition(position) && searchHelper.getPinnedCount() + adCount == position)
                    return 3;
                if (position > searchHelper.getPinnedCount() + adCount)
                    position -= 1;
            }

            // The row just past the last match is the searching row.
            if(searchHelper.matchCount() == position)
                return 1;
        }

        if (isAdPosition(position))
            return 4;
        // For a WordSearch, the searching row follows the last result plus the ads before it.
        if(wordSearch != null
                && wordSearch.getResultCount() + adCountBefore(wordSearch.getResultCount()) == position)
            return 1;
        
        return 0;
    }
    
    @Override
    public int getViewTypeCount()
    {
        return 6;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent)
    {
        int viewType = getItemViewType(position);
        // Static rows are inflated only when no convert view is given, and the recycled view is
        // reused as is.
        if (viewType == 5)
        {
            if (v == null)
                v = View.inflate(parent.getContext(), R.layout.no_matches, null);
            return v;
        }

        if(viewType == 1)
        {
            // searching entry
            if(v == null)
                v = View.inflate(parent.getContext(), R.layout.searching, null);
            return v;
        }
        else if(viewType == 2)
        {
            // headers
            if(v == null)
                v = View.inflate(parent.getContext(), R.layout.header_matches, null);
            return v;
        }
        else if(viewType == 3)
        {
            // headers
            if(v == null)
                v = View.inflate(parent.getContext(), R.layout.header_suggestions, null);
            return v;
        }
        else if (viewType==4) {
            String adType = AdManager.getInstance().getAdType(parent.getContext());
            // The tag records the ad type a view was built for. A missing tag or a different
            // current type rebuilds the view, with sizes converted from pixels to dp.
            if (v == null|| v.getTag()==null || !v.getTag().equals(adType)){
                int w, h;
                w = (int) DisplayUtils.pxToDp(parent.getMeasuredWidth());
                h = (int) DisplayUtils.pxToDp(activity.getResources().getDimension(R.dimen.listAdHeight));
                v = AdManager.getInstance().getAdView(parent.getContext(), w, h);
                v.setTag(adType);
            }
            return v;
        }
        else
        {
            // search result
            v = super.getView(position, v, parent);
            
            ImageView iv = (ImageView) v.findViewById(R.id.icon);
            TextView tv = (TextView) v.findViewById(R.id.text);

            // Maps the row to a result index as getItem does; in mode 4 the header row is always
            // subtracted first.
            int pos;
            if(getFilterMode() == 4)
            {
                pos = position - 1;
                int adCount = adCountBefore(pos);
                if (searchHelper.getPinnedCount() > 0)
                    if (pos > searchHelper.getPinnedCount() + adCount)
                        pos -= 1;
                pos = pos - adCount;

                pos = searchHelper.matchAt(pos);
            }
            else if(getFilterMode() != -1)
            {
                pos = position - adCountBefore(position);
                pos = wordSearch.getResultAt(pos);
            }
            else
            {
                pos = position - adCountBefore(position);
            }

            // Setting the content
            String key = resultSource.getKey(pos);
            
            if(key != null)
            {
                Spannable item = DictTextFormatter.format(key, MSDictApp.getSymbolTypeface(activity));

                // On the dark theme, a white span is laid over the whole formatted text.
                if (ThemeActivity.isDarkTheme(getActivity()))
                {
                    ForegroundColorSpan fcs = new ForegroundColorSpan(Color.rgb(255, 255, 255));
                    item.setSpan(
                            fcs,
                            0,
                            item.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                tv.setText(item);
            }
            else
                tv.setText(null);


            return v;
        }
    }
    
    @Override
    public boolean isEnabled(int position)
    {
        int mode = getFilterMode();
        // Only the trailing searching or pending row is disabled, and only while a search runs;
        // mode -1 has no such row.
        if(mode != -1) {
            if (mode == 4) {
                return !(searchHelper.hasPendingSearch() && (position + 1) == getCount());
            } else {
                return !(wordSearch.isSearching() && (position + 1) == getCount());
            }
        }
        else {
            return true;
        }
    }

    @Override
    public boolean isEmpty()
    {
        return getCount() == 0;
    }
    
    /**
     * Refreshes the list as results arrive and records a search that finished with nothing.
     */
    final WordSearch.SearchListener searchListener = new WordSearch.SearchListener()
    {
        @Override
        public void onResultsChanged()
        {
            // continue search so more results come (when suitable)
            if(wordSearch != null)
                wordSearch.resumeSearch();
            
            notifyDataSetChanged();
        }

        @Override
        public void onSearchDone()
        {
            // With no results, getCount turns to 1 and the single row shows the no-matches view.
            noResults = (getLookupCount() == 0);
            notifyDataSetChanged();
        }
    };

    /**
     * -1 while no search runs, 1 while one is under way.
     */
    public int getStatus()
    {
        boolean searching = (searchHelper != null && searchHelper.hasPendingSearch())
                || (wordSearch != null && wordSearch.isSearching());
        return searching ? 1 : -1;
    }

    /**
     * The mode the search keeps whatever the text: a chosen category keeps the category search
     * (mode 2); null leaves the mode to the text.
     */
    public Integer getModeOverride()
    {
        return getFilterText() != null ? Integer.valueOf(2) : null;
    }

    public String getSearchText() {
        // A SearchHelper's query takes precedence over the WordSearch text.
        if(searchHelper != null)
            return searchHelper.getQuery();
        if(getWordSearch() != null)
            return getWordSearch().getSearchText();
        return null;
    }
    
    public WordSearch getWordSearch()
    {
        return wordSearch;
    }

    /**
     * Uses the same sources as getCount, but without the label, header and searching rows; ad
     * slots are still added. Zero results give 0, because adCountBefore(0) is 0.
     */
    public int getLookupCount()
    {
        int count = 0;

        if(resultSource != null)
        {
            int adCount;

            if(getFilterMode() == 4)
            {
                count = searchHelper.matchCount();
                adCount = adCountBefore(searchHelper.matchCount());
            }
            else if(wordSearch != null && wordSearch.getResultCount() >= 0)
            {
                count = wordSearch.getResultCount();
                adCount = adCountBefore(wordSearch.getResultCount());
            }
            else
            {
                count = resultSource.size();
                adCount = adCountBefore(resultSource.size());
            }

            count += adCount ;
        }

        return count;
    }
}
