package com.fenlerel.msdict.header.parser.index;

import com.fenlerel.msdict.header.parser.DataSource;

/**
 * Told when a record fetch that a DataSource started ends; error is null on success.
 */
public interface ReadCallback
{
	void onReadFinished(DataSource source, Throwable error);
}
