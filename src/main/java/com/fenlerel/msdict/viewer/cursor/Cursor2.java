package com.fenlerel.msdict.viewer.cursor;

/**
 * A flashcard session: walks a BitmaskCursor over the cards and gives each card's question and the
 * key of the article that answers it.
 */
public abstract class Cursor2 {

	protected BitmaskCursor bitmask;

	public Cursor2(int size, boolean shuffled) {
		bitmask = new BitmaskCursor(size, shuffled);
	}

	public BitmaskCursor getCursor() {
		return bitmask;
	}

	public boolean hasNext() {
		return bitmask.hasNext();
	}

	public boolean hasPrevious() {
		return bitmask.hasPrevious();
	}

	public void moveToNext() {
		bitmask.next();
	}

	public void moveToPrevious() {
		bitmask.previous();
	}

	/**
	 * The key of the current card's article, or the fallback key when the card has none.
	 */
	public String getWord() {
		String key = buildKey();
		return key != null ? key : getFallbackKey();
	}

	/**
	 * The current card's question; null lets the article title stand as the question.
	 */
	public String getQuestion() {
		return null;
	}

	public abstract String buildKey();

	public abstract String getFallbackKey();
}
