package unnamed;

// Text codec of PackedString2: encoding 0 is two bytes a char (big-endian), any other one byte a char,
// where bytes from 0x80 map through charTable (ISO 8859-1)
public final class TextCodec {
    /**
     * Indexed by byte value minus 128, so only the upper half 0x80-0xFF goes through the table.
     */
    public final char[] charTable = new char[128];

    public TextCodec() {
        // Each entry is filled with its own code: byte 0xE9 reads as char 0xE9.
        for (int i = 0; i < 128; i++)
            charTable[i] = (char)(i + 128);
    }

    // copies count chars, widening one-byte text when the target is two bytes a char; returns the bytes written
    public final int transcode(byte[] src, int srcOffset, byte[] dst, int dstOffset, short count, int srcEncoding, int dstEncoding) {
        // No widening is needed here, so the bytes are copied raw; a two-byte source copies count
        // * 2 bytes (count 5 gives 10).
        if (srcEncoding == 0 || dstEncoding != 0) {
            int size = srcEncoding == 0 ? count << 1 : count;
            System.arraycopy(src, srcOffset, dst, dstOffset, size);
            return size;
        }
        for (int i = 0; i < count; i++) {
            // The mask turns bytes 0x80-0xFF into 128-255 rather than negative ints, so the table
            // index stays in 0-127.
            int ch = src[srcOffset + i] & 0xFF;
            if (ch > 0x7F)
                ch = charTable[ch - 128];
            // High byte first, matching the two-byte big-endian form.
            dst[dstOffset++] = (byte)(ch >> 8);
            dst[dstOffset++] = (byte)ch;
        }
        return count << 1;
    }
}
