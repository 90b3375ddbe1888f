/*
 * Adapts a StreamableState to the StateHandler API. Pointer, tick, load, save and completion calls
 * go straight to the wrapped target.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ForwardingHandler extends StateHandler {

    private StreamableState target;

    public ForwardingHandler(StreamableState target) {
        super((byte) 0);
        this.target = target;
    }

    public final void press(int x, int y) {
        target.onPointer(x, y);
    }

    public final void tick(int x, int y) {
        target.advance(x, y);
    }

    public final void readState(DataInputStream dis) throws IOException {
        target.load(dis);
    }

    public final void writeState(DataOutputStream dos) throws IOException {
        target.save(dos);
    }

    public final boolean isDone() {
        return target.isFinished();
    }

    /**
     * Restarting is a pointer press at (3, 0), so the target sees it as onPointer(3, 0).
     */
    public final void restart() {
        press(3, 0);
    }
}
