package com.fenlerel.msdict.header.parser;

import com.fenlerel.msdict.header.InflateException;

/**
 * Decompresses an article page: a shared preamble held in one buffer, continued bit-shifted by
 * the article's own bytes in another.
 */
public interface Decompressor
{
	/**
	 * Starts over on bytesAheadCount preamble bytes at buffer[nextBufOff], whose last byte has its
	 * top shift bits unused, followed by the data at nextBuf[nextBufPos].
	 */
	void reset(byte[] buffer, int nextBufOff, int bytesAheadCount, byte shift, byte[] nextBuf, int nextBufPos);

	/**
	 * Fills output and returns the count written; less than output.length once the data ends.
	 */
	int inflate(byte[] output) throws InflateException;
}
