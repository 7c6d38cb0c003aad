package com.fenlerel.drawing;

/**
 * Receives what VarintDecoder reads: getCode maps a class-01 tag to its code; a kind 0 code is an
 * element, a kind 1 code a string value, and any other content goes to characters.
 */
public interface CodeTable
{
	VarintDecoder.Code getCode(int tag);

	void beginElement(int code);

	void endElement(int code);

	void stringElement(int code, byte[] data, int offset, int length);

	void characters(byte[] data, int offset, int length);
}
