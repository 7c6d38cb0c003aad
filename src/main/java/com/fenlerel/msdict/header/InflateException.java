/*
 * Exception for decompression failures, optionally carrying the underlying cause.
 */
package com.fenlerel.msdict.header;

public class InflateException extends MappingException
{

	public InflateException()
	{
		super();
	}

	public InflateException(Throwable throwable)
	{
		super(throwable);
	}

}
