package com.fenlerel.msdict.viewer.text;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.MSDictApp;

/**
 * Finds the runs of special symbols (phonetic signs stored as private-use characters) in
 * dictionary text and shows them in the symbol typeface.
 */
public class TextStyler
{
	public static enum TextSize { Smaller, Normal }

	/**
	 * Returns the position of the first character between first and last (both included) among
	 * the len characters from start, or -1.
	 */
	public static int findSymbol(String text, int start, int len, char first, char last)
	{
		int end = Math.min(text.length(), start + len);
		for (int i = start; i < end; i++)
		{
			char c = text.charAt(i);
			if (c >= first && c <= last)
				return i;
		}
		return -1;
	}

	/**
	 * Number of symbol characters in the run that starts at pos.
	 */
	public static int symbolLength(String text, int pos)
	{
		int i = pos;
		while (i < text.length() && isSymbol(text.charAt(i)))
			i++;
		return i - pos;
	}

	static boolean isSymbol(char c)
	{
		return c >= DictTextFormatter.SYMBOL_START && c <= DictTextFormatter.SYMBOL_END;
	}

	/**
	 * Shows the text with its symbol runs in the symbol typeface; Smaller draws those runs at
	 * four fifths of the text size.
	 */
	public static void setStyledText(TextView view, String text, TextSize size)
	{
		SpannableString styled = new SpannableString(DictTextFormatter.format(text, MSDictApp.getSymbolTypeface(view.getContext())));
		if (size == TextSize.Smaller)
		{
			int pos = findSymbol(text, 0, text.length(), DictTextFormatter.SYMBOL_START, DictTextFormatter.SYMBOL_END);
			while (pos != -1)
			{
				int end = pos + symbolLength(text, pos);
				styled.setSpan(new RelativeSizeSpan(0.8f), pos, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				pos = findSymbol(text, end, text.length() - end, DictTextFormatter.SYMBOL_START, DictTextFormatter.SYMBOL_END);
			}
		}
		view.setText(styled);
	}
}
