/*
 * A node whose constructor builds a small linked structure chosen by its kind, and which also
 * listens to media players. A kind 1 node links a kind 3 node through next and a single kind 0
 * child. That child gets its own kind 2 node through parent. The kind 1 node is published as
 * Engine.globals.audio. playerUpdate runs under the engine lock and turns device loss or return
 * into queued engine events.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class Element implements PlayerListener {

    public short kind;
    public Element[] children;
    public Element next;
    public Element parent;
    public boolean active;
    public int index;


    public boolean visible;
    public short state;
    public short timer;

    public AudioClip sprite;
    public AudioClip image;
    public AudioClip[] sprites;

    public int[] frames;


    /**
     * Kind 2 and kind 3 build no further nodes, so construction always ends. Kind 1 gives a tree
     * of four nodes: this, next (kind 3), children[0] (kind 0) and that child's parent (kind 2).
     * The child's parent field points to that new kind 2 node, not back to this one.
     */
    public Element(int k) {
        kind = (short) k;





        switch (k) {
            case 1:
                children = null;
                state = 255;








                next = new Element(3);
                timer = Engine.getVolume(this);
                // This node is published before children is assigned, so children is still null at
                // this point.
                Engine.globals.audio = this;
                Element[] kids = new Element[1];


                // The bound is inclusive, so the loop fills exactly the single slot, index 0.
                for (int k1 = 0; k1 <= (0); k1++)
                    kids[k1] = new Element(0);

                children = kids;
                break;

            case 2:
                state = 255;
                break;

            case 3:
                sprites = new AudioClip[Engine.maxTracks];
                frames = new int[Engine.maxTracks];
                break;
            // Kind 0 and any kind other than 1 to 3 land here.
            default:
                parent = new Element(2);
        }
    }

    /**
     * The whole body sits between Engine.lock and Engine.unlock, so the unlock must stay at the
     * end for both branches.
     */
    public final void playerUpdate(Player player, String event, Object eventData) {
        Engine.lock();
        if (event == "deviceUnavailable") {
            for (int i = 0; i <= (0); i++) {
                // The player is matched through the root track's first child, then its parent's
                // sprite, then that clip's parent player. On a match, the root child's parent node
                // is stopped and event 5 is queued. The loop runs once, and break only exits it.
                if (Engine.getRootTrack().children[0].parent.sprite.parent.player == player) {
                    Engine.stopPlayback(Engine.getRootTrack().children[0].parent);
                    Engine.queueEvent((short) 5, (short) 0, (short) 0, Engine.midlet);
                    break;
                }
            }
        } else if (event == "deviceAvailable")
            Engine.queueEvent((short) 6, (short) 0, (short) 0, Engine.midlet);
        Engine.unlock();
    }

}
