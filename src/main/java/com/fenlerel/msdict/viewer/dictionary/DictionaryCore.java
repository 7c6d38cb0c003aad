package com.fenlerel.msdict.viewer.dictionary;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.drawing.NameTable;
import com.fenlerel.f.contract.ContentSource;
import com.fenlerel.f.contract.DataSink;
import com.fenlerel.f.contract.RenderConfig;
import com.fenlerel.f.contract.StyleSheet;
import com.fenlerel.f.storage.UrlConnectionSource;
import com.fenlerel.f.storage.WavFileSink;
import com.fenlerel.msdict.header.InflateException;
import com.fenlerel.msdict.header.parser.DataSource;
import com.fenlerel.msdict.header.parser.Decompressor;
import com.fenlerel.msdict.header.parser.DictionaryIndex;
import com.fenlerel.msdict.header.parser.InflateDecoder;
import com.fenlerel.msdict.header.parser.index.DatabaseHelper;
import com.fenlerel.msdict.index.FileRecordCache;
import com.fenlerel.msdict.index.RecordSourceAdapter;
import com.fenlerel.msdict.markup.EngineContext;
import com.fenlerel.msdict.markup.EngineDictionary;
import com.fenlerel.msdict.markup.StyledTextParser;
import com.fenlerel.msdict.markup.TextParser;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * The engine the program runs: it keeps the storage root, reads the dictionary list the app
 * ships, opens a dictionary from its downloaded file or page by page from its server (cached
 * under the storage root), keeps the sounds of words in the app's cache and plays them, and
 * hands errors to its CoreListener on the main thread.
 */
public class DictionaryCore extends MSDEngineBase {

	/**
	 * Receives the errors of the engine.
	 */
	public interface CoreListener {
		public void handleError2(Throwable ex);
	}

	/**
	 * Licence ids that replace the dictionary's own product and site ids.
	 */
	public interface PageLayout {
		/** The product id. */
		public int getPageIndex();

		/** The site id. */
		public int getPageCount();

		public default int getProductId() {
			return getPageIndex();
		}

		public default int getSiteId() {
			return getPageCount();
		}
	}

	/**
	 * Prefix of the system properties that point a host of the code's urls at another server,
	 * e.g. msdict.server.dicts.example=127.0.0.1:8080.
	 */
	public static final String SERVER_PROPERTY = "msdict.server.";

	/** Trial length in days. */
	static final int TRIAL_DAYS = 7;

	final Context appContext;
	final CoreListener coreListener;
	final Handler handler = new Handler(Looper.getMainLooper());
	String rootPath = null;
	int storageKind = 1;
	DictionaryInfo current = null;

	public DictionaryCore(Context appContext, OperationListener listener, CoreListener coreListener) {
		super(listener);
		this.appContext = appContext;
		this.coreListener = coreListener;
	}

	/**
	 * Points the host of an http url at the server a system property names for it; other urls
	 * and hosts are returned as they are.
	 */
	public static String hostUrl(String url) {
		try {
			URL u = new URL(url);
			String server = System.getProperty(SERVER_PROPERTY + u.getHost());
			if (server == null || !"http".equals(u.getProtocol()))
				return url;
			return new URL("http://" + server + u.getFile()).toString();
		} catch (MalformedURLException e) {
			return url;
		}
	}

	// ---- storage ----

	public void setRootPath(String path) {
		rootPath = path;
		storageKind = 0;
		new File(path).mkdirs();
	}

	/**
	 * 0 keeps the dictionaries on external storage, 1 in internal memory.
	 */
	public void initStorage(Context context, int where) {
		File dir = where == 0 ? context.getExternalFilesDir(null) : null;
		if (dir == null) {
			where = 1;
			dir = context.getFilesDir();
		}
		storageKind = where;
		File root = new File(dir, "dictionaries");
		root.mkdirs();
		rootPath = root.getPath();
	}

	/**
	 * The storage root: downloaded dictionaries and the page caches of online ones.
	 */
	public String getDirtyPath() {
		return rootPath;
	}

	public int getSearchLimit(Context context) {
		return storageKind;
	}

	/**
	 * True when the dictionary at the path has been downloaded.
	 */
	public boolean checkInstalled(String path) {
		return rootPath != null && new File(rootPath, path).isFile();
	}

	public Context getContext() {
		return appContext;
	}

	// ---- the dictionary list ----

	@Override
	public DictionaryInfo[] loadDictionaries() {
		ArrayList<DictionaryInfo> list = new ArrayList<DictionaryInfo>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(appContext.getResources()
					.openRawResource(R.raw.dictionaries), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					if (line.trim().length() == 0 || line.startsWith("#"))
						continue;
					// name, dictName, size, version, url, description, downloadUrl, alternateUrl,
					// alternateDownloadUrl, opus; an empty field is null
					String[] f = line.split("\t", -1);
					for (int i = 0; i < f.length; i++)
						if (f[i].length() == 0)
							f[i] = null;
					list.add(new DictionaryInfo(f[0], f[1], Integer.parseInt(f[2]),
							Integer.parseInt(f[3]), f[4], f[5], f[6], f[7], f[8],
							Boolean.parseBoolean(f[9])));
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			reportError(e);
		} catch (Resources.NotFoundException e) {
			reportError(e);
		}
		return list.toArray(new DictionaryInfo[list.size()]);
	}

	public void refresh() {
		dictionaries = null;
	}

	// ---- opening and running ----

	@Override
	protected DataSource openReader(DictionaryInfo info) throws IOException {
		current = info;
		File local = new File(rootPath, info.getPath());
		if (local.isFile())
			return new RecordSourceAdapter(local);
		return new DatabaseHelper(hostUrl(info.getUrl()),
				new FileRecordCache(info.getUrl(), rootPath), this);
	}

	/**
	 * Opens the dictionary, then runs ready; the listener the events went to before is put back
	 * when the open completes.
	 */
	public void open(DictionaryInfo info, final Runnable ready) {
		if (ready == null) {
			openDictionary(info, null);
			return;
		}
		final OperationListener previous = listener;
		openDictionary(info, new Runnable() {
			@Override
			public void run() {
				listener = previous;
				ready.run();
			}
		});
	}

	/**
	 * Runs ready once the entry's page is read.
	 */
	public void openAt(int index, Runnable ready) {
		if (isCached(index))
			ready.run();
		else
			prefetchWord(index, ready);
	}

	/**
	 * Runs the url of a task; an empty url opens the first dictionary.
	 */
	public void startTask(String url) {
		if (TextUtils.isEmpty(url) && getDictionaries().length > 0)
			url = getDictionaries()[0].getPath();
		navigate(url);
	}

	public void reset() {
		// an operation waiting for a page of the closed reader ends here, as the page never comes
		boolean waiting = failed;
		closeDictionary();
		query = null;
		current = null;
		if (waiting) {
			failed = pendingFailure = false;
			finishWithError(null);
		}
	}

	// Sound jobs end on their own thread; the listeners run on the main one
	private void onMainThread(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper())
			task.run();
		else
			handler.post(task);
	}

	@Override
	public void finishWithError(final Throwable ex) {
		onMainThread(new Runnable() {
			@Override
			public void run() {
				DictionaryCore.super.finishWithError(ex);
			}
		});
	}

	@Override
	protected void reportError(final Throwable ex) {
		onMainThread(new Runnable() {
			@Override
			public void run() {
				coreListener.handleError2(ex);
			}
		});
	}

	// ---- engine parts ----

	@Override
	protected EngineDictionary createDictionary(String encoding) {
		return new EngineDictionary(encoding);
	}

	@Override
	protected EngineContext createContext() {
		return new EngineContext() {
			@Override
			public TextParser createParser(NameTable styles, EngineDictionary decoder) {
				return new StyledTextParser(styles, decoder);
			}
		};
	}

	@Override
	public Decompressor create() {
		return new InflateDecoder();
	}

	@Override
	public StyleSheet createLayout() {
		return new StyleSheet() {
			@Override
			public ContentSource createSource() {
				return new UrlConnectionSource() {
					@Override
					public void connect(String url) throws IOException {
						super.connect(hostUrl(url));
					}
				};
			}
		};
	}

	/**
	 * Sounds are kept in the app's cache, one directory per dictionary sound site.
	 */
	@Override
	public RenderConfig createRenderer() {
		return new RenderConfig() {
			@Override
			public void registerDictionary(String base) {
				new File(getDirectoryPrefix(base)).mkdirs();
			}

			@Override
			public String getDirectoryPrefix(String base) {
				return new File(appContext.getCacheDir(), "audio").getPath()
						+ FileRecordCache.cacheName(base).replace(':', '.').replace('&', '.');
			}

			@Override
			public boolean exists(String path) {
				return new File(path).isFile();
			}
		};
	}

	@Override
	protected DataSink createPlayback() {
		return new WavFileSink();
	}

	// ---- the open dictionary ----

	/**
	 * The path of the open dictionary; null while its reader is still being opened, as its entry
	 * count is not known before.
	 */
	public String getPath() {
		return query != null && dictionary != null ? query.getPath() : null;
	}

	public String getCurrentPath() {
		return query != null ? query.toString() : null;
	}

	public String getTitle() {
		return getDictName();
	}

	public String getDictionaryName() {
		if (current != null)
			return current.getName();
		DictionaryInfo[] list = getDictionaries();
		return list.length > 0 ? list[0].getName() : null;
	}

	/**
	 * The publisher name of the open dictionary, which names its about picture.
	 */
	public String getStoragePath() {
		return dictionary != null ? dictionary.getLanguage() : null;
	}

	/**
	 * The language of the open dictionary's list entry.
	 */
	public String getServerUrl() {
		return current != null ? current.getDictName() : null;
	}

	public DictionaryIndex getDictionaryIndex() {
		return dictionary != null ? dictionary.getKeyIndex() : null;
	}

	public int getCacheVersion() {
		return getEntryCount();
	}

	public String getPathAt(int index) {
		return getWord(index);
	}

	public String getNameAt(int index) {
		return getWord(index);
	}

	public boolean isLoadedAt(int index) {
		return isCached(index);
	}

	public boolean isValidWord(String text) {
		return existsWord(text);
	}

	/**
	 * True when every page of the open dictionary is at hand.
	 */
	public boolean hasDatabase() {
		return isLoaded() && allCached();
	}

	public boolean isReady() {
		return isLoaded();
	}

	public boolean isLoading() {
		return hasSuggestions();
	}

	public int getState() {
		return getSuggestionCount();
	}

	public boolean isUpdating() {
		return reader != null && reader.isBusy();
	}

	/**
	 * True while the open (or else the first) dictionary is read from its server.
	 */
	public boolean isOnlineSearch() {
		if (reader != null)
			return reader instanceof DatabaseHelper;
		DictionaryInfo info = current;
		if (info == null && getDictionaries().length > 0)
			info = getDictionaries()[0];
		return info != null && !checkInstalled(info.getPath());
	}

	/**
	 * The dictionary's protected flag.
	 */
	public boolean isPremium() {
		return isIndexed();
	}

	public int getDefaultVersion() {
		return TRIAL_DAYS;
	}

	/** The product id of the open dictionary. */
	public int getIndexCount() {
		return dictionary != null ? dictionary.getHeaderFlags() : 0;
	}

	/** The site id of the open dictionary. */
	public int getMaxIndex() {
		return dictionary != null ? dictionary.getIndexFlags() : 0;
	}

	public PageLayout getPageLayout() {
		return null;
	}

	public HtmlNode getFullDictionary() throws InflateException {
		return dictionary.decodeHeadings(createDictionary(dictionary.getEncoding()));
	}

	public HtmlNode getDictionaryData() throws InflateException {
		return dictionary.decodeDefault(createDictionary(dictionary.getEncoding()));
	}

	// ---- product and ad configuration ----

	String config(int index) {
		String[] ids = appContext.getResources().getStringArray(R.array.core_product_ids);
		return index < ids.length && ids[index].length() > 0 ? ids[index] : null;
	}

	public String getPrimaryPath() {
		return config(0);
	}

	public String getSecondaryPath() {
		return config(1);
	}

	public String getTertiaryPath() {
		return config(2);
	}

	public String getQuaternaryPath() {
		return config(3);
	}

	public String getQuinaryPath() {
		return config(4);
	}

	public String getSenaryPath() {
		return config(5);
	}

	public String getSeptenaryPath() {
		return config(6);
	}

	public String getOctonaryPath() {
		return config(7);
	}

	public String getNonaryPath() {
		return config(8);
	}

	public String getDecenaryPath() {
		return config(9);
	}

	public String getUndecenaryPath() {
		return config(10);
	}

	/** The full-version product. */
	public String getDefaultPath() {
		return config(11);
	}

	/** The full-version product of the new engine. */
	public String getNewEnginePath() {
		return config(12);
	}

	// Ad units and update url: none configured

	public String getUpdateUrl() {
		return null;
	}

	public String getUserPath() {
		return null;
	}

	public String getVersionPath() {
		return null;
	}

	public String getFullPath() {
		return null;
	}

	public String getDataPath() {
		return null;
	}

	public String getIndexPath() {
		return null;
	}

	public String getTempPath() {
		return null;
	}

	public String getBackupPath() {
		return null;
	}

	public String getLanguageCode() {
		return null;
	}
}
