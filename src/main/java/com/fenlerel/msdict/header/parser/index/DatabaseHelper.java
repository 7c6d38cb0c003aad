package com.fenlerel.msdict.header.parser.index;

import android.os.Handler;
import android.os.Looper;

import com.fenlerel.msdict.header.parser.DataSource;
import com.fenlerel.msdict.header.parser.DictionaryChangedException;
import com.fenlerel.msdict.index.HttpRecordLoader;
import com.fenlerel.msdict.index.RecordCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The pages of an online dictionary: each record is fetched from the server once, on a worker
 * thread, and kept in a record cache. The end of a fetch is told on the main thread, to the
 * ReadCallback for load() and to the given handler for onLoad(). The cache is tagged with the
 * server's timestamp; a record served under another timestamp clears the cache and fails with
 * DictionaryChangedException. A cache that can not be written fails with StorageException.
 */
public class DatabaseHelper implements DataSource {

	/**
	 * The cache storage can not be written.
	 */
	public static class StorageException extends IOException {
		private static final long serialVersionUID = 1L;

		public StorageException(Throwable cause) {
			super(cause.getMessage(), cause);
		}
	}

	protected final HttpRecordLoader loader;
	protected final RecordCache cache;
	protected final ReadCallback callback;
	protected final Handler handler = new Handler(Looper.getMainLooper());
	protected final ExecutorService worker = Executors.newSingleThreadExecutor();
	protected final AtomicInteger pending = new AtomicInteger();
	private volatile boolean released;

	public DatabaseHelper(String url, RecordCache cache, ReadCallback callback) {
		this.loader = new HttpRecordLoader(url);
		this.cache = cache;
		this.callback = callback;
	}

	@Override
	public int read(int record, int recordOffset, byte[] buffer) throws IOException {
		return cache.read(record, recordOffset, buffer);
	}

	@Override
	public int recordSize(int record) {
		return cache.recordSize(record);
	}

	@Override
	public boolean isLoaded(int record) {
		return cache.isCached(record);
	}

	@Override
	public void load(int record) {
		onLoad(record, null);
	}

	@Override
	public boolean isBusy() {
		return pending.get() > 0;
	}

	@Override
	public void onLoad(final int record, final Runnable onLoadHandler) {
		if (cache.isCached(record)) {
			if (onLoadHandler != null)
				onLoadHandler.run();
			return;
		}
		pending.incrementAndGet();
		worker.execute(new Runnable() {
			@Override
			public void run() {
				Throwable error = null;
				try {
					fetch(record);
				} catch (Throwable t) {
					error = t;
				}
				final Throwable result = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						pending.decrementAndGet();
						// the reader of a released source is closed: nothing waits for the read
						if (released)
							return;
						if (onLoadHandler != null && result == null)
							onLoadHandler.run();
						else
							callback.onReadFinished(DatabaseHelper.this, result);
					}
				});
			}
		});
	}

	protected void fetch(int record) throws IOException {
		if (cache.isCached(record))
			return;
		if (cache.getRecordCount() < 0) {
			int count = loader.getRecordCount();
			try {
				cache.setRecordCount(count);
			} catch (IOException e) {
				throw new StorageException(e);
			}
		}

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		loader.loadRecord(record, data);

		String stamp = loader.getTimestamp();
		String tag = cache.getTag();
		if (tag != null && !tag.equals(stamp)) {
			cache.clear();
			throw new DictionaryChangedException("The served dictionary has changed");
		}
		try {
			if (tag == null)
				cache.setTag(stamp);
			cache.write(record, data.toByteArray());
		} catch (IOException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public void release() {
		released = true;
		worker.shutdown();
	}

	/**
	 * True once every record is in the cache.
	 */
	@Override
	public boolean isReady() {
		int count = cache.getRecordCount();
		return count >= 0 && cache.count() >= count;
	}
}
