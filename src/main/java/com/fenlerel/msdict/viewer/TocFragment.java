/*
 * Lists a dictionary table of contents and reports picked entries to the activity as URLs. Without
 * a URL argument it shows all loaded dictionaries concatenated; with one, it shows one branch of
 * one dictionary. onCreate starts an IndexLoader chain unless an earlier chain finished. Each
 * loader runs one request for one dictionary, adds its result trees to the static tocEntries list
 * and then queues the loader for the next dictionary. After the last one, allIndexesLoaded is set,
 * the dictionary at dictIndex is opened once and the first entry is opened. The static list and
 * flags are shared by all instances, so a later fragment reuses finished contents.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.msdict.header.parser.RecordTree;
import com.fenlerel.msdict.query.Location;
import com.fenlerel.msdict.query.LocationWriter;
import com.fenlerel.msdict.query.Uri2;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorHandler;
import com.fenlerel.msdict.viewer.text.DictTextFormatter;

import java.util.ArrayList;

public class TocFragment extends SearchFragmentListener {

	/**
	 * Argument key; without it the fragment shows every dictionary's contents.
	 */
	final static String URL_PARAM = "url";
	private int dictIndex;
	/**
	 * Saved across recreation in onSaveInstanceState, so openDictionary runs at most once per
	 * fragment.
	 */
	private boolean indexRestored;

	/**
	 * Shared by all instances and rebuilt only while allIndexesLoaded is false.
	 */
	static ArrayList<TocEntry> tocEntries;
	static boolean allIndexesLoaded;

	// Raised each time a loading chain starts, so loaders of an earlier chain stop.
	static int loadGeneration;

	private ListView listView;
	private MenuAdapter adapter;
	private String pendingUrl = null;

	public static TocFragment newInstance(String url) {
		TocFragment tocFragment = new TocFragment();
		Bundle bundle = new Bundle();
		tocFragment.setArguments(bundle);
		if (url != null)
			bundle.putString(URL_PARAM, url);
		return tocFragment;
	}

	/**
	 * The indexRestored guard means the dictionary is opened only the first time loading
	 * completes.
	 */
	private void startIndexing() {
		if (!indexRestored) {
			indexRestored = true;
			DictionaryManager.getInstance(getActivity()).openDictionary(dictIndex);
		}
	}

	private static class TocEntry {
		String url;
		String title;
		RecordTree tree;

		TocEntry(String url, String title, HtmlNode root) {
			this.url = url;
			this.title = title;
			// Wrapping the result root in a RecordTree lets adapters read keys, values and
			// children by index.
			this.tree = new RecordTree(root);
		}
	}

	// Loads the contents of each dictionary in turn, one task after another.
	private class IndexLoader extends ErrorHandler {

		boolean failed = false;

		/**
		 * Captured at construction. Callbacks of a loader whose generation no longer matches
		 * return early, so a stale chain neither adds entries nor queues successors.
		 */
		final int generation = loadGeneration;

		int currentIndex;

		IndexLoader(Context context, int i) {
			// The request path comes from the i-th dictionary, so i must be a valid index into
			// getDictionaries().
			super(DictionaryManager.getInstance(context).getDictionaries()[i].getPath() + "?special&locate&idx=0");
			currentIndex = i;
		}

		@Override
		public void onStart2() {
			// Each call refreshes the list and then moves on to the next dictionary. With three
			// dictionaries the loaders for 0, 1 and 2 run in turn; after the third, currentIndex
			// becomes 3 and the chain ends. A failure stops the chain after the refresh, so
			// allIndexesLoaded stays false and a later onCreate starts over.
			if (generation != loadGeneration)
				return;
			refreshAdapter();
			if (failed)
				return;

			currentIndex++;
			if (currentIndex >= DictionaryManager.getInstance(getActivity()).getDictionaries().length) {
				allIndexesLoaded = true;
				startIndexing();
				openDefaultEntry();
			} else {
				// getContext2 returns the activity, which must still be attached when the next
				// loader is built.
				DictionaryManager.getInstance(getActivity()).enqueueTask(new IndexLoader(getContext2(), currentIndex));
			}
		}

		@Override
		public void onResult(String nonLocalizedTitle, HtmlNode root, String localizedTitle) {
			if (generation != loadGeneration)
				return;
			DictionaryManager dictionaryManager = DictionaryManager.getInstance(getActivity());
			// The entry is keyed by the manager's current path. DictTocAdapter.reload later
			// matches this path against a URL path, ignoring case.
			TocEntry tocEntry = new TocEntry(dictionaryManager.getPath(), dictionaryManager.getDictionaryName(), root);
			tocEntries.add(tocEntry);
		}

		@Override
		public void handleError2(Throwable e) {
			// Makes onStart2 stop instead of queuing the next dictionary.
			failed = true;
			// failed is set even for a stale loader, but the error is reported only for the
			// current chain.
			if (generation != loadGeneration)
				return;
			super.handleError2(e);
		}

		@Override
		protected Context getContext2() {
			return getActivity();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			// A fresh start takes the activity's current language index; a restore keeps the saved
			// values.
			dictIndex = ((MainActivity)getActivity()).currentLanguageIndex();
			indexRestored = false;
		} else {
			if (savedInstanceState.containsKey("dictIndex"))
				dictIndex = savedInstanceState.getInt("dictIndex");
			if (savedInstanceState.containsKey("indexRestored"))
				indexRestored = savedInstanceState.getBoolean("indexRestored");
		}
		// Starting a new chain raises loadGeneration, which stops any loader left from an earlier
		// chain, and begins with an empty list. With no dictionaries at all, loading counts as
		// finished at once.
		if (!allIndexesLoaded) {
			loadGeneration++;
			tocEntries = new ArrayList<>();
			DictionaryManager dictionaryManager = DictionaryManager.getInstance(getActivity());
			if (dictionaryManager.getDictionaries() == null || dictionaryManager.getDictionaries().length == 0)
				allIndexesLoaded = true;
			else
				dictionaryManager.enqueueTask(new IndexLoader(getActivity(), 0));
		}
		String url = getArguments() != null ? getArguments().getString(URL_PARAM) : null;
		if (url == null)
			adapter = new ConcatTocAdapter();
		else
			adapter = new DictTocAdapter(url);
	}

	/**
	 * Searches depth-first for a branch whose key equals text and returns that branch's subtree,
	 * not its parent. Leaves are never matched, the first match in index order wins, and text must
	 * not be null.
	 */
	static RecordTree findNode(RecordTree tree, String text) {
		for (int i = 0; i < tree.entryCount(); i++) {
			if (tree.hasChildren(i)) {
				RecordTree sub = tree.subTree(i);

				if (text.equals(tree.getKeyAt(i)))
					return sub;

				RecordTree result = findNode(sub, text);
				if (result != null)
					return result;
			}
		}

		return null;
	}

	private class ConcatTocAdapter extends MenuAdapter {

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int i) {
			// Flat positions walk the dictionaries in order. With several dictionaries, each block
			// starts with a header row (type 2), followed by its entries: type 1 for branches, 0
			// for leaves. E.g. for two dictionaries with 3 and 2 entries, position 0 is a header,
			// 1 to 3 are the first dictionary, 4 is a header and 5 to 6 are the second.
			for (int j = 0; j < tocEntries.size(); j++) {
				if (hasMultipleDicts()) {
					if (i == 0)
						return 2;
					i--;
				}
				int c = tocEntries.get(j).tree.entryCount();
				if (i < c)
					return tocEntries.get(j).tree.hasChildren(i) ? 1 : 0;
				i -= c;
			}
			// A position past the end gets -1.
			return -1;
		}

		boolean hasMultipleDicts() {
			return tocEntries.size() > 1;
		}

		@Override
		public boolean isEnabled(int i) {
			// Header rows cannot be clicked.
			return getItemViewType(i) != 2;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public int getCount() {
			// The count is all entries plus one header per dictionary when there are several; in
			// the example above that is 3 + 2 + 2 = 7.
			int count = 0;
			for (int i = 0; i < tocEntries.size(); i++) {
				if (hasMultipleDicts())
					count++;
				count += tocEntries.get(i).tree.entryCount();
			}
			return count;
		}

		@Override
		public Object getItem(int i) {
			for (int j = 0; j < tocEntries.size(); j++) {
				if (hasMultipleDicts()) {
					if (i == 0)
						return null;
					i--;
				}
				int c = tocEntries.get(j).tree.entryCount();
				if (i < c)
					return buildUrl(tocEntries.get(j).url, tocEntries.get(j).tree, i);
				i -= c;
			}
			return null;
		}

		@Override
		public boolean isEmpty() {
			return tocEntries == null || tocEntries.size() == 0;
		}


		@Override
		public View getView(int i, View convertView, ViewGroup group) {
			View view = super.getView(i, convertView, group);
			ImageView icon = view.findViewById(R.id.icon);
			TextView text = view.findViewById(R.id.text);

			String title = null;

			for (int j = 0; j < tocEntries.size(); j++) {
				if (hasMultipleDicts()) {
					if (i == 0) {
						// dictionary header row
						title = tocEntries.get(j).title;
						text.setTypeface(text.getTypeface(), Typeface.BOLD);
						view.setBackgroundColor(ThemeActivity.isDarkTheme(getActivity()) ? getResources().getColor(R.color.color_grey_17) : Color.argb(48, 0, 0, 0));
						break;
					}
					i--;
				}
				int c = tocEntries.get(j).tree.entryCount();
				if (i < c) {
					// The row shows the entry's value, while buildUrl uses its key.
					title = tocEntries.get(j).tree.getValueAt(i);
					if (tocEntries.get(j).tree.hasChildren(i)) {
						ImageView menuIcon = view.findViewById(R.id.menu_icon);
						menuIcon.setImageResource((!isMultiPane() && !ThemeActivity.isDarkTheme(getActivity()))? R.drawable.arrow_full_right_black : R.drawable.arrow_full_right);
						menuIcon.setVisibility(View.VISIBLE);
					}
					break;
				}
				i -= c;
			}

			text.setText(DictTextFormatter.format(title, MSDictApp.getSymbolTypeface(getActivity())));
			icon.setImageResource(android.R.color.transparent);

			return view;
		}
	}

	private class DictTocAdapter extends MenuAdapter {

		RecordTree tree;
		String dictName;
		String entryPath;

		DictTocAdapter(String url) {
			Uri2 uri = Uri2.parse(url);
			// The URL's path names the dictionary. Its query is parsed as a location whose text is
			// the key of the branch to show.
			dictName = uri.getPath();

			Location loc = Location.parse(uri.getQuery());
			entryPath = loc.getText();
		}

		public void reload() {
			// The branch is looked up only once, after the matching dictionary's entry has been
			// loaded. Until then the adapter reports no rows.
			if (tree == null)  {
				for (int i = 0; i < tocEntries.size(); i++) {
					TocEntry entry = tocEntries.get(i);
					if (entry.url.equalsIgnoreCase(dictName)) {
						tree = findNode(entry.tree, entryPath);
						break;
					}
				}
			}
			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return tree == null ? 0 : tree.entryCount();
		}

		@Override
		public Object getItem(int i) {
			return buildUrl(dictName, tree, i);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public View getView(int i, View view, ViewGroup parent) {
			View itemView = super.getView(i, view, parent);

			ImageView icon = itemView.findViewById(R.id.icon);

			TextView textView = itemView.findViewById(R.id.text);

			textView.setText(DictTextFormatter.format(tree.getValueAt(i), MSDictApp.getSymbolTypeface(getActivity())));

			if (tree.hasChildren(i)) {
				ImageView menuIcon = itemView.findViewById(R.id.menu_icon);
				menuIcon.setImageResource((!isMultiPane() && !ThemeActivity.isDarkTheme(getActivity()))? R.drawable.arrow_full_right_black : R.drawable.arrow_full_right);
				menuIcon.setVisibility(View.VISIBLE);
			}
			icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), android.R.color.transparent));

			return itemView;
		}

		@Override
		public boolean isEmpty() {
			return tree == null || tree.entryCount() == 0;
		}
	}

	String buildUrl(String dictPath, RecordTree nodeTree, int i) {
		LocationWriter locWriter = new LocationWriter();
		// Type 1 with method 0 for branches and method 1 for leaves. The URL is dictPath?location,
		// the form DictTocAdapter parses back when showing a branch.
		locWriter.setType((byte) 1);

		locWriter.setText(nodeTree.getKeyAt(i));

		if (nodeTree.hasChildren(i)) {
			locWriter.setMethod((byte) 0);
		}
		else
			locWriter.setMethod((byte) 1);

		String locUriString = locWriter.toString();

		return dictPath + "?" + locUriString;
	}

	void openEntry(int i) {
		adapter.setSelectedPosition(i);
		Object item = adapter.getItem(i);
		// Header rows give null, which fails this check, so clicking one only moves the selection.
		if (String.class.isInstance(item)) {
			String url = (String) item;
			((MSDictApp.FragmentListener) getActivity()).onFragmentResult(this, url);
		}
	}

	@Override
	protected void onRefresh() {
		openDefaultEntry();
	}

	public void selectEntry(String url) {
	    // A selection requested before onCreate built the adapter is kept and applied by the next
	    // refreshAdapter.
	    if (this.adapter == null) {
	        this.pendingUrl = url;
	        return;
	    }
		if(url == null){
			adapter.setSelectedPosition(-1);
			return;
		}
		// Compares each item's URL in turn; when nothing matches, the selection is cleared.
		for(int i = 0; i < this.adapter.getCount(); i++){
			if(url.equals(this.adapter.getItem(i))){
				adapter.setSelectedPosition(i);
				return;
			}
		}
		adapter.setSelectedPosition(-1);
	}

	void openDefaultEntry(){
		// Does nothing without a view, when the activity's RefreshCheck declines, or when the list
		// is empty. The activity must implement RefreshCheck.
		if (getView() == null) {
			return;
		}
		if(!((SearchFragmentListener.RefreshCheck) getActivity()).shouldRefresh(this)){
			return;
		}

		if (adapter.getCount() == 0)
			return;

		int entryPosition = 0;

		// skip the header row when several dictionaries are listed
		if (adapter instanceof ConcatTocAdapter && ((ConcatTocAdapter)adapter).hasMultipleDicts()) entryPosition = 1;

		openEntry(entryPosition);
	}

	void refreshAdapter() {
		if (getView() == null) {
			return;
		}
		// listView is assigned only in onCreateView.
		if (listView == null) {
			return;
		}
		// DictTocAdapter must first find its branch in tocEntries, while the concatenated adapter
		// reads the shared list directly.
		if( listView.getAdapter() instanceof DictTocAdapter) {
			((DictTocAdapter) listView.getAdapter()).reload();
		}
		((MenuAdapter) listView.getAdapter()).notifyDataSetChanged();
		// pendingUrl is applied only after the data has been refreshed, so that it can match a
		// row.
		if(pendingUrl != null) {
            selectEntry(pendingUrl);
            pendingUrl = null;
        }
	}

	@Override
	protected void openMainPage() {
		((MainActivity)getActivity()).showToolbar();
		((MainActivity)getActivity()).setDrawerIndicator(true);
		((MainActivity)getActivity()).setToolbarContentInset((int) DisplayUtils.dpToPx(72.0F));
		((MainActivity)getActivity()).setTitle(R.string.drawer_contents);
		((MainActivity)getActivity()).setTitleVisible(true);

		((MainActivity)getActivity()).getSearchView().setVisibility(View.GONE);
		((MainActivity)getActivity()).getSearchButton().setVisibility(View.GONE);
		((MainActivity)getActivity()).getTitleView().setVisibility(View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.toc, container, false);
		listView = view.findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				openEntry(i);
			}
		});
		listView.setAdapter(adapter);

		// The empty view is hidden, so no empty-list message shows while contents are still
		// loading.
		view.findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);

		((MainActivity)getActivity()).onContentFragmentViewCreated();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshing here and in onStart picks up entries that loaders added while the fragment
		// was not visible.
		refreshAdapter();
		openMainPage();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved so that a recreated fragment keeps the same dictionary and does not open it again.
		outState.putInt("dictIndex", dictIndex);
		outState.putBoolean("indexRestored", indexRestored);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
		refreshAdapter();
	}
}
