/*
 * Keeps the list of result positions that match a query, filled from three sources: a queued
 * dictionary task whose results are pinned at the front, a background WordSearch whose results are
 * appended, and a direct scan of up to 1000 entries. search() cancels earlier work, clears the
 * list and enqueues a SearchTask. When that task starts, it launches a WordSearch, whose listener
 * drains new results and reschedules itself until the search is done. The host adapter is notified
 * after each change, and it reads the list through matchCount, matchAt and getPinnedCount.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;

import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.msdict.header.parser.TextMatcher;
import com.fenlerel.msdict.query.Location;
import com.fenlerel.msdict.query.LocationWriter;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorHandler;

import java.util.Vector;

public class SearchHelper {
    /**
     * Positions into the host's result source, each stored at most once because addMatch checks
     * for duplicates first. The first pinnedCount entries are the ones added with atFront true.
     */
    Vector<Integer> matchedPositions = new Vector<Integer>();
    protected SearchResultsAdapter host;
    protected ErrorHandler pendingTask;
    protected WordSearch searchJob;
    protected String query;
    protected int scanIndex;
    protected int pinnedCount;
    protected final WordSearch.SearchListener jobCallback = new WordSearch.SearchListener() {

        @Override
        public void onResultsChanged() {
            // Consumes only results not yet read. scanIndex is reset to 0 each time a new
            // WordSearch is started in onStart2.
            while (scanIndex < searchJob.getResultCount()) {
                int index = searchJob.getResultAt(scanIndex++);
                addMatch(index, false);
            }
            host.notifyDataSetChanged();
            // Reschedules only while a job still exists; onSearchDone and cancelSearch both set
            // searchJob to null, which ends the loop.
            if (searchJob != null) {
                searchJob.scheduleSearch(100);
            }
        }

        @Override
        public void onSearchDone() {
            // With the job gone, hasPendingSearch turns false unless another task is queued.
            SearchHelper.this.searchJob = null;
            host.notifyDataSetChanged();
            host.searchListener.onSearchDone();
        }
    };

    SearchHelper(SearchResultsAdapter host) {
        this.host = host;
    }

    /**
     * The key is the dictionary id, then "?", then the writer's text for method 3 and the query.
     * It is passed to the ErrorHandler constructor of each SearchTask.
     */
    static String buildCacheKey(String dictId, String query) {
        LocationWriter writer = new LocationWriter();
        writer.setMethod((byte) 3);
        writer.setText(query);
        return dictId + "?" + writer.toString();
    }

    void cancelSearch() {
        DictionaryManager.getInstance(host.getActivity()).dequeueTask(this.pendingTask);
        this.pendingTask = null;
        if (this.searchJob != null) {
            this.searchJob.cancelSearch();
            this.searchJob = null;
        }
    }

    void scanRange(int start) {
        // Scans at most 1000 entries and clamps at the source size: start 2500 with size 2700
        // covers positions 2500 to 2699.
        int end = start + 1000;
        if (end > host.getResultSource().size()) {
            end = host.getResultSource().size();
        }

        for (int index = start; index < end; index++) {
            String itemText = host.getResultSource().getWord(index);
            // The first null word ends the scan early, even if the range is not finished.
            if (itemText == null) {
                break;
            } else if (TextMatcher.matchesByIndex(itemText, query,
                    host.getResultSource().getIndex(), host.getResultSource().getLanguage())) {
                addMatch(index, false);
            }
        }

        host.notifyDataSetChanged();
    }

    void addMatch(int index, boolean atFront) {
        // Worked case: with [5,7,9] and pinnedCount 1, addMatch(9, true) removes 9 and inserts it
        // at slot 1, giving [5,9,7] and pinnedCount 2. A position that is already pinned, or a
        // call with atFront false, leaves the list unchanged.
        for (int i = 0; i < matchCount(); i++) {
            if (this.matchedPositions.get(i) == index) {
                if (atFront && i >= this.pinnedCount) {
                    this.matchedPositions.remove(i);
                    this.matchedPositions.insertElementAt(index, pinnedCount++);
                    host.notifyDataSetChanged();
                }
                return;
            }
        }

        if (atFront) {
            // New pinned matches go at the end of the pinned block, so they keep their arrival
            // order ahead of the appended results.
            this.matchedPositions.insertElementAt(index, pinnedCount++);
        } else {
            this.matchedPositions.add(index);
        }
        host.notifyDataSetChanged();
    }

    void collectMatches(HtmlNode results) {
        // unwrap the outer container nodes
        if (results.getType() == 0) {
            results = results.getFirstChild();
        }

        if (results.getType() == 8) {
            results = results.getFirstChild();
        }

        while (results != null) {
            HtmlNode title = results.getFirstChild();
            String ref = title.getAttribute(1);
            // Drops the first character of attribute 1 before parsing it as a Location, and takes
            // the result's index from that Location.
            Location loc = Location.parse(ref.substring(1));

            addMatch(loc.getIndex(), true);

            results = results.getNextSibling();
        }
    }

    public void search(String query) {
        cancelSearch();

        this.query = query;

        // Clears the old matches and resets pinnedCount before a new task can add any, so stale
        // positions never mix with new ones.
        this.matchedPositions.clear();
        host.notifyDataSetChanged();
        this.pinnedCount = 0;

        // A null query only clears the results; no task is queued.
        if (this.query != null) {
            this.pendingTask = new SearchTask(host.getResultSource().getQuery(), this.query);
            DictionaryManager.getInstance(host.getActivity()).enqueueTask(this.pendingTask);
        }
    }

    int matchCount() {
        return this.matchedPositions.size();
    }

    int matchAt(int index) {
        return this.matchedPositions.get(index);
    }

    public String getQuery() {
        return query;
    }

    void continueSearch() {
        if (this.searchJob != null) {
            this.searchJob.resumeSearch();
        }
    }

    boolean hasPendingSearch() {
        if (this.pendingTask != null) {
            return true;
        }
        // True while a task is queued, or while the running WordSearch reports that it is still
        // searching.
        return (this.searchJob != null) && this.searchJob.isSearching();
    }

    int getPinnedCount() {
        return pinnedCount;
    }

    protected class SearchTask extends ErrorHandler {

        public SearchTask(String source, String query) {
            super(buildCacheKey(source, query));
        }

        @Override
        protected Context getContext2() {
            if (host != null) return host.getActivity();
            return null;
        }

        @Override
        public void onStart2() {
            super.onStart2();
            // Clears the field only if this task is still the current one; a later search() may
            // already have replaced it.
            if (pendingTask == this) {
                pendingTask = null;
            }
            host.notifyDataSetChanged();
            // Queries shorter than two characters start no WordSearch, but the task's own results
            // still arrive through onResult.
            if (query.length() < 2) {
                return;
            }
            scanIndex = 0;
            // Mode 1 is passed when nothing has been collected yet, and mode 2 when the task
            // already added matches.
            boolean incremental = matchCount() == 0;
            searchJob = new WordSearch(host.getResultSource(),
                    jobCallback, incremental ? 1 : 2);
            searchJob.startSearch(query);
        }

        @Override
        public void onCount(int totalCount) {
            // The reported total is used as the starting position of a 1000-entry scan.
            scanRange(totalCount);
        }

        @Override
        public void onItem(String item) {
        }

        @Override
        public void onResult(String item, HtmlNode results, String extras) {
            collectMatches(results);
        }
    }
}
