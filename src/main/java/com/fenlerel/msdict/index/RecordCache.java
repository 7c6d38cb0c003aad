package com.fenlerel.msdict.index;

import java.io.IOException;

/**
 * Local store for the records of a remote dictionary, with the record count and a tag naming the
 * served version.
 */
public interface RecordCache
{
	int count();

	int getRecordCount();

	boolean isCached(int record);

	int recordSize(int record);

	int read(int record, int recordOffset, byte[] buffer) throws IOException;

	void write(int record, byte[] data) throws IOException;

	void clear();

	void setRecordCount(int recordCount) throws IOException;

	String getTag();

	void setTag(String tag) throws IOException;
}
