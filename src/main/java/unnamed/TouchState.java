/*
 * Holds an active flag, true at start, and a two-short position.
 */
package unnamed;

public final class TouchState {
    public boolean active = true;
    public short[] lastPos = new short[2];
}
