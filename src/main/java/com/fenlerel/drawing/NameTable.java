/*
 * Maps lower-case style names to CharFormat instances using a fixed array of 17 chained buckets.
 * put prepends without checking for an existing key, so get finds the newest entry for a key.
 */
package com.fenlerel.drawing;

import com.fenlerel.debug.Assert;

public class NameTable
{
	Entry[] buckets = new Entry[17];

	static class Entry
	{
		Entry next;
		String key;
		CharFormat value;
	}

	public NameTable()
	{
	}

	public CharFormat get(String key)
	{
		for (Entry e = buckets[hashIndex(key)]; e != null; e = e.next)
		{
			if (key.equals(e.key))
				return e.value;
		}
		return null;
	}

	void clear()
	{
		for (int i = 0; i < buckets.length; ++i)
		{
			Entry next;
			for (Entry e = buckets[i]; e != null; e = next)
			{
				e.key = null;
				next = e.next;
				e.next = null;
			}
			buckets[i] = null;
		}
	}

	public boolean put(String key, CharFormat val)
	{
		Entry e = new Entry();
		e.value = val;
		e.key = key;
		int idx = hashIndex(e.key);
		e.next = buckets[idx];
		buckets[idx] = e;
		return true;
	}

	protected int hashIndex(String key)
	{
		Assert.check(key != null);

		int hc = key.hashCode();
		// Folds a negative hash to a non-negative one so the remainder is a valid index; for
		// example, -20 gives 20, and 20 % 17 = 3.
		if (hc < 0) hc = -hc & 0x7fffffff;

		return hc % buckets.length;
	}
}
