package com.fenlerel.msdict.header.parser;

import com.fenlerel.debug.Assert;
import com.fenlerel.MutableLong;
import com.fenlerel.msdict.header.InflateException;

import java.io.IOException;

/**
 * Reads entries from the pages of a DataSource. The most recently read page stays in buffer, so
 * repeated reads on that page do not reload it.
 */
class PageReader {
	
	private byte[] buffer;
	/**
	 * Page number currently held in buffer. setSource sets it to -1, so the next read reloads.
	 */
	private int bufferPage;
	private int bufferLength;
	
	private DataSource reader;
	private DictionaryHeader.Record[] blocks;
	private DictionaryIndex comparator;
		
	// calculate the number of entries in a block list
	// (the size of the entire chain)
	//
	protected static int totalLength(DictionaryHeader.Record[] blocks)
	{
		int total = 0;
		for(int blockIndex = 0; blockIndex < blocks.length; blockIndex++)
			total += blocks[blockIndex].length;
		return total;
	}

	// finds the block in which a given entry index is located.
	// Returns its page number and passes back the index within that block.
	//
	protected static int findBlock(DictionaryHeader.Record[] blocks, int entryIndex, MutableLong offset)
	{
		// Subtracts each block's length until the index falls inside a block. With lengths {10,
		// 5}, index 12 gives the second block with offset 2.
		for(int blockIndex = 0; blockIndex < blocks.length; blockIndex++)
		{
			if(entryIndex < blocks[blockIndex].length)
			{
				if(offset != null)
					offset.value = entryIndex;
				return blocks[blockIndex].offset;
			}
			
			entryIndex -= blocks[blockIndex].length;
		}
		
		// An index at or beyond totalLength asserts, returns -1 and leaves offset unchanged.
		Assert.check(false);
		return -1;
	}

	// split a variable-format entry into a key field and a value field.
	// An entry starting with a zero byte carries the key length in its second byte,
	// otherwise the whole entry serves as both key and value.
	//
	protected static void parseHeader(byte[] key, int start, int length, MutableLong keyStart,
		MutableLong keyLength, MutableLong valueStart, MutableLong valueLength)
	{
		int kstart, klength, vstart, vlength;
		
		// A lone zero byte is not treated as a header, because there is no room for the length
		// byte.
		if(length > 1 && key[start] == 0)
		{
			int tlength;
			
			kstart = start + 2;
			tlength = key[start + 1] & 0xff;
			Assert.check(length >= tlength + 2);
			// Clamps the key to the entry so the value length never goes negative, even with
			// assertions off. For length 10 and length byte 3, the key is bytes 2..4 and the value
			// is the remaining 5 bytes.
			if(tlength > length - 2)
				tlength = length - 2;
			vstart = kstart + tlength;
			klength = tlength;
			vlength = length - 2 - tlength;
		}
		else
		{
			kstart = start;
			klength = length;
			vstart = start;
			vlength = length;
		}
		
		if(keyStart != null)
			keyStart.value = kstart;
		if(keyLength != null)
			keyLength.value = klength;
		if(valueStart != null)
			valueStart.value = vstart;
		if(valueLength != null)
			valueLength.value = vlength;
	}
	
	// locate the start of a given block and return the page number on which it is located
	//
	private int locateBlock(int block)
	{
		MutableLong offset = new MutableLong();
		int pageNumber = findBlock(blocks, block, offset);
		Assert.check(pageNumber >= 0);
		return pageNumber;
	}
	
	// extract an indexed string from a data block.
	// An optional leading key field is skipped.
	//
	public String readString(int entry, String encoding) throws MsdDataException,
			InflateException, IOException
	{
		MutableLong start = new MutableLong();
		MutableLong length = new MutableLong();
		
		readEntryAt(entry, null, null, start, length);
		// Replaces the whole-entry range with the value range.
		parseHeader(buffer, (int)start.value, (int)length.value, null, null, start, length);
	
		return new String(buffer, (int)start.value, (int)length.value, encoding);
	}
	
	// make sure a data chunk is available
	//
	protected void loadPage(int pageNumber) throws MsdDataException
	{
		if(!reader.isLoaded(pageNumber))
		{
			// While a fetch is running no other is started; the page must already be present, or
			// MsdDataException is thrown.
			if (!reader.isBusy())
				reader.load(pageNumber);
			if (!reader.isLoaded(pageNumber))
	    		throw new MsdDataException();
		}
	}
	
    // Extracts an entry from a page.
    // A page starts with a 16-bit entry count, followed by one 6-byte record
    // per entry and the entry data.
    //
    protected void readEntry(int pageNumber, int entryNumber, MutableLong finalStr,
        MutableLong finalLength, MutableLong start, MutableLong length)
        throws  MsdDataException, InflateException, IOException
    {
        if(pageNumber != bufferPage)
        {
            loadPage(pageNumber);
            bufferPage = -1;
            // Allocated once and reused for every page, grown for a page that does not fit.
            if (buffer == null || buffer.length < reader.recordSize(pageNumber))
	            buffer = new byte[Math.max(65535, reader.recordSize(pageNumber))];
            bufferLength = reader.read(pageNumber, 0, buffer);
            bufferPage = pageNumber;
        }
        
        if(bufferLength < 2)
        	throw(new InflateException());
        
        // extract number of items in list
        int nup = ((buffer[0] & 0xff) << 8) | (buffer[1] & 0xff);
        // The count is big-endian. Rejects an out-of-range entry and a record table longer than
        // the loaded data.
        if(nup <= entryNumber || entryNumber < 0 || 2 + 6 * nup > bufferLength)
        	throw new InflateException();

        // extract desired item and length, test
        int itemStart = 2 + 6 * entryNumber;
        Assert.check(itemStart < bufferLength);

        // Each record holds three big-endian 16-bit fields: the finalStr value, the finalLength
        // value, then the data offset.
        int htemp = buffer[itemStart++] & 0xff;
        int finalStart = (htemp << 8) | (buffer[itemStart++] & 0xff);
        if(finalStr != null)
            finalStr.value = finalStart;

        htemp = buffer[itemStart++] & 0xff;
        int itemLength = (htemp << 8) | (buffer[itemStart++] & 0xff);

        if(finalLength != null)
            finalLength.value = itemLength;

        // extract position and length
        htemp = buffer[itemStart++] & 0xff;
        int itemOffset = (htemp << 8) | (buffer[itemStart++] & 0xff);
        // Offsets are relative to the end of the record table. With nup 3 the table ends at byte
        // 20, so offset 5 means byte 25.
        itemOffset += 2 + nup * 6;

        // test
        Assert.check(itemOffset <= bufferLength);
        if(itemOffset > bufferLength)
        	throw new InflateException();

        // start is set before either early return, so callers passing only start still receive it.
        if(start != null)
            start.value = itemOffset;

        // The last entry runs to the end of the loaded data.
        if(entryNumber + 1 == nup)
        {
            if(length == null)
            	return;
           	length.value = bufferLength - itemOffset;
        }
        else
        {
            // itemStart now points at the next record; skipping its first 4 bytes reaches its
            // offset field.
            itemStart += 4;
            int f = ((buffer[itemStart] & 0xff) << 8) | (buffer[itemStart + 1] & 0xff);
            if(length == null)
            	return;
            // The length is the next entry's absolute start minus this one's, so starts 25 and 32
            // give 7 bytes.
            int entryLength = (2 + 6 * nup) + f - itemOffset;
            if(entryLength < 0 || entryLength > bufferLength - itemOffset)
            	throw new InflateException();
            length.value = entryLength;
        }
    }

    // overloaded version of the routine with same name
    // which uses entry positions instead of page/entry parameters
    //
    protected void readEntryAt(int entry, MutableLong finalStr, MutableLong finalLength,
        MutableLong start, MutableLong length)
        throws MsdDataException, InflateException, IOException
    {
	    MutableLong entryNumberBP = new MutableLong();
	    int pageNumber = findBlock(blocks, entry, entryNumberBP);
	    Assert.check(pageNumber >= 0);
	    // Repeats the assertion as an exception for when assertions are off.
	    if(pageNumber < 0)
	    	throw new InflateException();
	    int entryNumber = (int)entryNumberBP.value;
        
	    readEntry(pageNumber, entryNumber, finalStr, finalLength, start, length);
    }
    
    // load a block into memory
    //
    public void prefetch(int block, Runnable loadCompleteCallback)
    {
    	int pageNumber = locateBlock(block);
    	// While a fetch is running, nothing is requested and the callback is not invoked here.
    	if(!reader.isBusy())
    		reader.onLoad(pageNumber, loadCompleteCallback);
    }
    
    // set the source file
    //
    void setSource(DataSource reader)
    {
    	this.reader = reader;
		// The old index and the cached page belong to the previous source. setIndex must be called
		// again before any lookup.
		blocks = null;
		bufferPage = -1;
    }
    
    // set the index file
    //
    void setIndex(DictionaryIndex comparator, DictionaryHeader.Record[] blocks)
    {
    	this.comparator = comparator;
    	this.blocks = blocks;
    }
    
    // find the first entry matching key and count the consecutive matching entries
    //
    protected void scanMatches(byte[] key, boolean ignoreCase, MutableLong start, MutableLong getMatchesCount)
    	throws MsdDataException, InflateException, IOException
    {
        long matches;
        if (seekKey(key, ignoreCase, start))
        {
            int end = totalLength(blocks);
            MutableLong entry = new MutableLong();
            MutableLong curEntryLength = new MutableLong();

            // skip over all entries which contain the same key
            int block;
            // Counts forward from the first match, crossing block boundaries, until a key differs
            // or the entries run out.
            for(block = (int)start.value; block < end; block++)
            {
	    	    int pageNumber = findBlock(blocks, block, entry);
	    	    Assert.check(pageNumber >= 0);

	    	    readEntry(pageNumber, (int)entry.value, null, null, entry, curEntryLength);
	    	    parseHeader(buffer, (int)entry.value, (int)curEntryLength.value, entry, curEntryLength, null, null);
                int res = comparator.compareRange(key, 0, key.length, buffer, (int)entry.value, (int)curEntryLength.value, ignoreCase);

                if(res != 0)
                    break;
            }
            // start keeps the first match position set by seekKey.
            matches = block - start.value;
        }
        else
            matches = 0;

        getMatchesCount.value = matches;
    }
    
    // binary search for the leftmost entry whose key matches the search key,
    // entry receives its position, returns whether a match was found
    //
    protected boolean seekKey(byte[] key, boolean ignoreCase, MutableLong entry)
    	throws  MsdDataException, InflateException, IOException
    {
        int page = -1;
        int count = 0;
        
    	entry.value = 0;
    	// Picks the first block whose key compares greater than or equal to the search key.
    	// entry.value accumulates the lengths of the blocks passed over.
    	for(int block = 0; block < blocks.length; block++)
        {
            int res = comparator.compareKeys(key, blocks[block].data, ignoreCase);
	    	
            // result
            if(res <= 0)
            {
				page = blocks[block].offset;
				count = blocks[block].length;
				loadPage(page);
				break;
            }
	    	
            entry.value += blocks[block].length;
	    }
    	// The key sorts after every block key.
    	if(page == -1)
    		return false;

        MutableLong pointer = new MutableLong();
        MutableLong pointerBis = new MutableLong();
        boolean matchSelf = true;
        Assert.check(count > 0);

        // binary search
        int centerKey;
        int left = 0;
        int right = count - 1;
        while(true)
        {
            int center = (left + right) / 2;

            // extract the keys
        	readEntry(page, center, null, null, pointer, pointerBis);
        	MutableLong pointerBpBis = new MutableLong();
        	parseHeader(buffer, (int)pointer.value, (int)pointerBis.value, pointerBpBis, pointerBis, null, null);

            // compare and react accordingly
            centerKey = comparator.compareRange(key, 0, key.length, buffer, (int)pointerBpBis.value, (int)pointerBis.value, ignoreCase);

            // Stops at any match; the backward scan below then moves to the leftmost one.
            if(centerKey == 0)
            {
                right = center;
                break;
            }

            // The range narrowed to one entry without a match. The result is false whatever the
            // assertion finds.
            if(left == right)
            {
                matchSelf = (center == left);
                Assert.check(matchSelf);
                matchSelf = false;
                break;
            }
            else if(centerKey > 0)
            {
                left = center + 1;
                Assert.check(right >= left);
            }
            else right = center;
        }

        // search backwards to find the first matching entry
        entry.value += right;
        if(centerKey == 0)
        {
            // Scans back only within this block's page, one entry at a time.
            while(right != 0)
            {
                right--;
            	readEntry(page, right, null, null, pointer, pointerBis);

            	MutableLong keyStart = new MutableLong();
             	parseHeader(buffer, (int)pointer.value, (int)pointerBis.value, keyStart, pointerBis, null, null);
                int res = comparator.compareRange(key, 0, key.length, buffer, (int)keyStart.value, (int)pointerBis.value, ignoreCase);

                // stop if the match stops
                if(res != 0)
                    break;

                // otherwise decrement the position
                entry.value--;
            }
        }
        else if(ignoreCase)
        {
            // determine the first case sensitive match
            seekKey(key, false, entry);
            // The case-sensitive search overwrites entry, but its result is ignored; a missing
            // exact match still returns false.
            matchSelf = false;
        }
        
        return matchSelf;
    }
		
	// extract the key part of an indexed entry
	//
	public String readStringUnchecked(int entry, String encoding)
		throws  MsdDataException, InflateException, IOException
	{
	    MutableLong entryBP = new MutableLong();
		MutableLong entryBPBP = new MutableLong();

		readEntryAt(entry, null, null, entryBP, entryBPBP);	
		// Keeps the key part, whereas readString keeps the value part.
		parseHeader(buffer, (int)entryBP.value, (int)entryBPBP.value, entryBP, entryBPBP, null, null);
		return new String(buffer, (int)entryBP.value, (int)entryBPBP.value, encoding);
	}

	// pre-check an index/offset
	public boolean isPresent(int entry)
	{
		// Only checks for the page; it never fetches it.
		return reader.isLoaded(locateBlock(entry));
	}
}
