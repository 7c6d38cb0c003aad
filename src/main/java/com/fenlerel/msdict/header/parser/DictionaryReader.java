/*
 * Reads a paged dictionary file through a DataSource: open loads page 0 into a DictionaryHeader,
 * and the methods that need it assert that the header is set. Key and value indexes are built
 * lazily from pages the header names and cached in fields. One shared PageReader is re-pointed
 * with setIndex at the matching index and record table before each lookup. Lookups return
 * positions and counts through MutableLong out-parameters; decodeBlock then fetches a compressed
 * record, inflates it and feeds it through VarintDecoder into a TextParser, which builds an
 * HtmlNode tree styled from a NameTable loaded on first use. close drops all cached state, so open
 * must run again before further reads.
 */
package com.fenlerel.msdict.header.parser;

import com.fenlerel.MutableLong;
import com.fenlerel.debug.Assert;
import com.fenlerel.drawing.CharFormat;
import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.drawing.NameTable;
import com.fenlerel.drawing.TagReader;
import com.fenlerel.drawing.VarintDecoder;
import com.fenlerel.msdict.markup.EngineContext;
import com.fenlerel.msdict.markup.EngineDictionary;
import com.fenlerel.msdict.markup.TextParser;
import com.fenlerel.msdict.header.InflateException;
import com.fenlerel.msdict.viewer.dictionary.OperationListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

public class DictionaryReader {
	/**
	 * Asked for a new Decompressor on every decodeBlock call, so no inflate state carries over
	 * from one block to the next.
	 */
	private DecoderFactory decoderFactory;
	private DictionaryHeader header = null;
	private DataSource source = null;
	/**
	 * Built on first need from the page numbered header.getEntryCount(), and always bound together
	 * with header.getGroups().
	 */
	private DictionaryIndex keyIndex = null;
	/**
	 * Built on first need from the page numbered header.getMaxRecords(), and always bound together
	 * with header.getNodes().
	 */
	private DictionaryIndex valueIndex = null;

	/**
	 * Stays null until loadVariants runs; decodeBlock and readVariants use that null as the signal
	 * to load it.
	 */
	private NameTable variantTree = null;
	/**
	 * Each method calls setIndex before reading, so none depends on which index an earlier call
	 * left bound.
	 */
	private PageReader textReader = null;

	public DictionaryReader(DecoderFactory decoderFactory) {
		this.decoderFactory = decoderFactory;
	}

	public int getEntryOffset(int index)
			throws MsdDataException, InflateException, IOException {
		Assert.check(header != null);
		// The index must be below the total length of the node records.
		Assert.check(index < PageReader.totalLength(header.getNodes()));

		// Load page
		if (null == textReader) {
			textReader = new PageReader();
			textReader.setSource(source);
		}
		// Binds the value index and node records, the same pair readVariantRange uses, so
		// alternative-match positions resolve here.
		textReader.setIndex(valueIndex, header.getNodes());

		// Move to index
		MutableLong out = new MutableLong();
		MutableLong dataLength = new MutableLong();
		textReader.readEntryAt(index, out, dataLength, null, null);
		// Packs both results into one int: position 3 with length 10 gives (3 << 16) + 10 =
		// 196618. The two halves can be split again only while the length stays below 65536.
		return (((int) out.value) << 16) + ((int) dataLength.value);
	}

	public int readLength(MutableLong out) {
		return header.decodePacked(out);
	}

	public HtmlNode decodeBlock(int variant, int length,
			EngineDictionary engine, EngineContext context) {
		try {
			// The style page must be present before loadVariants, which asserts that it is loaded.
			if (null == variantTree) {
				ensureLoaded(header.getOffsetBase());
				loadVariants();
			}
			ensureLoaded(variant);
			// The whole record for the given page is read into memory before it is inflated.
			int count = source.recordSize(variant);
			byte[] rawbytes = new byte[count];
			source.read(variant, 0, rawbytes);
			byte[] chars = decompress(decoderFactory.create(), rawbytes, length);

			TextParser parser = context.createParser(variantTree, engine);
			VarintDecoder decoder = new VarintDecoder();
			decoder.setHandler(parser);
			// A true result from decode is treated as a failure.
			if (decoder.decode(chars)) {
				throw new InflateException();
			} else {
				return parser.getRoot();
			}
		} catch (Throwable thrown) {
			// Checked exceptions from loading and inflating are rethrown unchanged although this
			// method declares none; the InflateException above takes the same path.
			throw sneakyThrow(thrown);
		}
	}

	public HtmlNode decodeHeadings(EngineDictionary engine)
			throws InflateException {
		byte[] bytes = header.getIndexBytes();
		// A missing or empty index block yields null, not an empty tree.
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		// Headings are parsed against a fresh, empty name table, so no page styles apply to them.
		NameTable names = new NameTable();
		TextParser parser = new TextParser(names, engine);
		VarintDecoder decoder = new VarintDecoder();
		decoder.setHandler(parser);
		if (decoder.decode(bytes)) {
			throw new InflateException();
		} else {
			return parser.getRoot();
		}
	}

	public HtmlNode decodeWithTree(EngineDictionary engine, NameTable other) throws InflateException {
		byte[] bytes = header.getDataBytes();
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		// Without a caller-supplied table, a one-entry table styling the "a" tag is used.
		if (other == null) {
			other = new NameTable();
			CharFormat style = new CharFormat();
			style.timestamp = 255;
			style.extraFlags = 1;
			style.flags = 0x2200;
			other.put("a", style);
		}
		TextParser parser = new TextParser(other, engine);
		VarintDecoder decoder = new VarintDecoder();
		decoder.setHandler(parser);
		if (decoder.decode(bytes)) {
			throw new InflateException();
		} else {
			return parser.getRoot();
		}
	}

	public HtmlNode readVariants(byte[] key, boolean matchCase,
			EngineDictionary engine, EngineContext context,
			OperationListener listener, MutableLong entryIdx)
			throws MsdDataException, InflateException, IOException {
		Assert.check(header != null);

		// Called on every lookup, not only on the first one, so a missing style page raises
		// MsdDataException here before any search is done.
		ensureLoaded(header.getOffsetBase());
		if (variantTree == null) {
			loadVariants();
		}

		MutableLong start = new MutableLong();
		MutableLong count = new MutableLong();
		// Exact-key matches come from the key index; alternative matches come from the value index
		// on the next call.
		readVariantsInto(key, false, start, count);

		MutableLong altStart = new MutableLong();
		MutableLong altCount = new MutableLong();
		readVariantRange(key, altStart, altCount);

		// When neither index matches, null is returned rather than an empty list.
		if (count.value == 0 && altCount.value == 0) {
			return null;
		}

		// Optimize the case where only one entry can be returned
		MutableLong variantOffset = new MutableLong();
		MutableLong variantLength = new MutableLong();
		// The listener is told both match counts before any entry is decoded.
		listener.onBytes(count.value, altCount.value);
		if (matchCase) {
			// If there is only one matching word, return it
			if (1 == count.value && altCount.value == 0) {
				seekEntry((int) start.value, variantOffset, variantLength);
				entryIdx.value = start.value;
				return decodeBlock((int) variantOffset.value,
						(int) variantLength.value, engine, context);
			}

			// If there is only one alternative match, return it
			if (1 == altCount.value && 0 == count.value) {
				MutableLong lastIndex = new MutableLong();
				// The packed value from getEntryOffset is used directly as the key-index position.
				lastIndex.value = getEntryOffset((int) altStart.value);
				entryIdx.value = lastIndex.value;
				seekEntry((int) lastIndex.value, variantOffset, variantLength);
				return decodeBlock((int) variantOffset.value,
						(int) variantLength.value, engine, context);
			}
		}

		// Loop through words and write the entries into the variants list (tag 0)
		TextParser parser = context.createParser(variantTree, engine);
		parser.beginElement(0);
		parser.stringElement(
				0,
				"x-variants".getBytes(),
				0,
				"x-variants".length());
		HtmlNode.create(0).setStyle(variantTree.get("body.x-variants"));

		// start is advanced in place, so after the loop it no longer holds the first match.
		long limit = start.value + count.value;
		while (start.value < limit) {
			writeVariantHeader((int) start.value, engine, parser);
			start.value++;
		}
		long altLimit = altStart.value + altCount.value;
		while (altStart.value < altLimit) {
			start.value = getEntryOffset((int) altStart.value);
			writeVariantHeader((int) start.value, engine, parser);
			altStart.value++;
		}
		parser.endElement(0);
		return parser.getRoot();
	}

	public void seekEntry(int index, MutableLong out, MutableLong length)
			throws MsdDataException, InflateException, IOException {
		// keyIndex is not built here; readVariants builds it through readVariantsInto before it
		// calls this method.
		Assert.check(header != null);

		// Load pages
		if (null == textReader) {
			textReader = new PageReader();
			textReader.setSource(source);
		}
		textReader.setIndex(keyIndex, header.getGroups());
		textReader.readEntryAt(index, out, length, null, null);
	}

	protected void writeVariantHeader(int index, EngineDictionary engine,
			TextParser parser) throws MsdDataException, InflateException,
			IOException {
		// Tag 9 is a variant item, tag 7 the link inside it
		parser.beginElement(9);
		byte[] lxVariants = "x-variants".getBytes();
		parser.stringElement(0, lxVariants, 0, lxVariants.length);
		parser.beginElement(7);
		parser.stringElement(0, lxVariants, 0, lxVariants.length);
		// Each item links back to its entry by key index: index 42 gives the link text "?idx=42".
		byte[] lxVariant = ("?idx=" + Integer.toString(index)).getBytes(getEncoding());
		parser.stringElement(1, lxVariant, 0, lxVariant.length);
		// The index is rebound here because getEntryOffset, called between items, leaves the value
		// index bound.
		textReader.setIndex(keyIndex, header.getGroups());
		parser.appendText(textReader.readString(index, getEncoding()));
		parser.endElement(7);
		parser.endElement(9);
	}

	public void readAsync(int index, Runnable target) {
		Assert.check(header != null);
		// Prepare text reader
		if (null == textReader) {
			textReader = new PageReader();
			textReader.setSource(source);
		}

		textReader.setIndex(keyIndex, header.getGroups());
		// The fetch runs through the reader, and target is handed on to it with the key index
		// bound.
		textReader.prefetch(index, target);
	}

	public void open(DataSource source) throws MsdDataException, IOException {
		this.source = source;
		// Page 0 holds the header and must be loaded before anything else can be located.
		ensureLoaded(0);
		int length = source.recordSize(0);
		byte[] rawbytes = new byte[length];
		source.read(0, 0, rawbytes);
		header = new DictionaryHeader(rawbytes);
	}

	public boolean containsBytes(byte[] key, MutableLong out)
			throws MsdDataException, InflateException, IOException {
		Assert.check(header != null);
		// Initialize Index object
		DictionaryIndex index = new DictionaryIndex();

		// Load page
		if (null == textReader) {
			textReader = new PageReader();
			textReader.setSource(source);
		}
		textReader.setIndex(index, header.getRoots());
		return textReader.seekKey(key, true, out);
	}

	public void readVariantRange(byte[] bytes, MutableLong out,
			MutableLong length) throws MsdDataException, InflateException,
			IOException {
		Assert.check(header != null);
		// Without node records the alternative range is empty: both out-parameters are set to
		// zero.
		if (header.getNodes() == null) {
			length.value = 0;
			out.value = 0;
			return;
		}

		// Get index
		if (null == valueIndex) {
			// The value index lives on the page whose number the header reports as
			// getMaxRecords().
			int entryPage = header.getMaxRecords();
			ensureLoaded(entryPage);
			int length2 = source.recordSize(entryPage);
			byte[] destination = new byte[length2];
			source.read(entryPage, 0, destination);
			valueIndex = new DictionaryIndex(destination);
		}

		// Load pages
		if (null == textReader) {
			textReader = new PageReader();
			textReader.setSource(source);
		}
		textReader.setIndex(valueIndex, header.getNodes());
		textReader.scanMatches(bytes, true, out, length);
	}

	/**
	 * The header parameter hides the field, so the field is reached through this.header; the
	 * parameter is passed on to scanMatches.
	 */
	public void readVariantsInto(byte[] bytes, boolean header, MutableLong out,
			MutableLong length) throws MsdDataException, InflateException,
			IOException {
		Assert.check(this.header != null);
		// Get index
		if (null == keyIndex) {
			int entryCount = this.header.getEntryCount();
			ensureLoaded(entryCount);
			int length2 = source.recordSize(entryCount);
			byte[] destination = new byte[length2];
			source.read(entryCount, 0, destination);
			keyIndex = new DictionaryIndex(destination);
		}

		// Load pages
		if (null == textReader) {
			textReader = new PageReader();
			textReader.setSource(source);
		}
		textReader.setIndex(keyIndex, this.header.getGroups());
		// Writes the first matching position to out and the number of matches to length.
		textReader.scanMatches(bytes, header, out, length);
	}

	public boolean matchRange(MutableLong start, MutableLong end) {
		return header.getKeyRange(start, end);
	}

	public boolean matchInput(byte[] xref, boolean exact, MutableLong out)
			throws MsdDataException, InflateException, IOException {
		Assert.check(header != null);

		// Get index
		if (keyIndex == null) {
			int secondary = header.getEntryCount();
			ensureLoaded(secondary);
			int length = source.recordSize(secondary);
			byte[] rawbytes = new byte[length];
			source.read(secondary, 0, rawbytes);
			keyIndex = new DictionaryIndex(rawbytes);
		}

		// Load pages
		if (null == textReader) {
			textReader = new PageReader();
			textReader.setSource(source);
		}
		textReader.setIndex(keyIndex, header.getGroups());
		return textReader.seekKey(xref, exact, out);
	}

	protected byte[] decompress(Decompressor destination, byte[] chars,
			int length) throws InflateException {

		// length must be at least 4 and smaller than the compressed input.
		Assert.check(length >= 4 && length < chars.length);
		
		ByteArrayInputStream in = new ByteArrayInputStream(chars);
		// The top three bits of the first byte give the cache size: 0xE5 (229) >> 5 = 7. An empty
		// array reads -1, which stays -1 and fails the check below.
		byte cachesize = (byte) (in.read() >> 5);
		Assert.check(cachesize != -1);
		
		int dataOffset = in.read();
		int offset = dataOffset & 0xff;
		// Bytes 1 and 2 form a big-endian offset: 0x01, 0x20 gives 288. Compressed data is then
		// read from byte 3.
		offset = (offset << 8) | (in.read() & 0xff);
		
		destination.reset(chars, 0x03, offset, cachesize, chars, length);
		
		// Decompress
		int read;
		Vector<byte[]> chunks = new Vector<byte[]>();
		do {
			byte[] buffer = new byte[256];
			read = destination.inflate(buffer);
			chunks.addElement(buffer);
		} while (read >= 256);

		if( read < 0 )
			read = 0;
		
		// Three inflate calls returning 256, 256 and 40 give (3 - 1) * 256 + 40 = 552 bytes.
		length = (chunks.size() - 1) * 256 + read;
		if (0 == length) {
			// No output at all yields null rather than an empty array.
			return null;
		}
		chars = new byte[length];

		int dst = 0;
		for (int i = 0; i < chunks.size() - 1; i++) {
			byte[] buffer = (byte[]) chunks.elementAt(i);
			System.arraycopy(buffer, 0, chars, dst, 256);
			dst += 256;
		}
		byte[] buffer = (byte[]) chunks.elementAt(chunks.size() - 1);
		System.arraycopy(buffer, 0, chars, dst, read);
		
		try{
			in.close();
		}
		catch (IOException e){
			
		}
		return chars;
	}

	public DictionaryHeader.Record[] getEntries() throws MsdDataException,
			InflateException, IOException {
		Assert.check(header != null);
		// Get index
		if (null == keyIndex) {
			// Builds the key index and reader like the other lookups, but returns the header's
			// group records.
			int page = header.getEntryCount();
			ensureLoaded(page);
			int length = source.recordSize(page);
			byte[] destination = new byte[length];
			source.read(page, 0, destination);
			keyIndex = new DictionaryIndex(destination);
		}

		// Load pages
		if (null == textReader) {
			textReader = new PageReader();
			textReader.setSource(source);
		}

		return header.getGroups();
	}

	public HtmlNode decodeDefault(EngineDictionary engine)
			throws InflateException {
		return decodeWithTree(engine, null);
	}

	public String readString(int index) throws MsdDataException,
			InflateException, IOException {
		Assert.check(header != null);
		if (textReader == null) {
			textReader = new PageReader();
			textReader.setSource(source);
		}
		textReader.setIndex(keyIndex, header.getGroups());

		String ret = textReader.readString(index, getEncoding());
		// When a key table is set, everything up to and including its first occurrence is removed:
		// "abc|word" with key table "|" becomes "word".
		if (header.getKeyTable() != null) {
			String keyTable = new String(header.getKeyTable(),
					getEncoding());
			int idx = ret.indexOf(keyTable);
			if (idx >= 0) {
				ret = ret.substring(idx + keyTable.length());
			}
		}
		return ret;
	}

	public void close() {
		// All cached indexes and the style table are dropped, so the next open rebuilds them from
		// the new source.
		header = null;
		source = null;

		textReader = null;
		keyIndex = null;
		valueIndex = null;
		variantTree = null;
	}

	public void readRange(int font, MutableLong start, MutableLong length)
			throws MsdDataException, InflateException, IOException {
		Assert.check(header != null);

		if (null == textReader) {
			textReader = new PageReader();
			textReader.setSource(source);
		}
		// No index object is bound; positions come from the root records alone.
		textReader.setIndex(null, header.getRoots());
		textReader.readEntryAt(font, start, length, null, null);
	}

	public boolean matchRangeFlag(MutableLong start, MutableLong end) {
		return header.getSortRange(start, end);
	}

	public String getEncoding() {
		String ret = header.getPublisher();
		// The header's getPublisher value is used as the charset name, with Cp1252 when it is
		// absent.
		return ret == null ? "Cp1252" : ret;
	}

	public String readText(int index) throws MsdDataException,
			InflateException, IOException {
		Assert.check(header != null);
		// Load page
		if (null == textReader) {
			textReader = new PageReader();
			textReader.setSource(source);
		}
		textReader.setIndex(keyIndex, header.getGroups());
		// Same binding as readString, but without key-table stripping.
		return textReader.readStringUnchecked(index, getEncoding());
	}

	public String getDescription() {
		return header.getTitle();
	}

	public boolean hasEntry(int index) {
		Assert.check(header != null);
		if (null == textReader) {
			textReader = new PageReader();
			textReader.setSource(source);
		}
		textReader.setIndex(keyIndex, header.getGroups());
		// Reports presence through the reader with the key index and group records bound.
		return textReader.isPresent(index);
	}
	
	 public interface EntryStream { 
		 public int read(byte[] array, int offset) throws  MsdDataException, InflateException, IOException;
		 public int length2() throws  MsdDataException, InflateException, IOException;
		 public void close();
	 }
	 
	 public interface DecoderFactory {
		public Decompressor create();
	}

	public String getLanguage() {
		return header.getSubject();
	}

	/**
	 * A missing page is fetched unless the source is busy with another fetch. If the page is still
	 * absent afterwards, MsdDataException is thrown.
	 */
	public void ensureLoaded(int page) throws MsdDataException {
		if (!this.source.isLoaded(page)) {
			if (!source.isBusy())
				source.load(page);
			if (!this.source.isLoaded(page))
				throw new MsdDataException();
		}
	}

	public String getVersion() {
		return header.getAuthor();
	}

	public boolean isLoaded(int page) {
		return source.isLoaded(page);
	}

	public EntryStream getEntryIterator(int index)
			throws MsdDataException, InflateException, IOException {
		Assert.check(header != null);
		if (null == textReader) {
			textReader = new PageReader();
			textReader.setSource(source);
		}
		// Offsets for streams come from the leaf records, not from the group records used by the
		// other key lookups.
		textReader.setIndex(keyIndex, header.getLeaves());
		MutableLong start = new MutableLong();
		MutableLong length = new MutableLong();
		textReader.readEntryAt(index, start, length, null, null);
		// The stream reads length bytes of the source starting at the resolved position.
		return new RecordInputStream(source, (int)start.value, (int)length.value);
	}

	public short getFormatFlags() {
		return header.getSortLength();
	}

	public String getPrefix(int index) throws MsdDataException,
			InflateException, IOException {
		Assert.check(header != null);
		if (header.getKeyTable() == null) {
			return null;
		}

		// Load page
		if (null == textReader) {
			textReader = new PageReader();
			textReader.setSource(source);
		}
		textReader.setIndex(keyIndex, header.getGroups());
		String ret = textReader.readString(index, getEncoding());

		// Returns the text before the key table: "abc|word" gives "abc". A match at position 0 or
		// no match gives null.
		int idx = ret.indexOf(new String(header.getKeyTable(), getEncoding()));
		if (idx > 0) {
			return ret.substring(0, idx);
		}
		return null;
	}

	public short getHeaderFlags() {
		return header.getKeyLength();
	}

	public String readRaw(int index) throws MsdDataException,
			InflateException, IOException {
		Assert.check(header != null);
		if (null == textReader) {
			textReader = new PageReader();
			textReader.setSource(source);
		}
		// Like readRange, this reads by root record with no index bound.
		textReader.setIndex(null, header.getRoots());
		return textReader.readString(index, getEncoding());
	}

	public short getIndexFlags() {
		return header.getValueLength();
	}

	public boolean isCompressed() {
		return header.isEncrypted();
	}

	public int getEntryCount() {
		Assert.check(header != null);
		// The entry count is the total length of the group records, not header.getEntryCount(),
		// which numbers the key-index page.
		return PageReader.totalLength(header.getGroups());
	}

	protected void loadVariants() throws IOException {
		variantTree = new NameTable();
		// An offset base of 0 leaves the table empty, and the default styles below are then not
		// added.
		if (header.getOffsetBase() != 0) {
			if( !source.isLoaded(header.getOffsetBase()) )
				Assert.check(false);
			
			byte[] rawBytes = new byte[1000];
			VarintDecoder decoder = new VarintDecoder();
			decoder.setHandler(new TagReader(variantTree));
			int pos = 0;
			// The page is fed to the decoder in 1000-byte reads. Reading stops once decode returns
			// false or the page ends, and pos advances by the bytes actually read.
			while (true) {
				int length = source.read(header.getOffsetBase(), pos,
						rawBytes);
				if (length <= 0 || !decoder.decodeBytes(rawBytes, length))
					break;
				pos += length;
			}

			// Default styles for the variants list
			CharFormat style;
			// Keys join tag and class name, so these styles apply only to the "x-variants" list
			// that readVariants builds.
			style = new CharFormat();
			style.align = 0x02;
			style.keepFlags = 0x02;
			style.extraFlags = 0x01;
			style.timestamp = 0x365F91;
			style.flags = 0x2250;
			variantTree.put("a.x-variants", style);

			style = new CharFormat();
			style.firstLine = 0x02;
			style.lineCount = 0x02;
			style.flags = 0x4000;
			variantTree.put("li.x-variants", style);

			style = new CharFormat();
			style.firstLine = 0x02;
			style.lineCount = 0x02;
			style.spaceBefore = 0x02;
			style.spaceAfter = 0x02;
			style.flags = 0x4000;
			variantTree.put("body.x-variants", style);
		}
	}

	public DictionaryIndex getKeyIndex() {
		return this.keyIndex;
	}

	public DictionaryHeader getHeader() {
		return this.header;
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
