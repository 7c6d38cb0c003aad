/*
 * Compares dictionary keys under sort tables held as a linked list of nodes, each carrying byte
 * substitutions, skip-span character mappings and character weight ranges. The tables come either
 * from a signed binary layout read by loadTables or from a coded stream that parseStream feeds
 * through IndexParseHandler; both build the list with addNode followed by addMapping, addEntry and
 * addRange, which always write to the most recently added node, so a node must exist before any of
 * them. compareRange first strips a trailing "(n)" or leading "n." tiebreak and optionally narrows
 * "x, X" keys, then compares the keys node by node: ByteCursor expands substitutions, mapChar
 * drops mapped spans and charWeight turns each character into a weight. The first node that tells
 * the keys apart decides, and the tiebreak numbers settle full ties. matchesAnyNode applies the
 * same weighing to test whether a pattern is a prefix of a text.
 */
package com.fenlerel.msdict.header.parser;

import com.fenlerel.MutableLong;
import com.fenlerel.debug.Assert;
import com.fenlerel.drawing.CodeTable;
import com.fenlerel.drawing.VarintDecoder;
import com.fenlerel.msdict.header.InflateException;
import com.fenlerel.msdict.header.MappingException;

/**
 * Sort tables of a dictionary index, used to compare keys.
 */
public class DictionaryIndex {

    /**
     * A run of length consecutive characters from start whose weights are value, value + 1 and so
     * on; addRange keeps each node's runs ordered by start, which charWeight relies on to stop its
     * walk early.
     */
    static class CharRange
    {
        public char start;
        public long value;
        public int length;
        public CharRange next = null;
    }

    /**
     * When mapChar reads from, it drops characters up to and including the next to, so a ('(',
     * ')') mapping removes a bracketed span from the comparison.
     */
    static class CharMapping
    {
        public char from;
        public char to;
        public CharMapping next = null;
    }
    
    /**
     * A substitution: where the input bytes at the cursor begin with key, ByteCursor emits the
     * characters of value instead; addEntry keeps each node's list in descending unsigned byte
     * order.
     */
    static class KeyEntry
    {
        public byte[] key = null;
        public byte[] value = null;
        public KeyEntry next = null;
    }
    
    /**
     * One comparison level; compareRange consults nodes in list order and stops at the first one
     * whose weights differ.
     */
    static class TrieNode
    {
        public KeyEntry keys = null;
        public CharRange ranges = null;
        public CharMapping mappings = null;
        
        public TrieNode next = null;
    }
    
    /**
     * Bits tested by the code: 0x1 adds a default '(' to ')' mapping, 0x2 enables "x, X"
     * narrowing, 0x4 keeps its second letter, 0x8 is rejected by loadTables, 0x10 picks the number
     * prefix over the parenthesised offset, 0x20 reads keys as UTF-8 and 0x40 selects the indexed
     * ranges layout.
     */
    int    flags;
    /**
     * Cap on how many leading nodes compareRange (when allKeys is false) and matchesAnyNode
     * consult.
     */
    int    maxCandidates;

    /**
     * Head and tail of the node list; lastNode is the node every add method writes to.
     */
    TrieNode firstNode = null;
    TrieNode lastNode = null;
    
    /**
     * Starts with one empty node so the add methods have a lastNode; with no ranges every
     * character weighs its own code.
     */
    public DictionaryIndex()
    {
        flags = 0;
        maxCandidates = 1;
        addNode();
    }

    public DictionaryIndex(byte[] tables) throws InflateException
    {
        // As in the no-argument constructor, unless the tables give their own count.
        maxCandidates = 1;
        // flags keeps its default of zero unless the loaded tables set it.
        load(tables);
    }

    /**
     * Counts bytes from offset up to the first zero byte or the end of data, so an offset at or
     * past the end gives 0.
     */
    static int nullTerminatedLength(byte[] data, int offset)
    {
        int length = 0;
        while (offset + length < data.length && 0 != data[offset + length])
            ++length;
        return length;
    }
    
    /**
     * Decodes one character of one to three UTF-8 bytes into value[0] and returns how many bytes
     * it used; it returns 0 only when offset equals data.length. A malformed lead byte, a
     * truncated sequence or a bad continuation byte yields the lead byte's raw value with length
     * 1. Example: C3 A9 gives extraBytes 1, lead bits 0x03, then (0x03 << 6) | 0x29 = 0xE9, length
     * 2.
     */
    public static int decodeUtf8Char(byte[] data, int offset, char[] value)
    {
        if (offset == data.length)
            return 0;
        
        if ((data[offset] & 0x80) == 0) {
            value[0] = (char)(data[offset] & 0xFF);
            return 1;
        }

        int mask = 0x40;
        int extraBytes = 0;
        // Counts the one bits below the top bit: 110xxxxx gives 1, 1110xxxx gives 2, and a
        // continuation byte 10xxxxxx gives 0 and is taken raw.
        while ((data[offset] & (mask >> extraBytes)) != 0)
            ++extraBytes;

        // The sequence would run past the array end.
        if ((offset + 1 + extraBytes) > data.length) {
            value[0] = (char)(data[offset] & 0xFF);
            return 1;
        }
        
        switch (extraBytes) {
        case 0:
            value[0] = (char)(data[offset] & 0xFF);
            return 1;
        case 1:
        case 2:
            // 0x7F >> extraBytes keeps the lead byte's payload bits plus the zero bit that ends
            // its length marker, so the marker's one bits are cleared: 0x3F for two bytes, 0x1F
            // for three.
            value[0] = 0x7F;
            value[0] >>= extraBytes;
            value[0] &= data[offset];
            for (int delta = 1; delta <= extraBytes; ++delta) {
                // Every following byte must be 10xxxxxx; otherwise the whole sequence falls back
                // to the raw lead byte.
                if ((data[offset + delta] & 0xC0) != 0x80) {
                    value[0] = (char)(data[offset] & 0xFF);
                    return 1;
                }

                value[0] <<= 6;
                value[0] |= (data[offset + delta] & 0x3F);
            }
            
            return extraBytes + 1;
        }
        
        // Four-byte and longer lead bytes are not decoded.
        value[0] = (char)(data[offset] & 0xFF);
        return 1;
    }

    /**
     * On entry length holds the span length; on exit length excludes a trailing "(n)" or "(-n)"
     * and delta holds n, otherwise length covers the whole span and delta is 1. The last '(' in
     * the span is used and the span must end in ')' with only decimal digits between. Example:
     * "cat(2)" at offset 0, length 6: openParen 3, closeParen 5, so length becomes 3 and delta 2;
     * "cat(x)" keeps length 6 and delta 1.
     */
    static void parseParenOffset(byte[] data, int offset, MutableLong length, MutableLong delta)
    {
        int offsetLimit = offset + (int)length.value;
        int openParen = offsetLimit;
        
        length.value = 0;
        delta.value = 1;
        
        int pos = offset;
        while (pos < offsetLimit) {
            if (data[pos] == '(')
                openParen = pos;
            ++pos;
        }
        
        length.value = pos - offset;
        // Spans of three bytes or fewer, or with no '(', keep their full length and delta 1.
        if (length.value <= 3 || openParen >= offsetLimit)
            return;
        
        int closeParen = pos - 1;
        if (data[closeParen] != ')')
            return;
        
        int nofs = openParen + 1;
        int isneg = 0;
        
        if (data[nofs] == '-') {
            isneg = 1;
            ++nofs;
        }
        
        // "()" and "(-)" carry no digits and are left whole.
        if (nofs == closeParen)
            return;
        
        int offsetInt = 0;
        do {
            if (data[nofs] < '0' || data[nofs] > '9')
                return;

            offsetInt = 10 * offsetInt + (data[nofs] - '0');
            ++nofs;
        } while (nofs < closeParen);
        
        if (0 != isneg)
            offsetInt = -offsetInt;
        
        length.value = openParen - offset;
        delta.value = offsetInt;
    }
    
    /**
     * When the span starts with decimal digits followed by '.', moves offset and length past the
     * '.' and stores the digits in number; otherwise number becomes 1 and offset and length are
     * unchanged. Example: "12.abc" at 0, length 6 gives offset 3, length 3, number 12; "12abc"
     * gives number 1. An empty span leaves all three untouched.
     */
    static void parseNumberRange(byte[] data, MutableLong offset, MutableLong length, MutableLong number)
    {
        if (length.value < 1)
            return;

        int offsetLimit = (int)(offset.value + length.value);
        int nofs = (int)offset.value;
        number.value = 1;

        if (data[nofs] >= '0' && data[nofs] <= '9') {
            int mult = data[nofs] - '0';

            while (++nofs < offsetLimit) {
                if (data[nofs] == '.') {
                    ++nofs;

                    offset.value = nofs;
                    length.value = offsetLimit - nofs;
                    number.value = mult;
                    return;
                }
                if (data[nofs] < '0' || data[nofs] > '9')
                    return;

                mult = 10 * mult + (data[nofs] - '0');
            }
        }
    }
    
    /**
     * Returns a new array with length bytes from data[offset]; a range outside data throws
     * ArrayIndexOutOfBoundsException.
     */
    static byte[] copyBytes(byte[] data, int offset, int length)
    {
        byte[] b = new byte[length];
        
        for (int i = 0; i < length; ++i)
            b[i] = data[offset + i];
        
        return b;
    }

    /**
     * Lexicographic comparison of unsigned byte values; when one array is a prefix of the other
     * the shorter sorts first, e.g. {0x61} against {0x61, 0x62} gives -1, and 0x80 sorts above
     * 0x7F.
     */
    static int compareBytes(byte[] left, byte[] right)
    {
        for (int i = 0; i < left.length && i < right.length; ++i) {
            int unsignedLeft = left[i] & 0xFF;
            int unsignedRight = right[i] & 0xFF;
            
            int delta = unsignedLeft - unsignedRight;
            if (0 != delta)
                return delta;
        }
        
        return left.length - right.length;
    }
    
    /**
     * Returns the cursor's next character after dropping each span that starts with a mapping's
     * from and ends with its to, both included; 0 means the input ended, also when it ends inside
     * a span. Example with '(' mapped to ')': "a(b)c" yields 'a', then 'c', then 0.
     */
    char mapChar(ByteCursor cur, CharMapping mappings)
    {
        boolean skipToNext = false;
        char last = 0;
        do {
            char c = cur.nextChar();
            if (c >= '\ud800' && c <= '\udfff') { // surrogate
                // this should not appear on an index
                Assert.check(false);
                
                char lowOfPair = cur.nextChar();
                
                if (c <= '\udbff' && lowOfPair >= '\udc00' && lowOfPair <= '\udfff') {
                    // A high half followed by a low half is folded from their payload bits into
                    // one char; otherwise c is kept and the char read after it stays consumed.
                    c = (char)(((c & 0x3ff) << 10) | (lowOfPair & 0x3ff));
                }
                else {
                    // this should not appear on an index
                    Assert.check(false);
                }
            }
            
            // While inside a span, characters are dropped until one equals the closing char saved
            // in last; a character that opens another mapping on the way replaces last.
            if (skipToNext) {
                // inside a mapped pair: skip up to its closing character
                if (0 == c)
                    return c;
                if (c == last) {
                    skipToNext = false;
                    // The closing char itself is dropped as well; reading resumes with the next
                    // one.
                    continue;
                }
            }
            
            CharMapping mapping;
            for (mapping = mappings; mapping != null; mapping = mapping.next) {
                if (mapping.from == c) {
                    skipToNext = true;
                    last = mapping.to;
                    break;
                }
            }
            
            // Only characters that open no mapping and lie outside any span are returned.
            if (!skipToNext)
                return c;
        } while (true);
    }
    
    /**
     * Reads characters from bytes[pos..end), replacing any input that starts with a KeyEntry key
     * by the characters of that entry's value; bytes are taken one per char unless utf8 is set,
     * and 0 marks the end. The root list is tried in order and the first matching key wins;
     * because addEntry sorts keys in descending order, a longer key is tried before a key that is
     * its prefix.
     */
    static class ByteCursor
    {
        /**
         * Taken from flag 0x20 by the callers.
         */
        boolean utf8;
        int end;
        /**
         * Next byte to read inside node.value while node is non-null.
         */
        int nodeOffset;
        int pos;
        byte[] bytes;
        /**
         * Entry whose value is being emitted, or null while reading the input itself.
         */
        KeyEntry node;
        KeyEntry root;
        
        public ByteCursor(KeyEntry root, byte[] data, int pos, int len, boolean utf8)
        {
            this.bytes = data;
            this.pos = pos;
            this.end = pos + len;
            this.utf8 = utf8;
            this.node = null;
            this.root = root;
        }
        
        public char nextChar()
        {
            do {
                // Holder for decodeUtf8Char's output.
                char[] c = new char[1];
                int charlen = 1;
                
                if (null == node) {
                    if (pos == end)
                        return 0;
        
                    // A match consumes the key's bytes from the input and switches to emitting the
                    // value.
                    for (node = root; null != node; node = node.next) {
                        int len = matchKey(node);
        
                        if (0 != len) {
                            nodeOffset = 0;
                            pos += len;
                            break;
                        }
                    }
        
                    // No key matches here, so the input character is returned as is.
                    if (null == node) {
                        c[0] = (char)(bytes[pos] & 0xFF);
        
                        if (utf8) {
                            charlen = DictionaryIndex.decodeUtf8Char(bytes, pos, c);
                            if (charlen < 0) {
                                // this should not appear on an index
                                Assert.check(false);

                                c[0] = (char)(bytes[pos] & 0xFF);
                                charlen = 1;
                            }
                        }
                        
                        pos += charlen;
                    }
                }
                if (null != node) {
                    // Once the value is used up, reading goes back to the input; an empty value
                    // therefore just deletes its key's bytes.
                    if (nodeOffset == node.value.length) {
                        node = null;
                        continue;
                    }
        
                    c[0] = (char)(node.value[nodeOffset] & 0xFF);
        
                    if (utf8) {
                        charlen = DictionaryIndex.decodeUtf8Char(node.value, nodeOffset, c);
                        if (charlen < 0) {
                            // this should not appear on an index
                            Assert.check(false);
        
                            c[0] = (char)(node.value[nodeOffset] & 0xFF);
                            charlen = 1;
                        }
                    }
                    
                    nodeOffset += charlen;
                }
                return c[0];
            } while (true);
        }
        
        /**
         * Returns the key length when the input at pos starts with all of node.key within end,
         * otherwise 0; keys must be non-empty because 0 means no match.
         */
        int matchKey(KeyEntry node)
        {
            Assert.check(null != node.key && node.key.length > 0);
            Assert.check(null != node.value);
            
            int nodeOffset = 0;
            int lcur = pos;
            int lend = end;
    
            while (lcur < lend) {
                // The whole key matched and input remains.
                if (node.key.length == nodeOffset)
                    return nodeOffset;
                if (node.key[nodeOffset] != bytes[lcur])
                    return 0;
                
                ++lcur;
                ++nodeOffset;
            }
            
            // The input ran out first; only a key that was fully consumed counts.
            if (nodeOffset < node.key.length)
                return 0;
            else
                return nodeOffset;
        }
    }
    
    /**
     * Compares two spans under one node by stepping both cursors together, mapping each character
     * and turning it into a doubled weight; returns the difference of the first unequal pair.
     * Example: with 'a' at weight 10, "a々" against "aa" gives 20 and 20, then 19 against 20, so
     * -1. Returns 0 once equal weights reach zero or below; with no range covering char 0, the end
     * marker 0 weighs 0.
     */
    protected int compareNodeRange(TrieNode node,
        byte[] left, int offl, int lenl,
        byte[] right, int offr, int lenr)
    {
        ByteCursor lc = new ByteCursor(
                node.keys, left, offl, lenl, (flags & 0x20) != 0);
        ByteCursor rc = new ByteCursor(
                node.keys, right, offr, lenr, (flags & 0x20) != 0);
        
        // Kept across iterations so the iteration marks adjust the previous character's weight; a
        // mark with no previous weight (lw 0) is weighed as an ordinary character, and repeated
        // marks keep adjusting: "a々々" gives 20, 19, 18.
        long lw = 0, rw = 0;
        char lchar, rchar;
        
        do {
            lchar = mapChar(lc, node.mappings);
            rchar = mapChar(rc, node.mappings);
             
            // weights are doubled so that iteration marks can adjust them by one
            if (0 != lw && '々' == lchar)
                --lw;
            else if (0 != lw && 'ー' == lchar)
                ++lw;
            else
                lw = charWeight(node, lchar) << 1;

            // Same rules for the right side.
            if (0 != rw && '々' == rchar)
                --rw;
            else if (0 != rw && 'ー' == rchar)
                ++rw;
            else
                rw = charWeight(node, rchar) << 1;
            
            // The long difference is cast to int for the result.
            if (lw != rw)
                return (int)(lw - rw);
        } while (0 < lw);
        
        return 0;
    }

    /**
     * Same as the full form with the tiebreak applied.
     */
    int compareRange(byte[] left, int offl, int lenl,
        byte[] right, int offr, int lenr, boolean allKeys)
    {
        return compareRange(left, offl, lenl, right, offr, lenr, allKeys, true);
    }

    /**
     * Compares two key spans: strips the tiebreak from each, optionally narrows "x, X" spans, then
     * runs compareNodeRange node by node and returns the first non-zero result. If every node
     * ties, the left tiebreak minus the right one decides, unless parseParen is false. Example:
     * "cat(2)" against "cat(3)" ties on "cat" and returns 2 - 3 = -1; "cat" against "cat(2)"
     * returns 1 - 2 = -1.
     */
    int compareRange(byte[] left, int offl, int lenl,
        byte[] right, int offr, int lenr, boolean allKeys, boolean parseParen)
    {
        MutableLong lparen = new MutableLong();
        MutableLong rparen = new MutableLong();
        MutableLong lena = new MutableLong();
        MutableLong lenb = new MutableLong();
        
        // Flag 0x10 uses a leading "n." as the tiebreak, otherwise a trailing "(n)"; each helper
        // also shrinks the span to the text that is compared.
        if (0 != (flags & 0x10)) {
            lena.value = offl;
            lenb.value = lenl;
            parseNumberRange(left, lena, lenb, lparen);
            lenl = (int)lenb.value;
            offl = (int)lena.value;
           
            lena.value = offr;
            lenb.value = lenr;
            parseNumberRange(right, lena, lenb, rparen);
            lenr = (int)lenb.value;
            offr = (int)lena.value;
        }
        else {
            lenb.value = lenl;
            parseParenOffset(left, offl, lenb, lparen);
            lenl = (int)lenb.value;
        
            lenb.value = lenr;
            parseParenOffset(right, offr, lenb, rparen);
            lenr = (int)lenb.value;
        }
        
        // A span accepted as "x, X" gets tiebreak -1, so it sorts before an otherwise equal key
        // whose tiebreak is the default 1; e.g. "a, A" against "a" (without flag 0x4) compares "a"
        // with "a" and ends at -1 - 1 = -2.
        if (0 != (flags & 0x2)) {
            lenb.value = lenl;
            lena.value = offl;
            if (parseRangeSpec(left, lena, lenb)) {
                offl = (int)lena.value;
                lenl = (int)lenb.value;
                lparen.value = -1;
            }
            
            lenb.value = lenr;
            lena.value = offr;
            if (parseRangeSpec(right, lena, lenb)) {
                offr = (int)lena.value;
                lenr = (int)lenb.value;
                rparen.value = -1;
            }
        }
        
        int count = 0;
        int result;
        TrieNode node;
        for (node = firstNode; null != node; node = node.next) {
            // With allKeys false only the first maxCandidates nodes are consulted; past that cap
            // the result is 0 and the tiebreak is not applied.
            if (!allKeys) {
                ++count;
                if (count > maxCandidates)
                    return 0;
            }

            result = compareNodeRange(
                    node, left, offl, lenl, right, offr, lenr);
            
            if (0 != result)
                return result;
        }

        // Callers passing false treat keys that differ only in the tiebreak as equal.
        if (!parseParen) {
            return 0;
        }

        return (int)(lparen.value - rparen.value);
    }

    /**
     * Compares whole arrays with the tiebreak applied.
     */
    int compareKeys(byte[] left, byte[] right, boolean allKeys)
    {
        return compareRange(left, 0, left.length,
                right, 0, right.length, allKeys);
    }

    /**
     * Whole-array form where the caller chooses whether the tiebreak counts.
     */
    public int compareKeysFull(
            byte[] left, byte[] right, boolean allKeys, boolean parseParen)
    {
        return compareRange(left, 0, left.length,
                right, 0, right.length, allKeys, parseParen);
    }
    
    /**
     * Walks the node's ranges, which are ordered by start, while c is at or above a range's start;
     * inside a range the weight is its value plus c's distance from start, and a character no
     * range covers weighs its own code. Example: a range at 'a' with value 100 and length 26 gives
     * 'c' the weight 102, while '!' weighs 33.
     */
    long charWeight(TrieNode node, char c)
    {
        CharRange range = node.ranges;
        
        while (null != range && c >= range.start) {
            if (c < range.start + range.length) {
                char delta = (char)(c - range.start);
                
                return range.value + delta;
            }
            range = range.next;
        }
        
        return (long)c;
    }
    
    /**
     * Appends an empty node and makes it lastNode, so later add calls fill it.
     */
    void addNode()
    {
        TrieNode node;
        if (null == lastNode) {
            Assert.check(null == firstNode);
            
            node = new TrieNode();
            firstNode = node;
        }
        else {
            node = new TrieNode();
            lastNode.next = node;
        }
        lastNode = node;
    }
    
    /**
     * Inserts a run into lastNode's ranges keeping them ordered by start, merging with a neighbour
     * when both characters and weights continue without a gap. The loop leaves prev at the last
     * run starting before the new run's end and cur at the first run starting at or after it.
     * Example: with {'a', 100, 1} present, adding ('b', 101, 1) extends it to {'a', 100, 2}; with
     * {'c', 102, 1} present, adding ('b', 101, 1) turns it into {'b', 101, 2}.
     */
    void addRange(char start, long value, int length) 
    {
        Assert.check(null != lastNode);
        
        CharRange newRange;
        CharRange prev = null;
        CharRange cur;
        
        for (cur = lastNode.ranges; null != cur
                && start + length > cur.start;
                cur = cur.next)
        {
            prev = cur;
        }
        
        // extend the previous range, joining it with the next one if they meet
        if (null != prev && prev.start + prev.length == start
                && prev.value + prev.length == value)
        {
            prev.length += length;
            
            // If the grown run now touches the next one with continuing weights, the two are
            // joined into one.
            if (null != cur && prev.start + prev.length == cur.start
                    && prev.value + prev.length == cur.value)
            {
                prev.length += cur.length;
                prev.next = cur.next;
            }
        }
        
        // extend the next range downwards
        else if (null != cur && start + length == cur.start
                && length + value == cur.value)
        {
            cur.length += length;
            cur.start = start;
            cur.value = value;
        }
        
        else {
            // A run that neither continues a neighbour nor is continued by one is linked in
            // between prev and cur; overlaps with existing runs are not removed.
            newRange = new CharRange();
            newRange.start = start;
            newRange.value = value;
            newRange.length = length;
            newRange.next = cur;
            
            if (null == prev)
                lastNode.ranges = newRange;
            else
                prev.next = newRange;
        }
    }
    
    /**
     * Loads the sort tables, either in the signed table format or as a coded
     * stream.
     */
    public void load(byte[] tables) throws InflateException {
        // Tables that begin with these eight signature bytes are read by loadTables without the
        // signature; any other input, including one shorter than the signature, is decoded as a
        // coded stream.
        byte[] sign = {'S', 'O', 'R', 'T', 'R', 'S', 'C', 'S'};
        if (tables.length < sign.length) {
            parseStream(tables);
            return;
        }

        for (int i = 0; i < sign.length; i++) {
            if (sign[i] != tables[i]) {
                parseStream(tables);
                return;
            }
        }
 
        loadTables(copyBytes(tables, sign.length, tables.length - sign.length));
    }

    /**
     * @param left
     *            a character
     * @param right
     *            a character
     * @return true if the characters match independently of case
     */
    protected boolean charsMatch(char left, char right) {
        // Œ and œ match each other
        if (left == 'Œ' || left == 'œ')
            return (right == 'Œ' || right == 'œ');
        // must ignore case for greek too
        if (left >= 'Α' && left <= 'ω') {
            // In the range from capital alpha to small omega, the two cases of a letter lie 0x20
            // apart, e.g. Α (0x391) and α (0x3B1).
            int d = left - right;
            if (d < 0)
                d = -d;
            return (d == 0x20);
        }
        // Outside those cases both characters must be cased letters; anything else, such as
        // digits, never matches.
        if ((Character.isLowerCase(left) || Character.isUpperCase(left))
            && (Character.isLowerCase(right) || Character.isUpperCase(right)))
            return (Character.toLowerCase(left) == Character.toLowerCase(right));
        return false;
    }

    /**
     * @param node
     *            a trie node
     * @param text
     *            a text string
     * @param pattern
     *            a pattern string
     * @return true if the pattern is a prefix of the text
     */
    protected boolean matchesNode(TrieNode node, byte[] text, byte[] pattern) {
        // Compares the pattern with the start of the text one character at a time under the same
        // weighing as compareNodeRange; the pattern ending or a weight of zero or below counts as
        // a match, the first unequal weight as a mismatch. A text with fewer bytes than the
        // pattern fails before any weighing.
        int textlen = text.length;
        int patlen = pattern.length;
        if (textlen < patlen)
            return false;
        
        long lw, rw;
        lw = 0;
        rw = 0;
        char lc, rc;
        
        ByteCursor lcur = new ByteCursor(
                node.keys, pattern, 0, patlen, (flags & 0x20) != 0);
        ByteCursor rcur = new ByteCursor(
                node.keys, text, 0, textlen, (flags & 0x20) != 0);
        
        // At most patlen characters are compared; reaching that bound also counts as a match.
        for (int i = 0; i < patlen; ++i) {
            lc = mapChar(lcur, node.mappings);
            rc = mapChar(rcur, node.mappings);
            
            if (0 == lc)
                return true;

            // weights are doubled so that iteration marks can adjust them by one
            if (0 != lw && '々' == lc)
                --lw;
            else if (0 != lw && 'ー' == lc)
                ++lw;
            else
                lw = charWeight(node, lc) << 1;

            if (0 != rw && '々' == rc)
                --rw;
            else if (0 != rw && 'ー' == rc)
                ++rw;
            else
                rw = charWeight(node, rc) << 1;
            
            if (lw != rw)
                return false;
            if (0 >= lw)
                return true;
        }
        return true;
    }

    /**
     * Checks for a key of the form "x, X" that names both cases of one letter.
     */
    boolean parseRangeSpec(byte[] data, MutableLong offset, MutableLong length)
    {
        // Span must be "x, X": one character, a comma, a space (in UTF-8 mode also the no-break
        // space 0xA0) and one more character that ends the span exactly, both letters matching
        // under charsMatch. On success the span is narrowed to the second letter under flag 0x4 or
        // to the first letter otherwise; offset and length are unchanged on failure. UTF-8
        // example: "é, É" is 6 bytes, the first three pieces take 4, so nofs moves 4 ahead and the
        // 2-byte "É" ends at 6.
        Assert.check(0 != (flags & 0x2));
        
        int nofs = (int)offset.value;

        char[] c1 = new char[1];
        char[] c2= new char[1];
        int clen1, clen2;
        
        if (0 != (flags & 0x20)) {
            clen1 = decodeUtf8Char(data, nofs, c1);
            if (clen1 >= length.value)
                return false;
            
            clen1 += decodeUtf8Char(data, nofs + clen1, c2);
            if (clen1 >= length.value || c2[0] != ',')
                return false;
            
            clen1 += decodeUtf8Char(data, nofs + clen1, c2);
            if (clen1 >= length.value)
                return false;
        
            if (c2[0] != ' ' && c2[0] != 0xa0) {
                return false;
            }
        
            nofs += clen1;
            clen2 = decodeUtf8Char(data, nofs, c2);
        }
        else {
            // In single-byte mode the end check below then requires exactly 4 bytes, e.g. "a, A".
            if (length.value < 4)
                return false;
            c1[0] = (char)(data[nofs++] & 0xFF);

            if (data[nofs++] != ',')
                return false;
            if (data[nofs++] != ' ')
                return false;
            
            c2[0] = (char)(data[nofs] & 0xFF);
            clen2 = 1;
        }
        
        // The second letter must be the last character of the span.
        if (nofs + clen2 != offset.value + length.value) {
            return false;
        }

        if (!charsMatch(c1[0], c2[0]))
            return false;

        if (0 != (flags & 0x4)) {
            offset.value = nofs;
            length.value = clen2;
        }
        else {
            // The narrowed span keeps the original offset and covers only the first letter's
            // bytes.
            length.value = 1;
            
            if (0 != (flags & 0x20)) {
                length.value = decodeUtf8Char(data, (int)offset.value, c1);
            }
        }
        
        return true;
    }

    /**
     * Returns false as soon as one of the first maxCandidates nodes rejects the pattern as a
     * prefix of the text; nodes past that cap are not checked, and an empty node list gives true.
     */
    boolean matchesAnyNode(byte[] text, byte[] pattern)
    {
        int count = 0;
        boolean result;

        for (TrieNode node = firstNode; node != null; node = node.next) {
            ++count;
            if (count > maxCandidates) {
                return true;
            }
            
            result = matchesNode(node, text, pattern);
            
            if (!result)
                return result;
        }
        
        // Every node compared has matched.
        return true;
    }
    
    /**
     * Prepends a mapping to lastNode; a second mapping with the same from is rejected with
     * InflateException, so each character opens at most one kind of span.
     */
    void addMapping(char from, char to) throws InflateException
    {
        Assert.check(null != lastNode);

        CharMapping m;
        for (m = lastNode.mappings; m != null; m = m.next) {
            if (m.from == from) {
                throw new InflateException();
            }
        }
            
        m = new CharMapping();
        m.from = from;
        m.to = to;
        m.next = lastNode.mappings;
        lastNode.mappings = m;
    }

    /**
     * Reads the sort tables from their binary table format.
     * 
     * @param tables
     *            the tables, without the signature
     * @throws InflateException
     */
    protected void loadTables(byte[] tables) throws InflateException {
        // The table starts with four big-endian 16-bit fields: maxCandidates, node count, flags
        // and the offset of the node records. Every read goes through tableByte, so a position
        // outside the tables raises InflateException.
        int pos = 0;
        
        maxCandidates = tableByte(tables, pos++) & 0xFF;
        maxCandidates <<= 8;
        maxCandidates |= tableByte(tables, pos++) & 0xFF;
        
        int nodeCount = tableByte(tables, pos++) << 8;
        nodeCount |= tableByte(tables, pos++) & 0xFF;
        
        flags = tableByte(tables, pos++) & 0xFF;
        flags <<= 8;
        flags |= tableByte(tables, pos++) & 0xFF;

        if (0 != (flags & 0x8)) {
            throw new InflateException(); 
        }

        int nodeOffset = (tableByte(tables, pos++) & 0xFF) << 8;
        nodeOffset |= (char)(tableByte(tables, pos++) & 0xFF);

        // Each node has a 4-byte record at nodeOffset + 4 * node: the offset of its keys table,
        // then the offset of its weights table.
        for (int node = 0; node < nodeCount; ++node) {
            addNode();
            
            // With flag 0x1 every node gets this mapping, and table keys for '(' or ')' are left
            // out below.
            if (0 != (flags & 0x1)) {
                // default parentheses mapping
                addMapping('(', ')');
            }
            
            int keysOffset = nodeOffset + 4 * node;
            int keysTableOffset = (tableByte(tables, keysOffset) & 0xFF) << 8;
            keysTableOffset |= (char)(tableByte(tables, keysOffset + 1) & 0xFF);
            
            // The keys table holds a 16-bit count, then per key a character (two bytes under flag
            // 0x20, else one) and a 16-bit offset of its zero-terminated value.
            int keysCount = tableByte(tables, keysTableOffset++) & 0xFF;
            keysCount <<= 8;
            keysCount |= (char)(tableByte(tables, keysTableOffset++) & 0xFF);
            
            for (int key = 0; key < keysCount; ++key) {
                byte[] keyBytes;
                char c = (char)(tableByte(tables, keysTableOffset++) & 0xFF);
                
                // The 16-bit character is encoded as one to three UTF-8 bytes, as ByteCursor
                // matches keys against raw input bytes; e.g. 0xE9 becomes C3 A9.
                if (0 != (flags & 0x20)) {
                    c <<= 8;
                    c |= (char)(tableByte(tables, keysTableOffset++) & 0xFF);
                
                    if (c < 0x80) {
                        keyBytes = new byte[] {(byte)(c)};
                    }
                    else if (c < 0x800) {
                        keyBytes = new byte[] {
                          (byte)((c >> 6) | 0xc0),
                          (byte)((c & 0x3f) | 0x80)
                        };
                    }
                    else
                    {
                        keyBytes = new byte[] {
                          (byte)((c >> 12) | 0xe0),
                          (byte)(((c >> 6) & 0x3f) | 0x80),
                          (byte)((c & 0x3f) | 0x80)
                        };
                    }
                }
                else {
                    keyBytes = new byte[] {(byte)c};
                }
                
                int valueOffset = (tableByte(tables, keysTableOffset++) & 0xFF) << 8;
                valueOffset |= (char)(tableByte(tables, keysTableOffset++) & 0xFF);
                
                // Skipped only after the value offset is read, so the position stays on the next
                // key.
                if (0 != (flags & 0x1) && ('(' == c || ')' == c)) {
                    continue;
                }
                
                // The value runs from its offset to the next zero byte or the end of the tables.
                int valueLen = nullTerminatedLength(tables, valueOffset);
                addEntry(keyBytes, copyBytes(tables, valueOffset, valueLen));
            }
            
            int rangesOffset = (tableByte(tables, nodeOffset + 4 * node + 2) & 0xFF) << 8;
            rangesOffset |= (char)(tableByte(tables, nodeOffset + 4 * node + 3) & 0xFF);
            
            // With flag 0x40 a shared index of character runs follows the node records at
            // nodeOffset + 4 * nodeCount; each entry gives a start character and a count, and the
            // weights for all entries are read in sequence from this node's weights table.
            // Example: entries ('A', 2) and ('a', 1) give 'A' the first 16-bit weight, 'B' the
            // second and 'a' the third.
            if (0 != (flags & 0x40)) {
                int rangesIndexOffset = nodeOffset + 4 * nodeCount;
                int rangesIndexTableOffset
                    = (tableByte(tables, rangesIndexOffset) & 0xFF) << 8;
                rangesIndexTableOffset
                    |= (char)(tableByte(tables, rangesIndexOffset + 1) & 0xFF);
                
                int rangesTableSize
                    = (tableByte(tables, rangesIndexTableOffset++) & 0xFF) << 8;
                rangesTableSize
                    |= (char)(tableByte(tables, rangesIndexTableOffset++) & 0xFF);
                
                char c;
                int range;
                int subrange;
                int subrangeCount;
                // Counts weights used across all entries, not per entry.
                int mapping = 0;
        
                for (range = 0; range < rangesTableSize; ++range) {
                    c = (char)(tableByte(tables, rangesIndexTableOffset++) & 0xFF);
                    c <<= 8;
                    c |= (char)(tableByte(tables, rangesIndexTableOffset++) & 0xFF);
                    int delta = 0;
        
                    subrangeCount = (tableByte(tables, rangesIndexTableOffset++) & 0xFF) << 8;
                    subrangeCount |= (char)(tableByte(tables, rangesIndexTableOffset++) & 0xFF);
        
                    for (subrange = 0; subrange < subrangeCount; ++subrange) {
                        int value = (tableByte(tables, 2 * mapping + rangesOffset) & 0xFF) << 8;
                        value |= (char)(tableByte(tables, 2 * mapping + rangesOffset + 1) & 0xFF);
        
                        addRange((char)(c + delta), value, 1);
        
                        ++mapping;
                        ++delta;
                    }
                }
            }
            else {
                // Otherwise characters 0 to 254 each take the next 16-bit weight from the node's
                // weights table; higher characters weigh their own code.
                for (int i = 0; i < 255; ++i) {
                    int value = (tableByte(tables, 2 * i + rangesOffset) & 0xFF) << 8;
                    value |= (char)(tableByte(tables, 2 * i + rangesOffset + 1) & 0xFF);
        
                    addRange((char)(i), value, 1);                
                }
            }
        }

    }

    /**
     * Decodes the coded stream with VarintDecoder, letting IndexParseHandler build the nodes; a
     * true result from decode is raised as InflateException. The handler wraps checked exceptions
     * in WrappedException, which is unwrapped here, and sneakyThrow passes any throwable on
     * unchanged even though this method declares none.
     */
    void parseStream(byte[] data)
    {
        try {
            CodeTable handler;
            VarintDecoder varint = new VarintDecoder();
            
            handler = new IndexParseHandler(this);
            varint.setHandler(handler);
            try {
                if (varint.decode(data)) {
                    throw new InflateException();
                }
            }
            catch (WrappedException wrapped) {
                // The cause is rethrown to the outer catch, which passes it on.
                throw wrapped.cause;
            }
        }
        catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }
    
    /**
     * Inserts before the first existing key that sorts below the new one, so the list stays in
     * descending unsigned order and longer keys precede their prefixes; an equal key raises
     * InflateException. Example: adding "a" then "ab" gives the order "ab", "a".
     */
    void addEntry(byte[] key, byte[] value) throws InflateException {
        Assert.check(null != lastNode);
        
        KeyEntry cur;
        KeyEntry prev = null;
        
        for (cur = lastNode.keys; null != cur; cur = cur.next) {
            int compare = compareBytes(key, cur.key);
            if (compare > 0)
                break;
            if (compare == 0) {
                throw new InflateException();
            }
            prev = cur;
        }
        
        KeyEntry ne = new KeyEntry();
        ne.next = cur;
        ne.key = key;
        ne.value = value;
        
        if (null == prev)
            lastNode.keys = ne;
        else
            prev.next = ne;
    }

    // reads one byte of the tables, failing if the position lies outside them
    private static int tableByte(byte[] tables, int pos) throws InflateException
    {
        if (pos < 0 || pos >= tables.length)
            throw new InflateException();
        // The value is the signed byte, -128 to 127.
        return tables[pos];
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and has no effect at run time, so the original throwable
        // leaves as is; the RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
    
    /**
     * Handler that parses nodes one by one and puts their contents into a
     * DictionaryIndex instance.
     */
    static class IndexParseHandler implements CodeTable
    {
        /**
         * One scratch entry, mapping and range are reused for every block: stringElement fills
         * them and endElement hands their fields to the index. mapping and range are not reset
         * between blocks, so a field a block omits keeps the previous block's value, except
         * range.length, which beginElement resets to 1.
         */
        public IndexParseHandler(DictionaryIndex index)
        {
        	this.index = index;
        	depth = 0;
        	entry = new KeyEntry();
        	mapping = new CharMapping();
        	range = new CharRange();
        }

        /**
         * Checks nesting depth (file at 1, node at 2, mapping, range and key blocks at 3) and
         * records the block id in state for stringElement. Each node block appends a node, so the
         * blocks inside it fill that node.
         */
        @Override
		public void beginElement(int id)
		{
        	++depth;
        	state = id;
        	
    	    switch (id) {
	        case INDEX_FILE:
	            Assert.check(1 == depth);
	    	    break;
	        case INDEX_NODE:
	            Assert.check(2 == depth);
	            index.addNode();
	    	    break;
	        
	        case MAPPING_NODE:
	            Assert.check(3 == depth);
	    	    break;
	    	    
	        case RANGE_NODE:
	            range.length = 1;
	            Assert.check(3 == depth);
	    	    break;
	        
	        case KEY_NODE:
	            // Emptied so that each key block sets its key and value once, as stringElement asserts.
	            entry.key = null;
	            entry.value = null;
	            Assert.check(3 == depth);
	    	    break;
	    	
	        default:
	            Assert.check(false);
	    	    break;
		    }
		}
        
        /**
         * Commits the scratch object of a closing mapping, key or range block to the index; other
         * blocks only lower the depth. Checked exceptions from the index are wrapped in
         * WrappedException since this callback declares none.
         */
        @Override
        public void endElement(int id)
		{
        	try {
        	--depth;
		    switch (id) {
	        case MAPPING_NODE:
	            index.addMapping(mapping.from, mapping.to);
	            break;
		    case KEY_NODE:
	            index.addEntry(entry.key, entry.value);
	            // The arrays now belong to the index and are dropped from the scratch entry.
	            entry.key = null;
	            entry.value = null;
	            break;
	        case RANGE_NODE:
	        	index.addRange(range.start, range.value, range.length);
	        	break;
		    }
        	}
        	catch (MappingException e) {
        		throw new WrappedException(e);
        	}
		}
        
        /**
         * Routes each value by the enclosing block in state: integers are read big-endian, key and
         * value bytes are copied, and a value id that does not belong to the block, or a value in
         * a block with none (such as a node block), raises a wrapped InflateException. The
         * ValueOffset value is stored as the entry's replacement bytes.
         */
        @Override
        public void stringElement(int id, byte[] data, int offset, int len)
		{
		    switch (state) {
		    case INDEX_FILE:
	            if (Flags == id)
	                index.flags = readInt(data, offset, len);
	            else if (MaxCandidates == id)
	                index.maxCandidates = readInt(data, offset, len);
	            else
	                throw new WrappedException(new InflateException());
	            break;
		    case KEY_NODE:
		        if (KeyBytes == id)
		        {
		            Assert.check(null == entry.key);
		            entry.key = copyBytes(data, offset, len);
		        }
		        else if (ValueOffset == id)
		        {
		            Assert.check(null == entry.value);
		            entry.value = copyBytes(data, offset, len);
		        }
		        else
		            throw new WrappedException(new InflateException());
		        break;
	        case MAPPING_NODE:
	            if (MappingFrom == id)
	                mapping.from = (char)readInt(data, offset, len);
	            else if (MappingTo == id)
	                mapping.to = (char)readInt(data, offset, len);
	            else
	                throw new WrappedException(new InflateException());
	            break;
	            
	        case RANGE_NODE:
	            if (RangeStart == id)
	                range.start = (char)readInt(data, offset, len);
	            else if (RangeValue == id)
	                range.value = readInt(data, offset, len);
	            else if (RangeLength == id)
	                range.length = readInt(data, offset, len);
	            else
	                throw new WrappedException(new InflateException());
	            break;
	        
	        default:
	            throw new WrappedException(new InflateException());
	        }
		}
        
        @Override
        public void characters(byte[] data, int offset, int len)
		{
            // Plain text content is not expected in the stream.
            Assert.check(false);
		}

        /**
         * Reads a big-endian integer of at most 4 bytes.
         */
        int readInt(byte[] data, int offset, int len)
        {
            // Example: bytes 01 02 give (1 << 8) + 2 = 258; len 0 gives 0.
            int value = 0;
            Assert.check(len <= 4);
            
            int end = len + offset;
            for (; offset < end; ++offset)
                value = (value << 8) + (data[offset] & 0xFF);
            
            return value;
        }
        
        @Override
        public VarintDecoder.Code getCode(int id)
        {
            // Each code sits at the array position equal to its id (0 to 13), since the lookup
            // below indexes by id; ids past the end give null. The array is rebuilt on every call.
            VarintDecoder.Code[] codes = new VarintDecoder.Code[] {
                    new VarintDecoder.Code(INDEX_FILE, TYPE_BLOCK),
                    new VarintDecoder.Code(Flags, TYPE_VALUE),
                    new VarintDecoder.Code(INDEX_NODE, TYPE_BLOCK),
                    new VarintDecoder.Code(MAPPING_NODE, TYPE_BLOCK),
                    
                    new VarintDecoder.Code(MappingFrom, TYPE_VALUE),
                    new VarintDecoder.Code(MappingTo, TYPE_VALUE),
                    new VarintDecoder.Code(KEY_NODE, TYPE_BLOCK),
                    new VarintDecoder.Code(KeyBytes, TYPE_VALUE),
                    
                    new VarintDecoder.Code(ValueOffset, TYPE_VALUE),
                    new VarintDecoder.Code(RANGE_NODE, TYPE_BLOCK),
                    new VarintDecoder.Code(RangeStart, TYPE_VALUE),
                    new VarintDecoder.Code(RangeValue, TYPE_VALUE),
                    
                    new VarintDecoder.Code(RangeLength, TYPE_VALUE),
                    new VarintDecoder.Code(MaxCandidates, TYPE_VALUE)
            };
            
            if (id >= codes.length)
                return null;
            
            return codes[id];
        }
        
        /**
         * The DictionaryIndex instance.
         */
        DictionaryIndex index;
        /**
         * Depth of the block currently being read; 1 is the root block.
         */
        int depth;
        /**
         * Id of the block currently being read.
         */
        int state;
        KeyEntry entry;
        CharMapping mapping;
        CharRange range;

        /**
         * TYPE_BLOCK ids are the ones handled in beginElement and endElement, TYPE_VALUE ids the
         * ones read in stringElement.
         */
        static final int TYPE_BLOCK = 0;
        static final int TYPE_VALUE = 1;

        static final int INDEX_FILE = 0;
        
        /**
         * These ids must match their positions in the getCode table.
         */
        static final int Flags = 1;
        static final int MaxCandidates = 13;
        
        static final int INDEX_NODE = 2;
        static final int MAPPING_NODE = 3;
        static final int KEY_NODE = 6;
        static final int RANGE_NODE = 9;

        static final int MappingFrom = 4;
        static final int MappingTo= 5;
        
        static final int RangeStart = 10;
        static final int RangeValue = 11;
        static final int RangeLength = 12;
        
        static final int KeyBytes = 7;
        static final int ValueOffset = 8;
    }
}
