package com.fenlerel.msdict.viewer.cursor;

import com.fenlerel.debug.Assert;

import java.util.Random;

/**
 * A simple class for encapsulating a bitmask buffer which may be randomized in
 * order
 */
public class BitmaskCursor {
	int size = 0;
	boolean shuffled;
	int[] order;
	int position;
	/**
	 * One byte per position: bit 1 means marked, bit 2 starred, bit 4 flagged. Flags are indexed
	 * by cursor position, not by the value current() returns.
	 */
	byte[] flags;

	/**
	 * Constructor. Creates a cursor over a bitmask of the given size,
	 * optionally in shuffled order
	 */
	public BitmaskCursor(int size, boolean shuffled) {
		this.size = size;
		this.shuffled = shuffled;
		this.position = 0;
		flags = new byte[size];
		if (shuffled)
			shuffleOrder();
	}

	/**
	 * Inside-out shuffle that builds a permutation of 0..size-1. It needs size of at least 1,
	 * because order[0] is always written. For size 3 with picks m=0 then m=1, the order goes [0],
	 * then [1,0], then [1,2,0].
	 */
	private void shuffleOrder() {
		order = new int[size];
		Random random = new Random();
		order[0] = 0;
		for (int i = 1; i < size; i++) {
			int m = random.nextInt(i + 1);
			order[i] = order[m];
			order[m] = i;
		}
	}

	/**
	 * @return  current
	 */
	public int current() {
		return shuffled ? order[position] : position;
	}

	/**
	 * Advance one position forward in the randomized order
	 */
	public int next() {
		Assert.check(hasNext());
		position++;
		return shuffled ? order[position] : position;
	}

	/**
	 * Advance one position backwards
	 */
	public int previous() {
		Assert.check(hasPrevious());
		position--;
		return shuffled ? order[position] : position;
	}

	public boolean isMarked() {
		return (flags[position] & 1) != 0;
	}

	public boolean isStarred() {
		return (flags[position] & 2) != 0;
	}

	public boolean isFlagged() {
		return (flags[position] & 4) != 0;
	}

	public void setStarred(boolean star) {
		flags[position] |= star ? 1 : 2;
		flags[position] &= ~(star ? 2 : 1);
	}

	public void setFlagged(boolean flag) {
		if (flag)
			flags[position] |= 4;
		else
			flags[position] &= ~(byte)4;
	}

	/**
	 * @return  size
	 */
	public int getSize() {
		return size;
	}

	/**
	 * Count the elements which are marked
	 */
	public int countMarked() {
		int count = 0;
		for (int i = 0; i < size; i++)
			if ((flags[i] & 1) != 0)
				count++;
		return count;
	}

	/**
	 * Count the elements which are starred
	 */
	public int countStarred() {
		int count = 0;
		for (int i = 0; i < size; i++)
			if ((flags[i] & 2) != 0)
				count++;
		return count;
	}

	/**
	 * Return the "has next" result
	 * 
	 * @return True if position is less than size - 1
	 */
	public boolean hasNext() {
		// False for size 0 or 1, so calling next() on those fails the assertion.
		return position < size - 1;
	}

	/**
	 * Return the "has previous" result
	 * 
	 * @return True if position is greater than zero
	 */
	public boolean hasPrevious() {
		return position > 0;
	}
}
