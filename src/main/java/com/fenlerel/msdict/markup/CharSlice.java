/*
 * Character range with a start, a fill position named length and a capacity limit; assign resets
 * length to start, so a slice begins empty.
 */
package com.fenlerel.msdict.markup;

public class CharSlice 
{
	int start = 0, limit = 0, length = 0;
	char[] chars = null;

	static CharSlice allocate(int maxLength)
	{
		CharSlice me = new CharSlice();
		char[] buff = new char[maxLength];
		me.assign(buff, 0, maxLength);
		return me;
	}
	
	public int getStart()
	{
		return start;
	}

	public void setLength(int newLength)
	{
		length = newLength;
	}
	
	public void assign(char[] newChars, int newStart, int newLimit)
	{
		chars = newChars;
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

	public char[] getChars()
	{
		return chars;
	}

	@Override
	public String toString()
	{
		// Uses length as the count, which equals the filled span only when start is 0, as allocate
		// sets it.
		return new String(chars, start, length);
	}
}
