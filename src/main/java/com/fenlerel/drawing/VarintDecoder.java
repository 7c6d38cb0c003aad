/*
 * Incrementally decodes a nested tag-length-content byte stream that arrives in chunks of any
 * size, reporting elements to a CodeTable handler. A state machine alternates between parsing
 * headers in parseChunk and copying content in copyData. A stack of pending entries records the
 * byte position at which each open element ends. Non-empty headers with bit 0x20 set keep the
 * decoder parsing headers for their children, while others switch it to copying content. When the
 * stack empties, decodeBytes resets and returns false, leaving the decoder ready for a new stream
 * with the same handler.
 */
package com.fenlerel.drawing;

import com.fenlerel.util.Assert;
import java.util.Vector;

// Decoder for a stream of tag/length headers, each followed by its content bytes.
public class VarintDecoder {
    // 0: reading a header, 1: copying content bytes, 2: finished
    int state;
    CodeTable handler;
    /**
     * Holds the bytes of one header across chunk boundaries. A header longer than eight bytes is
     * rejected.
     */
    byte[] header = new byte[8];
    int bufferPos;
    Vector pending;
    int outPos;
    /**
     * Collects the content of string codes. It grows on demand and keeps one spare byte for the
     * trailing zero that flushPending writes.
     */
    byte[] outBuf = new byte[128];
    /**
     * Bytes consumed so far in the current stream. Header bytes are added only once the header is
     * complete.
     */
    int position;
    private static final byte[] EMPTY_BYTES = new byte[0];

    static class PendingEntry {
       Code code;
       /**
        * Absolute position at which this element's content ends.
        */
       int endPos;
    }

    public static class Code {
        /**
         * value is handed to the handler callbacks. Only kinds 0 and 1 get begin, end or string
         * callbacks; the content of any other kind goes to characters.
         */
        int value;
        int kind;

        public Code() {}

        public Code(int v, int k) {
            value = v;
            kind = k;
        }
    }

    public VarintDecoder() {
        pending = new Vector();
    }

    // Closes every open element whose content ends at the current position.
    void flushPending() {
        // Several nested entries can end at the same byte, so the loop keeps closing the top while
        // its end equals position.
        for (; pending.size() > 0 && ((PendingEntry)pending.lastElement()).endPos == position; pending.removeElementAt(pending.size() - 1)) {
            PendingEntry entry = (PendingEntry)pending.lastElement();
            if (entry.code != null) {
                switch (entry.code.kind) {
                    case 0: // Kind 0: element, ends here
                        handler.endElement(entry.code.value);
                        break;
                    case 1: // Kind 1: string, delivered once all its bytes are collected
                        outBuf[outPos] = 0;
                        handler.stringElement(entry.code.value, outBuf, 0, outPos);
                        outPos = 0;
                        break;
                    default:
                        break;
                }
            }
        }
        if (0 == pending.size()) {
            // State 2 makes decodeBytes reset and report the end of the stream.
            state = 2;
        }
    }

    int copyData(byte[] data, int len, int pos) {
        Assert.check(pending.size() > 0);
        // Copies no further than the top entry's end, and reaching that end returns to header
        // parsing. Example: 10 bytes available, position 20 and end 24 copy 4.
        int idx = len - pos;
        PendingEntry entry = (PendingEntry)pending.lastElement();
        if (position + idx >= entry.endPos) {
            idx = entry.endPos - position;
            state = 0;
        }
        position += idx;
        if (handler != null) {
            if (entry.code != null && entry.code.kind == 1) {
                // Grows to exactly the needed size plus one byte for the terminator.
                if (outBuf.length <= outPos + idx) {
                    byte[] newBuf = new byte[outPos + idx + 1];
                    System.arraycopy(outBuf, 0, newBuf, 0, outPos);
                    outBuf = newBuf;
                }
                System.arraycopy(data, pos, outBuf, outPos, idx);
                outPos += idx;
            } else {
                // Elements, codes with no mapping and other kinds receive their content as raw
                // characters.
                handler.characters(data, pos, idx);
            }
        }
        if (state != 1) {
            flushPending();
        }
        return idx;
    }

    public void reset() {
        if (pending != null) {
            // Keeps the handler, but drops any partial header, buffered string and open elements.
            pending.removeAllElements();
        }
        state = 0;
        outPos = 0;
        bufferPos = 0;
        position = 0;
    }

    public void setHandler(CodeTable h) {
        reset();
        handler = h;
    }

    public boolean decode(byte[] data) {
        return decodeBytes(data, data.length);
    }

    // Returns false once the outermost element has been closed.
    public boolean decodeBytes(byte[] data, int len) {
        int pos = 0;
        while (pos < len) {
            switch (state) {
                case 0:
                    pos += parseChunk(data, len, pos);
                    break;
                case 2:
                    // Any bytes of this chunk after the end of the stream are not consumed.
                    reset();
                    return false;
                case 1:
                    pos += copyData(data, len, pos);
                    break;
                default:
                    Assert.check(false);
                    break;
            }
        }
        if (2 == state) {
            reset();
            return false;
        }
        return true;
    }

    // Collects header bytes: the tag (extended over following bytes when its low bits are all set)
    // and then the content length, both in 7-bit groups. Emits the element once the header is complete.
    int parseChunk(byte[] buf, int len, int off) {
        int pos = off;
        while (pos < len) {
            if (this.bufferPos >= this.header.length) {
                reset();
                throw new CodecException(1);
            }
            this.header[this.bufferPos] = buf[pos];
            pos++;
            this.bufferPos += 1;
            // Decoding waits until at least a tag byte and one length byte are present.
            if (this.bufferPos < 2) {
                continue;
            }

            int flags;
            int index;
            int startIndex;
            // When the low five bits are all set, the tag number follows in 7-bit groups, where a
            // set high bit means more groups follow. These groups are reparsed from scratch with
            // each new byte.
            if (31 == (this.header[0] & 31)) {
                index = 0;
                for (startIndex = 1; startIndex < this.bufferPos; ) {
                    index = (index << 7) | (this.header[startIndex] & 0x7F);
                    startIndex++;
                    if ((this.header[startIndex - 1] & 0x80) == 0) {
                        break;
                    }
                }
                flags = index;
            } else {
                flags = this.header[0] & 31;
                startIndex = 1;
            }

            // The length follows in big-endian 7-bit groups, and its last byte has the high bit
            // clear. Example: 0x41 0x05 gives tag 1, class bits 0x40 and length 5, then switches
            // to copying.
            index = 0;
            int i = startIndex;
            while (i < this.bufferPos) {
                index = (index << 7) | (this.header[i] & 0x7F);
                if ((this.header[i] & 0x80) == 0) {
                    this.position += this.bufferPos;
                    emit(this.header[0] & 224, flags, index);
                    this.bufferPos = 0;
                    // With bit 0x20 set, the content is further headers, so parsing continues. A
                    // zero length leaves nothing to copy.
                    if (index != 0 && (0x20 & this.header[0]) == 0) {
                        this.state = 1;
                    }
                    return pos - off;
                }
                i++;
            }
        }
        return pos - off;
    }

    void emit(int kindFlags, int index, int length) {
        Code code = lookupCode(kindFlags, index);
        // Empty content is reported at once, either as begin plus end or as an empty string. It
        // may then close enclosing elements that end at this position.
        if (length == 0) {
            if (null != this.handler && null != code) {
                if (code.kind == 0) {
                    handler.beginElement(code.value);
                    handler.endElement(code.value); // empty element
                } else if (code.kind == 1) {
                    handler.stringElement(code.value, EMPTY_BYTES, 0, 0); // empty string
                }
            }
            flushPending();
        } else {
            PendingEntry entry = new PendingEntry();
            entry.code = code;
            // The content ends length bytes after the header, since position already includes the
            // header bytes.
            entry.endPos = this.position + length;
            pending.addElement(entry);
            if (code != null && code.kind == 0) {
                // code is non-null only when a handler is set, so no handler check is needed here.
                handler.beginElement(code.value);
            }
        }
    }

    Code lookupCode(int kind, int index) {
        // Only headers whose top two bits are 01 map to codes. Any other class gets a null code,
        // so with a handler set its content goes to characters.
        if (64 != (kind & 192) || handler == null) {
            return null;
        }
        return handler.getCode(index);
    }
}
