/*
 * Writes the first six pages of a built dictionary into a file cache and a memory cache. It reads
 * them back from both. It then reopens the file cache from the same url and folder and checks that
 * the pages, the record count and the tag persist.
 */
package com.fenlerel.msdict.index;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlerel.msdict.header.parser.DictionaryReaderTest;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Pages of a built dictionary stored in and read back from the two record caches. */
public class RecordCacheTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static byte[] readAll(RecordCache cache, int record) throws Exception {
		// The buffer is 10 bytes larger than the record, and the result is trimmed to the count
		// read. A cache that returns too few or too many bytes then fails the compare.
		byte[] buf = new byte[cache.recordSize(record) + 10];
		return Arrays.copyOf(buf, cache.read(record, 0, buf));
	}

	@Test
	public void storesAndReadsBackPages() throws Exception {
		RecordSourceAdapter dictionary = new RecordSourceAdapter(
				DictionaryReaderTest.sample(folder.newFile("sample.pdb")));
		String url = "http://localhost/cgi-bin/pdb?file=sample";
		String base = folder.newFolder("cache").getPath();
		RecordCache files = new FileRecordCache(url, base);
		RecordCache memory = new MemoryCache();
		for (int record = 0; record < 6; record++) {
			byte[] page = new byte[dictionary.recordSize(record)];
			dictionary.read(record, 0, page);
			files.write(record, page);
			memory.write(record, page);
			assertArrayEquals(page, readAll(memory, record));
			assertTrue(memory.isCached(record));
			/**
			 * After record r is written, record r - 1 is no longer cached in memory, so the memory
			 * cache holds only the latest write.
			 */
			assertFalse(memory.isCached(record - 1));
		}
		// The record count and tag are set after the writes and must be stored for the reopened
		// cache to read.
		files.setRecordCount(6);
		files.setTag("v1");

		// A new cache built from the same url and base folder finds what the first one stored.
		RecordCache reopened = new FileRecordCache(url, base);
		assertEquals(6, reopened.count());
		assertEquals(6, reopened.getRecordCount());
		assertEquals("v1", reopened.getTag());
		for (int record = 0; record < 6; record++) {
			byte[] page = new byte[dictionary.recordSize(record)];
			dictionary.read(record, 0, page);
			assertArrayEquals(page, readAll(reopened, record));
		}
		// Record 6 was never written, so it is not cached.
		assertFalse(reopened.isCached(6));
	}
}
