package com.fenlerel.msdict.header.parser;

import com.fenlerel.debug.Assert;
import com.fenlerel.MutableLong;
import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.msdict.viewer.dictionary.MSDEngineBase;

/**
 * An analyzer for hierarchically inflated records
 */

public class RecordTree {

	/* constructor: empty tree
	 */
	public RecordTree() {
	}

	/*
	 * constructor: extract hierarchy from a root element
	 */
	public RecordTree(HtmlNode rootElement) {
		setRoot(rootElement);
	}

	/*
	 * constructor: extract sub-hierarchy from previous tree
	 */
	private RecordTree(HtmlNode root, HtmlNode packedNode) {
		// A sub-tree keeps the document root. findValue and findRecord therefore still search the
		// whole document, while the index-based methods use this record's children.
		firstNode = root;
		rootNode = packedNode;
	}

	// map the records listed in an HMTL document on the actual file offset and record length.
	// Returns true if recognized and false otherwise
	protected static boolean parseRecUrl(HtmlNode packedRecord, MutableLong offset, MutableLong length) {
		Assert.check(packedRecord != null);
		Assert.check(packedRecord.getType() == 9);
		HtmlNode innerRef = packedRecord.getFirstChild();
		Assert.check(innerRef != null);
		Assert.check(innerRef.getType() == 1 || innerRef.getType() == 7);
		Assert.check(innerRef.getNextSibling() == null || innerRef.getNextSibling().getType() == 8);

		// examine the inner ref
		if (innerRef.getType() != 7)
			return false;
		String refText = innerRef.getAttribute(1);
		if (refText == null)
			return false;

		// check and skip header
		Assert.check(refText.startsWith("rec://"));
		int pos = 6;

		// parse offset and length
		offset.value = 0;
		for (; refText.charAt(pos) >= '0' && refText.charAt(pos) <= '9'; pos++) {
			offset.value *= 10;
			offset.value += refText.charAt(pos) - '0';
		}

		pos++;
		length.value = 0;
		for (; pos < refText.length() && refText.charAt(pos) >= '0' && refText.charAt(pos) <= '9'; pos++) {
			length.value *= 10;
			length.value += refText.charAt(pos) - '0';
		}

		return true;
	}

	// extract plain text from an HMTL-tree packed record
	protected static String readText(HtmlNode packedRecord) {
		Assert.check(packedRecord != null);
		Assert.check(packedRecord.getType() == 9);
		HtmlNode valueRef = packedRecord.getFirstChild();
		Assert.check(valueRef != null);
		Assert.check(valueRef.getNextSibling() == null || valueRef.getNextSibling().getType() == 8);

		// extract first child of optional hyperref
		if (valueRef.getType() == 7) {
			// The type-7 wrapper must hold exactly one child, and that child supplies the text.
			valueRef = valueRef.getFirstChild();
			Assert.check(valueRef != null && valueRef.getNextSibling() == null);
		}
		Assert.check(valueRef.getType() == 1);

		// return text
		return MSDEngineBase.extractText(valueRef);
	}

	// extract uninverted key text from an HTML-tree packed record
	protected static String readKeyText(HtmlNode packedRecord) {
		// get start element
		Assert.check(packedRecord != null);
		Assert.check(packedRecord.getType() == 9);
		HtmlNode valueRef = packedRecord.getFirstChild();
		Assert.check(valueRef != null);
		Assert.check(valueRef.getNextSibling() == null || valueRef.getNextSibling().getType() == 8);

		// skip optional hyperlink
		if (valueRef.getType() == 7) {
			// Attribute 2, when present, is returned as the key instead of the child text.
			if (valueRef.getAttribute(2) != null)
				return valueRef.getAttribute(2);
			valueRef = valueRef.getFirstChild();
		}
		Assert.check(valueRef != null);
		Assert.check(valueRef.getType() == 1);

		// extract text from subtree
		return MSDEngineBase.extractText(valueRef);
	}

	// returns the number of children
	public int entryCount() {
		if (rootNode == null)
			return 0;

		// test
		Assert.check(rootNode.getType() == 0 || rootNode.getType() == 9);

		// count the records in the trailing segment
		int count = 0;
		HtmlNode packedLleoj = rootNode.getLastChild();
		Assert.check(packedLleoj != null);
		// Records are counted only under a trailing type-8 node; otherwise the count is 0.
		if (packedLleoj.getType() == 8)
			for (HtmlNode packedRecord = packedLleoj.getFirstChild(); packedRecord != null; packedRecord = packedRecord.getNextSibling()) {
				Assert.check(packedRecord.getType() == 9);
				count++;
			}

		// return
		return count;
	}

	// returns the plain text of the value at a given index
	public String getValueAt(int index) {
		// extract the statement list
		HtmlNode absoluteNode = nodeAt(index);
		return readText(absoluteNode);
	}

	// look up the given key in the children and return the corresponding reference or null if not found
	public String findValue(String key) {
		// safeguard
		if (key == null)
			return null;

		HtmlNode node = firstNode;
		while (node != null) {
			if (node.getType() == 9) {
				String keyText = readKeyText(node);
				if (keyText != null && keyText.compareTo(key) == 0)
					return readText(node);
			}
			// getNextNode walks the whole document from firstNode. The first exact, case-sensitive
			// key match wins.
			node = node.getNextNode();
		}

		// nope
		return null;
	}
	
	// set the document root again
	public void setRoot(HtmlNode rootElement) {
		// Cleared first so that a null root leaves an empty tree.
		firstNode = null;
		rootNode = null;

		// there MUST be children, the algorithm relies on the fact of there being a trailing marker
		if (rootElement != null) {
			Assert.check(rootElement.getType() == 0 && rootElement.getLastChild() != null);
			Assert.check(rootElement.getLastChild() == rootElement.getFirstChild());
			Assert.check(rootElement.getLastChild().getType() == 8);
			firstNode = rootNode = rootElement;
		}
	}

	// find the first record which matches "key" and pass back its offset and length in the data file
	public boolean findRecord(String key, MutableLong offset, MutableLong length) {
		// safeguard
		if (key == null)
			return false;

		// fetch the record to display, check for content type
		HtmlNode node = firstNode;
		while (node != null) {
			if (node.getType() == 9) {
				String keyText = readKeyText(node);
				if (keyText != null && keyText.compareTo(key) == 0) {
					// map the record to its ref
					return parseRecUrl(node, offset, length);
				}
			}
			// The first key match decides the result, even when its reference is not recognized
			// and false is returned.
			node = node.getNextNode();
		}

		// nope
		return false;
	}

	// returns the key text at a given index
	public String getKeyAt(int index) {
		// extract the statement list
		HtmlNode absoluteNode = nodeAt(index);
		return readKeyText(absoluteNode);
	}

	// create a sub-tree recognizer from this one
	public RecordTree subTree(int index) {
		Assert.check(hasChildren(index));

		// extract the target subtree and return
		HtmlNode absoluteNode = nodeAt(index);
		RecordTree trecog = new RecordTree(firstNode, absoluteNode);

		// return
		return trecog;
	}

	// returns whether there are children at a given index
	public boolean hasChildren(int index) {
		// extract the statement list
		HtmlNode absoluteNode = nodeAt(index);
		// A record has children only when its last child is type 8.
		return absoluteNode.getLastChild().getType() == 8;
	}

	// extract the root of the record i
	protected HtmlNode nodeAt(int index) {
		Assert.check(index < entryCount());
		// extract the statement list
		Assert.check(rootNode.getType() == 0 || rootNode.getType() == 9);
		HtmlNode absoluteNode = rootNode.getLastChild().getFirstChild();
		// Steps over index siblings; the upper bound rests on the entryCount assertion.
		for (; index > 0; index--)
			absoluteNode = absoluteNode.getNextSibling();
		return absoluteNode;
	}

	// document root
	HtmlNode firstNode;

	// i-th child of this is to be looked at
	HtmlNode rootNode;
}
