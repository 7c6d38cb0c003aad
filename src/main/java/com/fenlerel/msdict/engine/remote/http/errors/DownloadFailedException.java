package com.fenlerel.msdict.engine.remote.http.errors;

import java.io.IOException;

/**
 * A download that failed because the network could not be reached.
 */
public class DownloadFailedException extends IOException {

	private static final long serialVersionUID = 1L;

	public DownloadFailedException(String message) {
		super(message);
	}
}
