/*
 * Bridges the game to the MIDP platform. It wraps Graphics drawing calls, turns key codes into
 * action numbers and key-slot ownership, queues packed input events, stores tagged chunks in a
 * record store, and drives MMAPI players for audio tracks. Nearly all state is static and reached
 * through globals, whose lazily created root audio Element links through next to a fixed table of
 * track slots. The audio and event-queue methods serialise through the reentrant ticket lock in
 * lock and unlock, which must be paired on the same thread. Record access goes through openRecord,
 * which leaves the store open and positioned on a chunk, so each caller closes it afterwards.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Instances only carry the current Graphics target and the screen parameters; one is kept in
 * instance and replaced by createInstance.
 */
public final class Engine
{
    public int flags;
    /**
     * Four shorts set by the constructor: 0, 0, then the width and height taken from the
     * arguments.
     */
    public short[] state;
    /**
     * Width, height and a third value, copied from the first three constructor arguments.
     */
    public int[] params;
    /**
     * Target of every drawing wrapper below; none of them checks for null, so it must be assigned
     * before any of them is called.
     */
    public Graphics graphics;

    public static boolean enabled;
    public static GameMidlet app;
    public static GameState globals;
    public static GameMidlet midlet;
    public static ChannelState mixer;
    public static GameScreen canvas;
    public static int threadCount;
    /**
     * Threads that own lock slots 0 and 1; threadIndex maps every other thread to slot 2.
     */
    public static Thread[] threads;
    /**
     * Per lock slot, true only while that thread is choosing its ticket in lock.
     */
    private static boolean[] locked;
    /**
     * Per lock slot ticket number; 0 means the slot neither waits for nor holds the lock.
     */
    private static int[] lockTickets;
    /**
     * Per lock slot nesting depth, so a thread that already holds the lock can enter again without
     * taking a new ticket.
     */
    private static int[] lockDepths;
    public static int timeoutMs;
    public static long frameDelayMs;

    public static Engine instance;
    /**
     * Number of slots scanned in the track table.
     */
    public static short maxTracks;

    /**
     * Sets up three lock slots to match threadIndex, the timing values, an empty record state and
     * the track count.
     */
    static
    {
        enabled = true;
        new Object();
        threadCount = 0;
        threads = new Thread[3];
        locked = new boolean[3];
        lockTickets = new int[3];
        lockDepths = new int[3];
        timeoutMs = 2000;
        frameDelayMs = 25L;
        short[] tmp = new short[2];
        tmp[0] = -1;
        tmp[1] = 0;
        short[] KEYCODE_EXT = new short[4];
        KEYCODE_EXT[0] = -1;
        KEYCODE_EXT[1] = -1;
        KEYCODE_EXT[2] = -1;
        KEYCODE_EXT[3] = -1;
        // Every operand is 16, so maxTracks comes out as 16; the outer max keeps it at least 1.
        maxTracks = (short)Math.max(Math.max(Math.max(16, 16), 16), 1);
        short[] KEYCODE_IGNORE = new short[4];
        KEYCODE_IGNORE[0] = -1;
        KEYCODE_IGNORE[1] = -1;
        KEYCODE_IGNORE[2] = -1;
        KEYCODE_IGNORE[3] = -1;
        // Zero-length data that openRecord adds as blank records.
        emptyBytes = new byte[0];
        store = null;
        recordData = null;
        recordOffset = -1;
        recordIndex = -1;
        recordTag = -1;
        recordOpen = false;
        short[] KEYCODE_CLR = new short[6];
        KEYCODE_CLR[0] = -1;
        KEYCODE_CLR[1] = 2;
        KEYCODE_CLR[2] = -1;
        KEYCODE_CLR[3] = -1;
        KEYCODE_CLR[4] = -1;
        KEYCODE_CLR[5] = -1;
        tmp = new short[2];
        tmp[0] = -1;
        tmp[1] = 0;
    }

    /**
     * Keeps a copy of the first three arguments and builds state as {0, 0, width, height}, with
     * width and height cut to short; args must hold at least three values. Graphics3D.getInstance
     * only obtains the M3G singleton, and its result is not kept.
     */
    private Engine(int[] args)
    {
        super();
        params = copyIntArray(args);
        short width = (short)args[0];
        short height = (short)args[1];
        short[] ret = new short[4];
        ret[0] = 0;
        ret[1] = 0;
        ret[2] = width;
        ret[3] = height;
        state = ret;
        Graphics3D.getInstance();
    }
    public final void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void drawRect(int x, int y, int width, int height)
    {
        // MIDP drawRect covers width + 1 by height + 1 pixels, so one is subtracted to make the
        // outline exactly width by height; a 10 by 4 call reaches the platform as 9 and 3.
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    public final void fillRect(int x, int y, int width, int height)
    {
        graphics.fillRect(x, y, width, height);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public final void drawImageRegion(Image img, int sx, int sy, int dx, int dy, int transform, int x, int y, int anchor)
    {
        // The transform arrives in the upper 16 bits and is shifted down into the MIDP transform
        // value; the unsigned shift keeps the result non-negative.
        graphics.drawRegion(img, sx, sy, dx, dy, transform >>> 16, x, y, anchor);
    }

    public final int getClipHeight()
    {
        return graphics.getClipHeight();
    }

    public final int getClipWidth()
    {
        return graphics.getClipWidth();
    }

    public final int getClipX()
    {
        return graphics.getClipX();
    }

    public final int getClipY()
    {
        return graphics.getClipY();
    }

    public final void setClip(int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
    }

    public final int getColor()
    {
        return graphics.getColor();
    }

    public final void setColor(int color)
    {
        // Only the low 24 RGB bits are passed on, so any alpha byte in color is dropped.
        graphics.setColor(0xFFFFFF & color);
    }

    /**
     * Walks up to the nearest element of kind 2, makes sure its clip has a realized player, claims
     * a slot for it in the root track table, prefetches it, and then starts it unless the root
     * track is active.
     */
    public static void playTrack(Element element)
    {
        while (element.kind != 2)
        {
            element = element.parent;
        }

        AudioClip source = element.image;
        // State 200 is Player.REALIZED. A player that is already prefetched or started skips slot
        // assignment and goes straight to the start check below.
        if (((source.player != null) || createPlayer(source)) && (getPlayerState(source) == 200))
        {
            Element dest = getRootTrack();
            boolean allowEmpty = true;
            boolean ok = false;
            // Each pass either ends with ok set, or assigns a slot and goes round again, so that
            // the next pass sees the player as PREFETCHED (300) and ends.
            while (!ok)
            {
                lock();
                attempt:
                {
                    try
                    {
                        if (source.player.getState() != 300)
                        {
                            Element dest2 = dest.next;
                            String sourceMediaType = source.mimeType;

                            // Get our existing tracks available
                            int primaryIndex = Integer.MAX_VALUE;
                            int availableTrackIndex = -1;
                            boolean atLimit = false;
                            short samePlayerCount = 0;
                            int secondaryIndex = Integer.MAX_VALUE;
                            int samePlayerIndex = -1;
                            int emptyTrackIndex = -1;
                            AudioClip[] destTracks = dest2.sprites;
                            lock();

                            // Scans the slots in order. The first empty slot wins if empty slots
                            // are allowed and the type is not at its limit. Otherwise the scan
                            // remembers the occupied slot with the lowest stamp in frames, and the
                            // lowest-stamped slot holding the same mime type. Types are matched by
                            // String reference, not by equals.
                            for (int i = 0; i < maxTracks; i++)
                            {
                                if (destTracks[i] == null) // Empty track
                                {
                                    if (allowEmpty && (!atLimit))
                                    {
                                        emptyTrackIndex = i;
                                        break;
                                    }
                                }
                                else if (destTracks[i].mimeType == sourceMediaType)
                                {
                                    // Count the tracks of this type.
                                    samePlayerCount++;
                                }
                                // Once 16 clips of the same mime type have been counted, the type
                                // is at its limit: empty slots are refused and the oldest-overall
                                // choice stops changing. With maxTracks at 16, the count only
                                // reaches 16 when every slot holds that type.
                                if (sourceMediaType.equals("audio/midi"))
                                {
                                    if (samePlayerCount == 16)
                                    {
                                        atLimit = true;
                                    }
                                }
                                else if (sourceMediaType.equals("audio/x-wav"))
                                {
                                    if (samePlayerCount == 16)
                                    {
                                        atLimit = true;
                                    }
                                }
                                else if (sourceMediaType.equals("audio/amr"))
                                {
                                    if (samePlayerCount == 16)
                                    {
                                        atLimit = true;
                                    }
                                }
                                if ((destTracks[i] != null) && (destTracks[i].mimeType == sourceMediaType) && (dest2.frames[i] < secondaryIndex))
                                {
                                    // We have kept track of the oldest item of the same type thus far
                                    secondaryIndex = dest2.frames[i];
                                    samePlayerIndex = i;
                                }

                                // frames holds the stamp a clip got when it took the slot, so the
                                // lowest stamp belongs to the clip assigned longest ago.
                                if (dest2.frames[i] < primaryIndex)
                                {
                                    // We have kept track of the oldest item
                                    if ((!atLimit) && (destTracks[i] != null))
                                    {
                                        primaryIndex = dest2.frames[i];
                                        availableTrackIndex = i;
                                    }
                                }
                            }

                            int trackIndex;
                            // Example: with no empty slot and stamps 7, 3, 9 in slots 0 to 2 (the
                            // rest higher), slot 1 is evicted. If the type was at its limit, the
                            // oldest same-type slot is used instead.
                            if (emptyTrackIndex != -1)
                            {
                                trackIndex = emptyTrackIndex;
                            }
                            else
                            {
                                if (atLimit)
                                {
                                    availableTrackIndex = samePlayerIndex;
                                }
                                if (availableTrackIndex != -1)
                                {
                                    // Free the chosen track: release it if it belongs to the
                                    // current track, otherwise close its player.
                                    AudioClip evicted = destTracks[availableTrackIndex];
                                    int u;
                                    // Runs once, for the root's first child. If the evicted clip
                                    // is the one that child's track uses, u stays 0 and the clip
                                    // is only deallocated with releaseMedia. Otherwise u becomes 1
                                    // and closeMedia closes its player. Either way the clip leaves
                                    // the table.
                                    for (u = 0; u <= 0; u++)
                                    {
                                        if (getRootTrack().children[u].parent.sprite.parent == evicted)
                                        {
                                            break;
                                        }
                                    }
                                    if (u > 0)
                                    {
                                        closeMedia(evicted);
                                    }
                                    else
                                    {
                                        releaseMedia(evicted);
                                    }
                                }
                                trackIndex = availableTrackIndex;
                            }
                            unlock();

                            // trackIndex is -1 when no slot qualified; the pass then ends with the
                            // clip still realized, so the start check below does nothing.
                            if (trackIndex != -1)
                            {
                                source.player.prefetch();

                                Element dest3 = dest.next;

                                // Add the Player & assign track.
                                lock();
                                dest3.sprites[trackIndex] = source;
                                // Stamps the slot with the table's running counter and then
                                // advances the counter, so later assignments get higher stamps.
                                dest3.frames[trackIndex] = dest3.index;
                                dest3.index++;
                                unlock();

                                // Check the prefetched state on the next pass.
                                break attempt;
                            }
                        }
                        // Reached when the player is already PREFETCHED or no slot was found;
                        // breaking out of attempt skips this and forces another pass.
                        ok = true;
                    }
                    catch (Throwable t)
                    {
                        // Retry without taking empty tracks.
                        allowEmpty = false;
                    }
                }
                // Releases the lock taken at the top of this pass; the nested lock and unlock
                // pairs inside only change the depth.
                unlock();
            }
        }
        lock();
        try
        {
            // Starts only a PREFETCHED (300) player, and only while the root track is not active;
            // setPaused controls that flag.
            if (getPlayerState(source) == 300)
            {
                getRootTrack();
                if (!getRootTrack().active)
                {
                    applyVolume(element);
                    if (element.visible)
                    {
                        element.visible = false;
                    }
                    source.player.start();
                }
            }
        }
        catch (Throwable e2)
        {
            // On failure, index on the kind-2 element counts retries. playTrack runs again at most
            // 20 times, each time while this thread still holds the reentrant lock.
            if (element.index < 20)
            {
                element.index = (short)(element.index + 1);
                playTrack(element);
            }
        }
        unlock();
    }
    private static byte[] emptyBytes;
    /**
     * Store opened by openRecord; it is left open for the caller to close.
     */
    private static RecordStore store;
    /**
     * Bytes of the record last read: a run of chunks, each a tag byte, a big-endian 16-bit length,
     * and that many payload bytes.
     */
    private static byte[] recordData;
    /**
     * Offset of the chunk carrying recordTag, or recordData.length when none was found.
     */
    private static int recordOffset;
    /**
     * Record id in the store, computed as id % 32 + 1.
     */
    private static int recordIndex;
    /**
     * Chunk tag, computed as id / 32 cast to a byte.
     */
    private static int recordTag;
    /**
     * True only when openRecord found a chunk with recordTag.
     */
    private static boolean recordOpen;
    /**
     * Writes sourceLen bytes of source as the chunk for recordId, creating the record if needed
     * and keeping the other chunks in their order. Exceptions are swallowed, so callers get no
     * sign of a failed write. The entry argument is only walked past type-4 entries.
     */
    public static void saveRecord(int recordId, byte[] source, int sourceLen, ChunkEntry entry)
    {
        while (entry.type == 4)
        {
            entry = entry.next;
        }
        // Update the store contents
        try
        {
            openRecord(recordId, true);

            // getRecord returns null for a record with no data, so a new record gets a single
            // chunk. Example: tag 2 with 5 bytes becomes 02 00 05 followed by the payload, 8 bytes
            // in all.
            if (recordData == null)
            {
                recordData = new byte[sourceLen + 3];
                recordData[0] = (byte)recordTag;
                recordData[1] = (byte)(sourceLen >> 8);
                recordData[2] = (byte)sourceLen;
                System.arraycopy(source, 0, recordData, 3, sourceLen);
                store.setRecord(recordIndex, recordData, 0, recordData.length);
            }
            else
            {
                int existingLen = 0;

                // Length of the existing entry for this tag, if any
                if (recordOffset < recordData.length)
                {
                    existingLen = ((recordData[recordOffset + 1] & 0xff) << 8)
                                  | (recordData[recordOffset + 2] & 0xff);
                }

                // Same length: the payload after the 3-byte header is overwritten in place.
                if (existingLen == sourceLen)
                {
                    recordOffset += 3;
                    System.arraycopy(source, 0, recordData, recordOffset, sourceLen);
                    store.setRecord(recordIndex, recordData, 0, recordData.length);
                }
                else if (existingLen > sourceLen)
                {
                    // Shorter payload: the tag byte is kept, the length is rewritten and the new
                    // bytes copied. The tail then slides left by existingLen - sourceLen, and only
                    // that shorter prefix of the array is stored. Example: 10 bytes replaced by 4
                    // moves everything after the chunk 6 bytes left and stores length - 6.
                    recordOffset += 1;
                    recordData[recordOffset++] = (byte)(sourceLen >> 8);
                    recordData[recordOffset++] = (byte)(sourceLen);
                    System.arraycopy(source, 0, recordData, recordOffset, sourceLen);

                    System.arraycopy(recordData,
                                     recordOffset + existingLen,
                                     recordData,
                                     recordOffset + sourceLen,
                                     recordData.length - recordOffset - existingLen);

                    store.setRecord(recordIndex, recordData, 0, recordData.length - existingLen + sourceLen);
                }
                else
                {
                    // Grow the record into a new array
                    int newLen = recordData.length + sourceLen - existingLen;
                    // Longer payload, or no chunk yet: the new array grows by the size difference,
                    // plus 3 for a header when the chunk did not exist. Example: a 20-byte record
                    // holding a 4-byte chunk saved with 6 bytes becomes 22 bytes; with no chunk
                    // and 6 bytes it becomes 29.
                    if (existingLen == 0)
                    {
                        newLen += 3;
                    }
                    byte[] newBufferRec = new byte[newLen];
                    System.arraycopy(recordData, 0, newBufferRec, 0, recordOffset);
                    newBufferRec[recordOffset++] = (byte)recordTag;
                    newBufferRec[recordOffset++] = (byte)(sourceLen >> 8);
                    newBufferRec[recordOffset++] = (byte)sourceLen;
                    System.arraycopy(source, 0, newBufferRec, recordOffset, sourceLen);
                    // When appending there is no tail to copy, since recordOffset was already at
                    // the end of the old data.
                    if (existingLen != 0)
                    {
                        System.arraycopy(recordData, recordOffset + existingLen, newBufferRec, recordOffset + sourceLen, recordData.length - (recordOffset + existingLen));
                    }
                    store.setRecord(recordIndex, newBufferRec, 0, newBufferRec.length);
                }
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Appends a packed event to app.events under the lock, subject to a per-type queue limit. Type
     * 5 first resets all audio and empties the queue.
     */
    public static void queueEvent(short type, short data1, short data2, GameMidlet app)
    {
        // While dirty or paused only type 6 events are accepted.
        if ((app.dirty) || (app.paused))
        {
            if (type != 6)
            {
                return;
            }
        }
        if (type == 5)
        {
            // Setting dirty makes later calls drop every type except 6 until the flag is cleared.
            app.dirty = true;
            getRootTrack();
            getRootTrack();
            Element tracks = getRootTrack().next;
            lock();

            // Stop the current track
            for (int l = 0; l <= 0; l++)
            {
                // Only the root's first child is looked at; its parent track is rebuilt with
                // stopTrack if it has a clip assigned.
                Element child = getRootTrack().children[0];
                AudioClip clip = child.parent.sprite;
                if (clip != null)
                {
                    stopTrack(child.parent);
                }
            }

            // Recreate all track players
            for (int l = 0; l < maxTracks; l++)
            {
                AudioClip clip = tracks.sprites[l];
                if (clip != null)
                {
                    // For each clip with a player, closeMedia frees its slot before createPlayer
                    // builds a fresh realized player from the clip's data.
                    disposeMedia(clip);
                }
            }

            unlock();

            // Discard any queued events
            lock();
            // Zeroing the count drops the queued events; the event passed in is still added below.
            app.eventCount = 0;
            unlock();
        }
        else if (type == 6)
        {
            getRootTrack();
        }

        boolean consume = true;
        // Limit the queue depth per event type.
        lock();
        switch (type)
        {
        case 1:
        case 9:
            // Types 1 and 9 are added while fewer than 5 events are queued, types 5 and 6 while
            // fewer than 8, and all others while fewer than 6. An event that finds the queue full
            // is dropped.
            if (app.eventCount < 5)
            {
                consume = true;
            }
            else
            {
                consume = false;
            }
            break;
        case 5:
        case 6:
            if (app.eventCount < 8)
            {
                consume = true;
            }
            else
            {
                consume = false;
            }
            break;
        default:
            if (app.eventCount < 6)
            {
                consume = true;
            }
            else
            {
                consume = false;
            }
            break;
        }

        if (consume)
        {
            // Packs type into bits 48 to 63, data1 into bits 32 to 47 and data2 into bits 16 to
            // 31, leaving the low 16 bits 0. The masks keep negative data out of the higher
            // fields: type 2, data1 3 and data2 -1 give 0x00020003FFFF0000.
            long packedEvent = ((long)type) << 48;
            packedEvent |= (((long)data1) << 32) & 0xffff00000000L;
            packedEvent |= (((long)data2) << 16) & 0xffff0000L;
            app.events[app.eventCount++] = packedEvent;
        }
        unlock();
    }

    /**
     * Turns a raw key code into an action number. Some fixed codes are checked first. Then digits
     * 48 to 57 map to 17 to 26, 42 to 16, 35 to 15 and 8 to 10. Last comes the canvas game action:
     * UP 1, DOWN 2, LEFT 3, RIGHT 4, FIRE 7. Anything else gives 0.
     */
    private static int mapKeyCode(int keyCode) {
        if (keyCode == -9996) return 1;
        if (keyCode == -9997) return 2;
        if (keyCode == -9998) return 3;
        if (keyCode == -9999) return 4;
        if (keyCode == 99999) return 9;
        if (keyCode == 99999) return 10;
        if (keyCode == 42) return 16;
        if (keyCode == 35) return 15;
        if (keyCode == 9999) return 7;
        if (keyCode == -6) return 13;
        if (keyCode == -7) return 14;
        if (keyCode == 99999) return 0;
        if (keyCode == 99999) return 0;
        if (keyCode == 99999) return 0;
        if (keyCode == 99999) return 0;
        if (keyCode == 99999) return 0;
        if (keyCode == 99999) return 0;
        // Example: key code 53 gives 53 - 48 + 17 = 22.
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode - '0' + 17;
        }
        switch (keyCode) {
            case 0:   return 0;
            case 35:  return 15;
            case 42:  return 16;
            default:  break;
        }
        int action = 0;
        if ((keyCode < 48) || (keyCode > 57))
        {
            switch (keyCode)
            {
            case 8:
                action = 10;
                break;
            case 35:
                action = 15;
                break;
            case 42:
                action = 16;
                break;
            default:
                action = 0;
                break;
            }
        }
        else
        {
            action = (short)(((char)(keyCode + 17)) - '0');
        }
        if (action == 0)
        {
            try
            {
                // getGameAction throws for a code the device does not know; that is caught and
                // action stays 0.
                switch(((Canvas)canvas).getGameAction(keyCode))
                {
                case Canvas.UP:
                    action = 1;
                    break;
                case Canvas.LEFT:
                    action = 3;
                    break;
                case Canvas.RIGHT:
                    action = 4;
                    break;
                case Canvas.DOWN:
                    action = 2;
                    break;
                case Canvas.FIRE:
                    action = 7;
                    break;
                }
            }
            catch (Exception e)
            {
            }
        }
        return action;
    }

    /**
     * Presses or releases key on channel. keyMap sends a key to a mapped key and the mapped key to
     * a slot, and owners records which key holds each slot. Keys 11 and 12 instead step the global
     * volume up or down by 51 on press, and key 0 is ignored. The loop restarts the switch when a
     * release is forwarded to the owner, or when a press retries after freeing its slot.
     */
    public static final void applyNote(int key, boolean release, ChannelState channel)
    {
        while (true)
        {
            switch (key)
            {
            case 0:
                return;
            case 11:
                if (!release)
                {
                    Element audio = globals.audio;
                    // setVolume clamps to 0 to 255, so five steps of 51 cover the whole range.
                    setVolume((short)(audio.state + 51), audio);
                }
                return;
            case 12:
                if (!release)
                {
                    Element audio = globals.audio;
                    setVolume((short)(audio.state - 51), audio);
                }
                return;
            default:
                // Example: with keyMap[5] = 8 and keyMap[8] = 2, key 5 acts as mapped key 8 and
                // uses slot 2. A key whose keyMap entry is 0 maps to itself and, since its slot
                // lookup then reads that same 0 entry, uses slot 0.
                int mapped = key;
                if (channel.keyMap[key] != 0)
                {
                    mapped = channel.keyMap[key];
                }

                short slot = channel.keyMap[mapped];
                short owner = channel.owners[slot];

                if (release)
                {
                    // Key released by the note that owns the slot
                    if (owner == key)
                    {
                        // Only the owning key frees the slot; the view is told that the mapped key
                        // went up.
                        channel.owners[slot] = 0;
                        if (channel.current == key)
                        {
                            channel.current = 0;
                        }
                        ((Sequencer)channel).view.handleKey(mapped, false);
                        return;
                    }
                    // On a stopped channel, a release from a key that does not own the slot is
                    // forwarded to the slot's owner, so the owning note is released instead.
                    if (channel.stopped)
                    {
                        key = owner;
                        continue;
                    }
                }
                else if (owner != 0)
                {
                    // Ignore if the owning note maps to the same key.
                    if (slot != 0)
                    {
                        short ownerMapped = owner;
                        if (channel.keyMap[owner] != 0)
                        {
                            ownerMapped = channel.keyMap[owner];
                        }
                        if (ownerMapped == mapped)
                        {
                            return;
                        }
                    }

                    // Release the conflicting note, then try again.
                    applyNote(owner, true, channel);
                    // On a stopped channel the conflicting note is released but the new press is
                    // dropped; otherwise the switch runs again and finds the slot free.
                    if (!channel.stopped)
                    {
                        continue;
                    }
                }
                else
                {
                    // Claiming the slot also makes key the channel's current key, which pressKey
                    // checks to skip repeated presses.
                    channel.owners[slot] = (short)key;
                    channel.current = key;
                    channel.volumeTimer = Integer.MAX_VALUE;
                    ((Sequencer)channel).view.handleKey(mapped, true);
                }
                return;
            }
        }
    }

    /**
     * Maps id to a record (id % 32 + 1) and a chunk tag (id / 32), opens the store, and positions
     * recordOffset on that tag's chunk; id 70 is record 7, tag 2. With create true, blank records
     * are added until the record exists. With create false, a missing record only sets recordOpen
     * false. The store is left open once openRecordStore succeeds, so callers close it.
     */
    private static void openRecord(int id, boolean create)
    {
        try
        {
            recordOpen = true;
            recordIndex = (id % 32) + 1;
            recordTag = (byte)(id / 32);
            store = RecordStore.openRecordStore("DataStore", true);
            recordOffset = 0;

            if (create)
            {
                // Ensure that the store contains an entry for the record
                for (int i = store.getNumRecords() + 1; i <= recordIndex; i++)
                {
                    store.addRecord(emptyBytes, 0, 0);
                }
            }
            else if (store.getNumRecords() < recordIndex)
            {
                // Entry doesn't exist, save on trying to read this
                recordOpen = false;
                return;
            }

            recordData = store.getRecord(recordIndex);
            if (recordData == null)
            {
                recordOpen = false;
            }
            else
            {
                // Skips whole chunks by their 3-byte header plus payload length until the tag
                // matches or the data ends; a chunk of length 5 moves the offset forward by 8.
                while (recordOffset < recordData.length)
                {
                    if (recordData[recordOffset] == recordTag)
                    {
                        break;
                    }
                    recordOffset += (((recordData[recordOffset + 1] & 0xff) << 8) | (recordData[recordOffset + 2] & 0xff)) + 3;
                }
                recordOpen = (recordOffset < recordData.length);
            }
        }
        catch (Exception e)
        {
            recordOpen = false;
        }
    }
    /**
     * Stops the clip of the kind-2 ancestor when it is started or flagged visible. A track without
     * a clip or player is left alone.
     */
    public static void stopPlayback(Element track)
    {
        while (track.kind != 2)
        {
            track = track.parent;
        }

        if ((track.image != null) && (track.image.player != null))
        {
            AudioClip source = track.image;
            lock();
            // checkMediaType picks the stop method. Mode 0 chooses between this path and a plain
            // stop-and-rewind; mode 1 chooses between rebuilding the player with stopTrack and
            // deallocating it with releaseMedia.
            if (checkMediaType((byte)0, source))
            {
                boolean stop;
                if (isPlaying(track))
                {
                    stop = true;
                }
                else
                {
                    lock();
                    if (track.visible)
                    {
                        stop = true;
                    }
                    else
                    {
                        stop = false;
                    }
                    unlock();
                }

                // If the track has been triggered
                if (stop)
                {
                    if (checkMediaType((byte)1, source))
                    {
                        stopTrack(track);
                    }
                    else
                    {
                        releaseMedia(source);
                        track.visible = false;
                    }
                }
            }
            else
            {
                // Plain stop: a started player is stopped and marked visible. The flag is then
                // cleared while the media time is rewound to 0, and errors are ignored.
                lock();
                try
                {
                    if (isPlaying(track))
                    {
                        track.image.player.stop();
                        track.visible = true;
                    }
                }
                catch (Throwable t) {}
                unlock();
                try
                {
                    track.visible = false;
                    source.player.setMediaTime(0L);
                }
                catch (Throwable t) {}
            }
            unlock();
        }
    }

    /**
     * Opens url by exiting: the address goes into the midlet's label with flushed set, and exitApp
     * passes it to platformRequest before notifyDestroyed. An empty string (first char 0) returns
     * false. Otherwise the result is true unless exitApp throws.
     */
    public static final boolean launchBrowser(PackedString url)
    {
        if (url.chars[0] == 0)
        {
            return false;
        }
        String target = toJavaString(url);
        GameMidlet game = midlet;
        boolean ret = false;
        PackedString key = toShortString("Browser-Launch-Enabled");
        ResourceHolder holder = new ResourceHolder();
        String keyName = toJavaString(key);
        PackedString stored = holder.store;
        PackedString value = toShortString(readAppProperty(keyName));
        copyShortString(value.chars, shortStringLength(value.chars), stored);
        toJavaString(holder.store);
        try
        {
            game.flushed = true;
            game.label = target;
            exitApp(game);

            ret = true;
        }
        catch (Throwable e)
        {
        }
        return ret;
    }
    /**
     * Reads the whole class-path resource at "/" + resourceName one byte at a time into a growing
     * buffer, then returns a copy trimmed to the bytes read. An IOException is treated as the end
     * of the data.
     */
    public static byte[] readResource(String resourceName)
    {
        String name = "/" + resourceName;
        InputStream in = Engine.class.getResourceAsStream(name);
        BitStream buffer = new BitStream();

        int t;
        try
        {
            t = in.read();
        }
        catch (IOException e)
        {
            t = -1;
        }

        while (t != -1)
        {
            int newlen = buffer.length + 1;
            int cap = buffer.buffer == null ? 0 : buffer.buffer.length;
            if (cap < newlen)
            {
                int newCap = newlen;
                // Capacity grows to exactly the length needed, unless bitCount is larger than that
                // step, in which case it grows by bitCount. With bitCount 256 an empty buffer
                // jumps to 256 bytes; with bitCount 0 it grows by one byte per read.
                if (newlen - cap < buffer.bitCount)
                {
                    newCap = cap + buffer.bitCount;
                }
                byte[] newdata = new byte[newCap];
                for (int i = 0; i < buffer.length; i++)
                {
                    newdata[i] = buffer.buffer[i];
                }
                buffer.buffer = newdata;
            }

            buffer.buffer[buffer.length] = ((byte)t);
            buffer.length++;
            try
            {
                t = in.read();
            }
            catch (IOException e)
            {
                t = -1;
            }
        }
        try
        {
            in.close();
        }
        catch (IOException e) {}
        byte[] data = new byte[buffer.length];
        for (int i = 0; i < buffer.length; i++)
        {
            data[i] = buffer.buffer[i];
        }
        return data;
    }
    /**
     * Replaces the engine instance with one sized w by h that keeps the old third parameter, and
     * points the canvas at it. If channel c is not yet initialized, its controller is told about
     * the resize; c is cast to Sequencer there, so it must be one.
     */
    public static final void createEngineState(int w, int h, ChannelState c)
    {
        int[] newInstanceParams = newIntTriple(w, h, (instance.params[2]));
        int[] copy = copyIntArray(instance.params);
        copy[0] = w;
        copy[1] = h;
        createInstance(newInstanceParams);
        canvas.engine = (Engine)instance;
        if (!c.initialized)
        {
            ((Sequencer)c).controller.onResize();
        }
    }
    /**
     * Assigns clip to child's parent track. The old clip is stopped when it is playing, or when it
     * is only flagged visible while globals.state is not initialized. Its player is closed unless
     * it is already PREFETCHED. The track's image becomes the clip's parent, whose player is
     * created if missing, and the track's looping setting is applied again.
     */
    public static final void setTrackMedia(AudioClip clip, Element child)
    {
        Element track = child.parent;
        lock();
        if (track.image != null) // Stop old clip
        {
            if (!isPlaying(track))
            {
                boolean wasVisible;
                lock();
                if (track.visible)
                {
                    wasVisible = true;
                }
                else
                {
                    wasVisible = false;
                }
                unlock();
                if ((wasVisible) && (!globals.state.initialized))
                {
                    stopPlayback(track);
                }
            }
            else
            {
                stopPlayback(track);
            }

            // New clip is same as old one & is good
            if ((track.sprite == clip) && (track.image.player != null))
            {
                // The early return must release the lock taken above before leaving.
                unlock();
                return;
            }
            if ((getPlayerState(track.image) != 300) && (track.image.player != null))
            {
                closeMedia(track.image);
            }
        }

        // Assign Track
        track.sprite = clip;
        // index is reset to 0; playTrack uses index on the kind-2 track to count its retries.
        track.index = 0;

        if (track.sprite != null) // New clip is not null
        {
            AudioClip media = clip.parent;
            track.image = media;
            if (media.player == null)
            {
                createPlayer(media);
            }
            setLooping(track.active, track);
        }
        else
        {
            track.image = null;
        }
        unlock();
    }

    // Reentrant mutex so that we can ensure that lock for different operations 
    // only has a single on going at a time.
    public static void lock()
    {
        // Ticket lock in the bakery style over three thread slots. On first entry a thread takes a
        // ticket one higher than any held, then waits for each slot that is choosing or holds a
        // smaller ticket, with ties going to the lower slot. Waiting polls every 10 ms and ignores
        // interrupts. Example: if slot 0 holds ticket 3, slot 2 takes 4 and sleeps until slot 0's
        // unlock sets its ticket back to 0.
        Thread t = Thread.currentThread();
        int self = threadIndex(t);
        if (lockDepths[self] <= 0)
        {
            // Marking this slot as choosing makes other threads wait in the first inner loop
            // instead of comparing a half-written ticket.
            locked[self] = true;
            // Determine max ticket and issue a new ticket
            // for this thread. 
            int maxTicket = 0;
            int i = 3;
            while (--i >= 0)
            {
                if (lockTickets[i] > maxTicket)
                {
                    maxTicket = lockTickets[i];
                }
            }
            lockTickets[self] = maxTicket + 1;
            locked[self] = false;

            // Wait for other threads that are still taking a ticket,
            // then wait for every thread holding a lower ticket (or the
            // same ticket and a lower index) to release the lock.
            for (int i2 = 0; i2 < 3; i2++)
            {
                while (locked[i2])
                {
                    try
                    {
                        Thread.sleep(10L);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }

                // Comparing a slot with itself never waits, since both conditions are false.
                while ((lockTickets[i2] > 0) && ((lockTickets[i2] < lockTickets[self]) || (lockTickets[i2] == lockTickets[self] && i2 < self)))
                {
                    try
                    {
                        Thread.sleep(10L);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
            }
        }
        // Nested calls only reach this increment; only the outermost unlock gives the ticket back.
        lockDepths[self]++;
    }

    /**
     * Sets the root track's active flag, which stops playTrack from starting players. When the
     * flag is set to true, the clip used by the root's first child track is deallocated with
     * releaseMedia.
     */
    public static void setPaused(boolean paused)
    {
        getRootTrack().active = paused;
        if (paused)
        {
            for (int i = 0; i <= 0; i++)
            {
                if (getRootTrack().children[0].parent.sprite != null)
                {
                    releaseMedia(getRootTrack().children[0].parent.sprite.parent);
                }
                getRootTrack();
                lock();
                unlock();
            }
        }
    }

    /**
     * Same mapping as mapKeyCode but without the fixed special codes: digits to 17 to 26, 35 to
     * 15, 42 to 16, 8 to 10, then the canvas game action, else 0. toKeyCode reverses the character
     * cases.
     */
    public static int keyToAction(int keyCode)
    {
        if ((keyCode >= 48) && (keyCode <= 57))
        {
            return keyCode - '0' + 17;
        }
        switch (keyCode)
        {
        case 0:
            return 0;
        case 35:
            return 15;
        case 42:
            return 16;
        default:
            break;
        }
        int action = 0;
        if ((keyCode < 48) || (keyCode > 57))
        {
            switch (keyCode)
            {
            case 8:
                action = 10;
                break;
            case 35:
                action = 15;
                break;
            case 42:
                action = 16;
                break;
            default:
                action = 0;
                break;
            }
        }
        else
        {
            action = keyCode - '0' + 17;
        }
        if (action == 0)
        {
            try
            {
                switch (((Canvas)canvas).getGameAction(keyCode))
                {
                case Canvas.UP:
                    action = 1;
                    break;
                case Canvas.LEFT:
                    action = 3;
                    break;
                case Canvas.RIGHT:
                    action = 4;
                    break;
                case Canvas.DOWN:
                    action = 2;
                    break;
                case Canvas.FIRE:
                    action = 7;
                    break;
                }
            }
            catch (Exception e) {}
        }
        return action;
    }

    /**
     * Copies the payload of record id's chunk into buffer and returns its full length, or -1 when
     * the record or chunk is missing or reading fails. Only min(length, buffer.length) bytes land
     * in buffer: a 10-byte chunk read into a 4-byte buffer fills 4 bytes and returns 10.
     */
    public static final int readRecord(int id, byte[] buffer)
    {
        byte[] target = buffer;
        int length = -1;
        try
        {
            openRecord(id, false);
            if (recordOpen)
            {
                length = ((recordData[recordOffset + 1] & 0xff) << 8) | (recordData[recordOffset + 2] & 0xff);
                // A temporary array of the exact size takes the copy when sizes differ, so the
                // copy out of recordData never overruns buffer.
                if (buffer.length != length)
                {
                    target = new byte[length];
                }
                System.arraycopy(recordData, recordOffset + 3, target, 0, length);
                if (target != buffer) System.arraycopy(target, 0, buffer, 0, Math.min(length, buffer.length));
            }
            store.closeRecordStore();
        }
        catch (Exception e) {}
        return length;
    }

    /**
     * Returns the payload length of record id's chunk without copying it, or -1 when it is missing
     * or reading fails. entry is only walked past type-4 entries.
     */
    public static int readRecordLength(int id, ChunkEntry entry)
    {
        while (entry.type == 4)
        {
            entry = entry.next;
        }

        // Read record and buffer
        int rc = -1;
        try
        {
            openRecord(id, false);
            if (recordOpen)
            {
                rc = ((recordData[recordOffset + 1] & 0xff) << 8) | (recordData[recordOffset + 2] & 0xff);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {}
        return rc;
    }
    /**
     * Gives to a fresh array of len + 1 shorts, holding up to len characters of from and stopping
     * after a 0; the last element is forced to 0. Copying a string onto its own array returns at
     * once. Example: from {'a','b',0,'x'} with len 4 gives {'a','b',0,0,0}.
     */
    public static final void copyShortString(short[] from, int len, PackedString to)
    {
        if (to.chars == from)
        {
            return;
        }
        to.chars = null;
        to.chars = new short[len + 1];
        short[] toChars = to.chars;

        for (int i = 0; i < len; i++)
        {
            toChars[i] = (from[i]);
            if (from[i] == 0)
            {
                break;
            }
        }

        to.chars[to.chars.length - 1] = 0;
    }
    /**
     * Searches values[low..high], sorted ascending as unsigned 16-bit numbers, for key, and
     * returns its index or notFound.
     */
    public static final int binarySearch(short[] values, int key, int low, int high, int notFound, TextCodec menu)
    {
        int midPoint;
        while (low <= high)
        {
            // Determine the mid point of the search section
            int midSearchPoint = low + high >> 1;

            // low + high >> 1 parses as (low + high) >> 1, the midpoint. Values are read as
            // unsigned, so 0xFFFF counts as 65535. Example: {2, 5, 9, 14} with key 9 checks index
            // 1 (value 5), then index 2, and returns 2.
            midPoint = values[midSearchPoint] & 0xFFFF;

            // Found it! return new offset.
            if (key == midPoint)
            {
                return midSearchPoint;
            }

            if (key < midPoint)
            {
                // The lower half is searched by a recursive call whose result is returned
                // directly; the upper half is searched by the loop.
                return binarySearch(values, key, low, midSearchPoint - 1, notFound, menu);
            }
            // Search next level.
            low = midSearchPoint + 1;
        }

        // Not found, return the given default
        return notFound;
    }

    /**
     * True only when the kind-2 ancestor has a player in state 400, Player.STARTED.
     */
    public static boolean isPlaying(Element track)
    {
        while (track.kind != 2)
        {
            track = track.parent;
        }

        boolean isPlaying;
        if ((track.image == null) || (track.image.player == null))
        {
            return false;
        }

        AudioClip source = track.image;
        lock();
        if ((source != null) && (getPlayerState(source) == 400))
        {
            isPlaying = true;
        }
        else
        {
            isPlaying = false;
        }
        unlock();

        return isPlaying;
    }

    /**
     * Stores active on the kind-2 ancestor and, if it has a player, sets the loop count: -1
     * repeats without end, 1 plays once. Errors are ignored, such as a started player refusing the
     * change.
     */
    public static void setLooping(boolean active, Element track)
    {
        while (track.kind != 2)
        {
            track = track.parent;
        }
        lock();
        track.active = active;
        if ((track.image != null) && (track.image.player != null))
        {
            try
            {
                track.image.player.setLoopCount(active ? -1 : 1);
            }
            catch (Exception e) {}
        }
        unlock();
    }
    /**
     * Builds a player for asset from its sibling's bytes and mime type, registers the root's next
     * element as its listener, and realizes it. On any failure the partial player is closed and
     * asset.player is set to null. Returns whether a player now exists.
     */
    private static boolean createPlayer(AudioClip asset)
    {
        lock();

        try
        {
            // Load up the player
            ByteArrayInputStream instream = new ByteArrayInputStream(asset.sibling.data);
            asset.player = Manager.createPlayer(instream, asset.mimeType);
            asset.player.addPlayerListener(getRootTrack().next);
            asset.player.realize();
        }
        catch (Throwable t)
        {
            if (asset.player != null)
            {
                asset.player.close();
            }
            asset.player = null;
        }

        unlock();
        return asset.player != null;
    }

    /**
     * Returns true for modes 0 and 1 whatever the clip's type, and false for any other mode.
     */
    private static boolean checkMediaType(byte mode, AudioClip clip) {
        if (mode == 1) {
            clip.mimeType.equals("audio/x-wav");
            clip.mimeType.equals("audio/midi");
            clip.mimeType.equals("audio/amr");
            return true;
        }
        if (mode == 0) {
            clip.mimeType.equals("audio/x-wav");
            clip.mimeType.equals("audio/midi");
            clip.mimeType.equals("audio/amr");
            return true;
        }
        return false;
    }

    /**
     * Marks game destroyed and stops the track of the root's first child. If flushed is set, it
     * asks the platform to open game.label before notifyDestroyed ends the MIDlet; a failing
     * platformRequest does not stop the exit.
     */
    public static void exitApp(GameMidlet game)
    {
        game.destroyed = true;

        Element root = getRootTrack();
        lock();

        for (int i = 0; i <= 0; i++)
        {
            Element track = root.children[0].parent;
            stopPlayback(track);
        }

        unlock();
        System.gc();
        if (game.flushed)
        {
            try
            {
                ((MIDlet)game).platformRequest(game.label);
            }
            catch (Exception e) {}
        }
        ((MIDlet)game).notifyDestroyed();
    }
    /**
     * Sets the player's VolumeControl level from the track volume scaled by the root's timer, as
     * (100 * state * timer) >> 16. Both at 255 give 99; state 128 with timer 255 gives 49. A
     * player without VolumeControl is left unchanged.
     */
    private static void applyVolume(Element track)
    {
        lock();

        try
        {
            if (track.image != null)
            {
                VolumeControl control = (VolumeControl)((Controllable)track.image.player).getControl("VolumeControl");
                if (control != null)
                {
                    getRootTrack();
                    control.setLevel((100 * track.state * globals.audio.timer) >> 16);
                }
            }
        }
        catch (Exception e) {}
        unlock();
    }

    /**
     * Clamps volume to 0 to 255 (300 becomes 255), stores it as both state and timer of track,
     * then applies volume again to the track of its first child.
     */
    private static void setVolume(short volume, Element track) {
        if (volume > 255) {
            volume = 255;
        }
        if (volume < 0) {
            volume = 0;
        }
        track.state = volume;
        track.timer = track.state;
        for (int i = 0; i <= 0; i++) {
            Element child = track.children[0].parent;
            applyVolume(child);
        }
    }
    /**
     * Records the time of the first pause request, with -1 meaning none is recorded yet. It then
     * queues a type 5 event, which stops and rebuilds the audio, unless the midlet is dirty,
     * paused, ready or destroyed.
     */
    public static void requestPause(GameMidlet m)
    {
        long pausedAt = System.currentTimeMillis();

        if (m.pausedAt == -1L)
        {
            m.pausedAt = pausedAt;
        }
        if ((!m.dirty) && (!m.paused) && (!m.ready) && (!m.destroyed))
        {
            queueEvent((short)5, (short)0, (short)0, m);
        }
    }
    /**
     * Converts a 0-terminated short array into a String of the characters before the first 0.
     */
    public static String toJavaString(PackedString obj)
    {
        int len = Engine.shortStringLength(obj.chars);
        char[] stringChars = new char[len];
        for (int i = 0; i < len; i++)
        {
            stringChars[i] = ((char)obj.chars[i]);
        }
        return new String(stringChars);
    }

    public static final short getVolume(Element track)
    {
        return track.state;
    }

    /**
     * Copies only the first three elements; source must have at least three.
     */
    public static int[] copyIntArray(int[] source)
    {
        int[] copy = new int[3];
        copy[0] = source[0];
        copy[1] = source[1];
        copy[2] = source[2];
        return copy;
    }

    /**
     * Builds a 0-terminated short array, one short per char plus the terminator: "ab" gives
     * {'a','b',0}. A 0 char inside src ends the string early for shortStringLength.
     */
    public static PackedString toShortString(String src)
    {
        char[] stringChars = src.toCharArray();
        short[] s = new short[stringChars.length + 1];
        for (int i = 0; i < stringChars.length; i++)
        {
            s[i] = ((short)stringChars[i]);
        }

        s[s.length - 1] = 0;

        PackedString result = new PackedString(s);

        return result;
    }

    /**
     * Frees asset's slot, then closes its player and sets it to null so that the next createPlayer
     * rebuilds it from data. Does nothing when there is no player.
     */
    private static void closeMedia(AudioClip asset)
    {
        if (asset.player == null)
        {
            return;
        }
        lock();

        // Make sure we aren't using it
        removeTrack(asset, getRootTrack().next);

        try
        {
            asset.player.close();
        }
        catch (Exception e) {}

        // Force player to be recreated from data
        asset.player = null;

        unlock();
    }

    /**
     * Clears the first slot in dest holding asset, compared by reference; any later slot with the
     * same clip keeps it.
     */
    private static void removeTrack(AudioClip asset, Element dest)
    {
        lock();

        for (int i = 0; i < maxTracks; i++)
        {
            if (dest.sprites[i] == asset)
            {
                dest.sprites[i] = null;
                break;
            }
        }
        unlock();
    }
    /**
     * Clears the visible flag and rebuilds the player, which leaves the new player realized and
     * out of the slot table. Volume and looping are then restored on the new player.
     */
    private static void stopTrack(Element track)
    {
        lock();

        track.visible = false;

        // Recreate the player
        disposeMedia(track.image);

        // Apply Track State
        applyVolume(track);
        setLooping(track.active, track);
        unlock();
    }

    /**
     * Returns the application property for key, or the string "NULL" when it is missing or cannot
     * be read.
     */
    public static String getProperty(String key)
    {
        new ResourceHolder();
        return readAppProperty(key);
    }

    /**
     * Frees asset's slot and deallocates its player, which in MMAPI returns it to REALIZED without
     * closing it. All errors are ignored, including a null player.
     */
    private static void releaseMedia(AudioClip asset)
    {
        lock();
        try
        {
            // Make sure we aren't using it
            removeTrack(asset, getRootTrack().next);

            // Release up memory for existing player
            asset.player.deallocate();
        }
        catch (Throwable t) {}
        unlock();
    }
    /**
     * Replaces instance with a new engine built from args and returns true.
     */
    public static boolean createInstance(int[] args)
    {
        instance = new Engine(args);
        return true;
    }
    public static int[] newIntTriple(int first, int second, int third)
    {
        int[] result = new int[3];
        result[0] = first;
        result[1] = second;
        result[2] = third;
        return result;
    }

    /**
     * Reverses the character cases of keyToAction: 17 to 26 back to '0' to '9' (22 gives 53), 10
     * to 8, 15 to 35, 16 to 42. Movement and fire actions return 0.
     */
    public static int toKeyCode(int action)
    {
        if ((action >= 17) && (action <= 26))
        {
            return action - 17 + '0';
        }
        switch (action)
        {
        case 10:
            return 8;
        case 15:
            return 35;
        case 16:
            return 42;
        default:
            return 0;
        }
    }

    /**
     * Like the other getters here, lazily creates the object on globals the first time it is asked
     * for.
     */
    public static TouchState getPool()
    {
        GameState ss = globals;
        if (ss.view == null)
        {
            ss.view = new TouchState();
        }
        return ss.view;
    }

    public static Buffers getBuffers() {
        GameState ss = globals;
        if (ss.layout == null)
        {
            ss.layout = new Buffers();
        }
        return ss.layout;
    }

    /**
     * Reads a big-endian signed 16-bit value; bytes 0xFF 0xFE give -2.
     */
    public static short readShort(byte[] buffer, int offset)
    {
        return ((short)(((buffer[offset] & 0xff) << 8) | (buffer[offset + 1] & 0xff)));
    }

    /**
     * Maps the key and presses it on the mixer channel only if it is not already the current key,
     * so repeated presses of a held key do nothing.
     */
    public static final void pressKey(int keyCode)
    {
        int mapped = mapKeyCode(keyCode);

        if (mixer.current != mapped)
        {
            applyNote(mapped, false, mixer);
        }
    }

    /**
     * Empties the first 33 owner slots and the current key, leaving keyMap as it is; owners must
     * hold at least 33 entries.
     */
    public static final void clearChannel(ChannelState channel)
    {
        short[] owners = channel.owners;
        for (int i = 0; i < 33; i++)
        {
            owners[i] = 0;
        }
        channel.current = 0;
    }
    /**
     * Lazily creates the root audio element on globals. Its next element holds the slot table
     * (sprites, frames, index) and receives player events.
     */
    public static Element getRootTrack()
    {
        GameState state = globals;
        if (state.audio == null)
        {
            state.audio = new Element((1));
        }
        return state.audio;
    }

    /**
     * Closing first frees the clip's slot and drops the old player; createPlayer then gives it a
     * new realized one.
     */
    private static void disposeMedia(AudioClip asset)
    {
        lock();

        // Make sure we aren't using it.
        closeMedia(asset);

        // Recreate the player from its data
        createPlayer(asset);
        unlock();
    }

    /**
     * getAppProperty failures and missing keys both come back as "NULL".
     */
    private static String readAppProperty(String key)
    {
        String props = null;
        try
        {
            props = ((MIDlet)midlet).getAppProperty(key);
        }
        catch (Exception e)
        {
        }
        if (props == null)
        {
            props = "NULL";
        }
        return props;
    }
    /**
     * Decrements this thread's depth and gives the ticket back only at the outermost exit. Each
     * call must match an earlier lock on the same thread, since the depth is not checked.
     */
    public static void unlock()
    {
        Thread t = Thread.currentThread();
        int self = threadIndex(t);
        lockDepths[self]--;
        if (lockDepths[self] <= 0)
        {
            lockTickets[self] = 0;
        }
    }

    /**
     * Returns the MMAPI player state, or 0 when asset has no player.
     */
    private static int getPlayerState(AudioClip asset)
    {
        int state = 0;
        lock();

        if (asset.player != null)
        {
            state = asset.player.getState();
        }

        unlock();

        return state;
    }

    // Retrieve the index of the thread within the threads array
    private static int threadIndex(Thread t)
    {
        // Only slots 1 and 0 are compared; a thread in neither falls into slot 2, so all such
        // threads share that slot.
        int i = 2;
        while (--i >= 0)
        {
            if (t == threads[i])
            {
                return i;
            }
        }
        return 2;
    }

    public static TextCodec getMenu()
    {
        return ((Sequencer)globals.state).menu;
    }
    public static ChunkEntry getItemList()
    {
        GameState ss = globals;
        if (ss.menuData == null)
        {
            ss.menuData = new ChunkEntry(4);
        }
        return ss.menuData;
    }

    public static ChunkEntry getRecordList()
    {
        GameState ss = globals;
        if (ss.recordList == null)
        {
            ss.recordList = new ChunkEntry(3);
        }
        return ss.recordList;
    }

    public static SharedData getSharedData()
    {
        GameState ss = globals;
        if (ss.sharedData == null)
        {
            ss.sharedData = new SharedData();
        }
        return ss.sharedData;
    }

    public static final void releaseKey(int keyCode)
    {
        applyNote(mapKeyCode(keyCode), true, mixer);
    }

    /**
     * Clears every slot owner first, then routes key to target in keyMap.
     */
    public static final void bindKey(int key, int target, ChannelState channel)
    {
        clearChannel(channel);
        channel.keyMap[key] = (short)target;
    }

    /**
     * Marks the channel as closing, then shuts down through exitApp.
     */
    public static void quit()
    {
        ChannelState channel = globals.state;
        if (!channel.closing)
        {
            channel.closing = true;
        }
        exitApp(midlet);
    }

    /**
     * Stores volume on child's parent without clamping and applies it to the player.
     */
    public static final void setChildVolume(short volume, Element child)
    {
        Element parent = child.parent;
        parent.state = volume;
        applyVolume(parent);
    }

    public static final short getChildVolume(Element child)
    {
        Element parent = child.parent;
        short state = 0;
        lock();
        state = (short)parent.state;
        unlock();
        return state;
    }

    public static final Element getChild(Element track)
    {
        return track.children[0];
    }
    public static PackedString wrapShortString(short[] source)
    {
        PackedString result = new PackedString(source);
        return result;
    }
    public static final int getY(int[] point)
    {
        return point[1];
    }

    public static final int getX(int[] point)
    {
        return point[0];
    }
    public static short[] getShortArray(PackedString str)
    {
        return str.chars;
    }

    public static int[] getInstanceParams()
    {
        return instance.params;
    }

    /**
     * Converts to 16.16 fixed point: 3 gives 196608.
     */
    public static int toFixed16(int value)
    {
        return value << 16;
    }

    public static Sequencer getSequencer()
    {
        ChannelState s = globals.state;
        return (Sequencer)s;
    }

    /**
     * t is cast to Displayable, so it must be one.
     */
    public static final int getCanvasHeight(GameScreen t)
    {
        Displayable d = (Displayable)t;
        return d.getHeight();
    }
    public static final int getCanvasWidth(GameScreen t)
    {
        Displayable d = (Displayable)t;
        return d.getWidth();
    }
    public static long now()
    {
        return System.currentTimeMillis();
    }

    /**
     * Counts the shorts before the first 0; arr must contain one.
     */
    public static int shortStringLength(short[] arr)
    {
        int i;
        for (i = 0; arr[i] != (short) 0; i++)
        {
        }
        return i;
    }

    public static void copyShorts(short[] src, short[] dst, int count)
    {
        System.arraycopy(src, 0, dst, 0, count);
    }

    /**
     * The destination comes first: copies length bytes from src, starting at start, into dst from
     * index 0.
     */
    public static void copyBytes(byte[] dst, byte[] src, int start, int length)
    {
        System.arraycopy(src, start, dst, 0, length);
    }
}
