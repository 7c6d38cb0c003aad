/*
 * Builds an HtmlNode tree from begin, end, attribute and character callbacks. Text goes into nodes
 * of type 1, which never get element children: begin and end first climb out of an open text node.
 * Styles come from the NameTable by tag name and by "tag.class" keys. The EngineDictionary sink
 * turns all bytes into characters and is reset at each element end. After text, the next block tag
 * first gets a node of type 11.
 */
package com.fenlerel.msdict.markup;

import com.fenlerel.drawing.CharFormat;
import com.fenlerel.drawing.CodeTable;
import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.drawing.NameTable;
import com.fenlerel.drawing.VarintDecoder;

public class TextParser implements CodeTable
{
	/**
	 * getCode indexes this table. Indexes outside it give null.
	 */
	protected static final VarintDecoder.Code[] TAG_TABLE = new VarintDecoder.Code[] 
	{
			new VarintDecoder.Code(0, 1),	
			new VarintDecoder.Code(0, 0),	
			new VarintDecoder.Code(2, 0),	
			new VarintDecoder.Code(3, 0),	
			new VarintDecoder.Code(7, 0),	
			new VarintDecoder.Code(4, 0),	
			new VarintDecoder.Code(5, 0),	
			new VarintDecoder.Code(6, 0),	
			new VarintDecoder.Code(8, 0),	
			new VarintDecoder.Code(9, 0),	
			new VarintDecoder.Code(10, 0),	
			new VarintDecoder.Code(1, 1),	
			new VarintDecoder.Code(2, 1),
			new VarintDecoder.Code(12, 0),			
			new VarintDecoder.Code(13, 0),
			new VarintDecoder.Code(3, 1),
			new VarintDecoder.Code(4, 1),
			new VarintDecoder.Code(6, 1),
			new VarintDecoder.Code(5, 1),
			new VarintDecoder.Code(0, 2),
	};

	protected NameTable store;
	protected HtmlNode root, current, lastNode;
	/**
	 * Up to four bytes of a character split across characters calls; pendingCount tells how many
	 * are held.
	 */
	protected byte[] buffer = new byte[4];
	protected int pendingCount;
	/**
	 * Set by appended text; cleared when flushPending adds a separator or an element of type 10
	 * ends.
	 */
	protected boolean needsSeparator = false;
	protected EngineDictionary sink;
	
	public TextParser(NameTable store, EngineDictionary sink)
	{
		this.store = store;
		this.sink = sink;
	}
	
	public HtmlNode getRoot()
	{
		return root;
	}
	
	@Override
	public void beginElement(int type)
	{
		// Codes 26 and above share one type, so matching begin and end codes stay equal.
		type = this.clampTag(type);
		if (root == null)
		{
			root = HtmlNode.create(type);
			current = root;
		}
		else
		{
			if (current.getType() == 1)
				current = current.getParent();
			this.flushPending(type);
			current = current.appendNewChild(type);
			if (current.isContainer())
				lastNode = null;
		}
		String tagName = HtmlNode.tagNameOf(type);
		if (tagName != null)
			current.setStyle(store.get(tagName));
	}

	@Override
	public void endElement(int type)
	{
		if (current == null)
			throw new RuntimeException("Unexpected");
		// Bytes of a character still incomplete when an element ends are dropped.
		pendingCount = 0;
		sink.reset();
		if (current != null && current.getType() == 1)
			current = current.getParent();
		type = this.clampTag(type);
		// After climbing out of text, the ended type must match the open element, or a
		// RuntimeException stops parsing.
		if (current == null || type != current.getType())
			throw new RuntimeException("Misplaced tag");
		int type2 = current.getType();
		if (type2 == 10)
			needsSeparator = false;
		boolean endedContainer = current.isContainer();
		if (endedContainer)
			lastNode = null;
		this.flushPending(type);
		current = current.getParent();
	}

	@Override
	public VarintDecoder.Code getCode(int index)
	{
		if (index < 0 || index >= TAG_TABLE.length)
			return null;
		return TAG_TABLE[index];
	}

	@Override
	public void stringElement(int name, byte[] data, int start,
			int length)
	{
		if (current == null || current.getType() == 1)
			throw new RuntimeException("Unexpected");
		if (name == 0)
		{
			// style lookup: first "<tag>.<value>", then "<value>" alone
			CharSlice buffer = CharSlice.allocate(length + 10);
			String prefix = this.current.getTagName();
			if (prefix != null)
			{
				prefix.getChars(0, prefix.length(), buffer.getChars(), 0);
				buffer.setLength(prefix.length());
			}
			int prefixEnd = buffer.getLength();
			// Tag "p" and value "note" give key "p.note", then ".note", since prefixEnd points at
			// the dot; with no tag name both keys are ".note".
			buffer.getChars()[buffer.getLength()] = '.';
			buffer.setLength(buffer.getLength() + 1);
			ByteSlice bs = new ByteSlice();
			bs.assign(data, start, start + length);
			sink.decode(bs, buffer);
			CharFormat styleRef = store.get(buffer.toString());
			if (styleRef == null)
				styleRef = store.get(new String(buffer.getChars(), prefixEnd, buffer.getLength() - prefixEnd));
			if (styleRef != null)
				current.setStyle(styleRef);
		}
		else
		if (length > 0)
		{
			ByteSlice bs2 = new ByteSlice();
			bs2.assign(data, start, start + length);
			CharSlice cs = CharSlice.allocate(length);
			sink.decode(bs2, cs);
			// Other names are attributes; an empty value is stored as "".
			current.setAttribute(name, cs.toString());
		}
		else
			current.setAttribute(name, "");
	}
	
	public void appendText(String text)
	{
		if (current == null)
			throw new RuntimeException("misplaced data");
		if (text.length() == 0)
			return;
		if (current.getType() != 1)
			current = current.appendNewChild(1);
		needsSeparator = true;
		current.appendText(text);
	}

	// Bytes of an incomplete multi-byte character are kept in buffer until the rest arrives.
	@Override
	public void characters(byte[] data, int start, int length)
	{
		if (current == null)
			throw new RuntimeException("misplaced data");
		if (length == 0)
			return;
		ByteSlice bs = new ByteSlice();
		while (true)
		{
			if (pendingCount > 0)
			{
				buffer[pendingCount++] = data[start++];
				length--;
				// Bytes join the pending ones one at a time until the sink decodes a character; a
				// character of three bytes split two and one completes here and pendingCount
				// returns to 0.
				bs.assign(buffer, 0, pendingCount);
				CharSlice cs = CharSlice.allocate(pendingCount);
				sink.decode(bs, cs);
				if (cs.getLength() > cs.getStart())
				{
					appendText(cs.toString());
					int k = bs.getLength() - bs.getStart();
					for (int i = k; i < pendingCount; i++)
						buffer[i - k] = buffer[i];
					pendingCount -= k;
				}
			}		
			else
			{
				bs.assign(data, start, start + length);
				CharSlice cs = CharSlice.allocate(length);
				sink.decode(bs, cs);
				// Nothing decodable means an incomplete character, which waits in buffer; more
				// than four such bytes throw.
				if (cs.getLength() <= cs.getStart())
				{
					if (buffer.length < length)
						throw new RuntimeException("bad encoding");
					for (int i = 0; i < length; i++)
						buffer[i] = data[start + i];
					pendingCount = length;
					break;
				}
				appendText(cs.toString());
				// The advance of the byte slice's length is the number of bytes consumed; the loop
				// goes on with the rest.
				int k = bs.getLength() - bs.getStart();
				length -= k;
				start += k;
			}
			if (length <= 0)
				break; 
		}
	}

	void flushPending(int type)
	{
		if (needsSeparator && this.isBlockTag(type))
		{
			HtmlNode target = current;
			// The separator goes under the deepest last descendant, stopping at a text node.
			while (target.getLastChild() != null && target.getType() != 1)
				target = target.getLastChild();
			target.appendNewChild(11);
			needsSeparator = false;
		}
	}

	// unknown tag codes all share the last slot
	int clampTag(int type)
	{
		if (type >= 26)
			type = 26;
		return type;
	}
	
	boolean isBlockTag(int type)
	{
		// Tag types that make flushPending add a separator.
		switch (type)
		{
		case 0:
		case 2:
		case 4:
		case 5:
		case 6:
		case 8:
		case 9:
		case 12:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			return true;
		}
		return false;
	}
}
