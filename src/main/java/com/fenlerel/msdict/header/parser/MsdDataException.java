package com.fenlerel.msdict.header.parser;

import com.fenlerel.msdict.header.MappingException;

/**
 * A page is not (yet) available from the DataSource; it may arrive later through a ReadCallback.
 */
public class MsdDataException extends MappingException
{
	public MsdDataException()
	{
		super();
	}
}
