package com.fenlerel;

/**
 * A long passed by reference, for methods that hand back more than one value.
 */
public class MutableLong
{
	public long value;

	public MutableLong()
	{
	}

	public MutableLong(long value)
	{
		this.value = value;
	}
}
