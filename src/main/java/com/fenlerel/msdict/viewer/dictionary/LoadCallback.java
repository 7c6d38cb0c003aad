package com.fenlerel.msdict.viewer.dictionary;

import android.content.Context;

/**
 * A task that loads a dictionary and tells its completion and errors.
 */
public abstract class LoadCallback extends ErrorHandler {

	public LoadCallback(String key) {
		super(key);
	}

	public abstract void onComplete();

	/**
	 * Handles the error as every task does.
	 */
	public void onError(Throwable error) {
		super.handleError2(error);
	}

	protected abstract Context getContext();

	@Override
	public void onStart2() {
		onComplete();
	}

	@Override
	public void handleError2(Throwable error) {
		onError(error);
	}

	@Override
	protected Context getContext2() {
		return getContext();
	}
}
