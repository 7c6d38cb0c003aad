/*
 * Shows search results and their filter spinners, all backed by one static SearchResultsAdapter
 * that every instance shares. After inflation, initView must run before the list is used: it binds
 * the list, wires the category spinner, builds the filters and registers the list observer.
 * setQuery picks a filter mode from the query text and dictionary state, then asks the adapter to
 * search. Choosing a category sets the filter text and runs the last query again. refreshFilters
 * rebuilds the scope and category controls from DictionaryManager, and the two observers follow
 * window attach and detach.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.SearchResultsAdapter;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsView extends LinearLayout {
	// Shared by all instances, so the results outlive a re-created view.
	static SearchResultsAdapter resultsAdapter = new SearchResultsAdapter();
	private ListView listView;
	/**
	 * Last text passed to setQuery, run again when the category changes.
	 */
	String query;

	/**
	 * Spinner entries, with "all categories" first; null means the category spinner is not set up.
	 */
	List<String> categories = null;
	/**
	 * Spinner position, put back when the spinner is rebuilt.
	 */
	int selectedCategory = 0;
	String selectedScope = null;

	public SearchResultsView(Context context) {
		this(context, null);
	}

	public SearchResultsView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Keeps the list in sync with the adapter as its data changes.
		listDataObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				// Redraws the list and rechecks the empty state whenever the shared adapter
				// reports new data.
				listView.invalidate();
				updateEmptyState();
			}

			@Override
			public void onInvalidated() {
				updateEmptyState();
			}
		};

		settingsObserver = new DataSetObserver() {
			@Override
			public void onChanged() {
				// Rebuilds the filters when the adapter reports a change, so a deferred
				// refreshFilters can finish.
				refreshFilters();
			}

			@Override
			public void onInvalidated() {
				refreshFilters();
			}
		};
	}

	private void setupCategoriesSpinner(Spinner categories) {
		if (this.categories != null) {
			ArrayAdapter categoriesAdapter = new ArrayAdapter(getContext(),
					R.layout.search_category_spinner_text,
					this.categories);
			categoriesAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			categories.setVisibility(View.VISIBLE);
			categories.setAdapter(categoriesAdapter);
			// Restores the earlier category choice on the new adapter.
			categories.setSelection(selectedCategory);
		}
	}

	final DataSetObserver listDataObserver;
	final DataSetObserver settingsObserver;

	void updateEmptyState() {
		if (resultsAdapter.getStatus() == -1) {
			resultsAdapter.isEmpty();
		}
	}

	public void setActivity(Activity activity) {
		resultsAdapter.setActivity(activity);
	}

	public void initView(Context context) {
		// The settings observer is treated as unregistered at this point, so refreshFilters only
		// registers it.
		observerRegistered = false;
		if (!MSDictApp.getLastOpenedDict(context).equals(resultsAdapter.getQuery())) {
			resultsAdapter.setQuery(MSDictApp.getLastOpenedDict(context));
		}
		listView = (ListView) findViewById(android.R.id.list);
		listView.setAdapter(resultsAdapter);

		// Hides the soft keyboard on any touch; returning false lets the list still scroll and
		// handle clicks.
		listView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionEvent) {
				InputMethodManager manager = (InputMethodManager) view
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(getWindowToken(), 0);
				return false;
			}
		});

		AdapterView.OnItemSelectedListener categoryChanged = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapter, View v,
					int position, long id) {
				if ((SearchResultsView.resultsAdapter.getFilterText() == null)) {
					SearchResultsView.resultsAdapter.setFilterMode(2);
				}
				selectedCategory = position;
				String category = null;
				// Position 0 is the "all categories" entry, so it clears the filter text; with
				// entries [All, A, B], position 2 filters by "B".
				if (position > 0) {
					category = (String) ((ArrayAdapter) adapter.getAdapter())
							.getItem(position);
				}
				resultsAdapter.setFilterText(category);
				String q = query;
				if (q == null)
					q = "";
				// Runs the stored query again under the new category, using "" if no query was set
				// yet.
				setQuery(q);
			}

			public void onNothingSelected(AdapterView<?> adapter) {
			}
		};
		Spinner categories = ((Spinner) findViewById(R.id.category));
		categories.setOnItemSelectedListener(categoryChanged);

		refreshFilters();
		resultsAdapter.registerDataSetObserver(listDataObserver);
		// Recorded so onDetachedFromWindow can unregister the list observer from the static
		// adapter.
		listObserverRegistered = true;
		updateEmptyState();
	}

	public void setQuery(String query) {
		this.query = query;
		if (resultsAdapter == null)
			return;

		if (resultsAdapter.getQuery() == null)
			return;
		// Later checks win: with alwaysAvailable true and query "a*", the mode goes 4 and then 3.
		// An empty query ends in -1, because it has no wildcards.
		if (resultsAdapter.getModeOverride() == null) {
			if (DictionaryManager.getInstance(getContext()).alwaysAvailable()) {
				resultsAdapter.setFilterMode(4);
			}
			if ("".equals(query)) {
				resultsAdapter.setFilterMode(-1);
			}
			if (query.contains("?") || query.contains("*")) {
				resultsAdapter.setFilterMode(3); // wilds mode
			}
		}
		resultsAdapter.updateSearch(query);
	}

	void refreshFilters() {
		if (observerRegistered)
			try {
				resultsAdapter.unregisterDataSetObserver(settingsObserver);
				observerRegistered = false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		DictionaryManager dictionaries = DictionaryManager
				.getInstance(getContext());
		// When the adapter's query differs from the dictionary path, this waits for the adapter's
		// next change, which calls refreshFilters again through settingsObserver.
		if (!resultsAdapter.getQuery().equals(dictionaries.getPath())) {
			resultsAdapter.registerDataSetObserver(settingsObserver);
			observerRegistered = true;
			return;
		}
		categories = null;
		Spinner scopeSpinner = (Spinner) findViewById(R.id.scope_spinner);
		Spinner category = (Spinner) findViewById(R.id.category);

		// Not loading: no categories. The scope spinner is hidden if alwaysAvailable, or shown
		// when more than one dictionary is open.
		if (!dictionaries.isLoading()) {
			if (DictionaryManager.getInstance(getContext()).alwaysAvailable()) {
				scopeSpinner.setVisibility(View.GONE);
			} else if (dictionaries.getDictionaries().length > 1) {
				scopeSpinner.setVisibility(View.VISIBLE);
			}
			category.setVisibility(View.GONE);
			category.setAdapter(null);
			return;
		}

		// getState() gives the count of category paths; a state of 2 yields three entries, "all
		// categories" plus two paths.
		if (dictionaries.getState() > 0) {
			categories = new ArrayList<String>();
			categories.add(getContext().getString(
					R.string.menu_all_categories));
			for (int i = 0; i < dictionaries.getState(); i++) {
				categories.add(dictionaries.getPathAt(i));
			}
		}
		resultsAdapter.setFilterMode(2);

		// With several dictionaries only the scope spinner is hidden; otherwise the whole scope
		// bar goes.
		if (dictionaries.getDictionaries().length > 1) {
			scopeSpinner.setVisibility(View.GONE);
		} else {
			findViewById(R.id.scope_bar).setVisibility(View.GONE);
		}

		// Does nothing when categories stayed null, which happens when getState() was 0 or less.
		setupCategoriesSpinner(category);
	}

	public boolean hasResults() {
		return !resultsAdapter.isNoResults();
	}

	public SearchResultsAdapter getAdapter() {
		return resultsAdapter;
	}

	private boolean observerRegistered;
	private boolean listObserverRegistered;
	private boolean listObserverDetached;
	private boolean settingsObserverDetached;

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Re-registers only observers that detach removed, so an observer is never added twice.
		if (listObserverDetached && !listObserverRegistered) {
			resultsAdapter.registerDataSetObserver(listDataObserver);
			listObserverRegistered = true;
		}
		if (settingsObserverDetached && !observerRegistered) {
			resultsAdapter.registerDataSetObserver(settingsObserver);
			observerRegistered = true;
		}
		listObserverDetached = false;
		settingsObserverDetached = false;
	}

	@Override
	protected void onDetachedFromWindow() {
		// The adapter is static and outlives this view, so a detached view stops listening here.
		if (listObserverRegistered) {
			resultsAdapter.unregisterDataSetObserver(listDataObserver);
			listObserverRegistered = false;
			listObserverDetached = true;
		}
		if (observerRegistered) {
			resultsAdapter.unregisterDataSetObserver(settingsObserver);
			observerRegistered = false;
			settingsObserverDetached = true;
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		try {
			// A NullPointerException thrown during layout is logged and swallowed, not passed up.
			super.onLayout(changed, left, top, right, bottom);
		} catch (NullPointerException npe) {
			Log.e("MSDict.SRView", "onLayout NPE");
		}
	}

	/**
	 * Requires initView first, since listView is assigned there.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		listView.setOnItemClickListener(listener);
	}

	public void setScopeBarVisible(boolean value) {
		View languageBar = findViewById(R.id.linearLanguageBar);
		// The scope bar is shown only if asked for and the language bar exists and is visible.
		if (languageBar != null)
			value &= languageBar.getVisibility() == View.VISIBLE;
		else
			value = false;
		View scopeBar = findViewById(R.id.scope_bar);
		if (value)
			scopeBar.setVisibility(View.VISIBLE);
		else
			scopeBar.setVisibility(View.GONE);
	}
}
