/*
 * Turns markup into the HtmlNode the engine produces: DictionaryBuilder writes a one-entry
 * dictionary with the given styles to a temporary file, and DictionaryReader opens it, seeks entry
 * 0 and decodes that block through TextParser.
 */
package com.fenlerel.drawing;

import com.fenlerel.MutableLong;
import com.fenlerel.msdict.header.parser.DictionaryReader;
import com.fenlerel.msdict.header.parser.InflateDecoder;
import com.fenlerel.msdict.index.RecordSourceAdapter;
import com.fenlerel.msdict.markup.EngineDictionary;
import com.fenlerel.msdict.markup.TextParser;

import dictserver.DictionaryBuilder;

import java.io.File;

/**
 * Test helper: an article as the engine decodes it from a dictionary made by the builder.
 */
public class ArticleSample {

	// styles: name, spec, name, spec...
	public static HtmlNode decode(String markup, String... styles) throws Exception {
		DictionaryBuilder builder = new DictionaryBuilder("Render", "UTF-8", "en").addEntry("word", markup);
		// Styles come as name/spec pairs, so their count must be even.
		for (int i = 0; i < styles.length; i += 2)
			builder.addStyle(styles[i], styles[i + 1]);
		File file = File.createTempFile("render", ".pdb");
		// Removed when the JVM exits.
		file.deleteOnExit();
		builder.write(file);

		DictionaryReader reader = new DictionaryReader(() -> new InflateDecoder());
		reader.open(new RecordSourceAdapter(file));
		MutableLong page = new MutableLong(), offset = new MutableLong();
		// Fills page and offset through the MutableLong holders; decodeBlock takes them as ints.
		reader.seekEntry(0, page, offset);
		return reader.decodeBlock((int) page.value, (int) offset.value, new EngineDictionary("UTF-8"),
				(names, sink) -> new TextParser(names, sink));
	}
}
