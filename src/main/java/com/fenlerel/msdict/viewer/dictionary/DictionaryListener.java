package com.fenlerel.msdict.viewer.dictionary;

/**
 * Told when the dictionaries have changed.
 */
public interface DictionaryListener {
	public void onDictionariesChanged();
}
