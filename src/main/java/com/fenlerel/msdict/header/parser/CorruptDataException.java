package com.fenlerel.msdict.header.parser;

import java.io.IOException;

/**
 * A stored record can not be used as it is; the cache that holds it has to be cleared.
 */
public class CorruptDataException extends IOException
{
	public CorruptDataException(String message)
	{
		super(message);
	}
}
