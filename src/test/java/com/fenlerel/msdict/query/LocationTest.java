/*
 * Parses query strings into Locations and writes one back with LocationWriter. It also splits a
 * URI and resolves a relative query against it.
 */
package com.fenlerel.msdict.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LocationTest {

	@Test
	public void parsesAndWritesQueries() {
		// Percent-escapes are decoded as UTF-8, so "caf%C3%A9%20noir" becomes "café noir".
		Location l = Location.parse("variants&lang=en&txt=caf%C3%A9%20noir");
		assertEquals(0, l.getType());
		assertEquals(2, l.getMethod());
		assertEquals("en", l.getLanguage());
		assertEquals(1, l.getKind());
		assertEquals("café noir", l.getText());
		assertEquals(2, Location.parse("data&open&idx=12").getType());
		assertEquals(12, Location.parse("data&open&idx=12").getIndex());
		// An extra token between the method and the parameters makes parse return null.
		assertNull(Location.parse("article&open&x&idx=1"));

		LocationWriter w = new LocationWriter();
		w.setType((byte) 4);
		w.setMethod((byte) 1);
		w.language = "en";
		w.setText("café noir");
		// Type 4 is written as "hidden" and method 1 as "open". The text is percent-encoded as
		// UTF-8, and it parses back unchanged.
		assertEquals("hidden&open&lang=en&txt=caf%C3%A9%20noir", w.toString());
		Location back = Location.parse(w.toString());
		assertEquals("en", back.getLanguage());
		assertEquals("café noir", back.getText());

		Uri2 u = Uri2.parse("file:/sdcard/test.pdb?article&open&idx=3#top");
		assertEquals("file", u.getScheme());
		assertEquals("/sdcard/test.pdb", u.getPath());
		assertEquals("article&open&idx=3", u.getQuery());
		assertEquals("top", u.getFragment());
		// Resolving "?data&open&idx=0" keeps the scheme and path, replaces the query and drops the
		// fragment.
		assertEquals("file:/sdcard/test.pdb?data&open&idx=0", Uri2.parse(u, "?data&open&idx=0").toString());
	}
}
