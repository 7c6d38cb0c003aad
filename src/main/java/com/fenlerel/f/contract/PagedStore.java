package com.fenlerel.f.contract;

import java.io.IOException;

/**
 * A sorted list of entries read page by page; pageCount is the number of entries.
 */
public abstract class PagedStore {

	protected long pageCount;

	public abstract void readEntries(long offset, int count, PageEntry[] list) throws IOException;

	protected abstract byte[] readPage(long idx) throws IOException;
}
