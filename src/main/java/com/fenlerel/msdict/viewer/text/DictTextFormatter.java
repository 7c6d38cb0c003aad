package com.fenlerel.msdict.viewer.text;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Dictionary text keeps its special symbols as private-use characters that only the symbol
 * typeface can draw. format(String) gives the plain text a user types and matches against;
 * format(String, Typeface) gives the text to show, symbol runs in the symbol typeface.
 */
public class DictTextFormatter
{
	public static final char SYMBOL_START = '\uE000';
	public static final char SYMBOL_END = '\uF8FF';

	/**
	 * The text without its symbol characters, or null for null.
	 */
	public static String format(String text)
	{
		if (text == null)
			return null;
		if (TextStyler.findSymbol(text, 0, text.length(), SYMBOL_START, SYMBOL_END) == -1)
			return text;
		StringBuilder plain = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if (!TextStyler.isSymbol(c))
				plain.append(c);
		}
		return plain.toString();
	}

	public static Spannable format(String text, Typeface symbolTypeface)
	{
		SpannableString styled = new SpannableString(text == null ? "" : text);
		if (text == null || symbolTypeface == null)
			return styled;
		int pos = TextStyler.findSymbol(text, 0, text.length(), SYMBOL_START, SYMBOL_END);
		while (pos != -1)
		{
			int end = pos + TextStyler.symbolLength(text, pos);
			styled.setSpan(new SymbolSpan(symbolTypeface), pos, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			pos = TextStyler.findSymbol(text, end, text.length() - end, SYMBOL_START, SYMBOL_END);
		}
		return styled;
	}

	static class SymbolSpan extends MetricAffectingSpan
	{
		private final Typeface typeface;

		SymbolSpan(Typeface typeface)
		{
			this.typeface = typeface;
		}

		@Override
		public void updateDrawState(TextPaint paint)
		{
			apply(paint);
		}

		@Override
		public void updateMeasureState(TextPaint paint)
		{
			apply(paint);
		}

		private void apply(Paint paint)
		{
			paint.setTypeface(typeface);
		}
	}
}
