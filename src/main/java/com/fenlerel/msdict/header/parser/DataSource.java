package com.fenlerel.msdict.header.parser;

import java.io.IOException;

/**
 * The pages (records) of a dictionary, local or fetched on demand.
 */
public interface DataSource
{
	/**
	 * Copies the record from recordOffset into buffer, as much as fits, and returns the count.
	 */
	int read(int record, int recordOffset, byte[] buffer) throws IOException;

	int recordSize(int record);

	/**
	 * Whether the record can be read now.
	 */
	boolean isLoaded(int record);

	/**
	 * Starts fetching the record; callers check isLoaded afterwards.
	 */
	void load(int record);

	/**
	 * Whether a fetch is in progress, so no other is to be started.
	 */
	boolean isBusy();

	/**
	 * Fetches the record and then runs onLoadHandler.
	 */
	void onLoad(int record, Runnable onLoadHandler);

	void release();

	/**
	 * Whether every record is available without fetching.
	 */
	boolean isReady();
}
