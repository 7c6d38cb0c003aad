/*
 * Presents an IndexFile as a DataSource whose records are all present at once: isLoaded and
 * isReady always return true and isBusy returns false. read and recordSize pass through to the
 * file's entries. Loading is not supported: load goes through onLoad, which throws.
 * RecordInputStream, though, calls load only for records reported unloaded.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.msdict.header.parser.DataSource;

import java.io.File;
import java.io.IOException;

public class RecordSourceAdapter implements DataSource {
    IndexFile source;

    public RecordSourceAdapter(File indexdataFile) throws IOException {
        source = new IndexFile(indexdataFile);
    }

    @Override
    public int read(int record, int recordOffset, byte[] buf)
            throws IOException {
        return source.readEntry(record, recordOffset, buf);
    }

    @Override
    public void onLoad(int index, Runnable onLoadHandler) {
        throw new RuntimeException("OPS");
    }

    @Override
    public boolean isBusy() {
        return false;
    }

    @Override
    public void release() {
    }

    @Override
    public boolean isLoaded(int index) {
        return true;
    }

    @Override
    public void load(int index) {
        onLoad(index, null);
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int recordSize(int index) {
        return source.entrySize(index);
    }
}
