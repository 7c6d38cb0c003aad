/*
 * Byte range over a shared array where length is an end position, not a count: assign sets it to
 * start, and toString decodes data from start to length with the platform default charset.
 */
package com.fenlerel.msdict.markup;

public class ByteSlice 
{
	int start = 0, limit = 0, length = 0;
	byte[] data = null;

	public int getStart()
	{
		return start;
	}

	public void setLength(int newLength)
	{
		length = newLength;
	}
	
	public void assign(byte[] newData, int newStart, int newLimit)
	{
		data = newData;
		start = length = newStart;
		limit = newLimit;
	}

	public int getLength()
	{
		return length;
	}

	public int getLimit()
	{
		return limit;
	}

	public byte[] getData()
	{
		return data;
	}

	@Override
	public String toString()
	{
		return new String(data, start, length - start);
	}
}
