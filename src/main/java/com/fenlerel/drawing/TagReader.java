/*
 * Receives the element and attribute callbacks of a CodeTable decoder and turns them into named
 * CharFormat entries in the given NameTable. Opening element 64 empties the table, and opening 65
 * resets the working format. Each attribute marker from 66 to 95 sets one field and its flags bit,
 * and closing 65 stores the format under its lower-cased name. getCode tells the decoder which
 * markers exist, and character data is rejected.
 */
package com.fenlerel.drawing;

import com.fenlerel.debug.Assert;
import com.fenlerel.drawing.VarintDecoder.Code;

public class TagReader implements CodeTable
{
	NameTable styles;
	/**
	 * Holds the format for the element now open. It is replaced after each store because the table
	 * keeps this very instance.
	 */
	CharFormat current;
	/**
	 * Holds the name from marker 77 for the current element; it is cleared when element 65 opens.
	 */
	String text;

	public TagReader(NameTable ses)
	{
		styles = ses;
		current = new CharFormat();
	}

	@Override
	public void beginElement(int marker)
	{
		if (64 == marker)
		{
			styles.clear();
		}
		else if (65 == marker)
		{
			current.reset();
			text = null;
		}
		else
		{
			Assert.check(false);
			throw new CodecException(2);
		}
	}

	@Override
	public void stringElement(int marker, byte[] value, int offs, int sz)
	{
		switch (marker)
		{
		case 66:
			current.flags |= 1;
			current.weight = readInt(value, offs, sz);
			break;
		case 67:
			current.flags |= 4;
			Assert.check(1 == sz);
			// Single-byte values are read as signed Java bytes, so 0xff gives -1.
			current.fontIndex = value[offs];
			break;
		case 68:
			current.flags |= 8;
			Assert.check(1 == sz);
			current.borderTop = value[offs];
			break;
		case 69:
			current.flags |= 8;
			Assert.check(1 == sz);
			current.borderLeft = value[offs];
			break;
		case 70:
			current.flags |= 8;
			Assert.check(1 == sz);
			current.borderRight = value[offs];
			break;
		case 71:
			current.flags |= 8;
			Assert.check(1 == sz);
			current.borderBottom = value[offs];
			break;
		case 72:
			current.flags |= 16;
			Assert.check(1 == sz);
			current.align = value[offs];
			break;
		case 73:
			current.flags |= 32;
			Assert.check(1 == sz);
			current.style = value[offs];
			break;
		case 74:
			current.flags |= 256;
			current.borderColor = readLong(value, offs, sz);
			break;
		case 75:
			current.flags |= 512;
			current.timestamp = readLong(value, offs, sz);
			break;
		case 76:
			current.flags |= 1024;
			current.background = readLong(value, offs, sz);
			break;

		// If decoding fails, the exception is ignored and text keeps its previous value.
		case 77:
			try
			{
				text = new String(value, offs, sz, "UTF-8");
			}
			catch (Exception e)
			{
			}
			break;

		case 78:
			current.flags |= 0x4000;
			current.lineCount = readInt(value, offs, sz);
			break;
		case 79:
			current.flags |= 0x4000;
			current.spaceBefore = readInt(value, offs, sz);
			break;
		case 80:
			current.flags |= 0x4000;
			current.spaceAfter = readInt(value, offs, sz);
			break;
		case 81:
			current.flags |= 0x4000;
			current.firstLine = readInt(value, offs, sz);
			break;
		case 82:
			// 0x3040 marks the keepFlags groups 0x40 and 0x1000 together with the extraFlags group
			// 0x2000.
			current.flags |= 0x3040;
			current.keepFlags = readInt(value, offs, sz);
			// Bit 1 of the value moves into extraFlags; for example, a value of 7 leaves keepFlags
			// at 6 and sets bit 1 of extraFlags.
			if ((current.keepFlags & 1) != 0)
			{
				current.extraFlags |= 1;
				current.keepFlags &= ~1;
			}
			break;
		case 83:
			current.flags |= 0x0800;
			current.width = readInt(value, offs, sz);
			break;
		case 84:
			current.flags |= 0x40;
			// Only the value 2 sets keepFlags bit 2; any other value clears it.
			if (readInt(value, offs, sz) == 2)
				current.keepFlags |= 2;
			else
				current.keepFlags &= ~2;
			break;
		case 85:
			current.flags |= 0x1000;
			if (readInt(value, offs, sz) == 4)
				current.keepFlags |= 4;
			else
				current.keepFlags &= ~4;
			break;
		case 86:
			current.flags |= 0x2000;
			// The value is ORed in, so the bit that marker 82 may have set is kept.
			current.extraFlags |= readInt(value, offs, sz);
			break;
		case 87:
			current.flags |= 0x0002;
			current.topMargin = readInt(value, offs, sz);
			break;

		case 88:
			current.flags |= 2;
			current.leftMargin = readInt(value, offs, sz);
			break;
		case 89:
			current.flags |= 2;
			current.rightMargin = readInt(value, offs, sz);
			break;
		case 90:
			current.flags |= 0x0002;
			current.bottomMargin = readInt(value, offs, sz);
			break;
		case 91:
			current.flags |= 0x8000;
			current.pageCount = readInt(value, offs, sz);
			break;
		case 92:
			current.flags |= 0x80;
			current.indent = readInt(value, offs, sz);
			break;
		case 93:
			current.flags |= 0x10000;
			current.tabStop = readInt(value, offs, sz);
			break;
		case 94:
			current.flags |= 0x40000;
			current.limit = readInt(value, offs, sz);
			break;
		case 95:
			current.flags |= 0x80000;
			current.extra = readInt(value, offs, sz);
			break;
		default:
			Assert.check(false);
		}
	}

	@Override
	public void characters(byte[] data, int pos, int sz)
	{
		Assert.check(false);
		throw new CodecException(2);
	}

	/**
	 * Reads up to four bytes as a big-endian integer of unsigned bytes, so 0x01 0x02 gives 258.
	 * Zero bytes give 0, and four bytes with a high first byte give a negative int.
	 */
	int readInt(byte[] bytes, int pos, int n)
	{
		Assert.check(n <= 4);
		int val = 0;
		while (n > 0)
		{
			val = val << 8 | bytes[pos] & 0xff;
			++pos;
			--n;
		}
		return val;
	}

	/**
	 * Returns readInt's int, which the long fields receive sign-extended.
	 */
	int readLong(byte[] bytes, int pos, int n)
	{
		return readInt(bytes, pos, n);
	}

	@Override
	public void endElement(int marker)
	{
		if (65 == marker)
		{
			// Keys are lower-cased, so a lookup with the name in any other case will not match.
			if (!styles.put(text.toLowerCase(), current))
			{
				throw new CodecException(1);
			}
			current = new CharFormat();
		}
		else
		{
			Assert.check(64 == marker);
		}
	}
	
	/**
	 * Indexed by marker minus 64, so entries must stay in marker order; getCode asserts
	 * this.
	 */
	static final Code[] descriptors = new Code[]
	{
		new Code(64, 0),
		new Code(65, 0),

		new Code(66, 1),
		new Code(67, 1),
		new Code(68, 1),
		new Code(69, 1),
		new Code(70, 1),
		new Code(71, 1),
		new Code(72, 1),
		new Code(73, 1),
		new Code(74, 1),
		new Code(75, 1),
		new Code(76, 1),
		new Code(77, 1),
		new Code(78, 1),
		new Code(79, 1),
		new Code(80, 1),
		new Code(81, 1),
		new Code(82, 1),
		new Code(83, 1),
		new Code(84, 1),
		new Code(85, 1),
		new Code(86, 1),
		new Code(87, 1),
		new Code(88, 1),
		new Code(89, 1),
		new Code(90, 1),
		new Code(91, 1),
		new Code(92, 1),
		new Code(93, 1),
		new Code(94, 1),
		new Code(95, 1),
	};

	@Override
	public Code getCode(int marker)
	{
		if (marker >= 64 && marker <= 95)
		{
			int n = marker - 64;
			// Confirms that the descriptors entry sits at its marker's index. Markers outside
			// 64..95 fail the check and get null.
			Assert.check(descriptors[n].value == n + 64);
			return descriptors[n];
		}

		Assert.check(false);
		return null;
	}
}
