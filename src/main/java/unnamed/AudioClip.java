/*
 * Wraps sound bytes for playback through a chain of nested clip objects. The public constructor
 * stores the bytes in an inner clip and picks a MIME type from the first byte. It then hangs both
 * beneath source.parent, so the bytes are reached as source.parent.sibling.data and the type as
 * source.parent.mimeType.
 */
package unnamed;

import javax.microedition.media.Player;

public final class AudioClip {
    public AudioClip() {
        data = null;
        source = null;
        parent = null;
        player = null;
        sibling = null;
        mimeType = null;
    }
    public AudioClip(final byte[] soundData, final int soundIndex) {
        data = null;
        source = null;
        parent = null;
        player = null;
        sibling = null;
        mimeType = null;
        index = soundIndex;
        final AudioClip clip = new AudioClip(0);
        clip.data = soundData;
        // the first byte of the data selects the MIME type
        String mType = new String("Undefined");
        // An empty array throws here, and a first byte matching no case keeps the type
        // "Undefined".
        switch (soundData[0]) {
        case -1:
        case 73:
            mType = "audio/mpeg";
            break;
        case 35:
            mType = "audio/amr";
            break;
        case 77:
            mType = "audio/midi";
            break;
        case 82:
            mType = "audio/x-wav";
            break;
        }
        // The private two-argument constructor places clip and mType beneath the new object's
        // parent.
        source = new AudioClip(clip, mType);
    }
    private AudioClip(final AudioClip audioclip, final String s) {
        data = null;
        source = null;
        parent = null;
        player = null;
        sibling = null;
        mimeType = null;
        parent = new AudioClip(2);
        parent = new AudioClip(2);
        parent.mimeType = s;
        parent.sibling = audioclip;
    }
    /**
     * Level 0 builds a bare clip, level 2 adds an empty MIME string and an empty sibling clip, and
     * level 1 adds a level-2 parent.
     */
    private AudioClip(final int nestingLevel) {
        data = null;
        source = null;
        parent = null;
        player = null;
        sibling = null;
        mimeType = null;
        switch (nestingLevel) {
        case 1:
            parent = new AudioClip(2);
            break;
        case 2:
            mimeType = new String();
            sibling = new AudioClip(0);
            break;
        case 0:
        default:
            break;
        }
    }
    public byte[]    data;
    public AudioClip source;
    public AudioClip parent;
    public Player    player;
    public int          index;
    public AudioClip sibling;
    public String    mimeType;
}
