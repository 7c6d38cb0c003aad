package com.fenlerel.msdict.viewer.cursor;

import com.fenlerel.msdict.viewer.RecentHistory;

/**
 * Cards from the recent words: each word is the question, its location the article.
 */
public class VocabularyCard extends Cursor2 {

	private RecentHistory history;

	public VocabularyCard(int size, boolean shuffled, RecentHistory history) {
		super(size, shuffled);
		this.history = history;
	}

	@Override
	public String getQuestion() {
		return history.get(bitmask.current()).getDisplayText();
	}

	@Override
	public String buildKey() {
		return history.get(bitmask.current()).getUri();
	}

	@Override
	public String getFallbackKey() {
		return history.get(bitmask.current()).getDisplayText();
	}
}
