/*
 * Builds lookup keys for randomly picked entries: each of the size slots gets a random index once,
 * at construction, and buildKey turns the current slot's index into the prefix plus a query
 * written by LocationWriter.
 */
package com.fenlerel.msdict.viewer.cursor;

import com.fenlerel.msdict.query.LocationWriter;

import java.util.Random;

public class RandomKey extends Cursor2 {

	private int[] randomIndices;

	private String prefix;

	/**
	 * Initialize a RandomKey generator with a running index cursor
	 * but do not randomize the cursor order
	 */
	public RandomKey(int size, int maxIndex, String prefix) {
		super(size, false);
		this.randomIndices = new int[size];
		this.prefix = prefix;
		Random random = new Random();
		// Each index falls in 0 to maxIndex - 1, and maxIndex must be positive or nextInt throws.
		for (int i = 0; i < size; i++)
			randomIndices[i] = random.nextInt(maxIndex);
	}

	@Override
	public String buildKey() {
		int index = bitmask.current();
		int m = randomIndices[index];
		LocationWriter wr = new LocationWriter();
		wr.setMethod((byte) 1);
		wr.setIndex(m);
		return prefix + "?" + wr.toString();
	}

	@Override
	public String getFallbackKey() {
		return null;
	}
}
