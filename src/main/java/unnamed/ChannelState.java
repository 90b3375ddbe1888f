package unnamed;

// Key channel and app state: held keys, key aliases, focus/pause flags
public class ChannelState {
    public boolean needsUpdate;
    public boolean focused = true; // has focus
    public boolean timing;
    public long[]  timestamps = new long[2];
    public boolean closing;
    public boolean initialized;
    public boolean stopped;
    /**
     * keyMap and owners run in parallel, 33 entries each, one per key slot.
     */
    public short[] keyMap = new short[33];
    public short[] owners = new short[33];
    public int     current;
    public int     volumeTimer;
}
