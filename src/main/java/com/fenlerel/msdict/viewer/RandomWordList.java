/*
 * Loads a word list asset once per file name, lowercases every word and keeps the words in file
 * order. For each letter a to z, it records the index where words starting with that letter begin.
 * containsWord uses those start indexes to scan only part of the list, which relies on the file
 * grouping words by their first letter. getExcludedWords and getIncludedWords each create their
 * list on first use and reuse it after that.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * A word list read from an asset file (ExcludedRandomWords.txt or IncludedRandomWords.txt), indexed by the first
 * letter of each word.
 */
public class RandomWordList {

	Context context;

	/**
	 * -1 marks a letter with no words. Indexes are stored as short, so only list positions up to
	 * 32767 can be recorded.
	 */
	short[] firstIndexByLetter = new short[alphabetSize];

	ArrayList<String> words = new ArrayList<String>();

	String fileName = "ExcludedRandomWords.txt";

	boolean loaded = false;

	public RandomWordList(Context context, String name) {
		this.context = context;
		fileName = name;
		load(this.context);
	}

	static int alphabetSize = 26;

	static RandomWordList excludedWords = null;

	static RandomWordList includedWords = null;

	/**
	 * The context from the first call is kept for the life of the shared instance.
	 */
	public static RandomWordList getExcludedWords(Context context) {
		if (excludedWords == null) {
			RandomWordList randomWordList = new RandomWordList(context, "ExcludedRandomWords.txt");
			excludedWords = randomWordList;
		}
		return excludedWords;
	}

	public static RandomWordList getIncludedWords(Context context) {
		if (includedWords == null) {
			RandomWordList randomWordList = new RandomWordList(context, "IncludedRandomWords.txt");
			includedWords = randomWordList;
		}
		return includedWords;
	}

	/**
	 * Clears the start indexes, skips the first line, lowercases each line with the UK locale, and
	 * records a start index each time the first character changes. Example: "apple", "axe", "bee"
	 * gives a=0 and b=2. Any exception, including a first character outside a to z, stops loading
	 * with loaded still false and keeps the words already read.
	 */
	public void load(Context context) {

		try {
			for (int i = 0; i < alphabetSize; i++) {
				firstIndexByLetter[i] = -1;
			}

			InputStream in = context.getAssets().open(fileName);

			if (in != null) {

				InputStreamReader inputStreamReader = new InputStreamReader(in);
				BufferedReader bufferedReader2 = new BufferedReader(inputStreamReader);

				// the first line is skipped
				bufferedReader2.readLine();
				String receiveString = ""; //$NON-NLS-1$
				char firstChar = (char) 0;

				while ((receiveString = bufferedReader2.readLine()) != null) {
					receiveString = receiveString.toLowerCase(java.util.Locale.UK);

					if (receiveString.length() > 0) {
						char c = receiveString.charAt(0);

						// A letter that appears again after another letter gets its start index
						// moved to the later run.
						if (c != firstChar) {
							firstChar = c;
							firstIndexByLetter[c - 'a'] = (short) words.size();
						}
						words.add(receiveString);
					}
				}
				bufferedReader2.close();
				loaded = true;

			}
		} catch (Exception ex) {
			// ignore
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * checks if the *full word as presented in the text file (case insensitive and including hyphen)* is present in the
	 * list
	 */
	public boolean containsWord(String testWord) {
		boolean result = false;
		// An empty test word or an empty list gives false.
		if (words.size() > 0 && testWord.length() > 0) {
			char firstChar = testWord.toLowerCase(java.util.Locale.UK).charAt(0);
			int i = firstChar - 'a';
			if (i >= 0 && i < firstIndexByLetter.length) {

				int fromIndex = firstIndexByLetter[i];
				if (fromIndex >= 0) {
					// The loop keeps the start of the last later letter whose index is larger, not
					// the nearest one. With a=0, b=2 and c=5, a lookup for "a" scans indexes 0 to
					// 4. For y and z the loop is skipped and the scan runs to the end.
					int toIndex = (short) words.size();

					if (i < alphabetSize - 2) {
						for (int j = i + 1; j < alphabetSize; j++) {
							if (firstIndexByLetter[j] > fromIndex) {
								toIndex = firstIndexByLetter[j];
							}
						}
					}

					for (int j = fromIndex; j < toIndex; ++j) {

						// The test word is compared as given, while the stored words are
						// lowercased, so only a lowercase test word can match.
						if (testWord.compareTo(words.get(j)) == 0) {
							result = true;
							break;
						}
					}

				}
			}
		}
		return result;
	}

}
