/*
 * Stand-in for the dictionary server's publishing side, which is outside code that can't be had.
 * It writes a dictionary file in the layout the project's readers read (msdict.index.IndexFile,
 * msdict.header.parser.DictionaryReader and the classes it drives). Tests, the app start and a
 * person trying the app all build their dictionaries with it.
 *
 * Use:
 *   DictionaryBuilder.fromWordList(new File("words.txt"), "Title", "UTF-8", "en").write(out);
 *   new DictionaryBuilder("Title", "Cp1252", "en").addEntry("cat", "<p>a pet</p>").write(out);
 * or from a shell: java dictserver.DictionaryBuilder words.txt out.pdb "Title" UTF-8 en
 *
 * Word list (read as UTF-8): one entry a line, "headword TAB article markup". Blank lines and
 * lines starting with '#' are skipped. Lines starting with '@' add the other parts:
 *   @alt TAB form TAB headword      alternative form that leads to the headword's entry
 *   @section TAB title TAB markup   front-matter article, listed in the table of contents
 *                                  (the article at 0x10/0x11); a title path "Grammar/Verbs"
 *                                  lists Verbs under a Grammar node
 *   @info TAB markup                info page (without one, a paragraph of the title)
 *   @style TAB name TAB spec        named style (see addStyle)
 *   @blob TAB name TAB file         embedded binary data, the file relative to the word list
 *   @publisher TAB name             publisher name
 * A headword standing more than once is a homograph: each copy is kept under the sort key
 * "headword(N)", N counting from 1 in list order, and is still shown as the plain headword.
 *
 * Article markup, a tiny HTML: the tags body p span a table tr td ul li br div img; the
 * attributes class (style name), href (link), name (anchor), dict (target dictionary) and src
 * (image name); text with the entities &lt; &gt; &amp; &quot; &apos; &nbsp; &#N; &#xH;.
 * br and img take no content. Each article is wrapped in a body element unless it is one.
 * The readers' tag table has no b or i: bold or coloured text is a span with a class and a style.
 *
 * The file: a PDB container; record 0 the header (TLV, root block 0x00); record 1 the sort table
 * (TLV stream: a primary level folding case and accents, a secondary level of plain character
 * codes; the key and the alternative-form indexes share it); then the style page when there are
 * styles; then the article pages (s and n, a one-byte preamble with the deflate block header,
 * then each article's TLV markup as raw deflate continuing the preamble's bits); then the blob
 * records (each blob one TLV whose class-01 tag number is its format, the number a data stream
 * reports to its reader: 2 Speex for a name ending .spx, 3 Opus for .opus, else 0; the TLVs run
 * across records);
 * then the entry pages of the groups (headwords), roots (article targets), nodes (alternative
 * forms) and leaves (blobs).
 * The title (0x02, the About page's title) and the info page (0x03) are raw markup blocks in the
 * header; the contents list is an article, the special document that header values 0x10/0x11
 * locate.
 */
package dictserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;

public class DictionaryBuilder {

	// Markup tag and attribute names -> tag numbers of the reader's TLV tag table
	private static final Map<String, Integer> TAGS = new HashMap<String, Integer>();
	private static final Map<String, Integer> ATTRIBUTES = new HashMap<String, Integer>();
	private static final int TEXT = 19;
	// Style fields -> markers 66..95 of the style page (77, the name, comes from addStyle)
	private static final String[] STYLE_FIELDS = {"weight", "fontIndex", "borderTop",
			"borderLeft", "borderRight", "borderBottom", "align", "style", "borderColor",
			"timestamp", "background", "name", "lineCount", "spaceBefore", "spaceAfter",
			"firstLine", "keepFlags", "width", "keep2", "keep4", "extraFlags", "topMargin",
			"leftMargin", "rightMargin", "bottomMargin", "pageCount", "indent", "tabStop", "limit",
			"extra"};

	static {
		String[] tags = {"body", "1", "p", "2", "span", "3", "a", "4", "table", "5", "tr", "6",
				"td", "7", "ul", "8", "li", "9", "br", "10", "div", "13", "img", "14"};
		for (int i = 0; i < tags.length; i += 2)
			TAGS.put(tags[i], Integer.valueOf(tags[i + 1]));
		String[] attributes = {"class", "0", "href", "11", "name", "12", "dict", "15", "src", "16"};
		for (int i = 0; i < attributes.length; i += 2)
			ATTRIBUTES.put(attributes[i], Integer.valueOf(attributes[i + 1]));
	}

	private final String title;
	private final String charset;
	private final String language;
	private final boolean utf8;
	private String publisher;
	private String info;
	private int pageSize = 4096;
	private final List<Entry> entries = new ArrayList<Entry>();
	private final List<String[]> alternatives = new ArrayList<String[]>();
	private final List<String[]> sections = new ArrayList<String[]>();
	private final Map<String, String> styles = new LinkedHashMap<String, String>();
	private final List<String> blobNames = new ArrayList<String>();
	private final List<byte[]> blobs = new ArrayList<byte[]>();
	private final Collation collation;

	private static class Entry {
		String headword;
		String markup;
		byte[] key;
		SortKey sortKey;
		int page;
		int offset;
	}

	public DictionaryBuilder(String title, String charset, String language) {
		this.title = title;
		this.charset = Charset.forName(charset).name();
		this.language = language;
		this.utf8 = Charset.forName(charset).equals(StandardCharsets.UTF_8);
		this.collation = new Collation();
	}

	public static DictionaryBuilder fromWordList(File file, String title, String charset,
			String language) throws IOException {
		Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
		try {
			return fromWordList(in, file.getAbsoluteFile().getParentFile(), title, charset, language);
		} finally {
			in.close();
		}
	}

	public static DictionaryBuilder fromWordList(Reader in, String title, String charset,
			String language) throws IOException {
		return fromWordList(in, new File("."), title, charset, language);
	}

	private static DictionaryBuilder fromWordList(Reader in, File dir, String title,
			String charset, String language) throws IOException {
		DictionaryBuilder builder = new DictionaryBuilder(title, charset, language);
		BufferedReader lines = new BufferedReader(in);
		String line;
		int number = 0;
		while ((line = lines.readLine()) != null) {
			number++;
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\t", -1);
			String d = f[0];
			if (d.equals("@alt") && f.length == 3)
				builder.addAlternative(f[1], f[2]);
			else if (d.equals("@section") && f.length == 3)
				builder.addSection(f[1], f[2]);
			else if (d.equals("@info") && f.length == 2)
				builder.setInfo(f[1]);
			else if (d.equals("@style") && f.length == 3)
				builder.addStyle(f[1], f[2]);
			else if (d.equals("@blob") && f.length == 3)
				builder.addBlob(f[1], Files.readAllBytes(new File(dir, f[2]).toPath()));
			else if (d.equals("@publisher") && f.length == 2)
				builder.setPublisher(f[1]);
			else if (!d.startsWith("@") && f.length == 2)
				builder.addEntry(f[0], f[1]);
			else
				throw new IOException("word list line " + number + ": expected headword TAB markup");
		}
		return builder;
	}

	public DictionaryBuilder addEntry(String headword, String markup) {
		Entry e = new Entry();
		e.headword = headword;
		e.markup = markup;
		entries.add(e);
		return this;
	}

	/** An alternative form (inflection, spelling) that leads to the headword's first entry. */
	public DictionaryBuilder addAlternative(String form, String headword) {
		alternatives.add(new String[] {form, headword});
		return this;
	}

	/**
	 * A front-matter article, listed under its title in the table of contents; a title path
	 * "Grammar/Verbs" lists it as Verbs under a node Grammar.
	 */
	public DictionaryBuilder addSection(String sectionTitle, String markup) {
		sections.add(new String[] {sectionTitle, markup});
		return this;
	}

	public DictionaryBuilder setInfo(String markup) {
		info = markup;
		return this;
	}

	public DictionaryBuilder setPublisher(String name) {
		publisher = name;
		return this;
	}

	/**
	 * A named style: "p" styles every p, "p.note" a p of class note, ".note" any tag of class note
	 * (names are lowercase). spec is "field=value; ..." with the style fields the reader fills:
	 * weight, fontIndex, borderTop, borderLeft, borderRight, borderBottom, align, style,
	 * borderColor, timestamp (text colour), background, lineCount, spaceBefore, spaceAfter,
	 * firstLine, keepFlags, width, keep2, keep4, extraFlags, topMargin, leftMargin, rightMargin,
	 * bottomMargin, pageCount, indent, tabStop, limit, extra (markers 66 to 95 in this order, 77
	 * being the name). Values are decimal, 0x hex or #rrggbb.
	 */
	public DictionaryBuilder addStyle(String name, String spec) {
		styleFields(spec);
		styles.put(name, spec);
		return this;
	}

	/** Embedded data (an image, a sound); returns its index, as in "?data&open&idx=N". */
	public int addBlob(String name, byte[] data) {
		blobNames.add(name);
		blobs.add(data);
		return blobs.size() - 1;
	}

	/** The most bytes put in one article, entry or blob record (before the next one starts). */
	public DictionaryBuilder setPageSize(int bytes) {
		if (bytes < 16 || bytes > 0xffff)
			throw new IllegalArgumentException("page size " + bytes);
		pageSize = bytes;
		return this;
	}

	public void write(File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(toByteArray());
		} finally {
			out.close();
		}
	}

	public byte[] toByteArray() throws IOException {
		List<byte[]> pages = new ArrayList<byte[]>();
		pages.add(null); // header, made last
		pages.add(collation.table());
		int sortPage = 1;
		int stylePage = 0;
		if (!styles.isEmpty()) {
			stylePage = pages.size();
			pages.add(stylePage());
		}

		// Headwords in collation order; homographs get their number into the sort key
		Map<String, Integer> counts = new HashMap<String, Integer>();
		for (Entry e : entries)
			counts.put(e.headword, counts.containsKey(e.headword) ? counts.get(e.headword) + 1 : 1);
		Map<String, Integer> seen = new HashMap<String, Integer>();
		for (Entry e : entries) {
			String key = e.headword;
			if (counts.get(key) > 1) {
				int n = seen.containsKey(key) ? seen.get(key) + 1 : 1;
				seen.put(key, n);
				key = key + "(" + n + ")";
			}
			e.key = encode(key);
			e.sortKey = collation.sortKey(e.key);
		}
		List<Entry> sorted = new ArrayList<Entry>(entries);
		Collections.sort(sorted, new Comparator<Entry>() {
			public int compare(Entry a, Entry b) {
				return a.sortKey.compareTo(b.sortKey);
			}
		});

		// Articles: the entries', the sections', then the contents list of the sections
		ArticlePages articles = new ArticlePages(pages);
		for (Entry e : sorted) {
			int[] at = articles.add(markup(e.markup));
			e.page = at[0];
			e.offset = at[1];
		}
		int[][] sectionAt = new int[sections.size()][];
		for (int i = 0; i < sections.size(); i++)
			sectionAt[i] = articles.add(markup(sections.get(i)[1]));
		byte[] contents = null;
		int[] contentsAt = null;
		if (!sections.isEmpty()) {
			contents = markup(contents("", sectionAt));
			contentsAt = articles.add(contents);
		}
		articles.finish();

		// Blob records: one TLV per blob, the stream cut into records
		List<Object[]> leaves = new ArrayList<Object[]>();
		ByteArrayOutputStream blobStream = new ByteArrayOutputStream();
		int firstBlobRecord = pages.size();
		for (int i = 0; i < blobs.size(); i++) {
			int pos = blobStream.size();
			leaves.add(new Object[] {encode(blobNames.get(i)), firstBlobRecord + pos / pageSize,
					pos % pageSize});
			String name = blobNames.get(i);
			tlv(blobStream, 0x40, false, name.endsWith(".spx") ? 2 : name.endsWith(".opus") ? 3 : 0, blobs.get(i));
		}
		byte[] blobBytes = blobStream.toByteArray();
		for (int pos = 0; pos < blobBytes.length; pos += pageSize)
			pages.add(Arrays.copyOfRange(blobBytes, pos, Math.min(blobBytes.length, pos + pageSize)));

		// Entry pages
		List<Object[]> groups = new ArrayList<Object[]>();
		List<Object[]> roots = new ArrayList<Object[]>();
		for (Entry e : sorted) {
			byte[] data = entryData(e.key, encode(e.headword));
			groups.add(new Object[] {data, e.page, e.offset});
			roots.add(new Object[] {data, e.page, e.offset});
		}
		List<Object[]> nodes = new ArrayList<Object[]>();
		List<Object[]> forms = new ArrayList<Object[]>();
		for (String[] alt : alternatives) {
			int target = -1;
			for (int i = 0; i < sorted.size() && target < 0; i++)
				if (sorted.get(i).headword.equals(alt[1]))
					target = i;
			if (target < 0)
				throw new IllegalArgumentException("alternative form of a missing headword: " + alt[1]);
			byte[] key = encode(alt[0]);
			forms.add(new Object[] {collation.sortKey(key), new Object[] {key, target >> 16, target & 0xffff}});
		}
		Collections.sort(forms, new Comparator<Object[]>() {
			public int compare(Object[] a, Object[] b) {
				return ((SortKey) a[0]).compareTo((SortKey) b[0]);
			}
		});
		for (Object[] f : forms)
			nodes.add((Object[]) f[1]);

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		value(header, 0x01, title.getBytes(StandardCharsets.UTF_8));
		value(header, 0x0f, charset.getBytes(StandardCharsets.US_ASCII));
		if (publisher != null)
			value(header, 0x12, publisher.getBytes(StandardCharsets.US_ASCII));
		value(header, 0x13, language.getBytes(StandardCharsets.US_ASCII));
		value(header, 0x0d, number(sortPage, 2));
		value(header, 0x17, number(sortPage, 2));
		value(header, 0x0e, number(stylePage, 2));
		if (contents != null) {
			value(header, 0x10, number(contentsAt[0], 2));
			value(header, 0x11, number(contentsAt[1], 2));
		}
		blockTable(header, 0x07, groups, pages);
		blockTable(header, 0x1b, roots, pages);
		if (!nodes.isEmpty())
			blockTable(header, 0x16, nodes, pages);
		if (!leaves.isEmpty())
			blockTable(header, 0x15, leaves, pages);
		tlv(header, 0x40, false, 0x02, markup(escape(title)));
		tlv(header, 0x40, false, 0x03, markup(info != null ? info : "<p>" + escape(title) + "</p>"));
		ByteArrayOutputStream page0 = new ByteArrayOutputStream();
		tlv(page0, 0x40, true, 0x00, header.toByteArray());
		pages.set(0, page0.toByteArray());
		if (pages.size() > 0xffff)
			throw new IllegalArgumentException("too many pages");
		return container(pages);
	}

	/**
	 * The contents list of the sections whose title path starts with prefix: a leaf links to its
	 * article, a node ("Grammar" of "Grammar/Verbs") holds the list of its sections after its text.
	 */
	private String contents(String prefix, int[][] sectionAt) {
		StringBuilder toc = new StringBuilder("<ul>");
		List<String> nodes = new ArrayList<String>();
		for (int i = 0; i < sections.size(); i++) {
			if (!sections.get(i)[0].startsWith(prefix))
				continue;
			String rest = sections.get(i)[0].substring(prefix.length());
			int slash = rest.indexOf('/');
			if (slash < 0)
				toc.append("<li><a href=\"rec://").append(sectionAt[i][0]).append('/')
						.append(sectionAt[i][1]).append("\">").append(escape(rest)).append("</a></li>");
			else if (!nodes.contains(rest.substring(0, slash))) {
				nodes.add(rest.substring(0, slash));
				toc.append("<li>").append(escape(rest.substring(0, slash)))
						.append(contents(prefix + rest.substring(0, slash + 1), sectionAt)).append("</li>");
			}
		}
		return toc.append("</ul>").toString();
	}

	/**
	 * Article pages: byte 0 = s << 5, bytes 1-2 = n, then the n-byte preamble shared by the
	 * page's articles, then each article's raw-deflate bits following the preamble's. Here the
	 * preamble is one byte holding the 3-bit block header (s = 5 bits unused) and each article is
	 * its deflate stream without those 3 bits.
	 */
	private class ArticlePages {
		final List<byte[]> pages;
		ByteArrayOutputStream page;
		int pageHead = -1;

		ArticlePages(List<byte[]> pages) {
			this.pages = pages;
		}

		// Returns the article's page and offset
		int[] add(byte[] markup) {
			byte[] packed = deflate(markup);
			int head = packed[0] & 7;
			if (page == null || page.size() + packed.length > pageSize || head != pageHead) {
				finish();
				page = new ByteArrayOutputStream();
				page.write(new byte[] {(byte) (5 << 5), 0, 1, (byte) head}, 0, 4);
				pageHead = head;
			}
			for (int k = 0; k < packed.length; k++)
				packed[k] = (byte) (((packed[k] & 0xff) >>> 3)
						| (k + 1 < packed.length ? (packed[k + 1] & 7) << 5 : 0));
			int[] at = {pages.size(), page.size()};
			page.write(packed, 0, packed.length);
			return at;
		}

		void finish() {
			if (page != null)
				pages.add(page.toByteArray());
			page = null;
		}
	}

	// ---- entry pages and block tables ----

	// Key and shown text: the whole key when they are the same, else 00, key length, key, text
	private static byte[] entryData(byte[] key, byte[] value) {
		if (Arrays.equals(key, value))
			return key;
		if (key.length > 255)
			throw new IllegalArgumentException("key longer than 255 bytes");
		byte[] data = new byte[2 + key.length + value.length];
		data[1] = (byte) key.length;
		System.arraycopy(key, 0, data, 2, key.length);
		System.arraycopy(value, 0, data, 2 + key.length, value.length);
		return data;
	}

	private static byte[] keyOf(byte[] data) {
		return data.length > 1 && data[0] == 0 ? Arrays.copyOfRange(data, 2, 2 + (data[1] & 0xff)) : data;
	}

	/**
	 * Packs {data, a, b} entries into pages (u16 count, count x {u16 a, u16 b, u16 data offset
	 * after the table}, data) and writes the header's table: {0x08 count, 0x09 x count {0x0a
	 * page, 0x0b entries, 0x0c last key}}.
	 */
	private void blockTable(ByteArrayOutputStream header, int id, List<Object[]> items,
			List<byte[]> pages) throws IOException {
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		List<byte[]> blocks = new ArrayList<byte[]>();
		int start = 0;
		while (start < items.size()) {
			int end = start;
			int size = 2;
			while (end < items.size() && end - start < 0xffff) {
				int more = 6 + ((byte[]) items.get(end)[0]).length;
				if (end > start && size + more > pageSize)
					break;
				size += more;
				end++;
			}
			if (size > 0xffff)
				throw new IllegalArgumentException("entry too long");
			ByteArrayOutputStream p = new ByteArrayOutputStream();
			p.write(number(end - start, 2));
			int dataOffset = 0;
			for (int i = start; i < end; i++) {
				p.write(number((Integer) items.get(i)[1], 2));
				p.write(number((Integer) items.get(i)[2], 2));
				p.write(number(dataOffset, 2));
				dataOffset += ((byte[]) items.get(i)[0]).length;
			}
			for (int i = start; i < end; i++)
				p.write((byte[]) items.get(i)[0]);
			ByteArrayOutputStream block = new ByteArrayOutputStream();
			value(block, 0x0a, number(pages.size(), 2));
			value(block, 0x0b, number(end - start, 2));
			value(block, 0x0c, keyOf((byte[]) items.get(end - 1)[0]));
			blocks.add(block.toByteArray());
			pages.add(p.toByteArray());
			start = end;
		}
		value(table, 0x08, number(blocks.size(), 2));
		for (byte[] block : blocks)
			tlv(table, 0x40, true, 0x09, block);
		tlv(header, 0x40, true, id, table.toByteArray());
	}

	// ---- PDB container ----

	private static byte[] container(List<byte[]> records) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] name = new byte[32];
		out.write(name); // the database name is left empty; the title is in the header
		out.write(number(0, 2)); // attributes
		out.write(number(1, 2)); // version
		for (int i = 0; i < 6; i++)
			out.write(number(0, 4)); // dates, modification number, app info, sort info
		out.write("Dict".getBytes(StandardCharsets.US_ASCII)); // type
		out.write("Bldr".getBytes(StandardCharsets.US_ASCII)); // creator
		out.write(number(records.size(), 4)); // unique id seed
		out.write(number(0, 4)); // next record list
		out.write(number(records.size(), 2));
		int offset = 78 + 8 * records.size() + 2;
		for (int i = 0; i < records.size(); i++) {
			out.write(number(offset, 4));
			out.write(number(i, 4)); // attributes 0 and the unique id
			offset += records.get(i).length;
		}
		out.write(new byte[2]);
		for (byte[] r : records)
			out.write(r);
		return out.toByteArray();
	}

	// ---- TLV coding ----

	private static void value(ByteArrayOutputStream out, int tag, byte[] content) {
		tlv(out, 0x40, false, tag, content);
	}

	/** Class bits, the constructed bit and the tag (31 = more tag bytes), then the length. */
	static void tlv(ByteArrayOutputStream out, int cls, boolean constructed, int tag, byte[] content) {
		ByteArrayOutputStream h = new ByteArrayOutputStream();
		h.write(cls | (constructed ? 0x20 : 0) | (tag < 31 ? tag : 31));
		if (tag >= 31)
			groups(h, tag);
		groups(h, content.length);
		if (h.size() > 8)
			throw new IllegalArgumentException("item too long: " + content.length);
		out.write(h.toByteArray(), 0, h.size());
		out.write(content, 0, content.length);
	}

	private static void groups(ByteArrayOutputStream out, long v) {
		int n = 1;
		while (n < 9 && (v >>> (7 * n)) != 0)
			n++;
		for (int i = n - 1; i >= 0; i--)
			out.write((int) ((v >>> (7 * i)) & 0x7f) | (i > 0 ? 0x80 : 0));
	}

	private static byte[] number(long v, int bytes) {
		byte[] b = new byte[bytes];
		for (int i = bytes - 1; i >= 0; i--, v >>>= 8)
			b[i] = (byte) v;
		return b;
	}

	// Shortest big-endian form, at least one byte
	private static byte[] shortNumber(long v) {
		int n = 1;
		while (n < 4 && (v >>> (8 * n)) != 0)
			n++;
		return number(v, n);
	}

	private static byte[] deflate(byte[] data) {
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished())
			out.write(buf, 0, deflater.deflate(buf));
		deflater.end();
		return out.toByteArray();
	}

	private byte[] encode(String s) {
		return s.getBytes(Charset.forName(charset));
	}

	// ---- styles ----

	private static Map<Integer, Long> styleFields(String spec) {
		Map<Integer, Long> fields = new LinkedHashMap<Integer, Long>();
		for (String part : spec.split(";")) {
			if (part.trim().isEmpty())
				continue;
			String[] kv = part.split("=", 2);
			int marker = Arrays.asList(STYLE_FIELDS).indexOf(kv[0].trim());
			if (marker < 0 || marker == 11 || kv.length != 2)
				throw new IllegalArgumentException("style field: " + part);
			String v = kv[1].trim();
			long n = v.startsWith("#") ? Long.parseLong(v.substring(1), 16)
					: v.startsWith("0x") ? Long.parseLong(v.substring(2), 16) : Long.parseLong(v);
			fields.put(66 + marker, n);
		}
		return fields;
	}

	// Marker 64 wraps the table, 65 one style; 77 is the name, 67..73 one byte, the rest 1..4 bytes
	private byte[] stylePage() {
		ByteArrayOutputStream table = new ByteArrayOutputStream();
		for (Map.Entry<String, String> s : styles.entrySet()) {
			ByteArrayOutputStream style = new ByteArrayOutputStream();
			tlv(style, 0x40, false, 77, s.getKey().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
			for (Map.Entry<Integer, Long> f : styleFields(s.getValue()).entrySet()) {
				int m = f.getKey();
				tlv(style, 0x40, false, m, m >= 67 && m <= 73 ? number(f.getValue(), 1) : shortNumber(f.getValue()));
			}
			tlv(table, 0x40, true, 65, style.toByteArray());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		tlv(out, 0x40, true, 64, table.toByteArray());
		return out.toByteArray();
	}

	// ---- markup ----

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Markup -> TLV: elements are constructed class-01 items, attributes and text primitive. */
	byte[] markup(String source) {
		String trimmed = source.trim();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (trimmed.regionMatches(true, 0, "<body", 0, 5)
				&& (trimmed.length() == 5 || !Character.isLetterOrDigit(trimmed.charAt(5)))) {
			MarkupParser p = new MarkupParser(trimmed);
			p.element(out);
			if (p.pos < trimmed.length())
				throw p.error("text after </body>");
		} else
			tlv(out, 0x40, true, TAGS.get("body"), new MarkupParser(source).content(null));
		return out.toByteArray();
	}

	private class MarkupParser {
		final String s;
		int pos;

		MarkupParser(String s) {
			this.s = s;
		}

		IllegalArgumentException error(String what) {
			return new IllegalArgumentException(what + " at " + pos + " in: " + s);
		}

		// Items up to the closing tag of open (or the end when open is null)
		byte[] content(String open) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			StringBuilder text = new StringBuilder();
			while (true) {
				if (pos >= s.length()) {
					if (open != null)
						throw error("missing </" + open + ">");
					flushText(out, text);
					return out.toByteArray();
				}
				char c = s.charAt(pos);
				if (c == '<' && s.startsWith("</", pos)) {
					int end = s.indexOf('>', pos);
					if (end < 0)
						throw error("unclosed tag");
					String name = s.substring(pos + 2, end).trim().toLowerCase(Locale.ROOT);
					if (!name.equals(open))
						throw error("unexpected </" + name + ">");
					pos = end + 1;
					flushText(out, text);
					return out.toByteArray();
				} else if (c == '<') {
					flushText(out, text);
					element(out);
				} else if (c == '&') {
					int end = s.indexOf(';', pos);
					if (end < 0)
						throw error("entity without ';'");
					text.append(entity(s.substring(pos + 1, end)));
					pos = end + 1;
				} else {
					text.append(c);
					pos++;
				}
			}
		}

		void flushText(ByteArrayOutputStream out, StringBuilder text) {
			if (text.length() > 0)
				tlv(out, 0x40, false, TEXT, encode(text.toString()));
			text.setLength(0);
		}

		String entity(String name) {
			if (name.equals("lt"))
				return "<";
			if (name.equals("gt"))
				return ">";
			if (name.equals("amp"))
				return "&";
			if (name.equals("quot"))
				return "\"";
			if (name.equals("apos"))
				return "'";
			if (name.equals("nbsp"))
				return "\u00a0";
			if (name.startsWith("#x") || name.startsWith("#X"))
				return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
			if (name.startsWith("#"))
				return new String(Character.toChars(Integer.parseInt(name.substring(1))));
			throw error("unknown entity &" + name + ";");
		}

		void element(ByteArrayOutputStream out) {
			pos++;
			int start = pos;
			while (pos < s.length() && Character.isLetterOrDigit(s.charAt(pos)))
				pos++;
			String name = s.substring(start, pos).toLowerCase(Locale.ROOT);
			Integer tag = TAGS.get(name);
			if (tag == null)
				throw error("unknown tag <" + name + ">");
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			boolean closed = false;
			while (true) {
				while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
					pos++;
				if (pos >= s.length())
					throw error("unclosed tag");
				if (s.startsWith("/>", pos)) {
					pos += 2;
					closed = true;
					break;
				}
				if (s.charAt(pos) == '>') {
					pos++;
					break;
				}
				start = pos;
				while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '-'))
					pos++;
				String attribute = s.substring(start, pos).toLowerCase(Locale.ROOT);
				Integer id = ATTRIBUTES.get(attribute);
				if (id == null)
					throw error("unknown attribute " + attribute);
				if (pos >= s.length() || s.charAt(pos) != '=')
					throw error("attribute without value");
				pos++;
				String value;
				char q = pos < s.length() ? s.charAt(pos) : ' ';
				if (q == '"' || q == '\'') {
					int end = s.indexOf(q, pos + 1);
					if (end < 0)
						throw error("unclosed attribute value");
					value = s.substring(pos + 1, end);
					pos = end + 1;
				} else {
					start = pos;
					while (pos < s.length() && !Character.isWhitespace(s.charAt(pos)) && s.charAt(pos) != '>')
						pos++;
					value = s.substring(start, pos);
				}
				StringBuilder decoded = new StringBuilder();
				for (int i = 0; i < value.length(); i++) {
					int end = value.indexOf(';', i);
					if (value.charAt(i) == '&' && end > i) {
						decoded.append(entity(value.substring(i + 1, end)));
						i = end;
					} else
						decoded.append(value.charAt(i));
				}
				tlv(content, 0x40, false, id, encode(decoded.toString()));
			}
			if (!closed && !name.equals("br") && !name.equals("img")) {
				byte[] inner = content(name);
				content.write(inner, 0, inner.length);
			}
			tlv(out, 0x40, true, tag, content.toByteArray());
		}
	}

	// ---- collation ----

	/** Weights of a key at both levels plus its homograph number, as the reader compares them. */
	static final class SortKey implements Comparable<SortKey> {
		long[] primary;
		long[] secondary;
		long number;

		public int compareTo(SortKey o) {
			int c = compare(primary, o.primary);
			if (c == 0)
				c = compare(secondary, o.secondary);
			return c != 0 ? c : Long.compare(number, o.number);
		}

		private static int compare(long[] a, long[] b) {
			for (int i = 0; i < a.length || i < b.length; i++) {
				long x = i < a.length ? a[i] : 0;
				long y = i < b.length ? b[i] : 0;
				if (x != y)
					return Long.compare(x, y);
			}
			return 0;
		}
	}

	/**
	 * The sort table: level 1 maps A..Z onto a..z and expands accented letters and ligatures
	 * (é -> e, æ -> ae, ß -> ss); level 2 is plain character codes. Loose matching compares
	 * level 1 only (MaxCandidates 1). Characters are UTF-8 code points for a UTF-8 dictionary,
	 * else the charset's byte values.
	 */
	private final class Collation {
		// expansion keys in descending byte order, as the reader tries them
		final List<byte[][]> expansions = new ArrayList<byte[][]>();

		Collation() {
			CharsetEncoder encoder = Charset.forName(charset).newEncoder();
			Map<String, String> map = new LinkedHashMap<String, String>();
			for (char c = 0xc0; c <= 0x17f; c++) {
				String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD)
						.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
				if (base.length() == 1 && base.charAt(0) >= 'a' && base.charAt(0) <= 'z')
					map.put(String.valueOf(c), base);
			}
			String[] special = {"ß", "ss", "æ", "ae", "Æ", "ae", "œ", "oe", "Œ", "oe", "ø", "o", "Ø", "o"};
			for (int i = 0; i < special.length; i += 2)
				map.put(special[i], special[i + 1]);
			for (Map.Entry<String, String> m : map.entrySet())
				if (encoder.canEncode(m.getKey()))
					expansions.add(new byte[][] {encode(m.getKey()), encode(m.getValue())});
			Collections.sort(expansions, new Comparator<byte[][]>() {
				public int compare(byte[][] a, byte[][] b) {
					return compareBytes(b[0], a[0]);
				}
			});
		}

		byte[] table() {
			ByteArrayOutputStream file = new ByteArrayOutputStream();
			value(file, 1, shortNumber(utf8 ? 0x20 : 0)); // flags
			value(file, 13, shortNumber(1)); // MaxCandidates
			ByteArrayOutputStream node = new ByteArrayOutputStream();
			ByteArrayOutputStream range = new ByteArrayOutputStream();
			value(range, 10, number('A', 2));
			value(range, 11, number('a', 2));
			value(range, 12, number(26, 1));
			tlv(node, 0x40, true, 9, range.toByteArray());
			for (byte[][] x : expansions) {
				ByteArrayOutputStream key = new ByteArrayOutputStream();
				value(key, 7, x[0]);
				value(key, 8, x[1]);
				tlv(node, 0x40, true, 6, key.toByteArray());
			}
			tlv(file, 0x40, true, 2, node.toByteArray());
			tlv(file, 0x40, true, 2, new byte[0]);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			tlv(out, 0x40, true, 0, file.toByteArray());
			return out.toByteArray();
		}

		SortKey sortKey(byte[] key) {
			SortKey k = new SortKey();
			int length = key.length;
			k.number = 1;
			// a trailing "(N)" or "(-N)" is left out of the text and breaks ties
			int open = key.length - 1;
			while (open >= 0 && key[open] != '(')
				open--;
			if (key.length > 3 && open >= 0 && key[key.length - 1] == ')') {
				int i = open + 1;
				boolean negative = i < key.length - 1 && key[i] == '-';
				if (negative)
					i++;
				long n = 0;
				boolean digits = i < key.length - 1;
				for (; i < key.length - 1 && digits; i++) {
					digits = key[i] >= '0' && key[i] <= '9';
					n = 10 * n + (key[i] - '0');
				}
				if (digits) {
					length = open;
					k.number = negative ? -n : n;
				}
			}
			k.primary = weights(key, length, true);
			k.secondary = weights(key, length, false);
			return k;
		}

		private long[] weights(byte[] key, int end, boolean primary) {
			List<Integer> chars = new ArrayList<Integer>();
			int pos = 0;
			int[] c = new int[1];
			while (pos < end) {
				byte[][] hit = null;
				if (primary)
					for (byte[][] x : expansions)
						if (pos + x[0].length <= end
								&& Arrays.equals(Arrays.copyOfRange(key, pos, pos + x[0].length), x[0])) {
							hit = x;
							break;
						}
				if (hit != null) {
					pos += hit[0].length;
					for (int v = 0; v < hit[1].length; chars.add(c[0]))
						v += unit(hit[1], v, c);
				} else {
					pos += unit(key, pos, c);
					chars.add(c[0]);
				}
			}
			long[] w = new long[chars.size()];
			long last = 0;
			for (int i = 0; i < w.length; i++) {
				int ch = chars.get(i);
				if (last != 0 && ch == '\u3005')
					last--;
				else if (last != 0 && ch == '\u30fc')
					last++;
				else
					last = (long) (primary && ch >= 'A' && ch <= 'Z' ? ch + ('a' - 'A') : ch) << 1;
				w[i] = last;
			}
			return w;
		}

		// One character as the reader decodes it: UTF-8 up to three bytes, else one byte
		private int unit(byte[] d, int off, int[] out) {
			int b = d[off] & 0xff;
			out[0] = b;
			if (!utf8 || b < 0x80)
				return 1;
			int extra = 0;
			while ((b & (0x40 >> extra)) != 0)
				extra++;
			if (off + 1 + extra > d.length || extra == 0 || extra > 2)
				return 1;
			int v = (0x7f >> extra) & b;
			for (int i = 1; i <= extra; i++) {
				if ((d[off + i] & 0xc0) != 0x80)
					return 1;
				v = (v << 6) | (d[off + i] & 0x3f);
			}
			out[0] = v;
			return extra + 1;
		}
	}

	static int compareBytes(byte[] a, byte[] b) {
		for (int i = 0; i < a.length && i < b.length; i++)
			if (a[i] != b[i])
				return (a[i] & 0xff) - (b[i] & 0xff);
		return a.length - b.length;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 5) {
			System.err.println("usage: DictionaryBuilder WORDLIST OUT TITLE CHARSET LANGUAGE");
			System.exit(2);
		}
		fromWordList(new File(args[0]), args[2], args[3], args[4]).write(new File(args[1]));
	}
}
