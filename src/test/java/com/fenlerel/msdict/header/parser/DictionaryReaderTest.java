/*
 * Builds a small dictionary once from a word list and checks what the reader gets from it. It
 * covers the header, headword lookup, homographs, alternative forms, article markup with styles,
 * the table of contents, the info page and a blob. The small page size spreads all of these over
 * many records. Tests in other classes reuse its helpers (file, open, utf8, CONTEXT, UTF8), so the
 * sample stays shared.
 */
package com.fenlerel.msdict.header.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlerel.MutableLong;
import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.msdict.index.RecordSourceAdapter;
import com.fenlerel.msdict.markup.EngineContext;
import com.fenlerel.msdict.markup.EngineDictionary;
import com.fenlerel.msdict.markup.TextParser;
import com.fenlerel.msdict.viewer.dictionary.OperationListener;

import dictserver.DictionaryBuilder;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * The engine's reads of a dictionary made by the builder. Sorted, the sample reads: 0 Ærø,
 * 1 apple, 2 Bank, 3 bank(1), 4 bank(2), 5 café, 6 cat, 7 zebra.
 */
public class DictionaryReaderTest {
	/**
	 * The built sample file. It is set on first use by file() and kept for the rest of the run.
	 */
	private static File file;
	/**
	 * Filled by sample(), so any test can compare blob bytes read back against it.
	 */
	static final byte[] BLOB = new byte[300];
	/**
	 * Gives each decode its own TextParser over the styles and decoder it is passed.
	 */
	static final EngineContext CONTEXT = (styles, decoder) -> new TextParser(styles, decoder);
	static final EngineDictionary UTF8 = new EngineDictionary("UTF-8");

	/** Small pages, so that entries, articles and the blob spread over several records. */
	public static File sample(File out) throws Exception {
		// The byte cast wraps i * 7 modulo 256, so the bytes vary across the 300 and a misplaced
		// chunk shows as a mismatch.
		for (int i = 0; i < BLOB.length; i++)
			BLOB[i] = (byte) (i * 7);
		// Each line holds a headword and its article, separated by a tab. Lines starting with #
		// are skipped, and @ lines add an alternative form, a section, an info page or a style.
		// The two "bank" lines become the homographs bank(1) and bank(2).
		DictionaryBuilder b = DictionaryBuilder.fromWordList(new java.io.StringReader(
				"bank\t<p>side of a river</p>\n"
				+ "Bank\t<p>a name</p>\n"
				+ "# a comment\n"
				+ "bank\t<p class=\"note\">money <a href=\"?article&amp;open&amp;txt=money\">store</a></p>\n"
				+ "café\t<p>coffee house</p>\n"
				+ "cat\t<p>a pet<br><img src=\"cat.png\"></p><table><tr><td>x</td></tr></table>\n"
				+ "zebra\t<ul><li>striped</li></ul>\n"
				+ "Ærø\t<div>an island</div>\n"
				+ "apple\t<p>a fruit</p>\n"
				+ "@alt\tcats\tcat\n"
				+ "@section\tPreface\t<p>How to use</p>\n"
				+ "@info\t<p>About <span>this</span></p>\n"
				+ "@style\tp.note\tfontIndex=2; timestamp=#ff0000\n"),
				"Test Dictionary", "UTF-8", "en");
		// The blob is named as the img src in the cat article.
		b.addBlob("cat.png", BLOB);
		// 64-byte pages make the 300-byte blob span several records, which readsBlobAcrossRecords
		// relies on.
		b.setPageSize(64).write(out);
		return out;
	}

	/** The sample, built once for all the tests that read it. */
	static synchronized File file() throws Exception {
		// The method is synchronized, so concurrent first calls build the file only once.
		if (file == null) {
			file = File.createTempFile("sample", ".pdb");
			file.deleteOnExit();
			sample(file);
		}
		return file;
	}

	static DictionaryReader open(DataSource source) throws Exception {
		// The reader gets a factory, so it can create a new InflateDecoder whenever it needs one.
		DictionaryReader reader = new DictionaryReader(() -> new InflateDecoder());
		reader.open(source);
		return reader;
	}

	static DictionaryReader open() throws Exception {
		return open(new RecordSourceAdapter(file()));
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Resolves the entry to its page and offset, then decodes the article stored there.
	 */
	static HtmlNode article(DictionaryReader reader, int index) throws Exception {
		MutableLong page = new MutableLong(), offset = new MutableLong();
		reader.seekEntry(index, page, offset);
		return reader.decodeBlock((int) page.value, (int) offset.value, UTF8, CONTEXT);
	}

	@Test
	public void opensAndReadsHeader() throws Exception {
		DictionaryReader reader = open();
		assertEquals("Test Dictionary", reader.getDescription());
		assertEquals("UTF-8", reader.getEncoding());
		assertEquals("en", reader.getVersion());
		assertEquals(8, reader.getEntryCount());
	}

	@Test
	public void findsExactAndNearestHeadword() throws Exception {
		DictionaryReader reader = open();
		MutableLong idx = new MutableLong();
		// An exact lookup of "bank" lands on bank(1) at 3, while "BANK" in a non-exact lookup
		// lands on "Bank" at 2.
		assertTrue(reader.matchInput(utf8("bank"), true, idx));
		assertEquals(3, idx.value);
		assertTrue(reader.matchInput(utf8("BANK"), false, idx));
		assertEquals(2, idx.value);
		// On a miss, idx is the entry the text would come before. "banner" sorts before "café"
		// (5), and "zz" sorts past the end, giving the entry count, 8.
		assertFalse(reader.matchInput(utf8("banner"), false, idx));
		assertEquals(5, idx.value);
		assertFalse(reader.matchInput(utf8("zz"), false, idx));
		assertEquals(8, idx.value);
		// Every headword's full text, homograph number included, must find its own index.
		for (int i = 0; i < reader.getEntryCount(); i++) {
			assertTrue(reader.matchInput(utf8(reader.readText(i)), true, idx));
			assertEquals(i, idx.value);
		}
	}

	@Test
	public void listsHomographsAndFollowsAlternativeForm() throws Exception {
		DictionaryReader reader = open();
		long[] counts = new long[2];
		MutableLong entry = new MutableLong(-1);
		// The listener records the last onBytes arguments, here 3 variants and 0.
		HtmlNode list = reader.readVariants(utf8("bank"), true, UTF8, CONTEXT, listener(counts), entry);
		assertArrayEquals(new long[] {3, 0}, counts);
		assertEquals("<body><li><a>Bank</a></li><li><a>bank</a></li><li><a>bank</a></li></body>", list.toString());
		// Attribute 1 of the last link is "?idx=4", which points at bank(2).
		assertEquals("?idx=4", list.getLastChild().getFirstChild().getAttribute(1));

		// "cats" is an alternative form of "cat": the reader follows it to entry 6 and returns
		// that article, not a list.
		HtmlNode cat = reader.readVariants(utf8("cats"), true, UTF8, CONTEXT, listener(counts), entry);
		assertArrayEquals(new long[] {0, 1}, counts);
		assertEquals(6, entry.value);
		assertEquals(article(reader, 6).toString(), cat.toString());
	}

	@Test
	public void readsHeadwordsLocationsAndAlternativeForms() throws Exception {
		DictionaryReader reader = open();
		// readString drops the homograph number, while readText keeps it.
		assertEquals("cat", reader.readString(6));
		assertEquals("bank", reader.readString(3));
		assertEquals("bank(1)", reader.readText(3));
		MutableLong page = new MutableLong(), offset = new MutableLong();
		MutableLong rootPage = new MutableLong(), rootOffset = new MutableLong();
		reader.seekEntry(6, page, offset);
		// seekEntry and readRange must give the same location for the same entry.
		reader.readRange(6, rootPage, rootOffset);
		assertEquals(page.value, rootPage.value);
		assertEquals(offset.value, rootOffset.value);
		MutableLong start = new MutableLong(), count = new MutableLong();
		// The single variant found for "cats" maps, through getEntryOffset, to entry 6.
		reader.readVariantRange(utf8("cats"), start, count);
		assertEquals(1, count.value);
		assertEquals(6, reader.getEntryOffset((int) start.value));
	}

	@Test
	public void decodesArticleWithTagsAttributesAndStyles() throws Exception {
		DictionaryReader reader = open();
		// toString omits attributes and writes closing tags even for br and img.
		assertEquals("<body><p>a pet<br></br><img></img></p><table><tr><td>x</td></tr></table></body>",
				article(reader, 6).toString());
		assertEquals("cat.png", article(reader, 6).getFirstChild().getLastChild().getAttribute(4));
		HtmlNode p = article(reader, 4).getFirstChild();
		assertEquals("<p>money <a>store</a></p>", p.toString());
		// The &amp; entities are decoded in the attribute value.
		assertEquals("?article&open&txt=money", p.getLastChild().getAttribute(1));
		// These style values come from the @style line for p.note.
		assertEquals(2, p.getStyle().fontIndex);
		assertEquals(0xff0000, p.getStyle().timestamp);
	}

	@Test
	public void readsTableOfContentsAndInfoPage() throws Exception {
		DictionaryReader reader = open();
		// The headings page shows the dictionary description.
		assertEquals("<body>Test Dictionary</body>", reader.decodeHeadings(UTF8).toString());
		MutableLong start = new MutableLong(), end = new MutableLong();
		assertTrue(reader.matchRange(start, end));
		HtmlNode toc = reader.decodeBlock((int) start.value, (int) end.value, UTF8, CONTEXT);
		HtmlNode link = toc.getFirstChild().getFirstChild().getFirstChild();
		assertEquals("<a>Preface</a>", link.toString());
		String[] at = link.getAttribute(1).substring("rec://".length()).split("/");
		assertEquals("<body><p>How to use</p></body>", reader.decodeBlock(Integer.parseInt(at[0]),
				Integer.parseInt(at[1]), UTF8, CONTEXT).toString());
		// decodeDefault returns the @info page.
		assertEquals("<body><p>About <span>this</span></p></body>", reader.decodeDefault(UTF8).toString());
	}

	@Test
	public void readsBlobAcrossRecords() throws Exception {
		// Entry 0 of the iterator is the blob, and its length2 is 0 here.
		DictionaryReader.EntryStream stream = open().getEntryIterator(0);
		assertEquals(0, stream.length2());
		byte[] all = new byte[BLOB.length], part = new byte[100];
		// The loop reads 100-byte parts until read returns 0 or less. All 300 bytes must arrive in
		// order across the 64-byte records.
		for (int at = 0, n; (n = stream.read(part, part.length)) > 0; at += n)
			System.arraycopy(part, 0, all, at, n);
		assertArrayEquals(BLOB, all);
	}

	/**
	 * Only onBytes is recorded, into counts[0] and counts[1]. The other callbacks do nothing.
	 */
	static OperationListener listener(long[] counts) {
		return new OperationListener() {
			public void onStart2() {}
			public void onResume2() {}
			public void onPause2() {}
			public void onCancel() {}
			public void onFinish() {}
			public void onCount(int position) {}
			public void onBytes(long position, long total) {
				counts[0] = position;
				counts[1] = total;
			}
			public void onItem(String url) {}
			public void onUrlChanged(String word) {}
			public void onResult(String word, HtmlNode root, String url) {}
			public void onStream(String url, int length, InputStream stream) {}
		};
	}
}
