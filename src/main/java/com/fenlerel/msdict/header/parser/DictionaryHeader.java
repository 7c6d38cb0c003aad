/*
 * Parses a dictionary header from a byte array by feeding it to a VarintDecoder, whose callbacks
 * drive the nested HeaderParser state machine. The parser tracks element nesting depth. The single
 * root element holds scalar properties. Its child blocks hold either raw index or data bytes, or
 * arrays of records (groups, leaves, nodes, roots). Each record element fills one Record at a
 * running index. The parser writes straight into the enclosing header's private fields, which the
 * getters expose after the constructor's single parse has finished or thrown.
 */
package com.fenlerel.msdict.header.parser;

import com.fenlerel.MutableLong;
import com.fenlerel.debug.Assert;
import com.fenlerel.drawing.CodeTable;
import com.fenlerel.drawing.VarintDecoder;
import com.fenlerel.msdict.header.InflateException;
import com.fenlerel.msdict.header.MappingException;

import java.io.UnsupportedEncodingException;

public class DictionaryHeader
{

	/**
	 * Indexed by var_id, so entry n must carry id n. The ids with 0 in the second column (0x00,
	 * 0x02, 0x03, 0x07, 0x09, 0x15, 0x16, 0x1b) are the ones beginElement treats as blocks. The
	 * ids with 1 are the ones stringElement reads as values.
	 */
	protected static final VarintDecoder.Code[] codeTable =
	{
		new VarintDecoder.Code(0x00, 0),
		new VarintDecoder.Code(0x01, 1),
		new VarintDecoder.Code(0x02, 0),
		new VarintDecoder.Code(0x03, 0),
		new VarintDecoder.Code(0x04, 1),
		new VarintDecoder.Code(0x05, 1),
		new VarintDecoder.Code(0x06, 1),
		new VarintDecoder.Code(0x07, 0),
		new VarintDecoder.Code(0x08, 1),
		new VarintDecoder.Code(0x09, 0),
		new VarintDecoder.Code(0x0a, 1),
		new VarintDecoder.Code(0x0b, 1),
		new VarintDecoder.Code(0x0c, 1),
		new VarintDecoder.Code(0x0d, 1),
		new VarintDecoder.Code(0x0e, 1),
		new VarintDecoder.Code(0x0f, 1),
		new VarintDecoder.Code(0x10, 1),
		new VarintDecoder.Code(0x11, 1),
		new VarintDecoder.Code(0x12, 1),
		new VarintDecoder.Code(0x13, 1),
		new VarintDecoder.Code(0x14, 1),
		new VarintDecoder.Code(0x15, 0),
		new VarintDecoder.Code(0x16, 0),
		new VarintDecoder.Code(0x17, 1),
		new VarintDecoder.Code(0x18, 1),
		new VarintDecoder.Code(0x19, 1),
		new VarintDecoder.Code(0x1a, 1),
		new VarintDecoder.Code(0x1b, 0),
		new VarintDecoder.Code(0x1c, 1),
		new VarintDecoder.Code(0x1d, 1),
		new VarintDecoder.Code(0x1e, 1)
	};

	/**
	 * Callback handler for VarintDecoder. It runs as an inner class so it can assign the header's
	 * fields directly. depth counts open elements, and state records which block or record is
	 * open, so that each callback can route a value to the right field.
	 */
	protected class HeaderParser implements CodeTable
	{
		/**
		 * State values: 0 means the root has not been opened and 1 means inside the root. 2 and 3
		 * are the index and data byte blocks. 4, 6, 8 and 10 are the groups, leaves, nodes and
		 * roots blocks, and 5, 7, 9 and 11 are a record inside each of those blocks.
		 */
		protected byte state;
		private int depth;
		/**
		 * Position of the next record to fill in the current record block. It is reset on block
		 * entry and advanced when each record closes.
		 */
		private int recordIndex;
		/**
		 * Accumulates characters chunks while an index or data block is open. endElement hands it
		 * over to indexBytes or dataBytes.
		 */
		private byte[] buffer;

		@Override
		public VarintDecoder.Code getCode(int var_id)
		{
			// Ids past the end of the table yield null. For the rest, the table's
			// position-equals-id layout lets the id index the array directly.
			return var_id < codeTable.length ? codeTable[var_id] : null;
		}

		@Override
		public void beginElement(int var_id)
		{
			// depth is incremented before dispatch, so the root element is seen at depth 1.
			++this.depth;
			state_dispatch:
			switch (this.depth)
			{
				case 1:
				{
					// The outermost element must carry id 0; any other id aborts the parse.
					if (var_id != 0)
						throw new WrappedException(new HeaderParseException());
					this.state = 1;
					break state_dispatch;
				}
				// Child of the root. The four record-block ids restart recordIndex. Ids 0x02 and
				// 0x03 switch on byte accumulation in characters.
				case 2:
				{
					switch (var_id)
					{
						case 0x15:
							recordIndex = 0;
							this.state = 6;
							break state_dispatch;
						case 0x07:
							recordIndex = 0;
							this.state = 4;
							break state_dispatch;
						case 0x16:
							recordIndex = 0;
							this.state = 8;
							break state_dispatch;
						case 0x1b:
							recordIndex = 0;
							this.state = 10;
							break state_dispatch;
						case 0x02:
							this.state = 2;
							break state_dispatch;
						case 0x03:
							this.state = 3;
							break state_dispatch;
					}
					// Unrecognised child ids leave state at 1, so their contents are ignored.
					break state_dispatch;
				}
				case 3:
				{
					switch (var_id)
					{
						// A record element (0x09) is accepted only if the block's array exists and
						// still has a free slot. The array exists only once its 0x08 count was
						// seen, so the count must precede the records. With a count of 2, a third
						// record throws.
						case 0x09:
						{
							switch (this.state)
							{
								case 4:
									checkRecordIndex(groups);
									this.state = 5;
									break state_dispatch;
								case 6:
									checkRecordIndex(leaves);
									this.state = 7;
									break state_dispatch;
								case 8:
									checkRecordIndex(nodes);
									this.state = 9;
									break state_dispatch;
								case 10:
									checkRecordIndex(roots);
									this.state = 11;
									break state_dispatch;
								default:
								{
									Assert.check(false);
									break state_dispatch;
								}
							}
						}
						// Byte blocks may only appear directly under the root.
						case 0x02:
						case 0x03:
						{
							throw new WrappedException(new HeaderParseException());
						}
						default:
							break state_dispatch;
					}
				}
			}
		}

		private void checkRecordIndex(Record[] records)
		{
			if (null == records || recordIndex < 0 || recordIndex >= records.length)
				throw new WrappedException(new HeaderParseException());
		}

		/**
		 * String elements do not change depth, so depth here is the level of the enclosing
		 * element. At depth 1 the values are root properties, at 2 block counts, and at 3 record
		 * fields.
		 */
		@Override
		public void stringElement(int var_id, byte[] data, int offset, int length)
		{
			state_dispatch:
			switch (this.depth)
			{
				case 1:
				{
					if (1 == this.state)
					{
						switch (var_id)
						{
							case 0x01:
							{
								// Each string property may appear once; a repeat fails
								// Assert.check.
								Assert.check((null == title));
								try
								{
									// The title is decoded as UTF-8, while publisher, subject and
									// author below are decoded as ASCII.
									title = new String(data, offset, length, "utf-8");
								}
								catch (UnsupportedEncodingException e)
								{
									throw new IllegalArgumentException(e.toString());
								}
								break state_dispatch;
							}
							case 0x0f:
							{
								Assert.check((null == publisher));
								try
								{
									publisher = new String(data, offset, length, "ASCII");
								}
								catch (UnsupportedEncodingException e)
								{
									throw new IllegalArgumentException(e.toString());
								}
								break state_dispatch;
							}
							case 0x12:
							{
								Assert.check((null == subject));
								try
								{
									subject = new String(data, offset, length, "ASCII");
								}
								catch (UnsupportedEncodingException e)
								{
									throw new IllegalArgumentException(e.toString());
								}
								break state_dispatch;
							}
							case 0x13:
							{
								Assert.check((null == author));
								try
								{
									author = new String(data, offset, length, "ASCII");
								}
								catch (UnsupportedEncodingException e)
								{
									throw new IllegalArgumentException(e.toString());
								}
								break state_dispatch;
							}
							case 0x0d:
							{
								entryCount = readInt(data, offset, length);
								break state_dispatch;
							}
							case 0x0e:
							{
								offsetBase = readInt(data, offset, length);
								break state_dispatch;
							}
							case 0x17:
							{
								maxRecords = readInt(data, offset, length);
								break state_dispatch;
							}
							case 0x10:
							{
								keyStart = readInt(data, offset, length);
								break state_dispatch;
							}
							case 0x11:
							{
								keyEnd = readInt(data, offset, length);
								break state_dispatch;
							}
							case 0x04:
							{
								// Single-byte properties are stored as raw signed bytes. Their
								// getters mask them back to 0–255.
								Assert.check(1 == length);
								keyLength = data[offset];
								break state_dispatch;
							}
							case 0x05:
							{
								Assert.check(1 == length);
								valueLength = data[offset];
								break state_dispatch;
							}
							case 0x06:
							{
								Assert.check(1 == length);
								sortLength = data[offset];
								break state_dispatch;
							}
							case 0x1c:
							{
								sortStart = readInt(data, offset, length);
								break state_dispatch;
							}
							case 0x1d:
							{
								sortEnd = readInt(data, offset, length);
								break state_dispatch;
							}
							case 0x18:
							{
								packedValue = readInt(data, offset, length);
								break state_dispatch;
							}
							case 0x19:
							{
								Assert.check((1 == length));
								alignment = data[offset];
								break state_dispatch;
							}
							case 0x1a:
							{
								Assert.check((1 == length));
								checksumFlag = data[offset];
								break state_dispatch;
							}
							case 0x1e:
							{
								Assert.check((null == keyTable));
								keyTable = new byte[length];
								System.arraycopy(data, offset, keyTable, 0, length);
								break state_dispatch;
							}
							case 0x14:
							{
								// Any nonzero value marks the dictionary as encrypted, so both 1
								// and 0x0100 count.
								encrypted = 0 != readInt(data, offset, length);
								break state_dispatch;
							}
							default:
							{
								break state_dispatch;
							}
						}
					}
					break state_dispatch;
				}
				case 2:
				{
					if (4 == this.state)
					{

						// Id 0x08 gives the record count. Every slot is filled with an empty
						// Record so later record fields can be assigned without null checks. A
						// count of 0 makes any later record element fail checkRecordIndex.
						if (var_id == 0x08)
						{
							Assert.check((null == groups));
							int groups_array_size = readInt(data, offset, length);
							groups = new Record[groups_array_size];

							// The loop fills from the end downward; the result is the same as the
							// forward loops below.
							for (int i = groups.length; 0 != i; )
								groups[--i] = new Record();
						}
						break state_dispatch;
					}
					if (6 == this.state)
					{
						if (var_id == 0x08)
						{
							Assert.check((null == leaves));
							int leaves_array_size = readInt(data, offset, length);
							leaves = new Record[leaves_array_size];
							for (int i = 0; i < leaves.length; i++)
								leaves[i] = new Record();
						}
						break state_dispatch;
					}
					if (10 == this.state)
					{
						if (var_id == 0x08)
						{
							Assert.check((null == roots));
							int roots_array_size = readInt(data, offset, length);
							roots = new Record[roots_array_size];
							for (int i = 0; i < roots.length; i++)
								roots[i] = new Record();
						}
						break state_dispatch;
					}
					if (8 == this.state)
					{
						if (var_id == 0x08)
						{
							Assert.check((null == nodes));
							int nodes_array_size = readInt(data, offset, length);
							nodes = new Record[nodes_array_size];
							for (int i = 0; i < nodes.length; i++)
								nodes[i] = new Record();
						}
						break state_dispatch;
					}
					break state_dispatch;
				}
				// Inside a record, 0x0a and 0x0b set offset and length. Only 0x0c copies bytes
				// into a freshly sized array.
				case 3:
				{
					if (5 == this.state)
					{
						byte[] dst = null;
						switch (var_id)
						{
							case 0x0a:
							{
								groups[recordIndex].offset = readInt(data, offset, length);

								break state_dispatch;
							}
							case 0x0b:
							{
								groups[recordIndex].length = readInt(data, offset, length);
								break state_dispatch;
							}
							case 0x0c:
							{
								Assert.check((null == groups[recordIndex].data));
								groups[recordIndex].data = new byte[length];
								dst = groups[recordIndex].data;
								// This unlabelled break leaves only the inner switch, so the
								// arraycopy below runs. Every other case breaks state_dispatch and
								// skips the copy, which would otherwise receive a null dst.
								break;
							}
							default:
							{
								break state_dispatch;
							}
						}
						System.arraycopy(data, offset, dst, 0, length);
						break state_dispatch;
					}
					if (7 == this.state)
					{
						byte[] dst = null;
						switch (var_id)
						{
							case 0x0a:
							{
								leaves[recordIndex].offset = readInt(data, offset, length);
								break state_dispatch;
							}
							case 0x0b:
							{
								leaves[recordIndex].length = readInt(data, offset, length);
								break state_dispatch;
							}
							case 0x0c:
							{
								leaves[recordIndex].data = new byte[length];

								dst = leaves[recordIndex].data;
								break;
							}
							default:
								break state_dispatch;
						}
						System.arraycopy(data, offset, dst, 0, length);
						break state_dispatch;
					}
					if (11 == this.state)
					{
						byte[] dst = null;
						switch (var_id)
						{
							case 0x0a:
							{
								roots[recordIndex].offset = readInt(data, offset, length);
								break state_dispatch;
							}
							case 0x0b:
							{
								roots[recordIndex].length = readInt(data, offset, length);
								break state_dispatch;
							}
							case 0x0c:
							{
								roots[recordIndex].data = new byte[length];
								dst = roots[recordIndex].data;
								break;
							}
							default:
							{
								break state_dispatch;
							}
						}
						System.arraycopy(data, offset, dst, 0, length);
						break state_dispatch;
					}
					if (9 == this.state)
					{
						byte[] dst = null;
						switch (var_id)
						{
							case 0x0a:
							{
								nodes[recordIndex].offset = readInt(data, offset, length);
								break state_dispatch;
							}
							case 0x0b:
							{
								nodes[recordIndex].length = readInt(data, offset, length);
								break state_dispatch;
							}
							case 0x0c:
							{
								nodes[recordIndex].data = new byte[length];
								dst = nodes[recordIndex].data;
								break;
							}
							default:
							{
								break state_dispatch;
							}
						}
						System.arraycopy(data, offset, dst, 0, length);
						break state_dispatch;
					}
					break state_dispatch;
				}
			}
		}

		/**
		 * Raw character data is kept only inside index (state 2) or data (state 3) blocks; in
		 * other states it is dropped.
		 */
		@Override
		public void characters(byte[] data, int offset, int length)
		{
			switch (this.state)
			{
				case 2:
				case 3:
				{
					// Each chunk grows the buffer by copying old and new bytes into a fresh array.
					// For example, a 4-byte buffer plus a 3-byte chunk becomes a 7-byte array with
					// the chunk at position 4.
					byte[] new_buffer = new byte[length + ((null == buffer) ? 0 : buffer.length)];
					if (null != buffer)
						System.arraycopy(buffer, 0, new_buffer, 0, buffer.length);
					System.arraycopy(data, offset, new_buffer, (null == buffer) ? 0 : buffer.length, length);
					buffer = new_buffer;
					break;
				}
				default:
					break;
			}
		}

		@Override
		public void endElement(int var_id)
		{
			// v is the depth after closing. 1 means a root child just ended, 2 means a record
			// ended, and 0 means the root itself ended; the root's end changes nothing, so state
			// stays 1.
			int v = --this.depth;
			state_dispatch:
			switch (v)
			{
				case 1:
				{
					switch (this.state)
					{
						case 2:
						{
							Assert.check((null == indexBytes));
							indexBytes = buffer;
							buffer = null;
							break;
						}
						case 3:
						{
							Assert.check((null == dataBytes));
							dataBytes = buffer;
							buffer = null;
							break;
						}
						default:
							break;
					}
					// Resetting to 1 after any root child lets the next sibling block start
					// cleanly. parse also requires state 1 at the end.
					this.state = 1;
					break state_dispatch;
				}
				case 2:
				{
					switch (this.state)
					{
						case 5:
						{
							this.state = 4;
							// Returning to the block state and advancing the index makes the next
							// record element fill the next slot.
							++recordIndex;
							break state_dispatch;
						}
						case 7:
						{
							this.state = 6;
							++recordIndex;
							break state_dispatch;
						}
						case 9:
						{
							this.state = 8;
							++recordIndex;
							break state_dispatch;
						}
						case 11:
						{
							this.state = 10;
							++recordIndex;
							break state_dispatch;
						}
						default:
							break state_dispatch;
					}
				}
			}
		}
	}

	private Record[] roots;

	private String title = null;
	private String author = null;
	private String publisher = null;
	private String subject = null;
	private byte keyLength = 0;
	private byte valueLength = 0;
	private byte sortLength = 0;
	private byte alignment = 0;
	private byte checksumFlag = 0;
	private Record[] groups = null;
	private Record[] nodes = null;
	private Record[] leaves = null;
	private int entryCount = 0;
	/**
	 * 0xffff is the default when the header gives no 0x17 value.
	 */
	private int maxRecords = 0xffff;
	private int offsetBase = 0;
	private byte[] indexBytes = null;
	private byte[] dataBytes = null;
	/**
	 * 0xffff marks the key and sort ranges as absent. readInt returns at most 0xffff, so a stored
	 * 0xffff start reads as absent too.
	 */
	private int keyStart = 0xffff;
	private int keyEnd = 0xffff;
	private byte[] keyTable = null;
	private int sortStart = 0xffff;
	private int sortEnd = 0xffff;
	private boolean encrypted = false;
	private int packedValue = 0;

	public DictionaryHeader(byte[] data)
	{
		parse(data);
	}

	/**
	 * Reads an unsigned big-endian integer of at most two bytes. For example, bytes 0x01 0x2c give
	 * 256 + 44 = 300, and a length of 0 gives 0.
	 */
	protected static int readInt(byte[] data, int offset, int length)
	{
		Assert.check(length <= 2);

		int result = 0;

		for (int i = offset, end = offset + length; i < end; ++i)
			result = (result << 8) + (data[i] & 0xff);

		return result;
	}

	private void parse(byte[] data)
	{
		try
		{
			final HeaderParser pd = new HeaderParser();
			// Explicit start values: state 0 ensures the final state check fails if no root
			// element was ever opened.
			pd.state = 0;
			pd.depth = 0;
			pd.buffer = null;

			VarintDecoder vd = new VarintDecoder();
			vd.setHandler(pd);
			try
			{
				// A true result from decode is treated as a parse failure.
				if (vd.decode(data))
					throw new HeaderParseException();

				// Reaching state 1 means the root was opened and every child block was closed.
				if (pd.state != 1)
					throw new HeaderParseException();
			}
			catch (WrappedException e)
			{
				// Handler callbacks wrap their exceptions in WrappedException. They are unwrapped
				// here: InflateException is rethrown and MappingException trips an assertion.
				// Whatever else throwCause raises reaches the outer catch.
				try
				{
					e.throwCause();
				}
				catch (InflateException cause)
				{
					throw cause;
				}
				catch (MappingException cause)
				{
					Assert.check(false);
				}
			}

			// The accumulation buffer is only needed while decoding; finished blocks already live
			// in indexBytes and dataBytes.
			pd.buffer = null;
		}
		catch (Throwable thrown)
		{
			// Every throwable, checked or not, leaves the constructor through rethrow.
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * Splits packedValue into its last two decimal digits and the rest. For example, 1234 stores
	 * 34 in customField when one is given and returns 12. customField may be null.
	 */
	int decodePacked(MutableLong customField)
	{
		final int sortLength = packedValue % 100;

		if (null != customField)
			customField.value = sortLength;

		return packedValue / 100;
	}

	public short getKeyLength()
	{
		// Masking undoes the signed byte storage, so a stored 0xC8 returns 200 instead of -56.
		return (short) (keyLength & 0xff);
	}

	/**
	 * Returns false without touching start or end when no key start was read. Otherwise it copies
	 * both bounds.
	 */
	boolean getKeyRange(MutableLong start, MutableLong end)
	{
		if (keyStart >= 0xffff)
			return false;

		start.value = keyStart;
		end.value = keyEnd;

		return true;
	}

	public short getValueLength()
	{
		return (short) (valueLength & 0xff);
	}

	/**
	 * Same sentinel rule as getKeyRange, applied to the sort bounds.
	 */
	boolean getSortRange(MutableLong start, MutableLong end)
	{
		if (sortStart >= 0xffff)
			return false;

		start.value = sortStart;
		end.value = sortEnd;

		return true;
	}

	public short getSortLength()
	{
		return (short) (sortLength & 0xff);
	}

	String getSubject()
	{
		return subject;
	}

	String getTitle()
	{
		return title;
	}

	String getAuthor()
	{
		return author;
	}

	String getPublisher()
	{
		return publisher;
	}

	byte[] getKeyTable()
	{
		return keyTable;
	}

	Record[] getGroups()
	{
		return groups;
	}

	Record[] getLeaves()
	{
		return leaves;
	}

	Record[] getRoots()
	{
		return roots;
	}

	protected Record[] getNodes()
	{
		return nodes;
	}

	protected int getMaxRecords()
	{
		return maxRecords;
	}

	int getEntryCount()
	{
		return entryCount;
	}

	int getOffsetBase()
	{
		return offsetBase;
	}

	boolean isEncrypted()
	{
		return encrypted;
	}

	byte[] getIndexBytes()
	{
		return indexBytes;
	}

	byte[] getDataBytes()
	{
		return dataBytes;
	}

	public static class Record
	{
		public byte[] data;
		public int offset;
		public int length;
	}
}
