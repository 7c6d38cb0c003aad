/*
 * Extends the tree builder so that each special symbol in appended text gets its own element of
 * type 3, with one of three symbol styles chosen from the surrounding style. The three CharFormat
 * entries live in the NameTable under fixed keys and are created on first use.
 */
package com.fenlerel.msdict.markup;

import com.fenlerel.drawing.CharFormat;
import com.fenlerel.drawing.NameTable;
import com.fenlerel.msdict.viewer.text.DictTextFormatter;
import com.fenlerel.msdict.viewer.text.TextStyler;

public class StyledTextParser extends TextParser
{
	private CharFormat symbolStyle, supSymbolStyle, subSymbolStyle, scratchStyle = new CharFormat();
	
	public StyledTextParser(NameTable store, EngineDictionary sink)
	{
		super(store, sink);
		// Created once per store and reused; after put the entry is read back, so the field holds
		// what the store returns for the key.
		symbolStyle = store.get("_prvSymbolStyle_432958");
		if (symbolStyle == null)
		{
			CharFormat cf = new CharFormat();
			cf.indent = 1; 
			cf.flags |= 0x80; 
			store.put("_prvSymbolStyle_432958", cf);
			symbolStyle = store.get("_prvSymbolStyle_432958");
		}
		supSymbolStyle = store.get("_prvSupSymbolStyle_239488");
		if (supSymbolStyle == null)
		{
			CharFormat cf = new CharFormat(); 
			cf.indent = 1; 
			cf.style = 2; 
			cf.flags |= 0x80; 
			cf.flags |= 0x20; 
			store.put("_prvSupSymbolStyle_239488", cf);
			supSymbolStyle = store.get("_prvSupSymbolStyle_239488");
		}
		subSymbolStyle = store.get("_prvSubSymbolStyle_937453");
		if (subSymbolStyle == null)
		{
			CharFormat cf = new CharFormat(); 
			cf.indent = 1; 
			cf.style = 1; 
			cf.flags |= 0x80; 
			cf.flags |= 0x20; 
			store.put("_prvSubSymbolStyle_937453", cf);
			subSymbolStyle = store.get("_prvSubSymbolStyle_937453");
		}
	}
	
	// Wraps every special symbol found in the text into its own tag with a symbol style.
	@Override
	public void appendText(String text)
	{
		int symbolPos, index = 0;
		scratchStyle.flags = 0; scratchStyle.indent = 0; scratchStyle.style = 0;
		// scratchStyle is reset and refilled from the current node on each call; indent 1, 2 or 3
		// skips the splitting and appends the text unchanged.
		current.renderStyle(scratchStyle, 0xA0);
		if (scratchStyle.indent != 2 && scratchStyle.indent != 1 && scratchStyle.indent != 3)
		{
			do
			{
				symbolPos = TextStyler.findSymbol(text, index, text.length() - index, DictTextFormatter.SYMBOL_START, DictTextFormatter.SYMBOL_END);
				if (symbolPos > index)
					super.appendText(text.substring(index, symbolPos)); 
			
				if (symbolPos != -1)
				{
					// The symbol's style follows scratchStyle.style: 0 the plain symbol style, 2
					// and 1 the sup and sub ones; any other value keeps the tag's default style.
					beginElement(3);
					if (scratchStyle.style == 0)
						current.setStyle(symbolStyle);
					else
					if (scratchStyle.style == 2)
						current.setStyle(supSymbolStyle);
					else
					if (scratchStyle.style == 1)
						current.setStyle(subSymbolStyle);
					
					index = TextStyler.symbolLength(text, symbolPos) + symbolPos;
					super.appendText(text.substring(symbolPos, index)); 
					endElement(3);
				}
			} while (index < text.length() && symbolPos >= 0); 				
			if (index >= text.length())
				return;
			text = text.substring(index);
		}
		super.appendText(text);
	}

}
