/*
 * Checks the collation of the sample dictionary's key index. The order is letters first, then
 * case, then homograph number. Accents and ligatures expand to plain letters. With a bare table,
 * the first level alone decides. The last test also checks the stored headword order against the
 * sorted list.
 */
package com.fenlerel.msdict.header.parser;

import static com.fenlerel.msdict.header.parser.DictionaryReaderTest.utf8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenlerel.MutableLong;

import org.junit.Test;

/** Collation rules of the sample's sort table that lookups rest on. */
public class DictionaryIndexTest {

	/**
	 * The signum turns any comparison result into -1, 0 or 1, so the asserts can use fixed values.
	 * The last argument true makes homograph numbers count, as the asserts for "bank(1)" and
	 * "bank(2)" show.
	 */
	static int compare(DictionaryIndex index, String a, String b, boolean allLevels) {
		return Integer.signum(index.compareKeysFull(utf8(a), utf8(b), allLevels, true));
	}

	@Test
	public void ordersByLettersThenCaseThenHomographNumber() throws Exception {
		DictionaryReader reader = DictionaryReaderTest.open();
		reader.matchInput(utf8("a"), false, new MutableLong());
		DictionaryIndex index = reader.getKeyIndex();
		assertEquals(-1, compare(index, "cat", "catalog", true));
		// At the first level case is ignored, so "Bank" sorts after "apple" ("b" after "a"). Only
		// with all levels does uppercase come first.
		assertEquals(1, compare(index, "Bank", "apple", false));
		assertEquals(0, compare(index, "Bank", "bank", false));
		assertEquals(-1, compare(index, "Bank", "bank", true));
		assertEquals(-1, compare(index, "bank(1)", "bank(2)", true));
		// A headword without a number equals its first homograph, even with all levels.
		assertEquals(0, compare(index, "bank", "bank(1)", true));
		assertEquals(0, index.compareKeysFull(utf8("bank(1)"), utf8("bank(2)"), true, false));
		String[] sorted = {"Ærø", "apple", "Bank", "bank(1)", "bank(2)", "café", "cat", "zebra"};
		for (int i = 0; i < sorted.length; i++)
			assertEquals(sorted[i], reader.readText(i));
	}

	@Test
	public void comparesFirstLevelWhenTablesGiveNoCandidateCount() throws Exception {
		DictionaryIndex plain = new DictionaryIndex(new byte[] {0x60, 0x02, 0x62, 0x00}); // one empty level
		assertEquals(-1, compare(plain, "a", "b", false));
		// With this table, "a" sorts after "B", as raw UTF-8 byte values would.
		assertEquals(1, compare(plain, "a", "B", false));
	}

	@Test
	public void expandsAccentsAndLigatures() throws Exception {
		DictionaryReader reader = DictionaryReaderTest.open();
		MutableLong idx = new MutableLong();
		assertTrue(reader.matchInput(utf8("CAFE"), false, idx));
		// Index 5 is "café": case and accent are ignored when matching input.
		assertEquals(5, idx.value);
		DictionaryIndex index = reader.getKeyIndex();
		assertEquals(0, compare(index, "Ærø", "aero", false));
		assertEquals(0, compare(index, "straße", "STRASSE", false));
		// With all levels the accent separates "café" from "cafe" and puts it after.
		assertEquals(1, compare(index, "café", "cafe", true));
	}
}
