/*
 * Drives an MSDict dictionary reader from query URLs and reports results through an
 * OperationListener. navigate resolves a path against the last query, reopens the DataSource when
 * the dictionary path changes and creates the DictionaryReader. It then reloads the word list and
 * runs executeQuery, which dispatches on the parsed location's type, method and kind. When data is
 * not yet local, an MsdDataException leaves the query stored; onReadFinished later reruns navigate
 * with it. Subclasses supply the data source, decoding context, styles, playback and error
 * reporting, and all operations share the dictionary, reader, query and suggestion state.
 */
package com.fenlerel.msdict.viewer.dictionary;

import android.util.Log;

import com.fenlerel.MutableLong;
import com.fenlerel.debug.Assert;
import com.fenlerel.drawing.CharFormat;
import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.f.contract.DataSink;
import com.fenlerel.f.contract.Pronouncer;
import com.fenlerel.f.contract.PronouncerException;
import com.fenlerel.f.contract.RenderConfig;
import com.fenlerel.f.contract.StyleSheet;
import com.fenlerel.msdict.markup.EngineContext;
import com.fenlerel.msdict.markup.EngineDictionary;
import com.fenlerel.msdict.header.InflateException;
import com.fenlerel.msdict.header.MappingException;
import com.fenlerel.msdict.header.parser.DataSource;
import com.fenlerel.msdict.header.parser.DictionaryHeader;
import com.fenlerel.msdict.header.parser.DictionaryReader;
import com.fenlerel.msdict.header.parser.MsdDataException;
import com.fenlerel.msdict.header.parser.RecordTree;
import com.fenlerel.msdict.header.parser.index.ReadCallback;
import com.fenlerel.msdict.query.Location;
import com.fenlerel.msdict.query.LocationParser;
import com.fenlerel.msdict.query.LocationWriter;
import com.fenlerel.msdict.query.Uri2;
import com.fenlerel.msdict.header.parser.DictionaryHeader.Record;
import com.fenlerel.msdict.viewer.DictionaryInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public abstract class MSDEngineBase implements ReadCallback,
		DictionaryReader.DecoderFactory {
	/**
	 * Skips up to three wrapper levels, in the fixed order type 8, then 9, then 7, each only if
	 * present. It then joins the text of the node and its following siblings, using a sibling's
	 * own text or else its first child's text. Example: a type 7 node with children "a" and an
	 * element holding "b" gives "ab"; siblings without either text add nothing.
	 */
	public static String extractText(HtmlNode root) {
		String curr = "";

		// Descend through the wrapping nodes
		HtmlNode p = root;
		if (p.getType() == 8)
			p = p.getFirstChild();
		if (p.getType() == 9)
			p = p.getFirstChild();
		if (p.getType() == 7)
			p = p.getFirstChild();
		while (p != null) {
			if (p.getText() != null)
				curr += new String(p.getText());
			else if (p.getFirstChild() != null && p.getFirstChild().getText() != null)
				curr += new String(p.getFirstChild().getText());
			p = p.getNextSibling();
		}

		return curr;
	}

	/**
	 * Returns false when no dictionary is open or the lookup throws; a thrown error is also logged
	 * and passed to reportError.
	 */
	public boolean isCached(int word) {
		if (dictionary != null) {
			try {
				return dictionary.hasEntry(word);
			} catch (Exception ex) {
				String errorMsg = ex.getMessage();
				Log.w("MSDEngineBase", "Cannot check if word is cached: "
						+ errorMsg);
				reportError(ex);
				return false;
			}
		}
		return false;
	}

	/**
	 * True only when offset 1 is loaded and every entry record's offset is loaded as well. A
	 * failure to read the entries gives false, while an empty entry array gives true because the
	 * loop never runs.
	 */
	public boolean allCached() {
		if (dictionary.isLoaded(1)) {
			Record[] entries = null;
			try {
				entries = dictionary.getEntries();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (entries == null)
				return false;
			int len = entries.length;
			for (int i = 0; i < len; i++) {
				if (!dictionary.isLoaded(entries[i].offset))
					return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Hands ready to the reader's asynchronous read. On failure the error is reported and ready is
	 * not run by this method.
	 */
	public void prefetchWord(int word, Runnable ready) {
		if (dictionary != null) {
			try {
				dictionary.readAsync(word, ready);
			} catch (Exception ex) {
				String errorMsg = ex.getMessage();
				Log.w("MSDEngineBase", "Cannot check if word is cached: "
						+ errorMsg);
				reportError(ex);
			}
		}
	}

	/**
	 * Returns null when nothing is open, when the word's data is not yet available, or after any
	 * other error.
	 */
	public String getWord(int word) {
		if (dictionary == null)
			return null;
		try {
			return dictionary.readString(word);
		} catch (MsdDataException ex) {
			// Missing data is not an error yet; the flags make onReadFinished send onFinish once
			// and then rerun the query.
			pendingFailure = true;
			failed = true;
			listener.onResume2();
		} catch (Exception ex) {
			reportError(ex);
		}
		return null;
	}

	/**
	 * Same flow as getWord, but reads the entry's prefix.
	 */
	public String getLabel(int word) {
		if (dictionary == null)
			return null;
		try {
			return dictionary.getPrefix(word);
		} catch (MsdDataException ex) {
			pendingFailure = true;
			failed = true;
			listener.onResume2();
		} catch (Exception ex) {
			reportError(ex);
		}
		return null;
	}

	/**
	 * Encodes the word in the dictionary's encoding and asks for an exact match; the matched index
	 * is discarded. Encoding, mapping and I/O failures give false.
	 */
	public boolean existsWord(String word) {
		try {
			byte[] inputText = word.getBytes(dictionary.getEncoding());
			MutableLong index = new MutableLong();
			return dictionary.matchInput(inputText, true, index);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (MappingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isLoaded() {
		return dictionary != null;
	}

	/**
	 * Preference order: the sibling of basePath by full alias or alias part before the first dash,
	 * then any exact alias, then any alias prefix. If nothing matches, a dashed name is retried
	 * with its part before the first dash. Example: "en-GB" against alias "en-US" fails all three
	 * checks, then the retry with "en" matches the prefix "en". The retried name has no dash, so
	 * recursion stops there.
	 */
	public DictionaryInfo findDictionary(String basePath, String name) {
		DictionaryInfo sibling = findSibling(basePath);
		if (sibling != null) {
			String alias = sibling.getDictName();
			if (alias != null) {
				if (alias.equalsIgnoreCase(name))
					return sibling;
				int dash = alias.indexOf('-');
				String prefix = dash >= 0 ? alias.substring(0, dash) : alias;
				if (prefix.equalsIgnoreCase(name))
					return sibling;
			}
		}

		// findSibling always calls getDictionaryByName, which loads dictionaries, so the array is
		// filled by this point.
		for (int i = 0; i < dictionaries.length; i++) {
			DictionaryInfo info = dictionaries[i];
			String alias = info.getDictName();
			if (alias != null && alias.equalsIgnoreCase(name))
				return info;
		}

		for (int i = 0; i < dictionaries.length; i++) {
			DictionaryInfo info = dictionaries[i];
			String alias = info.getDictName();
			if (alias != null) {
				int dash = alias.indexOf('-');
				if (dash >= 0) {
					String prefix = alias.substring(0, dash);
					if (prefix.equalsIgnoreCase(name))
						return info;
				}
			}
		}

		int dash = name.indexOf('-');
		if (dash >= 0)
			return findDictionary(basePath, name.substring(0, dash));

		return null;
	}

	/**
	 * Loads the list once and reuses the same array afterwards; a null result is loaded again on
	 * the next call.
	 */
	public DictionaryInfo[] getDictionaries() {
		if (dictionaries == null)
			dictionaries = loadDictionaries();
		return dictionaries;
	}

	public String getDictName() {
		if (dictionary != null)
			return dictionary.getDescription();
		return null;
	}
	
	public String getEncoding() {
		if (dictionary == null) {
			return null;
		} else {
			return dictionary.getEncoding();
		}
	}
	
	public DictionaryHeader getDictHeader() {
		if (dictionary == null) {
			return null;
		} else {
			return dictionary.getHeader();
		}
	}

	public int getEntryCount() {
		if (dictionary == null)
			return 0;
		return dictionary.getEntryCount();
	}

	/**
	 * Adapts an EntryStream to a byte-at-a-time InputStream through a 65535-byte buffer that is
	 * refilled when fully consumed.
	 */
	static class SourceStream extends InputStream {
		DictionaryReader.EntryStream source;
		byte[] buffer = new byte[65535];
		int limit = 0;
		int pos = 0;

		public SourceStream(DictionaryReader.EntryStream source) {
			this.source = source;
		}

		@Override
		public void close() throws IOException {
			source.close();
			source = null;
			super.close();
		}

		@Override
		public int read() throws IOException {
			// A MappingException during refill ends the stream. A refill yielding no bytes also
			// returns -1 below.
			if (pos == limit) {
				try {
					limit = source.read(buffer, buffer.length);
				} catch (MappingException ex) {
					return -1;
				}
				pos = 0;
			}
			if (pos < limit) {
				int ch = buffer[pos];
				// Masking keeps a 0xFF byte as 255, so it is not mistaken for the end-of-stream
				// value -1.
				ch &= 0xFF;
				pos++;
				return ch;
			}
			return -1;
		}
	}

	/**
	 * May be replaced by openDictionary; closeDictionary and onReadFinished use it without a null
	 * check.
	 */
	OperationListener listener;
	DictionaryReader dictionary = null;
	Pronouncer pronouncer = null;
	/**
	 * Holds the opened DictionaryInfo's description, used as the pronunciation name.
	 */
	String dictionaryPath = null;
	DictionaryInfo[] dictionaries = null;
	/**
	 * Set when getWord or getLabel hit missing data; onReadFinished turns it into one onFinish.
	 */
	boolean pendingFailure = false;
	boolean failed = false;
	/**
	 * Set once the word list has no range, so loadWordList stops rereading it; closeDictionary
	 * clears it.
	 */
	boolean noMoreResults = false;
	String[] suggestions = null;
	DataSource reader;
	/**
	 * Last navigated request: the base for resolving relative paths and the request rerun by
	 * onReadFinished.
	 */
	Uri2 query;

	public MSDEngineBase(OperationListener listener) {
		this.listener = listener;
	}

	/**
	 * Subclass hooks: each decode call gets a fresh dictionary and context, and reportError
	 * receives every failure this class catches.
	 */
	public abstract StyleSheet createLayout();

	protected abstract EngineDictionary createDictionary(String encoding);

	protected abstract DataSource openReader(DictionaryInfo info)
			throws IOException;

	protected abstract EngineContext createContext();

	public abstract DictionaryInfo[] loadDictionaries();

	public abstract RenderConfig createRenderer();

	protected abstract void reportError(Throwable ex);

	protected abstract DataSink createPlayback();

	/**
	 * No bounds or null check; index must be below getSuggestionCount.
	 */
	public String getSuggestion(int index) {
		return suggestions[index];
	}

	/**
	 * First entry whose path matches case-insensitively, or null.
	 */
	DictionaryInfo getDictionaryByName(String path) {
		DictionaryInfo[] list = getDictionaries();
		for (int i = 0; i < list.length; i++) {
			if (list[i].getPath().equalsIgnoreCase(path))
				return list[i];
		}
		return null;
	}

	/**
	 * Another dictionary with the same size and version but a different path. The exclusion
	 * compares paths case-sensitively.
	 */
	public DictionaryInfo findSibling(String basePath) {
		DictionaryInfo info = getDictionaryByName(basePath);
		if (info == null)
			return null;
		for (int i = 0; i < dictionaries.length; i++) {
			DictionaryInfo item = dictionaries[i];
			if (info.getSize() == item.getSize()
					&& info.getVersion() == item.getVersion()
					&& !basePath.equals(item.getPath()))
				return item;
		}
		return null;
	}

	public void navigate(String path) {
		// Resolves path relative to the current query, so a bare query string keeps the current
		// dictionary.
		Uri2 pendingQuery = Uri2.parse(query, path);
		String scheme = pendingQuery.getScheme();
		Assert.check(scheme == null || scheme.equalsIgnoreCase("msdict"));

		String basePath = pendingQuery.getPath();
		Assert.check(basePath != null || dictionary != null);

		try {
			// Reopens only when nothing is open or the path names a different dictionary;
			// closeDictionary releases the old reader first.
			if (reader == null
					|| (basePath != null && !basePath.equals(query.getPath()))) {
				DictionaryInfo info = getDictionaryByName(basePath);
				if (info == null)
					throw new Exception("Dictionary not found");
				closeDictionary();
				reader = openReader(info);
				dictionaryPath = info.getDescription();
			}

			query = pendingQuery;

			// The reader gets this object as its read callback and decoder factory, and the
			// dictionary's description opens the master pronouncer.
			if (dictionary == null) {
				DictionaryReader dict = new DictionaryReader(this);
				dict.open(reader);
				dictionary = dict;
				setPronunciation(dictionaryPath, true);
			}

			// Unless an earlier call found no list, the word list is decoded again on every
			// navigate and onCancel follows.
			if (loadWordList()) {
				listener.onCancel();
			}

			if (pendingQuery.getQuery() != null) {
				Location loc = executeQuery(pendingQuery);
				// Pronunciation requests finish asynchronously; a count or load-all of any type
				// finishes here
				if (loc.getType() == 3 && loc.getMethod() != 4 && loc.getMethod() != 5) {
					return;
				}
			}

			// onStart2 marks the operation complete, including when only the dictionary was
			// opened.
			listener.onStart2();
		} catch (MsdDataException ex) {
			failed = true;
			listener.onResume2();

			// Stored here too, so the rerun in onReadFinished targets this request even if the
			// failure came before the earlier assignment.
			query = pendingQuery;

			return;
		} catch (Exception ex) {
			// Other failures are reported, but the operation is still completed with onStart2.
			reportError(ex);
			listener.onStart2();
			return;
		}
	}

	/**
	 * With a null ready the current listener stays in place.
	 */
	public void openDictionary(DictionaryInfo info, final Runnable ready) {
		if (ready != null) {
			// The replacement listener stays in place after this call; it only runs ready on
			// onStart2 and drops every other event.
			listener = new OperationListener() {
				@Override
				public void onStart2() {
					ready.run();
				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onFinish() {
				}

				@Override
				public void onPause2() {
				}

				@Override
				public void onResume2() {
				}

				@Override
				public void onBytes(long offset, long length) {
				}

				@Override
				public void onCount(int word) {
				}

				@Override
				public void onResult(String word, HtmlNode root, String url) {
				}

				@Override
				public void onUrlChanged(String word) {
				}

				@Override
				public void onItem(String url) {
				}

				@Override
				public void onStream(String dataUrl, int dataLength,
						InputStream dataStream) {
				}
			};
		}

		navigate(info.getPath());
	}

	/**
	 * Sends onPause2 then onStart2, so the listener sees a finished operation.
	 */
	public void finishWithError(Throwable ex) {
		if (ex != null)
			reportError(ex);
		if (listener != null) {
			listener.onPause2();
			listener.onStart2();
		}
	}

	/**
	 * The reader reference is cleared even when releasing it throws. Suggestions are dropped and
	 * the word-list flag reset, so the next dictionary loads its own list.
	 */
	public void closeDictionary() {
		if (dictionary != null)
			dictionary.close();
		dictionary = null;
		if (reader != null) {
			try {
				reader.release();
			} catch (RuntimeException ex) {
				reportError(ex);
			}
			reader = null;
		}
		if (noMoreResults) {
			noMoreResults = false;
		}
		suggestions = null;

		listener.onCancel();
	}

	/**
	 * A null or empty name clears the pronouncer. Otherwise a new pronouncer replaces any existing
	 * one and gets fresh playback. The non-master path needs an open dictionary and picks an id
	 * from its language: oxford 0, cambridge 3, collins 4, and 0 for any other.
	 */
	public void setPronunciation(String name, boolean isMaster) {
		if (name != null && name.length() > 0) {
			pronouncer = new Pronouncer();
			if (isMaster)
				pronouncer.openMaster(this, name);
			else {
				int dictId = 0;
				String lang = dictionary.getLanguage();
				if (lang.equalsIgnoreCase("oxford"))
					dictId = 0;
				else if (lang.equalsIgnoreCase("cambridge"))
					dictId = 3;
				else if (lang.equalsIgnoreCase("collins"))
					dictId = 4;
				pronouncer
						.open(this, name, (short) dictId,
								dictionary.getHeaderFlags(),
								dictionary.getIndexFlags(),
								dictionary.getFormatFlags(),
								dictionary.readLength(null),
								dictionary.getVersion());
			}
			pronouncer.setPlayback(createPlayback());
		} else
			pronouncer = null;
	}

	/**
	 * Finds the entry's byte range and headword, then decodes and delivers that block.
	 */
	protected void queryEntry(int entry, String rawUrl) throws MsdDataException,
			InflateException, IOException {
		MutableLong beginOffset = new MutableLong();
		MutableLong endOffset = new MutableLong();
		dictionary.readRange(entry, beginOffset, endOffset);
		String name = dictionary.readString(entry);
		deliverResult(name, (int) beginOffset.value, (int) endOffset.value,
				rawUrl.toString());
	}

	/**
	 * Methods 5 and 4 run regardless of type; everything else dispatches on type, then method and
	 * kind. The parsed location is returned so navigate can decide whether to send onStart2.
	 */
	protected Location executeQuery(Uri2 uri) throws Exception {
		LocationParser location = new LocationParser();
		if (!location.parseInto(uri.getQuery()))
			throw new Exception("Invalid query");
		if (location.getMethod() == 5) {
			countEntries();
			return location;
		}
		if (location.getMethod() == 4) {
			loadAllEntries();
			return location;
		}
		switch (location.getType()) {
		case 0:
			if (location.getMethod() == 0) {
				int index;
				if (1 == location.getKind()) {
					MutableLong found = new MutableLong();
					dictionary.matchInput(location.getText().getBytes(
							dictionary.getEncoding()), false, found);
					index = (int) found.value;
					// matchInput can report one past the last entry; that is stepped back.
					// Example: 100 entries and a match of 100 gives 99. With 0 entries the index
					// stays 0.
					if (index == getEntryCount() && index > 0)
						index--;
				} else {
					Assert.check(location.getKind() == 2);
					index = location.getIndex();
				}
				listener.onCount(index);
				return location;
			}
			if (location.getMethod() == 1) {
				if (location.getKind() == 2) {
					// Without a fragment in the request, the fragment from the entry's raw target
					// is carried into the result URL.
					if (uri.getFragment() == null) {
						// Carry the entry's anchor over to the result url
						String target = dictionary.readRaw(location
								.getIndex());
						int hash = target.indexOf('#');
						if (hash >= 0)
							uri = Uri2.parse(uri, target.substring(hash));
					}
					queryEntry(location.getIndex(), uri.toString());
					return location;
				}
				if (location.getKind() != 1)
					throw new Exception("Not Implemented");
				MutableLong found = new MutableLong();
				if (dictionary.matchInput(location.getText().getBytes(
						dictionary.getEncoding()), true, found)) {
					int index = (int) found.value;
					if (index == getEntryCount() && index > 0)
						index--;
					// Headword and clamped position go out first; queryEntry uses the unclamped
					// match.
					listener.onUrlChanged(dictionary.readString((int) found.value));
					listener.onCount(index);
					queryEntry((int) found.value, uri.toString());
				} else {
					listener.onItem(uri.toString());
				}
				return location;
			}
			if (location.getMethod() == 2) {
				queryString(location.getText(), uri, true);
				return location;
			}
			if (location.getMethod() != 3)
				throw new Exception("MSDict Query: Invalid operation");
			queryString(location.getText(), uri, false);
			return location;
		case 1: {
			MutableLong beginOffset = new MutableLong();
			MutableLong endOffset = new MutableLong();
			// Decodes the range found by matchRange. Method 1 looks up a record in it by text;
			// method 0 delivers it styled, without a headword.
			if (!dictionary.matchRange(beginOffset, endOffset)) {
				listener.onItem(uri.toString());
				return location;
			}
			HtmlNode body = dictionary.decodeBlock((int) beginOffset.value,
					(int) endOffset.value,
					createDictionary(dictionary.getEncoding()),
					createContext());
			if (location.getMethod() == 1) {
				if (location.getKind() != 1)
					throw new Exception("Not Implemented");
				RecordTree locator = new RecordTree(body);
				if (locator.findRecord(location.getText(), beginOffset, endOffset)) {
					deliverResult(locator.findValue(location.getText()),
							(int) beginOffset.value, (int) endOffset.value,
							uri.toString());
					return location;
				}
				listener.onItem(uri.toString());
				return location;
			}
			if (location.getMethod() != 0)
				throw new Exception("MSDict Query: Invalid operation");
			HtmlNode styled = applyStyles(body);
			listener.onResult(null, styled, uri.toString());
			return location;
		}
		case 2: {
			if (location.getKind() != 2)
				throw new Exception("Not Implemented");
			DictionaryReader.EntryStream prefetch = dictionary
					.getEntryIterator(location.getIndex());
			// When the source is not ready, one pass reads the whole entry in 1000-byte chunks. A
			// fresh iterator then starts the stream from the beginning, and the listener receives
			// it with its length.
			if (!reader.isReady()) {
				// Read the whole block once before opening it for the stream
				byte[] chunk = new byte[1000];
				while (prefetch.read(chunk, chunk.length) > 0) {
				}
			}
			prefetch.close();
			DictionaryReader.EntryStream block = dictionary
					.getEntryIterator(location.getIndex());
			SourceStream stream = new SourceStream(block);
			listener.onStream("?" + uri.getQuery(), block.length2(), stream);
			return location;
		}
		case 3: {
			if (location.getKind() != 1)
				throw new Exception("Not Implemented");
			String path;
			// A language selects another dictionary's description for pronunciation; otherwise the
			// current one is used.
			if (location.getLanguage() != null) {
				DictionaryInfo info = findDictionary(uri.getPath(),
						location.getLanguage());
				if (info == null || info.getDescription() == null)
					throw new Exception("Missing dictionary");
				path = info.getDescription();
			} else {
				path = dictionaryPath;
			}
			setPronunciation(path, true);
			if (pronouncer == null)
				throw new PronouncerException(2);
			// No onStart2 follows here; navigate returns early for this type.
			listener.onResume2();
			pronouncer.pronounce(this, location.getText());
			return location;
		}
		case 4: {
			// Only method 1: by index, or by text through containsBytes, with onItem when not
			// found.
			if (location.getMethod() != 1)
				throw new Exception("Invalid operation");
			if (location.getKind() == 2) {
				queryAt(location.getIndex(), uri.toString());
				return location;
			}
			if (location.getKind() != 1)
				throw new Exception("Invalid query");
			MutableLong found = new MutableLong();
			if (!dictionary.containsBytes(location.getText().getBytes(
					dictionary.getEncoding()), found)) {
				listener.onItem(uri.toString());
				return location;
			}
			queryAt((int) found.value, uri.toString());
			return location;
		}
		default:
			throw new Exception("Unexpected");
		}
	}

	private void countEntries() throws MsdDataException, InflateException,
			IOException {
		Record[] entries = dictionary.getEntries();
		// The entry count is reported through onBytes with a length of 0.
		listener.onBytes(entries.length, 0L);
	}

	private void loadAllEntries() throws MsdDataException, InflateException,
			IOException {
		Record[] entries = dictionary.getEntries();
		if (entries != null) {
			// Reports the total first, then onCount after each entry is ensured. Example: 3
			// entries give onBytes(3, 0), then onCount 1, 2 and 3.
			listener.onBytes(entries.length, 0L);
			int i = 0;
			while (i < entries.length) {
				dictionary.ensureLoaded(entries[i].offset);
				i++;
				listener.onCount(i);
			}
		}
	}

	/**
	 * Like queryEntry, but positions with seekEntry and uses readText as the headword.
	 */
	protected void queryAt(int index, String rawUrl) throws MsdDataException,
			InflateException, IOException {
		MutableLong offset = new MutableLong();
		MutableLong endOffset = new MutableLong();

		dictionary.seekEntry(index, offset, endOffset);
		String prefix = dictionary.readText(index);
		deliverResult(prefix, (int) offset.value, (int) endOffset.value,
				rawUrl.toString());
	}

	void queryString(String cmd, Uri2 original, boolean partial)
			throws MsdDataException, InflateException, IOException {
		byte[] inputText = cmd.getBytes(dictionary.getEncoding());
		MutableLong preferIndex = new MutableLong();
		// Starts from the nearest match, clamped like the other lookups. A result index set by
		// readVariants, which starts at the -1 sentinel, takes precedence.
		dictionary.matchInput(inputText, true, preferIndex);
		int index = (int) preferIndex.value;
		if (index == getEntryCount() && index > 0)
			index--;
		MutableLong resultIndex = new MutableLong(-1);
		HtmlNode root = dictionary.readVariants(inputText, partial,
				createDictionary(dictionary.getEncoding()), createContext(),
				listener, resultIndex);
		if (resultIndex.value != -1)
			index = (int) resultIndex.value;

		// Word and position go out even when nothing is found, before onItem.
		listener.onUrlChanged(cmd);
		listener.onCount(index);

		if (root == null) {
			listener.onItem(original.toString());
			return;
		}

		listener.onResult(cmd, root, original.toString());
	}

	/**
	 * Reports ex if given and sends onFinish.
	 */
	public void onError(Throwable ex) {
		if (ex != null)
			reportError(ex);
		// Unlike finishWithError, this sends no onStart2.
		if (listener != null)
			listener.onFinish();
	}

	void deliverResult(String word, int offset, int endOffset, String url) {
		HtmlNode root = dictionary.decodeBlock(offset, endOffset,
				createDictionary(dictionary.getEncoding()), createContext());
		listener.onResult(word, root, url);
	}

	/**
	 * Returns false only after an earlier call set noMoreResults. Children are counted from the
	 * first up to but not including the last. Example: children A, B and C give two suggestions,
	 * from A and B; zero or one child gives an empty array. Each counted child must be type 9 with
	 * a type 1 first child, otherwise a RuntimeException reaches navigate's error handling.
	 */
	boolean loadWordList() {
		if (noMoreResults)
			return false;

		MutableLong beginOfs = new MutableLong();
		MutableLong endOfs = new MutableLong();

		if (!dictionary.matchRangeFlag(beginOfs, endOfs)) {
			noMoreResults = true;
			return true;
		}

		HtmlNode body = dictionary.decodeBlock((int) beginOfs.value,
				(int) endOfs.value, createDictionary(dictionary.getEncoding()),
				createContext());

		int numItems = 0;
		HtmlNode p = body.getFirstChild();
		while (p != body.getLastChild()) {
			numItems++;
			p = p.getNextSibling();
		}
		suggestions = new String[numItems];
		int index = 0;
		p = body.getFirstChild();
		while (p != body.getLastChild()) {
			if (p.getType() != 9
					|| p.getFirstChild() == null
					|| p.getFirstChild().getType() != 1)
				throw new RuntimeException("Expected list item");
			suggestions[index] = new String(p.getFirstChild().getText());
			p = p.getNextSibling();
			index++;
		}

		return true;
	}

	HtmlNode applyStyles(HtmlNode root) {
		CharFormat formatItem = new CharFormat();
		formatItem.lineCount = 2;
		formatItem.firstLine = 2;
		formatItem.flags = 16384;

		CharFormat formatEntryTitle = new CharFormat();
		formatEntryTitle.timestamp = 255;
		formatEntryTitle.extraFlags = 0x01;
		formatEntryTitle.flags = 8704;

		boolean applyRefLinks = isSpecialDictionary();

		// Walks the whole tree in document order through getNextNode.
		HtmlNode p = root;
		while (p != null) {
			// Drop headings nested two or more levels deep
			if (p.getType() == 8 && applyRefLinks) {
				int depth = 0;
				HtmlNode up = p.getParent();
				while (up != null) {
					if (up.getType() == 8)
						depth++;
					up = up.getParent();
				}
				if (depth >= 2) {
					// The walk resumes from the node before the removed heading, so the next step
					// continues past the detached subtree.
					HtmlNode next = p.getPreviousNode();
					p.detach();
					p = next;
				}
			}
			if (p.getType() == 9) {
				p.setStyle(formatItem);
			} else if (p.getType() == 7
					&& p.getAttribute(1) != null) {
				p.setStyle(formatEntryTitle);

				LocationWriter param = new LocationWriter();
				param.setType((byte) 1);
				param.setMethod((byte) 1);

				if (p.getAttribute(2) == null) {
					boolean sane = false;
					if (p.getFirstChild() != null
							&& p.getFirstChild().getType() == 1
							&& p.getFirstChild() == p.getLastChild())
						sane = true;
					Assert.check(sane);

					if (p.getFirstChild().getText() != null) {
						new String(p.getFirstChild().getText());
					}
				}
				String text = extractText(p);
				param.setText(text);

				p.setAttribute(1, "?" + param.toString());
			}
			p = p.getNextNode();
		}

		return root;
	}

	/**
	 * True for exactly six header and index flag pairs; only these enable removal of nested
	 * headings in applyStyles.
	 */
	protected boolean isSpecialDictionary() {
		if (dictionary.getHeaderFlags() == 26
				&& dictionary.getIndexFlags() == 1)
			return true;
		if (dictionary.getHeaderFlags() == 59
				&& dictionary.getIndexFlags() == 4)
			return true;
		if (dictionary.getHeaderFlags() == 59
				&& dictionary.getIndexFlags() == 5)
			return true;
		if (dictionary.getHeaderFlags() == 56
				&& dictionary.getIndexFlags() == 3)
			return true;
		if (dictionary.getHeaderFlags() == 56
				&& dictionary.getIndexFlags() == 4)
			return true;
		if (dictionary.getHeaderFlags() == 56
				&& dictionary.getIndexFlags() == 5)
			return true;
		return false;
	}

	public boolean hasSuggestions() {
		return suggestions != null;
	}

	public int getSuggestionCount() {
		if (suggestions == null)
			return 0;
		return suggestions.length;
	}

	/**
	 * False when nothing is open; otherwise the reader's isCompressed result.
	 */
	public boolean isIndexed() {
		if (dictionary == null) {
			return false;
		}
		return dictionary.isCompressed();
	}

	@Override
	public void onReadFinished(DataSource batch, Throwable ex) {
		// onPause2 pairs with the onResume2 sent when data was found missing.
		failed = false;
		listener.onPause2();
		// A failed read ends the operation here: any pending onFinish is dropped, the error is
		// reported and the query is not retried.
		if (ex != null) {
			pendingFailure = false;
			reportError(ex);
			listener.onStart2();
			return;
		}

		// Turns one or more interrupted getWord or getLabel calls into a single onFinish before
		// the retry.
		if (pendingFailure) {
			pendingFailure = false;
			listener.onFinish();
		}

		// Reruns the stored request; the open reader is reused because its path has not changed.
		navigate(query.toString());
	}
}
