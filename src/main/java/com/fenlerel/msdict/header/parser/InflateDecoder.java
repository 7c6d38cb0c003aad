/*
 * Decompresses a raw deflate stream (no zlib header) whose bits may not start on a byte boundary.
 * reset feeds the first realigned bytes and records the source array, its offset and the bit
 * shift. inflate then fills the output and pulls further input through refillInput. reset must run
 * before inflate, because buf stays null until then.
 */
package com.fenlerel.msdict.header.parser;

import com.fenlerel.msdict.header.InflateException;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * {@link Decompressor} backed by a raw {@link Inflater}.
 */
public class InflateDecoder implements Decompressor
{
  protected Inflater inflater;

  private byte[] buf;
  private int bufOff;
  private byte shift;

  public InflateDecoder()
  {
    inflater = new Inflater(true);
  }

  @Override
  public int inflate(byte[] output) throws InflateException
  {
    return inflate(output, 0, output.length);
  }
  
  public int inflate(byte[] buffer, int start, int count) throws InflateException
  {
    int totalSize = 0;
		try
    {
	    while (true)
	    {
	      // Loops because one Inflater.inflate call stops when its input runs out; it ends once
	      // count bytes are written or the stream finishes.
	      int size = inflater.inflate(buffer, start, count);
	      totalSize += size;
	      start += size;
	      count -= size;
	      if (count <= 0 || inflater.finished())
	        break;
	      // Data that ends before the stream does, or asks for a preset dictionary, can not go on.
	      if (inflater.needsDictionary() || (bufOff >= buf.length && inflater.needsInput()))
	        throw new InflateException();
	      refillInput();
	    }
    } 
		catch (DataFormatException dfe)
    {
	    throw new InflateException(dfe);
    }
    return totalSize;
  }

  // Feeds the next chunk of buf, realigned by shift bits, to the inflater.
  protected void refillInput()
  {
    byte mask = windowMask();

    int end = (int)(bufOff + 64);
    if (end > buf.length)
      end = buf.length;
    for (int a = bufOff ; a < end ; a++)
    {
      // Example with shift 3: bytes 0xF8, 0x05 give 0x1F | (0x05 & 7) << 5 = 0xBF; buf[a + 1] is
      // read before it is shifted itself.
      buf[a] = (byte)((buf[a] & 0xff) >>> shift);
      if (a + 1 < buf.length)
        buf[a] |= ((byte)(buf[a + 1] & mask)) << (8 - shift);
    }
    inflater.setInput(buf, bufOff, end - bufOff);
    bufOff = end;
  }
  
  @Override
  public void reset(byte[] buffer, int nextBufOff, int bytesAheadCount,
    byte shift, byte[] nextBuf, int nextBufPos)
  {
    this.shift = shift;
    this.buf = nextBuf;
    this.bufOff = nextBufPos;
    inflater.reset();
    byte b = (byte)(nextBuf[nextBufPos] & windowMask());
    int i = nextBufOff + bytesAheadCount - 1;
    // The last lookahead byte takes its top bits from nextBuf's first byte, which refillInput
    // shifts later; bytesAheadCount must be at least 1.
    buffer[i] |= b << (8 - shift);
    inflater.setInput(buffer, nextBufOff, bytesAheadCount);
  }

  protected byte windowMask()
  {
    return (byte)((1 << shift) - 1);
  }
}
