/*
 * Keeps, in section order, up to count children of the section that carry a value, and the
 * cursor's current position picks one of them as the card.
 */
package com.fenlerel.msdict.viewer.cursor;

import com.fenlerel.msdict.header.parser.TreeNode;

import java.util.ArrayList;

/**
 * Cards from a bookmarks folder: each bookmark's label is the question, its location the article.
 */
public class EntryCard extends Cursor2 {

	private ArrayList<TreeNode> entries;

	public EntryCard(int count, boolean shuffled, TreeNode section) {
		super(count, shuffled);
		entries = new ArrayList<TreeNode>(count);
		// A child with a null value is skipped, so a folder of five children, two of them without
		// a value, gives at most three cards.
		for (int i = 0; i < section.childCount() && entries.size() < count; i++) {
			TreeNode child = section.getChild(i);
			if (child.getValue() != null)
				entries.add(child);
		}
	}

	@Override
	public String getQuestion() {
		return entries.get(bitmask.current()).getLabel();
	}

	@Override
	public String buildKey() {
		return entries.get(bitmask.current()).getValue();
	}

	@Override
	public String getFallbackKey() {
		return entries.get(bitmask.current()).getLabel();
	}
}
