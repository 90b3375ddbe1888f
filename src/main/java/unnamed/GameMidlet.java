/*
 * Runs the application lifecycle and a single game thread that drains a fixed queue of packed
 * input and control events, then ticks and repaints the game at a paced frame rate. The platform
 * calls startApp, pauseApp and destroyApp; startApp builds the thread and global engine objects on
 * its first call and afterwards only queues a resume event. Resume is handled as event kind 6 and
 * pause as kind 5. The queue (events, eventCount) is drained under Engine.lock, and the loop ends
 * once destroyed is set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {

    public GameMidlet() {
    	
        // Room for eight pending events; the drain loop shifts entries down toward index 0, so
        // index 0 holds the oldest one.
        events = new long[8];
        paused = false;
        ready = true;
        dirty = false;
        eventCount = 0;
        lastInputTime = System.currentTimeMillis();
        destroyed = false;
        label = "";
        pendingResume = false;
        // -1 means no pause time is recorded; startGame and the frame clock both test for it.
        pausedAt = -1L;
        flushed = false;
        repainted = false;
        startTime = System.currentTimeMillis();
        
        // Registers the constructing thread in Engine.threads and publishes this instance through
        // Engine.midlet and Engine.app, which GameScreen uses to route its events here.
        final Thread thread = Thread.currentThread();
        Engine.threads[Engine.threadCount] = thread;
        Engine.threadCount++;
        ready = true;
        Engine.midlet = this;
        Engine.app    = this;
    }
    public void startApp() {
        startGame();
    }
    public final void startGame() {
        // If a pause time was recorded, shifts startTime forward by the paused span so the frame
        // clock does not jump; for example pausedAt 5000 and a restart at 8000 add 3000 to
        // startTime.
        if (pausedAt != -1L) {
            startTime += System.currentTimeMillis() - pausedAt;
            pausedAt = -1L;
        }
        // Only a call made while ready is still true and no thread exists builds the game thread,
        // the global GameState, the engine instance and the Sequencer; run clears ready, so later
        // calls fall to the else branch and queue event kind 6 when the app is dirty or paused.
        if (gameThread == null && ready) {
            gameThread = new Thread(this);
            Engine.threads[Engine.threadCount] = gameThread;
            Engine.threadCount++;
            Engine.globals = new GameState();
            Engine.createInstance(Engine.newIntTriple(360, 640, 24));
            Engine.mixer = new Sequencer();
            gameThread.start();
        } else if (dirty || paused)
            Engine.queueEvent((short)6, (short)0, (short)0, this);
    }

    public void pauseApp() {
        Engine.requestPause(this);
    }

    /**
     * Only raises the destroyed flag; the game loop notices it at its next check and returns, so
     * no cleanup happens here.
     */
    public void destroyApp(final boolean flag) {
        if (!destroyed)
            destroyed = true;
    }
    public void run() {
                // Creates and shows the canvas and sizes the engine state to it before the loop
                // starts; clearing ready afterwards is what stops startGame from creating a second
                // game thread.
                Engine.canvas = new GameScreen();
                Engine.enabled = false;
                Display.getDisplay(this).setCurrent(Engine.canvas);
                final ChannelState state = Engine.globals.state;
                Engine.createEngineState(Engine.getCanvasWidth(Engine.canvas), Engine.getCanvasHeight(Engine.canvas), state);
                ready = false;
       
                try {
                    // A separate SuspendWatchdog thread is started; a failure to start it is
                    // ignored and the loop runs without it.
                    new Thread(new SuspendWatchdog(this)).start();
                } catch (Exception _ex) {
                }
                while (!destroyed) {
                    // After the loop paused itself because the canvas was hidden, each pass sleeps
                    // an extra 100 ms until the resume is handled.
                    if (pendingResume)
                        try {
                            Thread.sleep(100L);
                        } catch (Exception _ex) {
                        }
                    final long loopStart = System.currentTimeMillis();
                    // Losing visibility while running requests a pause and marks pendingResume, so
                    // the paused branch below can restart through startGame once the canvas is
                    // shown again.
                    if (!paused && !((Displayable) Engine.canvas).isShown()) {
                        Engine.requestPause(this);
                        pendingResume = true;
                    }
                    Engine.lock();
                    while (eventCount > 0) {
                        // unpack the oldest queued event: kind, value and x/y
                        final short kind = (short)(int)(events[0] >>> 48);
                        // value covers bits 16 to 47, the same bits as x and y together, so for
                        // key events, which GameScreen splits into a high half x and a low half y,
                        // it rejoins the full key code; for example x 1 and y 2 give value
                        // 0x10002.
                        final int   value = (int)((events[0] & 0xffffffff0000L) >>> 16);
                        final short x = (short)(int)((events[0] & 0xffff00000000L) >>> 32);
                        final short y = (short)(int)((events[0] & 0xffff0000L) >>> 16);
                        // Removes the head by shifting slots 1 to 7 down one place; with a single
                        // event the stale slot 0 is left in place and ignored because eventCount
                        // drops to 0.
                        if (eventCount > 1) {
                            for (int i = 0; i < 7; i++)
                                events[i] = events[i + 1];

                        }
                        eventCount--;
                        switch (kind) {
                        case 6: // '\006'
                            // Kind 6 resumes: it records the input time, clears the engine pause,
                            // restores focus and closes the timing span opened by kind 5.
                            lastInputTime = System.currentTimeMillis();
                            Engine.getRootTrack();
                            Engine.setPaused(false);
                            if (paused) {
                                final ChannelState state3 = Engine.globals.state;
                                if (!state3.focused) {
                                    state3.focused = true;
                                    state3.needsUpdate = true;
                                    final TouchState pool3 = Engine.getPool();
                                    if (pool3.active) {
                                        pool3.active = false;
                                        pool3.active = true;
                                    }
                                }
                                final ChannelState state4 = Engine.globals.state;
                                if (state4.timing) {
                                    state4.timing = false;
                                    final long[] timestamps = state4.timestamps;
                                    final int j = 0;
                                    // Adds the paused duration, measured from the start stored in
                                    // timestamps[1] by kind 5, to the running total in
                                    // timestamps[0], then clears the start.
                                    timestamps[j] += System.currentTimeMillis() - state4.timestamps[1];
                                    state4.timestamps[1] = 0L;
                                    final Sequencer song2 = (Sequencer)state4;
                                    if (song2.pauseSignalled) {
                                        // pausedMs accumulates the gap since the last frame, so
                                        // onUpdate, which receives currentTime minus pausedMs,
                                        // sees a clock without the paused time.
                                        song2.pausedMs += System.currentTimeMillis() - song2.lastFrame;
                                        GameCanvas.resetInput();
                                        song2.pauseSignalled = false;
                                        song2.listener.onResume();
                                    }
                                    final int width = Engine.getCanvasWidth(Engine.canvas);
                                    final int height = Engine.getCanvasHeight(Engine.canvas);
                                    final int currentSize[] = Engine.copyIntArray(Engine.instance.params);
                                    // The canvas may have been resized while paused; the engine
                                    // state is rebuilt only when its stored size no longer matches
                                    // the canvas.
                                    final boolean sameSize = currentSize[0] == width && currentSize[1] == height;
                                    if (!sameSize)
                                        Engine.createEngineState(width, height, state4);
                                }
                                try {
                                    Thread.sleep(1L);
                                } catch (InterruptedException ignored) {
                                }
                                // repainted makes GameScreen.paint request one more repaint after
                                // the first frame drawn after resuming.
                                paused = false;
                                repainted = true;
                            }
                            break;

                        case 8: // '\b'
                            // Kind 8 marks the channel state as closing and exits the app through
                            // Engine.exitApp.
                            final ChannelState state2 = Engine.globals.state;
                            if (!state2.closing)
                                state2.closing = true;
                            Engine.exitApp(Engine.midlet);
                            break;

                        case 7: // '\007'
                            // Kind 7 re-enables drawing and flags the state for a repaint.
                            Engine.enabled = true;
                            ((ChannelState) Engine.globals.state).needsUpdate = true;
                            break;

                        case 1: // '\001'
                            // Kinds 1 and 2 receive the rejoined key code in value.
                            Engine.pressKey(value);
                            break;

                        case 9: // '\t'
                            final TouchState pool = Engine.getPool();
                            // Pointer events are ignored unless the touch pool is active; the
                            // pressed position is stored so a later drag can be compared with it.
                            if (pool.active) {
                                pool.lastPos[0] = x;
                                pool.lastPos[1] = y;
                                ((Sequencer)Engine.globals.state).view.handlePointerPress(x, y);
                            }
                            break;

                        case 10: // '\n'
                            final TouchState pool1 = Engine.getPool();
                            // A drag to the same position as the last stored one is dropped, so
                            // the view only sees real movement.
                            if (pool1.active && (pool1.lastPos[0] != x || pool1.lastPos[1] != y)) {
                                pool1.lastPos[0] = x;
                                pool1.lastPos[1] = y;
                                ((Sequencer)Engine.globals.state).view.handlePointerDrag(x, y);
                            }
                            break;

                        case 2: // '\002'
                            Engine.releaseKey(value);
                            break;

                        case 11: // '\013'
                            if (Engine.getPool().active)
                                ((Sequencer)Engine.globals.state).view.handlePointerRelease(x, y);
                            break;

                        case 3: // '\003'
                            // Kind 3 applies a note only when it differs from the mixer's current
                            // value, while kind 4 below always applies it.
                            if (Engine.mixer.current != value)
                                Engine.applyNote(value, false, Engine.mixer);
                            break;

                        case 4: // '\004'
                            Engine.applyNote(value, true, Engine.mixer);
                            break;

                        case 5: // '\005'
                            // Kind 5 pauses: it marks the app paused, pauses the engine and, if
                            // focused, drops focus and calls applyNote with true for each of the
                            // 33 owners entries.
                            dirty = false;
                            paused = true;
                            Engine.getRootTrack();
                            Engine.setPaused(true);
                            final ChannelState channel = Engine.globals.state;
                            if (channel.focused) {
                                channel.focused = false;
                                channel.needsUpdate = true;
                                for (int i1 = 0; i1 < 33; i1++)
                                    Engine.applyNote(channel.owners[i1], true, channel);

                            }
                            final ChannelState state1 = Engine.globals.state;
                            if (!state1.timing) {
                                state1.timing = true;
                                final long[] timestamps1 = state1.timestamps;
                                final int j1 = 1;
                                // Stores the pause start so kind 6 can measure the paused span;
                                // the timing flag keeps a second kind 5 from overwriting it, and
                                // onPause fires once per pause.
                                timestamps1[j1] = System.currentTimeMillis();
                                final Sequencer song1 = (Sequencer)state1;
                                if (!song1.pauseSignalled) {
                                    song1.listener.onPause();
                                    song1.pauseSignalled = true;
                                }
                            }
                            break;

                        case 12: // '\f'
                            // Kind 12 comes from GameScreen.sizeChanged, where x and y carry the
                            // new width and height.
                            Engine.createEngineState(x, y, Engine.globals.state);
                            break;

                        default:
                        case 0: // '\0'
                            break;
                        }
                    }
        
                    // The lock is released before any sleeping so other threads are not blocked
                    // while the game is paused.
                    Engine.unlock();
                    // While paused no tick or repaint runs; if the canvas was hidden and is
                    // visible again, startGame queues a resume, and the loop polls every 100 ms.
                    if (paused) {
                        if (pendingResume && ((Displayable) Engine.canvas).isShown()) {
                            pendingResume = false;
                            startGame();
                        }
                        try {
                            Thread.sleep(100L);
                        } catch (Exception _ex) {
                        }
                        continue;
                    }
                    Engine.lock();
                    final GameScreen cvs = Engine.canvas;
                    int frameTime;
                    // The frame clock is milliseconds since startTime; while a pause time is
                    // recorded it stays frozen at that moment.
                    if (pausedAt == -1L)
                        frameTime = (int)(System.currentTimeMillis() - startTime);
                    else
                        frameTime = (int)(pausedAt - startTime);
                    final int lastTickTime = frameTime;
                    // cvs.counter holds the clock value of the previous pass, so tickDelta is the
                    // time since then; a tick runs only when it is positive and below
                    // Engine.timeoutMs, and larger gaps skip the tick while counter still catches
                    // up.
                    final int tickDelta = frameTime - cvs.counter;
                    if (tickDelta > 0) {
                        Engine.lock();
                        Engine.unlock();
                        if (tickDelta < Engine.timeoutMs) {
                            final ChannelState channelstate = Engine.globals.state;
                            int volumeTimer = channelstate.volumeTimer;
                            // When current is nonzero, volumeTimer jumps from Integer.MAX_VALUE to
                            // -350 and otherwise counts up by tickDelta, wrapping to 0 past 150;
                            // for example 100 plus a delta of 60 gives 160, which resets to 0.
                            if (channelstate.current != 0) {
                                if (volumeTimer == 0x7fffffff) {
                                    volumeTimer = -350;
                                } else {
                                    volumeTimer += tickDelta;
                                    if (volumeTimer > 150)
                                        volumeTimer = 0;
                                }
                            }
                            channelstate.volumeTimer = volumeTimer;
                            final Sequencer song = (Sequencer)channelstate;
                            final GameCanvas view  = song.view;
                            final long currentTime = System.currentTimeMillis();
                            final long deltaMs = (currentTime - song.lastTick);
                            // Keeps at least 25 ms between ticks: if only 10 ms passed since
                            // lastTick the thread sleeps 15 ms.
                            if (deltaMs < 25L)
                                try {
                                    Thread.sleep(25L - deltaMs);
                                } catch (InterruptedException _ex) {
                                }
                            song.lastTick = System.currentTimeMillis();
                            song.lastFrame = currentTime;
                            song.listener.onUpdate(currentTime - song.pausedMs);
                            channelstate.needsUpdate = true;
                            view.tick();
                        }
                    }
                    cvs.counter = lastTickTime;
                    Engine.enabled = true;
                    Engine.unlock();
                    if (destroyed)
                        return;
                    // For 2000 ms after lastInputTime, which is set at construction and on each
                    // kind 6 event, every pass forces a repaint.
                    if (loopStart - lastInputTime < 2000L) {
                        Engine.enabled = true;
                        ((ChannelState) Engine.globals.state).needsUpdate = true;
                    }
                    // The repaint is requested and serviced synchronously, so paint runs before
                    // the pacing sleep below; exceptions from serviceRepaints are swallowed.
                    if (Engine.enabled && ((ChannelState) Engine.globals.state).needsUpdate) {
                        ((Canvas) Engine.canvas).repaint();
                        try {
                            ((Canvas) Engine.canvas).serviceRepaints();
                        } catch (Exception _ex) {
                        }
                    }
                    final int elapsed = (int)(System.currentTimeMillis() - loopStart);
                    // Sleeps for the rest of the frame budget but at least 1 ms; if frameDelayMs
                    // were 40, a 15 ms pass would sleep 25 ms and a 50 ms pass would still sleep 1
                    // ms.
                    long sleepTime = Engine.frameDelayMs - elapsed;
                    try {
                        if (sleepTime < 1L)
                            sleepTime = 1L;
                        Thread.sleep(sleepTime);
                        continue;
                    } catch (InterruptedException ex2) {
                    }
                }
    }

    private  long   startTime;
    /**
     * Tested by startGame together with paused to decide whether to queue a resume; cleared when a
     * pause event is handled.
     */
    public volatile boolean   dirty;
    public long[] events;
    /**
     * Number of valid entries at the front of events; decremented by the game thread under
     * Engine.lock.
     */
    public int    eventCount;
    public  volatile boolean   paused;
    /**
     * True until run has built the canvas and engine state; gates thread creation in startGame.
     */
    public boolean ready;
    public volatile boolean   destroyed;
    private  long   lastInputTime;
    private Thread gameThread;
    public String  label;
    /**
     * Set when the loop paused itself because the canvas was hidden, so it can resume itself once
     * shown.
     */
    private boolean   pendingResume;
    public long   pausedAt;
    public boolean   flushed;
    public boolean   repainted;
}
