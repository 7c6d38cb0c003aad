/*
 * Serves search-box suggestions by searching each installed dictionary in turn and collecting
 * matching headwords into one cursor. query checks the URI and passes the search text to
 * getSuggestions. getSuggestions posts a SuggestionsTask to the main looper and blocks on the
 * task's monitor. The task enqueues a SuggestionsOperation for the dictionary at its position.
 * Each operation's callbacks add rows to the shared MatrixCursor through addSuggestionRow, and its
 * onStart2 advances the position and enqueues the next operation. Once the position passes the
 * last dictionary, notify on the task wakes the waiting query thread, which returns the cursor.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.msdict.query.LocationWriter;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorHandler;

public class SearchSugguestionsProvider extends ContentProvider{
	
    /**
     * Holds the per-query state that the query thread and every SuggestionsOperation in the chain
     * share: the result cursor, the encoded and the lowercased search text, and the index of the
     * dictionary being searched. Its monitor is also the signal the query thread waits on.
     */
    class SuggestionsTask implements Runnable {
        
        MatrixCursor cursor = new MatrixCursor(PROJECTION);

        String encodedQuery;
        
        String lowerQuery;
        
        /**
         * Index into DictionaryManager's dictionary list; it starts at the first dictionary and
         * only advancePosition, called from onStart2, moves it.
         */
        int position = 0;
        
        public SuggestionsTask(String query)
        {
            // Lowercased once, so onCount can do a prefix match against lowercased index paths.
            lowerQuery = query.toLowerCase();
            // The encoded string is built from the raw, not the lowercased, text and is what
            // getUrl appends after '?' for the dictionary lookup.
            LocationWriter loc = new LocationWriter();
            loc.setMethod((byte) 0);
            loc.setText(query);
            encodedQuery = loc.toString();
        }
        
        /**
         * Returns the path of the dictionary at position, or null when there are no dictionaries
         * or position has passed the end; run and onStart2 treat null as the signal to stop and
         * wake the query thread.
         */
        public String currentSourceUrl() {
            
            DictionaryInfo[] dicts = DictionaryManager.getInstance(getContext()).getDictionaries();
            
            if (dicts == null ) return null;
            if (position >= dicts.length) return null;
            
            return dicts[position].getPath();
        }
        
        /**
         * Appends a row unless one with the same text and the same current dictionary name already
         * exists, and returns whether it added one; onCount relies on this to count only new rows.
         * Each call scans every row collected so far.
         */
        boolean addSuggestionRow(String text, String url)
        {
            DictionaryManager manager = DictionaryManager.getInstance(getContext());
            if (cursor.moveToFirst() ) {
                
                int textColumn = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
                int textColumn2 = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2);

                do {
                    if (
                        cursor.getString(textColumn).equals(text)
                        && 
                        cursor.getString(textColumn2).equals(manager.getDictionaryName())
                        ) {
                        return false;
                    }
                } while ( cursor.moveToNext() ); 
            }
            
            // The _id is the row count before insertion, so ids run 0, 1, 2 in insertion order and
            // stay unique because rows are never removed.
            String[] values = {
                    Long.toString(cursor.getCount()), // ID
                    text,                             // SUGGEST_COLUMN_TEXT_1
                    manager.getDictionaryName(),      // SUGGEST_COLUMN_TEXT_2
                    url  ,                            // SUGGEST_COLUMN_INTENT_DATA
            };
                
            cursor.addRow(values);
            return true;
        }
        public String getUrl()
        {
            // Callers build operations only after checking currentSourceUrl for null, so for path
            // /d/en.dict and encoded query Q this gives "/d/en.dict?Q".
            return currentSourceUrl() + "?" + encodedQuery;
        }
        
        public String getLowerQuery()
        {
            return lowerQuery;
        }
        
        Cursor getCursor() { return cursor; }
        
        void advancePosition() { position++; }
        
		/**
		 * Runs on the main thread. With no dictionaries it must still notify, or getSuggestions
		 * would wait forever; notify needs the monitor, which the query thread gives up while
		 * inside wait.
		 */
		public void run() {
			if ( currentSourceUrl() == null ) {
				synchronized (SuggestionsTask.this) {
					SuggestionsTask.this.notify();
				}
				return;
			}
			SuggestionsOperation operation = new SuggestionsOperation(SuggestionsTask.this, getContext());
			DictionaryManager.getInstance(getContext()).enqueueTask(operation);
		}
    }	

    
    /**
     * One dictionary lookup for the task's current position. Being static, it reaches the
     * provider's state only through task and the Context it was given.
     */
    static class SuggestionsOperation extends ErrorHandler
    {
    	SuggestionsTask task;
    	private Context context;
    	
    	SuggestionsOperation(SuggestionsTask task, Context context)
    	{
    		// The lookup target is fixed here from the task's current position, before onStart2
    		// moves that position on.
    		super(task.getUrl());
    		this.task = task;
    		this.context = context;
    	}
    	
		@Override
		public void onStart2()
		{
	        Log.d("MSDict", "SuggestionsOperation.operationCompleted()");
            super.onStart2();
            
            // Each call moves the task to the next dictionary and, if one exists, enqueues its
            // operation, so the dictionaries are searched one after another rather than in
            // parallel.
            task.advancePosition();
            
            // no more dictionaries: wake up the waiting query
            if ( task.currentSourceUrl() == null ) {
				synchronized (task) {
					task.notify();
				}
	            return;
            }

            SuggestionsOperation operation = new SuggestionsOperation(task, context);
            DictionaryManager.getInstance(context).enqueueTask(operation);
		}
		
		@Override
        protected Context getContext2() { return context; }
        

        @Override
        public void onCount(final int count) {
			// Adds index entries from index count on while they still begin with the lowercased
			// query. It stops at the first null or non-matching path, at getCacheVersion, or after
			// MAX new rows. MAX grows with rows already collected: with 3 rows from earlier
			// dictionaries, up to 8 new ones may be added. Duplicates rejected by addSuggestionRow
			// don't count toward MAX.
			final int MAX = 5 + task.getCursor().getCount();
			int idx = 0;
			int i;
			for (i = count ; (i < DictionaryManager.getInstance(getContext2()).getCacheVersion()) && (idx < MAX); ++i)
			{
				final String path = DictionaryManager.getInstance(getContext2()).getPathAt(i);
				if (path == null) return;
				final String lower = path.toLowerCase();
				
				if ( ! lower.startsWith(task.getLowerQuery()) ) return;
				
				
				// Entries link back into the index: for source /d/en.dict and i = 42 the row's
				// intent data is "/d/en.dict?idx=42".
				final String url = new StringBuilder().append(task.currentSourceUrl()).append("?idx=")
						.append(Integer.toString(i)).toString();
				
				if (task.addSuggestionRow(path, url))
					idx ++;
			}
        }

        @Override
        public void onResult(String requestedWord, HtmlNode node, String query) {
			// Walks node and every node after it through getNextNode and adds one row per link
			// node. The row's intent data is the dictionary path followed by the node's attribute
			// 1, and its title is what extractText gathers from that node.
			for (;  node != null ; node = node.getNextNode() ) {
				
				// only link nodes
				if (node.getType() != 7) continue;
				
				String attr = node.getAttribute(1);
				final String url = task.currentSourceUrl() + attr;
				String header = extractText(node);
				task.addSuggestionRow(header, url);
			}
        }
        
        @Override
        public void handleError2(Throwable e) {
        }    	
    }
    
    

    /**
     * Column set of every suggestion cursor; addSuggestionRow fills values in this order. The
     * projection passed to query is not applied.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",                                 // 0
            SearchManager.SUGGEST_COLUMN_TEXT_1,   // 1
            SearchManager.SUGGEST_COLUMN_TEXT_2,   // 2
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,   // 3
    };
    
    private UriMatcher uriMatcher;

    private static UriMatcher buildUriMatcher(String authority) {
        Log.d("MSDict", "buildUriMatcher(" + authority + ")");
        // The bare suggest path and the suggest path with one trailing segment both map to code 0,
        // and the shortcut paths both map to 1. query then reads the search text from the last
        // segment when one is present.
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        // suggestion queries
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, 0);
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 0);
        // shortcut refreshes
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT, 1);
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", 1);

        return matcher;
    }
    
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        // Code 0 answers with the suggestion list type and code 1 with a single-row type; any
        // other URI gets null.
        switch (uriMatcher.match(uri)) {
        case 0:
            return SearchManager.SUGGEST_MIME_TYPE;
        case 1:
            return "vnd.android.cursor.item/vnd.android.search.suggest";
        default:
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private Cursor getSuggestions(String query, String[] projection) {
    	Log.d("MSDict", "getSuggestions" );
        // A null query, from a URI with no segment after the suggest path, gives a null cursor
        // rather than an empty one.
        if (query == null) {
        	Log.w("MSDict", "DONE [query==null]");
            return null;
        }

        SuggestionsTask task = new SuggestionsTask(query);

        // the lookup runs on the main thread; block until it signals completion
        synchronized (task)
		{
			try
			{
				// The post happens while this thread holds the task's monitor, so run cannot
				// notify before wait has begun, and no wake-up is lost. This method must not run
				// on the main thread itself: the posted task could then never run and wait would
				// not return.
				Handler mHandler = new Handler(getContext().getMainLooper());
				mHandler.post(task);
					
				Log.d("MSDict", "waiting...");
				task.wait();
				Log.d("MSDict", "query='"+query+"' DONE");

				return task.getCursor();
			} catch (InterruptedException e)
			{
				// An interrupt while waiting drops any rows already collected and returns null.
				Log.w("MSDict", "query='"+query+"' DONE [interupted]");
				return null;
			}
		}
    }
    
    private Cursor getShortcuts(String query, String[] projection) {
        // Shortcut refresh always yields null.
        return null;
    }
    
    // Collects the text from node up to the next sibling of its nearest ancestor that has one
    static String extractText(HtmlNode node)
    {
    	// stopNode becomes the next sibling of the nearest ancestor, starting at node's parent,
    	// that has one. If no ancestor has a sibling it stays null, and the walk runs until
    	// getNextNode returns null.
    	HtmlNode stopNode = node.getParent();
    	
    	while (stopNode != null) {
    		if (stopNode.getNextSibling() != null)
    		{
    			stopNode = stopNode.getNextSibling();
    			break;
    		}
    		stopNode = stopNode.getParent();
    	}
    	
        // Types 10 and 11 only set a pending separator, and the next type 1 or 13 node puts one
        // space before itself. Several in a row still give a single space: text "run", 10, 10,
        // text "fast" yields "run fast". Type 13 adds "?", and other types add nothing.
        boolean hasEOL = false;
        String result = "";
        
    	while ( node != stopNode ) {
    		
    		switch (node.getType()) {
    		default:
    			break;
			case 10:
			case 11:
    			hasEOL = true;
    			break;
    			
			case 1:
                if (hasEOL)
                    result += " ";
                result += node.toString();
				hasEOL = false;
				break;
			case 13:
                if (hasEOL)
                    result += " ";
                result += "?";

				hasEOL = false;
				break;
    		}

    		node = node.getNextNode();
    	}
    	return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // Selection, its arguments and sort order are rejected outright, since the suggestion
        // cursors cannot be filtered or sorted.
        if (!TextUtils.isEmpty(selection)) {
            throw new IllegalArgumentException("selection not allowed for " + uri);
        }
        if (selectionArgs != null && selectionArgs.length != 0) {
            throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            throw new IllegalArgumentException("sortOrder not allowed for " + uri);
        }
        String query;
        switch (uriMatcher.match(uri)) {
        case 0:
            query = null;
            // The text after the suggest path arrives as the last segment; with only one path
            // segment the query stays null.
            if (uri.getPathSegments().size() > 1) {
                query = uri.getLastPathSegment();
            }
            return getSuggestions(query, projection);
        case 1:
            query = null;
            if (uri.getPathSegments().size() > 1) {
                query = uri.getLastPathSegment();
            }
            return getShortcuts(query, projection);
        default:
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void attachInfo (Context context, ProviderInfo info) {
        // The matcher is built before super.attachInfo, which invokes onCreate. The package name
        // serves as the authority, so URIs under any other authority reach the default case and
        // are rejected.
        uriMatcher = buildUriMatcher(context.getPackageName());
        super.attachInfo(context, info);
    }

}
