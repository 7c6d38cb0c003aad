/*
 * Implements RecordCache as a single slot. write copies a record in under one key, and read,
 * isCached and recordSize answer from that slot until the next write or clear. Every method that
 * touches data, key or length synchronizes on the instance, so a read never overlaps a write.
 */
package com.fenlerel.msdict.index;

import java.io.EOFException;

/**
 * Holds one record at a time in a fixed 0xffff-byte buffer; write replaces it. A key of -1 means
 * nothing is held.
 */
public class MemoryCache implements RecordCache {
	byte[] data;
	int length;
	int key;
	String name;
	
	public MemoryCache() {
		data = new byte[0xffff];
		length = 0;
		key = -1;
		name = null;
	}
	
	/**
	 * The cache always reports capacity for exactly one record.
	 */
	@Override
	public int count() {
		return 1;
	}

	@Override
	public int read(int key, int offset, byte[] contents) {
		synchronized(this) {
			if(this.key != key) throw sneakyThrow(new EOFException());
			if(offset >= length) throw sneakyThrow(new EOFException());
			int limit = length - offset;
			if(limit > contents.length) limit = contents.length;
			System.arraycopy(data, offset, contents, 0, limit);
			return limit;
		}
	}

	/**
	 * Ignored, because the capacity stays one record.
	 */
	@Override
	public void setRecordCount(int key) {
	}

	@Override
	public void write(int key, byte[] contents) {
		synchronized(this) {
			// A record longer than 0xffff bytes makes arraycopy throw before key and length
			// change.
			System.arraycopy(contents, 0, data, 0, contents.length);
			this.key = key;
			this.length = contents.length;
		}
	}

	@Override
	public void setTag(String name) {
		this.name = name;
	}

	@Override
	public int getRecordCount() {
		return 1;
	}

	@Override
	public boolean isCached(int key) {
		synchronized(this) {
			return key == this.key;
		}
	}

	@Override
	public int recordSize(int key) {
		synchronized(this) {
			return this.length;
		}
	}

	@Override
	public String getTag() {
		return name;
	}

	@Override
	public void clear() {
		// The old bytes stay in data, but with key -1 and length 0 any read throws until the next
		// write.
		synchronized(this) {
			length = 0;
			key = -1;
		}
	}

	/**
	 * Throws a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
