package com.fenlerel.msdict.viewer.dictionary;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.msdict.header.InflateException;
import com.fenlerel.msdict.header.parser.CorruptDataException;
import com.fenlerel.msdict.viewer.Bookmarks;
import com.fenlerel.msdict.viewer.ErrorDialogs;
import com.fenlerel.msdict.viewer.MainActivity;

import java.io.InputStream;

/**
 * An ErrorHandler is responsible for handling exceptions related to a query,
 * most likely caused by a corrupted cache
 * 
 */
public abstract class ErrorHandler implements OperationListener {

	/**
	 * Number of reloads left. Only errors that don't look like cache corruption use it up, so one
	 * reload is tried and the next such error is shown to the user.
	 */
	private int retryCount = 1;

	protected ErrorHandler parent;

	protected final String key;

	public ErrorHandler(String key) {
		this.key = key;
	}

	private void showCacheIndexDialog(){
		if(this.getContext2()!=null) {
			Intent intent = new Intent(getContext2(), MainActivity.class);
			intent.setAction("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG");
			getContext2().startActivity(intent);
		}else{
			Log.w("Operation", "showCacheIndexDialog().getContext() was null");
		}
	}

	/**
	 * Handle an error: clears the cache when it looks corrupted, otherwise
	 * retries once and then shows the error
	 * 
	 * @param e
	 *            The error to handle
	 */

	public void handleError2(Throwable e){
		// Corruption is recognised by exception type or by these exact RuntimeException messages.
		// This branch never touches retryCount.
		if (e instanceof CorruptDataException
				|| e instanceof InflateException
				|| (e instanceof RuntimeException && ("misplaced data".equals(e.getMessage()) || "Unexpected".equals(e.getMessage())))) {
			// likely cause: corrupted cache
			try {
				// A failed clear is only logged, so the cache version mark, the bookmark reset and
				// the dialog still follow.
				DictionaryManager.clearCache(getContext2());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			DictionaryManager.markCacheVersion(getContext2());

			// reset bookmarks
			if (getContext2()!=null) {
				Bookmarks.resetBookmarks(getContext2());
			}

			showCacheIndexDialog();

			return;
		} else if (retryCount > 0) {
			// Without a context nothing is reloaded and the retry is not used up.
			if(this.getContext2()!=null) {
				--retryCount;
				// The retry runs as this task again after the failed run ends, so an error that
				// comes later (a sound's) still reaches it.
				DictionaryManager dm = DictionaryManager.getInstance(getContext2());
				dm.resetCore();
				dm.dequeueTask(this);
				dm.enqueueTask(this);
			}else{
                Log.w("Operation", "handleError().getContext() was null");
            }
		} else {
			e.printStackTrace();
			ErrorDialogs.showException(getContext2(), e);
		}
	}

	protected abstract Context getContext2();

	@Override
	public void onItem(String item) {
	}

	@Override
	public void onStream(String name, int size, InputStream is) {
	}

	@Override
	public void onResult(String url, HtmlNode root1, String xml) {}

	@Override
	public void onUrlChanged(String url) {}

	@Override
	public void onCount(int count) {}

	@Override
	public void onStart2() {
	}

	@Override
	public void onPause2() {
	}

	@Override
	public void onResume2() {
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onBytes(long downloaded, long total) {
	}

	@Override
	public void onFinish() {
	}

	public String getKey() {
		return key;
	}

}
