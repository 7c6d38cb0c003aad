package com.fenlerel.msdict.viewer;

import android.os.Handler;

import com.fenlerel.msdict.header.parser.DictionaryIndex;
import com.fenlerel.msdict.header.parser.TextMatcher;
import com.fenlerel.msdict.viewer.text.DictTextFormatter;

import java.util.Vector;

/**
 * Incremental search over a WordSource, run on the Handler's thread. results holds positions in
 * the source, not words.
 */
public class WordSearch {

	public interface WordSource {
		int size();
		
		String getWord(int position);
		
		String getKey(int position);
		
		DictionaryIndex getIndex();
		
		String getLanguage();
	}
	
	public interface SearchListener {
		void onResultsChanged();
		
		void onSearchDone();
	}
	
	/**
	 * The list of words to search in.
	 */
	WordSource source;
	
	/**
	 * The search listener.
	 */
	SearchListener listener;
	
	/**
	 * The words that match the current query.
	 */
	Vector<Integer> results = new Vector<Integer>();
	
	/**
	 * Handler used to implement delayed search.
	 */
	Handler handler = new Handler();
	
	/**
	 * The searching task. 
	 */
	SearchTask task;
	
	/**
	 * Filters the keys of only a certain word.
	 */
	String filterText = null;
	
	/**
	 * The filter mode.
	 */
	int filterMode;
	
	/**
	 * Each run checks at most 100 keys. It returns after the first match without rescheduling, so
	 * the caller must continue with scheduleSearch or resumeSearch.
	 */
	class SearchTask implements Runnable {
		
		public SearchTask(String q) {
			query = q;
		}
		
		/**
		 * Current position in the Words list
		 */
		int position = 0;
		
		/**
		 * The current search phrase
		 */
		String query;
		
		boolean isFinished() {
			return position >= source.size();
		}
		
		/**
		 * Moving position to the end makes isFinished true. After a pause the task cannot be
		 * resumed, but its results are kept.
		 */
		void syncPosition() {
			position = source.size();
		}
		
		public void run() {
			if (isFinished()) {
				return;
			}
			
			// With size 250 and position 200, this batch checks 200 to 249, then reports
			// onSearchDone.
			int end = position + 100;
			
			while (position < end) {
				String key = source.getKey(position);
				key = DictTextFormatter.format(key);
				// A null formatted key stops the task without onSearchDone and without
				// rescheduling.
				if (key == null) {
					return;
				}
				boolean matches = false;
				
				// With a filter text set, only entries whose word equals it are tested.
				if (
					WordSearch.this.filterText == null ||
					WordSearch.this.filterText.equals (source.getWord(position))
				) {
					switch (filterMode) {
					case 2:
						matches = TextMatcher.matchesByIndex(key, query, source.getIndex(), source.getLanguage());
						break;
						
					case 3:
						matches = TextMatcher.matchesWildcard(key, query);
						break;
						
					case 1:
						matches = TextMatcher.matchesAbbreviation(key, query);
						break;
						
					default:
						// filterMode must be 1, 2 or 3. This throw only happens once a key passes
						// the word filter.
						throw new RuntimeException("Invalid fiter Mode");
					}
				}
				
				if (matches) {
					results.add(position);

					// Position advances before notifying, so a resume continues after the match.
					position++;
					
					WordSearch.this.listener.onResultsChanged();

					return;
				}

				position++;
				if (isFinished()) {
					listener.onSearchDone();
					return;
				}
			}
			// no match in this batch: continue searching in 10 ms
			handler.postDelayed(this, 10);
		}
	}
	
	public WordSearch(final WordSource source, final SearchListener listener, int filterMode) {
		this.source = source;
		this.listener = listener;
		this.filterMode = filterMode;
	}

	public String getFilterText() {
		return filterText;
	}

	/**
	 * Setting the same mode again is a no-op. Otherwise results and task are dropped without
	 * restarting the search or notifying the listener.
	 */
	public void setFilterMode(int m) {
		if (filterMode == m) {
			return;
		}
		filterMode = m;
		results.clear();
		if (task != null) {
			handler.removeCallbacks(task);
		}
		task = null;
	}
	
	/**
	 * Sets word filter.
	 */
	public void setFilterText(String word) {
		this.filterText = word;
		results.clear();
		if (task != null) {
			handler.removeCallbacks(task);
		}
		task = null;
	}

	public int getFilterMode() {
		return filterMode;
	}
	
	/**
	 * Returns a certain result index.
	 * 
	 * @param pos The required result.
	 * @return The word index, or pos itself when no search is running.
	 */
	public int getResultAt(int pos) {
		if (task != null) {
			return results.get(pos);
		}
		return pos;
	}
	
	/**
	 * Starts a delayed search on the handler.
	 */
	public void startSearch(String q) {
		// A null query throws here.
		q = q.trim();
		
		if (task != null) {
			handler.removeCallbacks(task);
			task = null;
		}
		
		// && binds tighter than ||. An empty query with no filter, or "*" in mode 3, means show
		// everything, and the cleared task makes getResultCount return -1.
		if (
			filterText == null &&
			q.length() == 0 ||
			filterMode == 3 &&
			q.equals("*")
		) {
			listener.onResultsChanged();
			listener.onSearchDone();
			return;
		}

		results.removeAllElements();
		listener.onResultsChanged();
		task = new SearchTask(q);
		// Each new call within 500 ms cancels the pending task, which debounces typing.
		handler.postDelayed(task, 500);
	}
	
	public int getResultCount() {
		if (task != null) {
			return results.size();
		}
		
		// -1 means no search is active, so all words are shown.
		return -1;
	}
	
	/**
	 * Continues a previously paused search.
	 */
	public boolean scheduleSearch(int milliseconds) {
		if (task == null || task.isFinished()) {
			return false;
		}
		
		handler.removeCallbacks(task);
		handler.postDelayed(task, milliseconds);
		return true;
	}
	
	public String getSearchText() {
		return task != null ? task.query : null;
	}
	
	public boolean resumeSearch() {
		return scheduleSearch(0);
	}
	
	/**
	 * Cancels the current search task and discards the results.
	 */
	public void cancelSearch() {
		if (task != null) {
			handler.removeCallbacks(task);
			results.removeAllElements();
			task = null;
			listener.onResultsChanged();
			listener.onSearchDone();
		}
	}
	
	/**
	 * Pauses the current search.
	 */
	public void pauseSearch() {
		if (task != null) {
			handler.removeCallbacks(task);
			task.syncPosition();
			listener.onSearchDone();
		}
	}
	
	/**
	 * Returns true if the search task is active.
	 */
	public boolean isSearching() {
		return task != null && !task.isFinished();
	}
}
