/*
 * Bundles the globally shared game objects reached through Engine.globals; the fields start null
 * and must be filled in before use.
 */
package unnamed;

public final class GameState {
    public GameState() {
        state    = null;
        view     = null;
        layout   = null;
        audio    = null;
        menuData = null;
    }
    public ChannelState state;
    public TouchState         view;
    public Buffers      layout;
    public Element      audio;
    public ChunkEntry   menuData;

    public ChunkEntry buttonData;
    public ChunkEntry recordList;
    public SharedData sharedData;
}
