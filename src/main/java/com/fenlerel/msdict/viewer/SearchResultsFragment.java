/*
 * Shows dictionary search results in a SearchResultsView and keeps the current search text, which
 * comes from the fragment arguments or from saved state. On refresh it opens the first article at
 * once if the adapter already has one. Otherwise it registers a DataSetObserver that opens the
 * article on a later change and then removes itself. onResume sets up MainActivity's toolbar and
 * search view, and runs the search again only when the adapter's text differs from the stored
 * text. The options menu offers more dictionaries and, while an offer is active, a no-ads
 * purchase.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.activation.AdOfferManager;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SearchResultsView;
import com.fenlerel.msdict.viewer.views.SearchView;

public class SearchResultsFragment extends SearchFragmentListener {

    private String searchText;
    private DataSetObserver resultsObserver;
    private SearchResultsView resultsView;
    private int paddingLeft;
    private boolean scopeBarVisible = false;
    private HomeFragment.NoAdsListener listener;

    /**
     * Opens the item at position 1, not 0, so the adapter must hold more than one item. It reports
     * the result to the activity, which must implement MSDictApp.FragmentListener.
     */
    private boolean openFirstArticle() {
        MenuAdapter adapter = null;
        if ((adapter = getResultsAdapter()) != null) {
            if (adapter.getCount() > 1) {
                String name = (String) adapter.getItem(1);
                ((MSDictApp.FragmentListener) getActivity()).onFragmentResult(this, name);

                return true;
            }
        }

        return false;
    }

    public void setSearchText(String text) {
        // The text is stored even before the view exists, so that onResume can apply it later.
        searchText = text;
        if (getView() == null) {
            return;
        }
        if (resultsView != null) {
            resultsView.setQuery(text);
        }

    }

    @Override
    public void setBannerVisible(boolean visible) {
        super.setBannerVisible(visible);
        // invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the No Ads item is
        // re-evaluated. The isAdded check avoids a null activity.
        if (isAdded()) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    protected void onRefresh() {
        if (openFirstArticle()) {
            return;
        }
        // Allows only one waiting observer at a time; onChanged, onInvalidated and onStop each
        // clear the field.
        if (resultsObserver != null) {
            return;
        }

        resultsObserver = new DataSetObserver() {

            @Override
            public void onChanged() {
                // scan for the first result
                if (openFirstArticle()) {
                    // The observer stays registered until an article has been opened, so it fires
                    // only until the first success.
                    if (getResultsAdapter() != null) {
                        getResultsAdapter().unregisterDataSetObserver(this);
                        resultsObserver = null;
                    }
                }
            }

            @Override
            public void onInvalidated() {
                // Invalidation unregisters the observer and drops the reference, which lets the
                // next onRefresh register a fresh observer.
                if (getResultsAdapter() != null) {
                    getResultsAdapter().unregisterDataSetObserver(this);
                }
                resultsObserver = null;
            }
        };

        // The observer is removed only when it opens an article, when it is invalidated, or in
        // onStop.
        getResultsAdapter().registerDataSetObserver(resultsObserver);
    }

    public void refineSearch(String text) {
        if (resultsView != null && resultsView.getAdapter() != null) {
            // Sets the filter on the adapter, then applies the stored searchText again, not the
            // filter text.
            resultsView.getAdapter().setFilterText(text);
            setSearchText(searchText);
        }
    }

    public void updateScopeBar(boolean show) {
        // The flag is used by onCreateView. Once the view exists, visibility comes from the
        // dictionary count instead: the bar shows only when there are two or more dictionaries.
        scopeBarVisible = show;
        if (getView() == null) {
            return;
        }
        // show the scope bar if there are multiple dictionaries
        DictionaryInfo[] infos = DictionaryManager.getInstance(getActivity()).getDictionaries();
        resultsView.setScopeBarVisible(infos.length > 1);
    }

    /**
     * Points the list at the dictionary with this id and runs the current text again.
     */
    public void setDictionary(String dictionary) {
        // Uses getAdapterOrNull, which depends only on resultsView, and acts only when the adapter
        // is a SearchResultsAdapter.
        SearchFragmentListener.MenuAdapter adapter = getAdapterOrNull();
        if (adapter instanceof SearchResultsAdapter) {
            ((SearchResultsAdapter) adapter).setQuery(dictionary);
            setSearchText(searchText);
        }
    }

    public MenuAdapter getResultsAdapter() {
        // Unlike getAdapterOrNull, returns null whenever the fragment has no view, even if
        // resultsView is still set.
        if (getView() == null) {
            return null;
        }
        return resultsView.getAdapter();
    }

    public SearchFragmentListener.MenuAdapter getAdapterOrNull() {
        if (resultsView != null) {
            return resultsView.getAdapter();
        }
        return null;
    }

    public void refreshResults() {
        getResultsAdapter().notifyDataSetChanged();
    }

    @Override
    protected void openMainPage() {
        ((MainActivity) getActivity()).hideOverlays();
        ((MainActivity) getActivity()).setHomeAsUpEnabled(true);
        ((MainActivity) getActivity()).getLanguageBar().setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).clearSearchFocus();
        ((MainActivity) getActivity()).setToolbarHeight((int) DisplayUtils.dpToPx(16f));
        ((MainActivity) getActivity()).setHomeIconVisible(true);
        getActivity().setTitle(MSDictApp.getDictionaryLabel(getActivity()));
        SearchView sv = ((MainActivity) getActivity()).getSearchView();
        ((MainActivity) getActivity()).setupSearchView(sv);
        // Puts the stored text back into the activity's search view each time the main page is
        // shown.
        sv.setQuery(searchText, true);

        ((MainActivity) getActivity()).getContentView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default of 64 applies unless the arguments or the saved state carry a value.
        paddingLeft = 64;

        // On a fresh start the arguments are read; after recreation the saved state is used and
        // the arguments are ignored.
        if (savedInstanceState == null) {
            searchText = "";
            Bundle args = getArguments();

            if (args != null) {
                if (args.containsKey("searchText")) {
                    searchText = args.getString("searchText");
                }
                if (args.containsKey("paddingLeft")) {
                    paddingLeft = args.getInt("paddingLeft", 64);
                }
            }
        } else {
            if (savedInstanceState.containsKey("searchText")) {
                searchText = savedInstanceState.getString("searchText");
            }
            if (savedInstanceState.containsKey("paddingLeft")) {
                paddingLeft = savedInstanceState.getInt("paddingLeft", 64);
            }
        }

        // Without this listener, the No Ads menu item falls through to the superclass handler.
        if (getActivity() instanceof HomeFragment.NoAdsListener) {
            listener = (HomeFragment.NoAdsListener) getActivity();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.toolbar_home, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_results_fragment, container, false);
        resultsView = (SearchResultsView) view.findViewById(R.id.search_results);
        resultsView.setActivity(getActivity());
        resultsView.initView(getActivity());
        resultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored while the view reports no results.
                if (resultsView.hasResults()) {
                    String name = (String) parent.getAdapter().getItem(position);
                    ((MSDictApp.FragmentListener) getActivity()).onFragmentResult(SearchResultsFragment.this, name);
                    AnalyticsHelper.logEvent2(getActivity(), "Article_Open", "From_List");
                }
            }
        });
        resultsView.setScopeBarVisible(scopeBarVisible);

        setHasOptionsMenu(true);

        ((MainActivity) getActivity()).updateActionBar();

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuMoreDictionaries) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openStoreLinks();
                AnalyticsHelper.logSimpleEvent(getActivity(), "Search_List_More_Dicts");
                return true;
            }
            // The item is consumed even when the activity is not a MainActivity.
            return true;
        } else if (item.getItemId() == R.id.menuNoAds) {
            if (listener != null) {
                listener.onNoAdsClick();
                AnalyticsHelper.logSimpleEvent(getActivity(), "Search_List_No_Ads");

                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hides the soft keyboard for the focused view so it does not stay open after the fragment
        // pauses.
        View focussed = getActivity().getCurrentFocus();
        if (focussed != null) {
            InputMethodManager mgr =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(focussed.getWindowToken(), 0);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The No Ads item is removed whenever the current offer is inactive.
        if (!AdOfferManager.isCurrentOfferActive(getActivity())) {
            menu.removeItem(R.id.menuNoAds);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        openMainPage();

        String query = resultsView.getAdapter().getSearchText();
        // Returns early when the adapter's search text already equals searchText or both are null. A
        // null adapter text with non-null text still reruns the search.
        if (query == null || query.equals(searchText)) {
            if (searchText == null) return;

            if (searchText.equals(query)) {
                return;
            }
        }

        // In a multi-pane layout the activity runs the search; otherwise the scope bar is
        // refreshed and the text is pushed into the results view.
        if (DisplayUtils.isMultiPaneLayout(getActivity())) {
            ((MainActivity) getActivity()).openSearch(searchText);
        } else {
            updateScopeBar(true);
            setSearchText(searchText);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones onCreate reads back, so the text and padding survive
        // recreation.
        outState.putString("searchText", searchText);
        outState.putInt("paddingLeft", paddingLeft);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        // Unregisters a waiting observer so that it cannot open an article after the fragment
        // stops.
        if (resultsObserver != null) {
            getResultsAdapter().unregisterDataSetObserver(resultsObserver);
            resultsObserver = null;
        }

        super.onStop();
    }

    /**
     * Stores both values as arguments, which onCreate reads when there is no saved state.
     */
    public static SearchResultsFragment newInstance(String searchText, int paddingLeft) {
        SearchResultsFragment fragment = new SearchResultsFragment();

        Bundle args = new Bundle();
        args.putString("searchText", searchText);
        args.putInt("paddingLeft", paddingLeft);
        fragment.setArguments(args);

        return fragment;
    }
}
