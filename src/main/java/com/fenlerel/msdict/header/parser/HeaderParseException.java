package com.fenlerel.msdict.header.parser;

import com.fenlerel.msdict.header.InflateException;

/**
 * The dictionary header page can not be parsed.
 */
public class HeaderParseException extends InflateException
{
	public HeaderParseException()
	{
		super();
	}
}
