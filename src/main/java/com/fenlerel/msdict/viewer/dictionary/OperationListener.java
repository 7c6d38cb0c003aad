package com.fenlerel.msdict.viewer.dictionary;

import com.fenlerel.drawing.HtmlNode;

import java.io.InputStream;

/**
 * Receives the events of one engine operation (a navigate call).
 */
public interface OperationListener {

	/** The operation is complete. */
	public void onStart2();

	/** Data is being fetched; the operation goes on when it arrives. */
	public void onResume2();

	/** The data fetch has ended. */
	public void onPause2();

	/** The word list of the dictionary has changed. */
	public void onCancel();

	/** Data that a word or label read missed has arrived; read them again. */
	public void onFinish();

	/** The position of the current word in the word list. */
	public void onCount(int position);

	/** Progress: a count and a total, or the primary and alternative match counts. */
	public void onBytes(long position, long total);

	/** Nothing was found for the url. */
	public void onItem(String url);

	/** The word of the result. */
	public void onUrlChanged(String word);

	public void onResult(String word, HtmlNode root, String url);

	/** A data blob. */
	public void onStream(String url, int length, InputStream stream);
}
