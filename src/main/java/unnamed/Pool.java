package unnamed;

public final class Pool {
    public boolean active = true;
    public short[] lastPos = new short[2];
}
