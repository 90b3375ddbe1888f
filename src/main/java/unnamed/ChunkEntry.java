/*
 * Holds one node of a singly linked list of typed entries, each carrying optional byte, short and
 * object payloads, plus a static factory that maps a kind to a Gravity handler. The typed
 * constructor also acts by type: type 3 registers key bindings against the global channel state,
 * and type 4 links a fresh type-1 entry as its successor, so Engine.globals must exist before a
 * type 3 entry is built.
 */
package unnamed;

public final class ChunkEntry {
    /**
     * Kind 0 yields a LineGravity and kind 1 a GroupGravity sized by width and height; any other
     * kind returns null, so callers must check.
     */
    public static Gravity createGravity(final int kind, final int width, final int height) {
        Gravity handler = null;
        switch (kind) {
        case 0:
            handler =new LineGravity();
            break;
        case 1:
            handler = new GroupGravity(width, height);
            break;
        default:
            break;
        }
        return handler;
    }
    public ChunkEntry() {
        type             = 0;
        next             = null;
        data             = null;
        bytes = null;
        indexes      = null;
        offsets      = null;
        shorts           = null;
        extraData        = null;
        extraBytes   = null;
    }
    public ChunkEntry(final int _type) {
        // The int type is narrowed to short, so values outside the short range wrap.
        type             = (short)_type;
        next             = null;
        data             = null;
        bytes            = null;
        indexes          = null;
        offsets          = null;
        shorts           = null;
        extraData        = null;
        extraBytes    = null;
        switch(_type) {
        case 5:

            break;
        case 3:
            Engine.bindKey(7, 5, Engine.globals.state);
            Engine.bindKey(13, 5, Engine.globals.state);
            Engine.bindKey(9, 6, Engine.globals.state);
            Engine.bindKey(10, 6, Engine.globals.state);
            Engine.bindKey(14, 6, Engine.globals.state);
            break;
        case 4:
            // Builds a two-entry chain: this type 4 entry followed by a type 1 entry whose next
            // stays null.
            next = new ChunkEntry(1);
            break;
        case 1:
            break;
        case 2:
            break;
        }
    }
    public short     type;
    public Object    data;
    public byte[]      bytes;
    public short[] indexes;
    public short[] offsets;
    public short[] shorts;

    public Object    extraData;
    public byte[]     extraBytes;
    public ChunkEntry next;
}
