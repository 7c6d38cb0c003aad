package com.fenlerel.msdict.markup;

import com.fenlerel.drawing.NameTable;

/**
 * Makes the parser that turns article markup into a tree.
 */
public interface EngineContext
{
	TextParser createParser(NameTable styles, EngineDictionary decoder);
}
