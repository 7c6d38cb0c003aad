package com.fenlerel.f.storage;

import com.fenlerel.debug.Assert;
import com.fenlerel.f.contract.PageEntry;
import com.fenlerel.f.contract.PagedStore;
import com.fenlerel.f.contract.PronouncerException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class WordListFile extends PagedStore {

  protected RandomAccessFile file; // the word list file

  public WordListFile(String path) throws PronouncerException, IOException {
    // The path is joined to the file name as is, so it must already end with a separator.
    file = new RandomAccessFile(path + "AWL.dat", "rw");
    // The header sets pageCount, which every later read checks its index against.
    readHeaderOrClose();
  }

  /**
   * Reads the header of the file just opened, and closes the file if that fails, since the
   * constructor then throws and the object is lost.
   */
  private void readHeaderOrClose() throws PronouncerException, IOException {
    boolean headerRead = false;
    try {
      readHeader(); // reading data from the disk, so an exception could be
                    // thrown
      headerRead = true;
    } finally {
      if (!headerRead)
        file.close();
    }
  }

  public WordListFile(String path, InputStream is) throws PronouncerException,
      IOException {
    try {
      // create the file if it does not yet exist
      File cache = new File(path + "AWL.dat");
      if (!cache.exists())
        cache.createNewFile();

      // saving input stream into a file
      OutputStream out = new FileOutputStream(cache);
      try {
        byte[] buffer = new byte[4096];
        int length = 0;
        // The input is copied into the cache file first; the random access file is opened only once
        // the copy is complete.
        while ((length = is.read(buffer)) > 0) {
      	  out.write(buffer, 0, length);
        }
      } finally {
        out.close();
      }

      file = new RandomAccessFile(cache, "rw");
      readHeaderOrClose();
    } catch (IOException ex) {
      Assert.isTrue(false);
      throw ex;
    }
  }

  /**
   * Returns null when there is no file, so callers must check the result before use.
   */
  public static WordListFile open(String path) throws PronouncerException, IOException {
    // open the word list only if its file exists
    String fileName = path + "AWL.dat";
    File cache = new File(fileName);
    if (cache.exists())
      return new WordListFile(path);
    return null;
  }

  // creates an empty word list file
  public static void create(String path) throws IOException {
    String fileName = path + "AWL.dat";
    // An existing file is not truncated; only its first 8 bytes are overwritten.
    RandomAccessFile file = new RandomAccessFile(fileName, "rw");

    // writing header
    file.seek(0);
    // 1) version (uint8)
    file.writeByte(1); // major version
    file.writeByte(0); // minor version
    // 2) flags (bit field uint16)
    short flags = 0; // file flags. There are no flags now
    // Header layout: 2 version bytes, 2 flag bytes and a 4-byte count, 8 bytes in all; the entry
    // offsets table starts after it.
    file.writeShort(flags);
    // 3) number of indexed words (uint32)
    file.writeInt(0); // zero count
    file.close();

  } // create

  private void readHeader() throws PronouncerException, IOException {
    // Assert version is correct
    file.seek(0);
    // The two version bytes are read as one little-endian value, so only major 1 with minor 0
    // gives 1 and passes.
    int major = readUint16();
    if (major != 1) {
      Assert.isTrue(false);
      throw new PronouncerException(6);
    }
    readUint16(); // skip flags

    // read no. of indexed words in the file
    pageCount = readUint32();
  } // readHeader

  // - offset - index of the first read item
  // - count - number of items to read
  // - list - buffer to be filled with read items
  @Override
  public void readEntries(long offset, int count, PageEntry[] list) throws IOException {
    // The table holds pageCount + 1 offsets and count + 1 are read; the extra one marks where the last
    // entry ends.
    Assert.isTrue(offset >= 0 && offset + count <= pageCount);
    // the offsets table (uint32 each) starts after the 8-byte header
    file.seek(offset * 4 + 8);

    // read offsets to a temporal array
    long[] offsetArray = new long[count + 1];
    for (int i = 0; i < count + 1; ++i) {
      // Example: offset 3 seeks to 3 * 4 + 8 = 20, and count 2 reads the offsets at bytes 20, 24
      // and 28.
      offsetArray[i] = readUint32();
    }

    // seek directly to first entry
    file.seek(offsetArray[0]);

    // read entries data
    for (int i = 0; i < count; ++i) {
      // Entries are read one after another from the first offset, so they must lie contiguously in
      // the file.
      list[i].type = readEntryType();
      // calculating length of entry as offsets difference
      int curLen = entryLength(offsetArray[i], offsetArray[i + 1]);
      byte[] rawData = new byte[curLen];
      file.read(rawData, 0, curLen);
      list[i].text = new String(rawData, 0, curLen);
    } // for i
  } // readEntries

  @Override
  protected byte[] readPage(long idx) throws IOException {
    // Reads the offsets of idx and idx + 1; the difference between them is the size of the page.
    Assert.isTrue(idx >= 0 && idx < pageCount);
    file.seek(idx * 4 + 8);
    long off = readUint32();
    long offNext = readUint32();
    int curLen = entryLength(off, offNext);
    byte[] rawData = new byte[curLen];
    file.seek(off + 2); // skipping entry type
    file.read(rawData, 0, curLen); // reading whole length
    return rawData;
  }

  // length of the entry data between two offsets, excluding the entry type
  private int entryLength(long off, long offNext) throws IOException {
    // Each entry starts with a 2-byte type, so offsets 100 and 110 give 8 bytes of text.
    if (off < 0 || offNext - off < 2 || offNext > file.length())
      throw new IOException("Invalid entry offset");
    return (int) (offNext - off - 2);
  }

  // the values over 000000007FFFFFFF cannot be read
  protected long readUint32() {
    int byte0 = 0, byte1 = 0, byte2 = 0, byte3 = 0;
    try {
      // reading bytes
      byte0 = file.readByte();
      // Masking stops the sign extension of readByte, so 0x80 becomes 128 and not -128.
      byte0 &= 0xFF;
      byte1 = file.readByte();
      byte1 &= 0xFF;
      byte2 = file.readByte();
      byte2 &= 0xFF;
      byte3 = file.readByte();
      byte3 &= 0xFF;
    } catch (IOException ex) {
      Assert.isTrue(false);
    }
    // on a read error the bytes read so far are returned
    return byte0 | byte1 << 8 | byte2 << 16 | byte3 << 24;
  } // readUint32

  protected int readUint16() {
    int byte0 = 0, byte1 = 0;
    try {
      // reading bytes
      byte0 = file.readByte();
      byte0 &= 0xFF;
      byte1 = file.readByte();
      byte1 &= 0xFF;
    } catch (IOException ex) {
      Assert.isTrue(false);
    }
    return byte0 | byte1 << 8;
  } // readUint16

  // reads the type of an entry
  protected int readEntryType() {
    int entryVal = readUint16();
    // Stored type 0 maps to 1, 1 maps to 2, and any other value maps to 3.
    if (entryVal == 0)
      return 1;
    else if (entryVal == 1)
      return 2;
    return 3;
  } // readEntryType

}
