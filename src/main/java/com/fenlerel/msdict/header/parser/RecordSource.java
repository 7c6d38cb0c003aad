/*
 * Reads raw bytes from numbered records at an offset and reports each record's size.
 */
package com.fenlerel.msdict.header.parser;

import java.io.IOException;

public interface RecordSource {

    public int read(int record, int recordOffset, byte[] buffer)
            throws IOException;

    public int recordSize(int recordIndex);

    public void close();
}
