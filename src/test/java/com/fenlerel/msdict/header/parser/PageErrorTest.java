/*
 * Checks that damaged input makes the reader throw rather than return wrong data. Damaged wraps
 * the sample file and replaces one record with given bytes, or marks it unavailable when they are
 * null. The tests damage the header, an entry page and the cat article's page, and check for
 * InflateException or MsdDataException at the call that reads the damaged page.
 */
package com.fenlerel.msdict.header.parser;

import static com.fenlerel.msdict.header.parser.DictionaryReaderTest.CONTEXT;
import static com.fenlerel.msdict.header.parser.DictionaryReaderTest.UTF8;
import static org.junit.Assert.assertThrows;

import com.fenlerel.MutableLong;
import com.fenlerel.msdict.header.InflateException;
import com.fenlerel.msdict.index.RecordSourceAdapter;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/** Truncated, corrupt and missing pages raise their exceptions instead of wrong results. */
public class PageErrorTest {

	/** The sample dictionary with one page replaced (null: not available). */
	static class Damaged implements DataSource {
		/**
		 * Every record except page is read from the real sample file.
		 */
		final DataSource in;
		final int page;
		final byte[] bytes;

		Damaged(int page, byte[] bytes) throws Exception {
			this.in = new RecordSourceAdapter(DictionaryReaderTest.file());
			this.page = page;
			this.bytes = bytes;
		}

		public int read(int record, int offset, byte[] buffer) throws IOException {
			if (record != page)
				return in.read(record, offset, buffer);
			// Copies the replacement bytes from offset, and no more than the buffer holds. An
			// offset past the end yields 0 bytes, as a short record would.
			int n = Math.max(0, Math.min(buffer.length, bytes.length - offset));
			System.arraycopy(bytes, offset, buffer, 0, n);
			return n;
		}
		public int recordSize(int record) { return record == page ? bytes.length : in.recordSize(record); }
		/**
		 * A null replacement makes only that record report as not loaded. The source as a whole is
		 * then not ready.
		 */
		public boolean isLoaded(int record) { return record != page || bytes != null; }
		public void load(int record) {}
		public boolean isBusy() { return false; }
		public void onLoad(int record, Runnable onLoadHandler) {}
		public void release() {}
		public boolean isReady() { return bytes != null; }
	}

	/**
	 * Reads one whole record of the undamaged sample, to be altered by the tests.
	 */
	static byte[] page(int page) throws Exception {
		RecordSourceAdapter source = new RecordSourceAdapter(DictionaryReaderTest.file());
		byte[] bytes = new byte[source.recordSize(page)];
		source.read(page, 0, bytes);
		return bytes;
	}

	// page and offset of the cat article
	static int[] catArticle() throws Exception {
		MutableLong page = new MutableLong(), offset = new MutableLong();
		// Entry 6 is "cat". Its article page and offset are the targets of the decode tests.
		DictionaryReaderTest.open().seekEntry(6, page, offset);
		return new int[] {(int) page.value, (int) offset.value};
	}

	@Test
	public void truncatedHeaderFailsToOpen() throws Exception {
		byte[] header = page(0);
		// Half a header cannot be inflated, so opening fails at once.
		Damaged source = new Damaged(0, Arrays.copyOf(header, header.length / 2));
		assertThrows(InflateException.class, () -> DictionaryReaderTest.open(source));
	}

	@Test
	public void corruptEntryPageFailsLookup() throws Exception {
		// The offset of the first entry group is used as the record number of its page.
		int groupPage = DictionaryReaderTest.open().getEntries()[0].offset;
		byte[] bytes = page(groupPage);
		bytes[0] = bytes[1] = (byte) 0xff; // more entries than the page holds
		DictionaryReader reader = DictionaryReaderTest.open(new Damaged(groupPage, bytes));
		assertThrows(InflateException.class, () -> reader.readString(0));
	}

	/**
	 * The timeout makes a decode that never returns fail the test instead of hanging the run.
	 */
	@Test(timeout = 10000)
	public void truncatedOrCorruptArticleFailsToDecode() throws Exception {
		int[] at = catArticle();
		byte[] bytes = page(at[0]);
		// The page keeps only five bytes past the article's start, so decoding runs out of input.
		DictionaryReader cut = DictionaryReaderTest.open(new Damaged(at[0], Arrays.copyOf(bytes, at[1] + 5)));
		assertThrows(InflateException.class, () -> cut.decodeBlock(at[0], at[1], UTF8, CONTEXT));
		// In the page layout used by ArticlePreambleTest, the preamble starts at byte 3, so this
		// byte begins its compressed stream.
		bytes[3] |= 6; // the preamble's block header names the reserved block type
		DictionaryReader bad = DictionaryReaderTest.open(new Damaged(at[0], bytes));
		assertThrows(InflateException.class, () -> bad.decodeBlock(at[0], at[1], UTF8, CONTEXT));
	}

	@Test
	public void missingPageRaisesMsdDataException() throws Exception {
		int[] at = catArticle();
		// A record that is not loaded raises MsdDataException. This is distinct from the
		// InflateException raised for bad bytes.
		DictionaryReader reader = DictionaryReaderTest.open(new Damaged(at[0], null));
		assertThrows(MsdDataException.class, () -> reader.decodeBlock(at[0], at[1], UTF8, CONTEXT));
		MutableLong idx = new MutableLong();
		// With record 1 unavailable, looking up "cat" fails, so the lookup depends on that record.
		DictionaryReader noIndex = DictionaryReaderTest.open(new Damaged(1, null));
		assertThrows(MsdDataException.class, () -> noIndex.matchInput(DictionaryReaderTest.utf8("cat"), true, idx));
	}
}
