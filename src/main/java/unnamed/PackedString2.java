/*
 * Holds text as a byte array plus offset, length and an encoding byte whose low six bits pick the
 * layout: 0 stores each character as two big-endian bytes, and any other value stores one byte per
 * character. charAt reads either layout, and toString builds a Java string from it. substitute and
 * concat each size a fresh result buffer from the encoding they choose, then copy runs of
 * characters through the menu's transcode routine. Each transcode call's return value advances the
 * write position for the next copy.
 */
package unnamed;

public final class PackedString2 {
    public byte[] bytes;
    public int offset;
    public int length;
    public int capacity;
    public byte encoding;

    public PackedString2() {
        this.offset = 0;
    }

    public PackedString2(final String s) {
        this.offset = 0;
        // Each char is narrowed to its low eight bits; 65 is the single-byte layout (low bits 1)
        // with bit 0x40 set.
        this.capacity = (this.length = s.length());
        this.encoding = 65;
        this.bytes = new byte[this.capacity];
        for (int n = 0; n < this.bytes.length; ++n) {
            this.bytes[n] = 0;
        }
        for (int i = 0; i < this.length; ++i) {
            this.bytes[i] = (byte)s.charAt(i);
        }
    }

    /**
     * In the two-byte layout the index is doubled to a byte position from offset, e.g. index 3 at
     * offset 4 reads bytes 10 and 11; otherwise one unsigned byte is read.
     */
    public final short charAt(int offset) {
        if ((this.encoding & 0x3F) == 0x0) {
            offset = this.offset + (offset << 1);
            return (short)((this.bytes[offset] & 0xFF) << 8 | (this.bytes[offset + 1] & 0xFF));
        }
        return (short)(this.bytes[this.offset + offset] & 0xFF);
    }

    // Replaces "\0".."\Z" with the matching argument and "\\" with a single backslash.
    public final PackedString2 substitute(final PackedString2[] array) {
        final PackedString2 result = new PackedString2();
        result.encoding = (byte)(this.encoding & 0x3F);
        result.offset = 0;
        // The first pass only measures. "\\\\" shrinks the output by one character, and a
        // placeholder trades its two characters for the argument's length, so "a\\0b" with a
        // 3-character argument gives 4 + 1 = 5. An argument whose encoding differs and is not 1
        // forces the two-byte layout.
        int growth = 0;
        for (int i = 0; i < this.length; ++i) {
            if (this.charAt(i) == '\\') {
                ++i;
                if (i < this.length) {
                    final short next;
                    if ((next = this.charAt(i)) == '\\') {
                        --growth;
                    }
                    else if (next >= '0' && next <= 'Z') {
                        // Digits give indexes 0 to 9 and letters up to 'Z' give 17 to 42, so the
                        // array needs an entry for each index used.
                        final int index = next - '0';
                        if ((array[index].encoding & 0x3F) != result.encoding && (array[index].encoding & 0x3F) != 1) {
                            result.encoding = 0;
                        }
                        growth += array[index].length - 2;
                    }
                }
            }
        }
        result.encoding |= 0x40;
        result.length = (short)(this.length + growth);
        result.capacity = result.length;
        final int size;
        if ((result.encoding & 0x3F) == 0x0) {
            size = result.length << 1;
        }
        else {
            size = result.length;
        }
        result.bytes = new byte[size];
        int written = 0;
        int copyStart = 0;
        int charWidth;
        // Converts character positions in this string to byte positions for the source offset.
        if ((this.encoding & 0x3F) == 0x0) {
            charWidth = 2;
        }
        else {
            charWidth = 1;
        }
        for (int j = 0; j < this.length; ++j) {
            if (this.charAt(j) == '\\') {
                written += Engine.getMenu().transcode(this.bytes, this.offset + copyStart * charWidth, result.bytes, written, (short)(j - copyStart), (int)(this.encoding & 0x3F), (int)(result.encoding & 0x3F));
                // copyStart first points at the backslash, so an escape followed by any other
                // character, or a trailing backslash, is copied verbatim with the next run. For
                // "\\\\" it moves to the second backslash so exactly one survives; a placeholder
                // skips both characters.
                copyStart = j++;
                if (j < this.length) {
                    final short next;
                    if ((next = this.charAt(j)) == '\\') {
                        copyStart = j;
                    }
                    else if (next >= '0' && next <= 'Z') {
                        final int index = next - '0';
                        written += Engine.getMenu().transcode(array[index].bytes, array[index].offset, result.bytes, written, (short)array[index].length, (int)(array[index].encoding & 0x3F), (int)(result.encoding & 0x3F));
                        copyStart = j + 1;
                    }
                }
            }
        }
        // Copies the text after the last escape, or the whole string if there was none.
        Engine.getMenu().transcode(this.bytes, this.offset + copyStart * charWidth, result.bytes, written, (short)(this.length - copyStart), (int)(this.encoding & 0x3F), (int)(result.encoding & 0x3F));
        return result;
    }

    public final PackedString2 concat(final PackedString2 other) {
        final byte thisEncoding = (byte)(this.encoding & 0x3F);
        final byte otherEncoding = (byte)(other.encoding & 0x3F);
        final PackedString2 result = new PackedString2();
        result.length = this.length + other.length;
        result.capacity = result.length;
        result.offset = 0;
        // A right operand in encoding 1 is rewritten in this string's encoding; any other mismatch
        // falls back to two-byte, e.g. this 1 and other 2 gives 0.
        if (thisEncoding == otherEncoding || otherEncoding == 1) {
            result.encoding = thisEncoding;
        }
        else {
            result.encoding = 0;
        }
        final int size;
        if (result.encoding == 0) {
            size = result.length << 1;
        }
        else {
            size = result.length;
        }
        result.bytes = new byte[size];
        final int written = Engine.getMenu().transcode(this.bytes, this.offset, result.bytes, 0, (short)this.length, (int)thisEncoding, (int)result.encoding);
        Engine.getMenu().transcode(other.bytes, other.offset, result.bytes, written, (short)other.length, (int)otherEncoding, (int)result.encoding);
        // The 0x40 flag is set only after copying, so transcode is handed the plain encoding.
        result.encoding |= 0x40;
        return result;
    }

    public final boolean equals(final Object other) {
        // Compares decoded text, so two instances in different layouts holding the same characters
        // are equal.
        return other instanceof PackedString2 && this.toString().equals(other.toString());
    }

    public final int length() {
        return this.length;
    }

    @Override
    public final String toString() {
        final StringBuffer sb = new StringBuffer(this.length);
        for (int n = 0; n < this.length; ++n) {
            short ch;
            // Only single-byte layouts map codes above 0x7F through charTable, indexed from 128;
            // two-byte values become chars directly.
            sb.append((ch = this.charAt(n)) > '\u007f' && (this.encoding & 0x3F) != 0x0 ? ((char)Engine.getMenu().charTable[ch - 128]) : ((char)ch));
        }
        return sb.toString();
    }
}
