/*
 * Flattens a title tree into a list by a depth-first, pre-order walk that keeps the label of each
 * node whose countNamed is positive. findNode maps a list position back to its node by the same
 * walk order. The constructor also records whether the recent history has any entries.
 */
package com.fenlerel.msdict.viewer.cursor;

import com.fenlerel.msdict.header.parser.TreeNode;
import com.fenlerel.msdict.viewer.RecentHistory;

import java.util.ArrayList;

public class TitleIndex {

	/**
	 * This is where the titles are store
	 */
	private ArrayList<String> titles;
	private boolean hasResults;

	public TitleIndex(TreeNode titleTree, RecentHistory recent) {
		if (titleTree != null) {
			int count = countTitles(titleTree);
			if (count > 0) {
				titles = new ArrayList<String>(count);
				collectTitles(titleTree);
			}
		}
		if (recent != null)
			hasResults = recent.size() > 0;
	}

	/**
	 * Counts the nodes with named entries in this subtree, in the same order collectTitles visits
	 * them, so the count is the exact list capacity.
	 */
	private int countTitles(TreeNode titleTree) {
		int count = (titleTree.countNamed() > 0 ? 1 : 0);
		for (int i = 0; i < titleTree.childCount(); i++) {
			TreeNode child = (TreeNode) titleTree.childWithoutValue(i);
			if (child != null)
				count += countTitles(child);
		}
		return count;
	}

	private void collectTitles(TreeNode titleTree) {
		if (titleTree.countNamed() > 0)
			titles.add(titleTree.getLabel());
		for (int i = 0; i < titleTree.childCount(); i++) {
			TreeNode child = (TreeNode) titleTree.childWithoutValue(i);
			if (child != null)
				collectTitles(child);
		}
	}

	public int getTitleCount() {
		return titles != null ? titles.size() : 0;
	}

	public TreeNode findNode(int position, TreeNode node) {
		if (position < 0)
			return null;
		if (node.countNamed() > 0) {
			if (position == 0) {
				return node;
			}
			position--;
		}
		// trakame prez nodovete ot tova nivo nadoluu
		for (int i = 0; i < node.childCount(); i++) {
			TreeNode child = (TreeNode) node.childWithoutValue(i);
			if (child != null) {
				TreeNode result = findNode(position, child);
				if (result != null)
					return result;
				// Skip the titles held in the child's subtree so that position is counted from the
				// next sibling; for example, 3 with a child holding 2 titles becomes 1.
				position -= countTitles(child);
			}
		}
		// ne sme namerili titluvaniq ili custvani zapisi
		return null;
	}

	public boolean hasResults() {
		return this.hasResults;
	}

}
