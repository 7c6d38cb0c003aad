package com.fenlerel.msdict.header.parser;

import static org.junit.Assert.assertArrayEquals;

import java.util.Random;
import java.util.zip.Deflater;

import org.junit.Test;

/** An article page whose shared preamble is longer than 255 bytes (its length takes both bytes). */
public class ArticlePreambleTest {
	@Test
	public void decompressesWithTwoBytePreambleLength() throws Exception {
		byte[] text = new byte[2000];
		new Random(7).nextBytes(text);
		Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
		deflater.setInput(text);
		deflater.finish();
		byte[] stream = new byte[4000];
		int size = deflater.deflate(stream);

		// The first 300 bytes of the stream form the preamble, the rest continues at offset 400.
		int n = 300, offset = 400;
		byte[] page = new byte[offset + size - n];
		page[1] = (byte) (n >> 8);
		page[2] = (byte) n;
		System.arraycopy(stream, 0, page, 3, n);
		System.arraycopy(stream, n, page, offset, size - n);

		byte[] out = new DictionaryReader(null).decompress(new InflateDecoder(), page, offset);
		assertArrayEquals(text, out);
	}
}
