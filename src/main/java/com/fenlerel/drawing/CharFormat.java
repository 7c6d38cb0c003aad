/*
 * Holds one set of character and paragraph formatting attributes, with the flags bitmask recording
 * which attributes have been given a value. reset restores the defaults, and createDefault builds
 * an instance that claims every attribute. copyFrom duplicates another instance, and mergeFrom
 * fills in only the attributes this one lacks. TagReader fills instances one attribute at a time,
 * setting the matching flags bit each time, and stores the finished ones in a NameTable.
 */
package com.fenlerel.drawing;

public class CharFormat
{
	/**
	 * Holds one bit per attribute group, for example 1 for weight, 4 for fontIndex, 16 for align
	 * and 0x10000 for tabStop.
	 */
	public int flags;
	public int extraFlags;
	public int style;
	public int align;

	public int weight;
	public int borderTop;
	public int borderLeft;
	public int borderRight;
	public int borderBottom;

	/**
	 * Bits 2 and 4 are tracked separately, by flags bits 0x40 and 0x1000, and mergeFrom copies
	 * each of them on its own.
	 */
	public int keepFlags;
	public int indent;
	public int tabStop;
	public long borderColor;
	public long timestamp;
	public long background = 0xffffff;
	public int width;
	public int limit;
	public int extra;

	public int leftMargin;
	public int rightMargin;
	public int topMargin;
	public int bottomMargin;
	public int spaceBefore;
	public int spaceAfter;
	public int firstLine;
	public int lineCount;

	public int fontIndex;
	public int pageCount;
	public int revision;
	public int checksum;

	public CharFormat()
	{
		reset();
	}

	/**
	 * The constructor has already run reset. Setting flags to 0xfffff covers every bit that
	 * mergeFrom tests (the highest is 0x20000), so merging into this instance copies nothing.
	 * Align becomes 1 instead of reset's 2.
	 */
	public static CharFormat createDefault()
	{
		CharFormat fmt = new CharFormat();

		fmt.flags = 0xfffff;
		fmt.weight = 0;
		fmt.leftMargin = 0;
		fmt.rightMargin = 0;
		fmt.topMargin = 0;
		fmt.bottomMargin = 0;
		fmt.spaceBefore = 0;
		fmt.spaceAfter = 0;
		fmt.firstLine = 0;
		fmt.lineCount = 0;
		fmt.fontIndex = -1;

		fmt.borderTop = 0;
		fmt.borderLeft = 0;
		fmt.borderRight = 0;
		fmt.borderBottom = 0;
		fmt.align = 1;
		fmt.indent = 0;
		fmt.keepFlags = 0;
		fmt.tabStop = 0;
		fmt.extraFlags = 0;
		fmt.style = 0;
		fmt.width = 0;
		fmt.pageCount = 0;
		fmt.revision = 0;
		fmt.checksum = 0;

		return fmt;
	}

	/**
	 * Apart from align 2, the only non-zero defaults are fontIndex -1 and background 0xffffff.
	 */
	public void reset()
	{
		flags = 0;
		style = 0;
		extraFlags = 0;
		align = 2;
		keepFlags = 0;
		indent = 0;
		tabStop = 0;
		timestamp = 0;
		background = 0xffffff;
		weight = 0;
		leftMargin = 0;
		rightMargin = 0;
		topMargin = 0;
		bottomMargin = 0;
		spaceBefore = 0;
		spaceAfter = 0;
		lineCount = 0;
		firstLine = 0;
		width = 0;
		fontIndex = -1;
		borderTop = 0;
		borderLeft = 0;
		borderRight = 0;
		borderBottom = 0;
		pageCount = 0;
		borderColor = 0;
		revision = 0;
		checksum = 0;
	}

	public void copyFrom(CharFormat p)
	{
		align = p.align;
		style = p.style;
		extraFlags = p.extraFlags;
		keepFlags = p.keepFlags;
		indent = p.indent;
		tabStop = p.tabStop;
		timestamp = p.timestamp;
		background = p.background;
		weight = p.weight;
		leftMargin = p.leftMargin;
		rightMargin = p.rightMargin;
		topMargin = p.topMargin;
		bottomMargin = p.bottomMargin;
		spaceBefore = p.spaceBefore;
		spaceAfter = p.spaceAfter;
		lineCount = p.lineCount;
		firstLine = p.firstLine;
		width = p.width;
		fontIndex = p.fontIndex;
		borderTop = p.borderTop;
		borderLeft = p.borderLeft;
		borderRight = p.borderRight;
		borderBottom = p.borderBottom;
		borderColor = p.borderColor;
		pageCount = p.pageCount;
		revision = p.revision;
		checksum = p.checksum;
		limit = p.limit;
		extra = p.extra;
		flags = p.flags;
	}

	/**
	 * Each set bit of except selects one group. A selected group is copied from p, and its bit
	 * set, only when this instance lacks it and p has it, so present values are never overwritten.
	 * For example, with flags 0, p.flags 1, p.weight 700 and except 1, weight becomes 700 and
	 * flags becomes 1.
	 */
	public void mergeFrom(CharFormat p, int except)
	{
		if ((except & 0x0001) != 0)
		{
			if ((flags & 1) == 0 && (p.flags & 1) != 0)
			{
				weight = p.weight;
				flags |= 1;
			}
		}
		if ((except & 0x0004) != 0)
		{
			if ((flags & 4) == 0 && (p.flags & 4) != 0)
			{
				fontIndex = p.fontIndex;
				flags |= 4;
			}
		}
		if ((except & 0x0010) != 0)
		{
			if ((flags & 16) == 0 && (p.flags & 16) != 0)
			{
				align = p.align;
				flags |= 16;
			}
		}
		if ((except & 0x10000) != 0)
		{
			if ((flags & 0x10000) == 0 && (p.flags & 0x10000) != 0)
			{
				tabStop = p.tabStop;
				flags |= 0x10000;
			}
		}
		if ((except & 0x0040) != 0)
		{
			if ((flags & 64) == 0 && (p.flags & 64) != 0)
			{
				// Only bit 2 comes from p; every other keepFlags bit stays as it was.
				keepFlags = keepFlags & ~2 | p.keepFlags & 2;
				flags |= 64;
			}
		}
		if ((except & 0x1000) != 0)
		{
			if ((flags & 0x1000) == 0 && (p.flags & 0x1000) != 0)
			{
				keepFlags = keepFlags & ~4 | p.keepFlags & 4;
				flags |= 0x1000;
			}
		}
		if ((except & 0x0080) != 0)
		{
			if ((flags & 0x80) == 0 && (p.flags & 0x80) != 0)
			{
				indent = p.indent;
				flags |= 0x80;
			}
		}
		if ((except & 0x0200) != 0)
		{
			if ((flags & 0x200) == 0 && (p.flags & 0x200) != 0)
			{
				timestamp = p.timestamp;
				flags |= 0x200;
			}
		}
		if ((except & 0x0800) != 0)
		{
			if ((flags & 0x800) == 0 && (p.flags & 0x800) != 0)
			{
				width = p.width;
				flags |= 0x800;
			}
		}
		if ((except & 0x2000) != 0)
		{
			if ((flags & 0x2000) == 0 && (p.flags & 0x2000) != 0)
			{
				extraFlags = p.extraFlags;
				flags |= 0x2000;
			}
		}
		if ((except & 0x20000) != 0)
		{
			if ((flags & 0x20000) == 0 && (p.flags & 0x20000) != 0)
			{
				revision = p.revision;
				flags |= 0x20000;
			}
		}
		if ((except & 0x8000) != 0)
		{
			if ((flags & 0x8000) == 0 && (p.flags & 0x8000) != 0)
			{
				pageCount = p.pageCount;
				flags |= 0x8000;
			}
		}
	}
}
