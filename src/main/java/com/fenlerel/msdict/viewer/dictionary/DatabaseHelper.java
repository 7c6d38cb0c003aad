package com.fenlerel.msdict.viewer.dictionary;

/**
 * A task that opens a url and then runs a callback.
 */
public abstract class DatabaseHelper extends ErrorHandler {

	protected final Runnable done;

	public DatabaseHelper(String url, Runnable done) {
		super(url);
		this.done = done;
	}

	@Override
	public void onStart2() {
		if (done != null)
			done.run();
	}
}
