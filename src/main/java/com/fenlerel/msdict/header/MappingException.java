package com.fenlerel.msdict.header;

/**
 * Checked base of the engine's data errors: a page that is not available yet, or data that can
 * not be decoded.
 */
public class MappingException extends Exception
{
	public MappingException()
	{
		super();
	}

	public MappingException(Throwable cause)
	{
		super(cause);
	}
}
