/*
 * Reads a big-endian binary index file. The constructor parses a fixed header and then a chain of
 * entry tables, and collects each entry's id and absolute byte offset into entries. entrySize and
 * readEntry then use that list to locate one entry's bytes, reopening the file on every call.
 * Every stream this class opens is closed by the method that reads it, and readHeader also closes
 * the stream the constructor hands it.
 */
package com.fenlerel.msdict.index;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class IndexFile {
	/**
	 * Pairs an id with the absolute file offset where that entry's data starts. entrySize takes
	 * the gap up to the next entry's offset as this entry's size.
	 */
	class Entry {
		private long offset;
		private int id;
		
		Entry(int id, long offset) {
			this.offset = offset;
			this.id = id;
		}
		
		long getOffset() {
			return offset;
		}
	}
	
	/**
	 * Holds the first 0x20 bytes of the file raw. The numeric fields below follow it in the file
	 * in their declared order.
	 */
	byte[] header = new byte[0x20];
    /**
     * version and revision are two-byte values. The fields from dataLength through trailerOffset
     * are four-byte values, held in long so that values up to 2^32-1 stay positive.
     */
    int version;
    int revision;
    long dataLength;
    long indexOffset;
    long wordCount;
    long wordOffset;
    long xrefOffset;
    long xrefCount;
    long metaOffset;
    long metaLength;

	long trailerOffset;

	/**
	 * Holds the entries of every table in the chain, in read order; the idx argument of entrySize
	 * and readEntry indexes this list.
	 */
	List<Entry> entries;
	File file;
	
	/**
	 * Combines two bytes high byte first, so 0x01 0x02 gives 258. A missing byte throws
	 * EOFException.
	 */
	static int readUnsignedShort(InputStream stream) throws IOException {
    	int b0 = stream.read();
    	if(b0 < 0) throw new EOFException();
    	int b1 = stream.read();
    	if(b1 < 0) throw new EOFException();
    	return (b0 << 8) | b1; 
	}
    
    /**
     * Shifts in four bytes high byte first, so 00 00 01 00 gives 256. An IOException, including
     * EOFException on a short file, is rethrown through sneakyThrow, so the signature declares
     * none.
     */
    static long readUInt32(InputStream stream) {
    	try {
			long val = 0;

			for(int i = 0; i < 4; ++i) {
				val <<= 8;
				int nextByte = stream.read();
				if(nextByte < 0) throw new EOFException();
				val |= nextByte;
			}
			return val;
		} catch(IOException e) {
			throw sneakyThrow(e);
		}
    }

    public IndexFile(File file) throws IOException {
    	this.entries = new ArrayList<Entry>(100);
    	this.file = file;
    	
    	InputStream stream = openStream();
    	readHeader(stream);
    }
    
    /**
     * Size is the next entry's offset minus this one's, so offsets 100 and 250 give 150. The last
     * entry runs to the available() count of a freshly opened stream. Negative idx fails inside
     * entries.get instead.
     */
    int entrySize(int idx) {
    	try {
	    	if(idx >= entries.size()) throw new IllegalArgumentException();
	    	InputStream stream = openStream();
	    	long size = stream.available();
	    	Entry e = entries.get(idx);
	    	if(idx + 1 < entries.size()) size = entries.get(idx + 1).getOffset();
	    	stream.close();
	    	return (int)(size - e.getOffset());
    	} catch (IOException e) {
    		throw sneakyThrow(e);
    	}
    }

    /**
     * offset is relative to the entry's start. At most min(contents.length, entrySize - offset)
     * bytes are copied into contents from index 0, and the count actually read is returned.
     */
    int readEntry(int idx, int offset, byte[] contents) throws IOException {
    	long dataOffset = entries.get(idx).getOffset() + offset;
    	InputStream stream = openStream();
      try {
		stream.skip(dataOffset);
    	
    	int limit = contents.length;
    	int size = entrySize(idx);
    	// With entry size 150, offset 100 and a 64-byte array, limit becomes 50. If offset is past
    	// the size, limit goes negative, the loop is skipped and 0 is returned.
    	if(offset + limit > size) limit = size - offset;

    	int total = 0;
    	while(limit > total) {
    		int read = stream.read(contents, total, limit - total);
    		if(read < 0) break;
    		total += read;
     	}
    	return total;
      } finally {
    	stream.close();
      }
    }
    
    InputStream openStream() throws FileNotFoundException {
		FileInputStream stream = new FileInputStream(file);
		return new BufferedInputStream(stream);
    }
    
    /**
     * After the header come 2+2 bytes and nine four-byte fields, so the first table starts at byte
     * 72. Each table holds a four-byte next-table offset, a two-byte count, then count eight-byte
     * records.
     */
    protected void readHeader(InputStream stream) throws IOException {
      try {
        stream.read(header);
		version = readUnsignedShort(stream);
		revision = readUnsignedShort(stream);
    	dataLength = readUInt32(stream);
    	indexOffset = readUInt32(stream);
    	wordCount = readUInt32(stream);
    	wordOffset = readUInt32(stream);
    	xrefOffset = readUInt32(stream);
    	xrefCount = readUInt32(stream);
    	metaOffset = readUInt32(stream);
    	metaLength = readUInt32(stream);
    	trailerOffset = readUInt32(stream);
        
    	for(;;) {
    		long nextOffset = readUInt32(stream);
    		int count = readUnsignedShort(stream);
	    	for(int i = 0; i < count; ++i) {
	    		long off = readUInt32(stream);
	    		int idx2 = readUnsignedShort(stream);
	    		// The last two bytes of each eight-byte record are not used.
	    		stream.skip(2);
				entries.add(new Entry(idx2, off));
			}
	    	// The check comes after the loop, so the table that ends the chain still adds its
	    	// records. A next offset of 0 ends the chain.
	    	if(nextOffset == 0) break;
	    	// The next table is read from a fresh stream, skipped to its offset.
	    	stream.close();
	    	stream = openStream();
	    	stream.skip(nextOffset);
    	}
      } finally {
    	stream.close();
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
