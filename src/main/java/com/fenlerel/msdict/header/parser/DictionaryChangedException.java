package com.fenlerel.msdict.header.parser;

import java.io.IOException;

/**
 * The served dictionary is no longer the one whose pages are cached.
 */
public class DictionaryChangedException extends IOException
{
	public DictionaryChangedException(String message)
	{
		super(message);
	}
}
