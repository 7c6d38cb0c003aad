package com.fenlerel.msdict.markup;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * Turns bytes in the dictionary's charset into chars. An incomplete multi-byte character at the
 * end of the input is left unconsumed for the caller to complete.
 */
public class EngineDictionary
{
	protected CharsetDecoder decoder;

	public EngineDictionary(String encoding)
	{
		decoder = Charset.forName(encoding).newDecoder()
				.onMalformedInput(CodingErrorAction.REPLACE)
				.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	/**
	 * Decodes in's bytes from its start to its limit into out's chars from its length to its
	 * limit. Afterwards in's length is the end of the bytes consumed and out's length the end of
	 * the chars written.
	 */
	public void decode(ByteSlice in, CharSlice out)
	{
		ByteBuffer bytes = ByteBuffer.wrap(in.getData(), in.getStart(), in.getLimit() - in.getStart());
		CharBuffer chars = CharBuffer.wrap(out.getChars(), out.getLength(), out.getLimit() - out.getLength());
		decoder.decode(bytes, chars, false);
		in.setLength(bytes.position());
		out.setLength(chars.position());
	}

	public void reset()
	{
		decoder.reset();
	}
}
