package com.fenlerel;

/**
 * A boolean passed by reference, for methods that hand back a second result.
 */
public class BoolRef
{
	public boolean value;

	public BoolRef(boolean value)
	{
		this.value = value;
	}
}
