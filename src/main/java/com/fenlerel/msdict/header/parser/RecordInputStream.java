/*
 * Pulls raw bytes from a DataSource record by record, feeds them to a VarintDecoder and collects
 * the decoded bytes in the caller's array through the characters callback. read moves recordIndex
 * and recordOffset forward, loading records on demand and stepping to the next record when one is
 * used up. reset rewinds that position and restarts the decoder together. length2 learns the total
 * length by reading one byte and rewinding. A false result from decodeBytes marks the stream
 * closed, and read then returns 0 until reset.
 */
package com.fenlerel.msdict.header.parser;

import com.fenlerel.debug.Assert;
import com.fenlerel.drawing.CodeTable;
import com.fenlerel.drawing.VarintDecoder;
import com.fenlerel.msdict.header.InflateException;

import java.io.IOException;

/**
 * Decodes consecutive records from a DataSource through VarintDecoder, which calls back here.
 * characters receives decoded bytes, and getCode receives the reported length.
 */
public class RecordInputStream implements CodeTable,
        DictionaryReader.EntryStream {

    private DataSource source;
    /**
     * Read position: the current record and the byte offset inside it. read advances it and reset
     * sets it.
     */
    private int recordIndex;
    private int recordOffset;

    /**
     * Destination of the current read call: characters copies into it, and bytesRead counts the
     * bytes against bufferLimit.
     */
    private byte[] buffer;
    private int bufferLimit;
    private int bytesRead;
    /**
     * Set when decodeBytes reports that the data has ended; only reset clears it.
     */
    private boolean closed;
    private VarintDecoder pendingReader = new VarintDecoder();
    /**
     * Length reported through getCode. It is -1 until known, and characters sets it to 0 if data
     * arrives before any length.
     */
    int length = -1;

    public RecordInputStream(DataSource source, int recordIndex,
            int recordOffset) {
        this.source = source;
        this.pendingReader.setHandler(this);
        reset(recordIndex, recordOffset);
    }

    /**
     * When the length is unknown, reads one byte so the decoder reports it, then calls reset on
     * the saved position, which also restarts the decoder and clears closed. Once the length is
     * known, later calls return it without reading.
     */
    @Override
    public int length2() throws MsdDataException, InflateException, IOException {

        if (length < 0) {

            int recI = recordIndex;
            int recO = recordOffset;

            byte[] dummyBuf = new byte[4];

            read(dummyBuf, 1);

            reset(recI, recO);
        }

        return length;
    }

    /**
     * Fills destBuf with up to length decoded bytes and returns how many it wrote. Input is taken
     * at most 1024 bytes at a time. If a record had to be loaded after bytes were already written,
     * the read returns them instead of going on.
     */
    @Override
    public int read(byte[] destBuf, int length) throws MsdDataException,
            InflateException, IOException {
        if (closed) {
            return 0;
        }

        buffer = destBuf;
        bufferLimit = length;
        bytesRead = 0;

        byte[] buf = new byte[1024];

        while (true) {
            if (!source.isLoaded(recordIndex)) {
                // A busy source is not asked to load again. If the record is still missing
                // afterwards, the read fails with MsdDataException.
                if (!source.isBusy()) {
                    source.load(recordIndex);
                }

                if (!source.isLoaded(recordIndex)) {
                    throw new MsdDataException();
                }

                if (bytesRead > 0) {
                    break;
                }
            }

            Assert.check(source.recordSize(recordIndex) >= recordOffset);

            // A used-up record moves the position to offset 0 of the next record, whose load state
            // the loop checks next.
            if (source.recordSize(recordIndex) == recordOffset) {
                ++recordIndex;
                recordOffset = 0;
            } else {
                int readCount = source.read(recordIndex, recordOffset, buf);
                if (readCount < 0) {
                    throw new InflateException();
                }

                // Input is cut to the space left in destBuf: 1024 bytes read with 10 slots free
                // feeds only 10 bytes, and recordOffset then advances by 10, so the rest is read
                // again on the next call.
                if (bufferLimit - bytesRead < readCount) {
                    readCount = bufferLimit - bytesRead;
                }

                // Decoded output arrives through characters. A false result closes the stream
                // without advancing recordOffset.
                if (!pendingReader.decodeBytes(buf, readCount)) {
                    closed = true;
                    break;
                }

                recordOffset += readCount;

                if (bytesRead == bufferLimit) {
                    break;
                }
            }
        }

        return bytesRead;
    }

    /**
     * Decoder callback that appends decoded bytes to the current destination. It only works during
     * read, which sets buffer and bufferLimit first.
     */
    @Override
    public void characters(byte[] data, int offset, int count) {
        Assert.check(buffer != null);

        Assert.check(bytesRead + count <= bufferLimit);
        if (length < 0) {
            length = 0;
        }
        System.arraycopy(data, offset, buffer, bytesRead, count);
        bytesRead += count;
    }

    /**
     * Moves the read position and restarts the decoder, so no decoding state carries over from
     * another position. Clearing closed lets reads resume.
     */
    void reset(int recordIndex, int recordOffset) {
        this.recordIndex = recordIndex;
        this.recordOffset = recordOffset;
        closed = false;
        pendingReader.reset();
    }

    /**
     * Drops the source and detaches this handler from the decoder before releasing it.
     */
    @Override
    public void close() {
        source = null;
        pendingReader.setHandler(null);
        pendingReader = null;
    }

    /**
     * Only characters and getCode are expected from the decoder here.
     */
    @Override
    public void beginElement(int position) {
        Assert.check(false);
    }

    @Override
    public void endElement(int count) {
        Assert.check(false);
    }

    @Override
    public void stringElement(int minCode, byte[] data, int offset, int count) {
        Assert.check(false);

    }

    /**
     * Records the length the decoder reports and asserts that it agrees with any length already
     * known. Returning null supplies no code object.
     */
    @Override
    public VarintDecoder.Code getCode(int length) {
        Assert.check(this.length < 0 || length == this.length);
        this.length = length;

        return null;
    }
}
