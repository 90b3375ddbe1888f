/*
 * Byte buffer with a length and a bit count; a new stream has no buffer and a count of 32.
 */
package unnamed;

public final class BitStream {
    public BitStream() {
        buffer   = null;
        bitCount = 32;
    }
    public byte[] buffer;
    public int length;
    public int bitCount;
}
