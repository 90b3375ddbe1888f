/*
 * Holds an array of 16-bit code units, set directly or through the constructor.
 */
package unnamed;

// Zero-terminated UTF-16 string
public final class PackedString {
    public short[] chars;

    public PackedString() {
    }

    public PackedString(short[] chars) {
        this.chars = chars;
    }
}
