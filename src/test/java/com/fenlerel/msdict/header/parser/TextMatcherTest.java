/*
 * Checks TextMatcher's matching. It covers wildcards, abbreviations with a letter missing, and
 * matches at a word start, with parentheses ignored. It also covers matching through a
 * dictionary's key index, which ignores case and accents; an empty index still matches a prefix.
 */
package com.fenlerel.msdict.header.parser;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlerel.MutableLong;

import org.junit.Test;

public class TextMatcherTest {

	@Test
	public void matchesWildcardsAbbreviationsAndWords() throws Exception {
		// "?" stands for one character and "*" for any run, and case is ignored.
		assertTrue(TextMatcher.matchesWildcard("Bank", "b?n*"));
		assertTrue(TextMatcher.matchesWildcard("river bank", "*BANK"));
		assertFalse(TextMatcher.matchesWildcard("bank", "c*"));
		assertTrue(TextMatcher.matchesAbbreviation("dictionary", "dictonary"));
		assertFalse(TextMatcher.matchesAbbreviation("dictionary", "diction"));
		assertTrue(TextMatcher.matches("river bank", "ban"));
		// "ban" matches at the start of a word only, so "urban" fails.
		assertFalse(TextMatcher.matches("urban", "ban"));
		assertTrue(TextMatcher.matches("a(n) apple", "a apple"));

		DictionaryReader reader = DictionaryReaderTest.open();
		reader.matchInput(DictionaryReaderTest.utf8("a"), false, new MutableLong());
		assertTrue(TextMatcher.matchesByIndex("Café au lait", "CAFE", reader.getKeyIndex(), "UTF-8"));
		assertFalse(TextMatcher.matchesByIndex("Café au lait", "tea", reader.getKeyIndex(), "UTF-8"));
		assertTrue(TextMatcher.matchesByIndex("cat", "ca", new DictionaryIndex(), "UTF-8"));
	}
}
