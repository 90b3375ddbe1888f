/*
 * Runs one falling-block game as a tick-driven state machine together with an input handler.
 * advance is called once per tick and steps the state field through spawning, gravity, lock delay,
 * row clearing, row dropping and turn checks. onPointer applies moves, rotations, drops and holds
 * to the same cursor piece, and it may force the state. Both paths share the lock-delay fields
 * lockWait, moveResets, moveTimer and lastRowCount, and both report events by numeric code to the
 * registered listeners. save and load use one fixed field order, and load parks the game in state
 * 10 until spawnPiece applies the saved state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Falling-block game state machine: piece spawning, gravity, lock delay,
 * line clears, player input and save/load of the full game state.
 * <p>
 * States driven by {@link #advance(int, int)}: 0 spawn, 1 falling,
 * 2 lock delay, 3-5 line clear, 6 rows dropping, 7 flash, 8 turn check,
 * 9-10 idle, 11 game over, -1 finished.
 * </p>
 */
public abstract class GameLogic extends StreamableState {

    /** Set once a piece locked at or below row 20; the next spawn then fails. */
    private boolean toppedOut;

    /** Spawn position added to the per-piece spawn offset. */
    static private int[] origin = new int[] { 0, 0 };

    /** Rows found full by the last {@link #clearFullRows(int)} call. */
    public boolean[] fullRows = new boolean[20];

    /**
     * Grid that pieces lock into. clearFullRows scans its first 20 rows, and save and load
     * serialize it cell by cell.
     */
    public Board board;

    /**
     * Supplies the next piece index on spawn and when the hold is empty. reset replaces it with a
     * new queue built on a fresh seed.
     */
    public PieceQueue pieceQueue;

    /** Held piece and whether holding is currently allowed. */
    public HoldSlot dropState;

    /**
     * Holds the active piece. select picks it, and an index of -1 clears it. canMove, canDrop,
     * probe, countDrops and lockPiece all act on the selected piece.
     */
    public PieceSet cursor;

    /** Cell count of the last piece that was locked. */
    public int lastRotation;

    /**
     * Shared with the ShuffleBag that reset builds; reseed overwrites its value before refilling
     * the queue.
     */
    public SeedHolder seed;

    /**
     * Used in state 6, where each 100-unit step calls dispatch; a true result ends row dropping
     * and returns control to row clearing.
     */
    public GravityHolder gravity;

    /**
     * Holds the level counter, timer, statistics, combo flag and score board. The counter value
     * selects both the drop interval and the lock delay.
     */
    public TurnController playfield;

    /**
     * Filled in order by addListener; only the first listenerCount entries are notified.
     */
    private InputListener[] listeners = new InputListener[2];

    /** Forces at least one row of movement on the next falling tick. */
    private boolean pendingDrop;

    /** Time accumulated while rows are dropping. */
    long dropTimer;

    /**
     * Set by the type 4 input; checkGameState then ends the game with state 11.
     */
    public boolean timeUp;

    /**
     * Incremented on each advanceSlot call and read back through getPowerupsUsed.
     */
    private int powerupsUsed;

    /**
     * Values handed to the cursor for piece indices of 8 and above. A zero entry after the current
     * slot makes advanceSlot wrap back to slot 0.
     */
    public int[] pieceSlots = new int[3];

    /**
     * Stored by setSlot together with the matching pieceSlots entry.
     */
    public int[] slotFlags = new int[3];

    /**
     * Current pieceSlots entry, 0 to 2; advanceSlot moves it forward or wraps it to 0.
     */
    public int slotIndex;

    /**
     * Set by setLevel. reset uses it as the queue size, and the hold path limits the queue when it
     * equals 3.
     */
    private int level;

    private int listenerCount;

    /**
     * Starts at -1, which isFinished reports as finished until spawnPiece or reset moves it
     * elsewhere.
     */
    private int state = -1;

    /** State restored by {@link #load(DataInputStream)}, applied on the next spawn. */
    private int state_pending = -1;

    /** Gravity time accumulated on the falling piece. */
    private int dropProgress;

    /**
     * While true, getDropInterval divides the interval by 20 and gravity moves are reported with
     * event 18.
     */
    private boolean softDrop;

    /** Lowest row the current piece has reached; reaching a new one restores the move resets. */
    private int lastRowCount = -1;

    /**
     * True once the piece has touched down. While it is set, each successful move or rotation
     * spends one reset and restarts the lock timer.
     */
    private boolean lockWait;

    /**
     * Moves or rotations left before locking is forced. It is refilled to 15 on spawn and whenever
     * the piece reaches a new row.
     */
    private int moveResets;

    /**
     * Time spent resting in lock delay; it is compared with Delays.lockDelay for the current
     * counter value.
     */
    private int moveTimer;

    /**
     * Time accumulated in state 7; at 500 it resets and the machine moves to state 6.
     */
    private int flashTimer;

    /**
     * Steps the state machine once. time is passed only to checkGameState, and total is the
     * elapsed time added to the timers. onTick runs after every call, even when the game is
     * finished.
     */
    public final void advance(int time, int total) {
        switch (state) {
        // --- Spawn ---
        case 0: {
            // placePiece returns 1 when the piece fits and 11 when spawning fails. Only a
            // successful spawn sends event 5, with data 1 when the new piece carries a powerup.
            int result = placePiece(pieceQueue.next(), origin);
            if ((state = result) != 11) {
                boolean hasBlocks = cursor.current().getPowerup() > 0;
                notifyListeners(5, hasBlocks ? 1 : 0);
            }
            break;
        }

        // --- Fall ---
        case 1: {
            int dropAmount = 1;
            dropProgress += total;

            // Clamped to at least 1, so the division below never divides by zero.
            int interval = Math.max(getDropInterval(), 1);

            if (interval == 0) {
                dropAmount = 20;
                dropProgress = 0;
            } else {
                // Whole intervals become rows and the remainder carries over. For example, with an
                // interval of 50 and 130 accumulated, dropAmount is 2 and 30 is kept for the next
                // tick.
                dropAmount = dropProgress / interval;
                dropProgress %= interval;
            }

            // After soft drop is switched on, pendingDrop guarantees one row on this tick even if
            // a full interval has not passed yet.
            if (pendingDrop && dropAmount <= 0) {
                dropAmount = 1;
            }
            // When moving dropAmount rows in direction 2 fails, the amount used for reporting
            // comes from countDrops instead.
            if (!cursor.canMove(2, dropAmount)) {
                dropAmount = cursor.countDrops();
            }

            int probe = cursor.probe();

            // A probe value below lastRowCount counts as reaching a new row. That cancels lock
            // delay and restores the 15 resets, so moving at the same height cannot refresh them.
            if (lastRowCount > probe) {
                lockWait = false;
                moveResets = 15;
                lastRowCount = probe;
            }

            state = 1;
            // A piece that cannot drop further enters lock delay with its timer restarted at zero.
            if (!cursor.canDrop()) {
                moveTimer = 0;
                lockWait = true;
                state = 2;
            }
            if (dropAmount > 0) {
                if (softDrop || pendingDrop) {
                    notifyListeners(18, dropAmount);
                }
                board.showPhase(1);
            }
            // pendingDrop is consumed here whether or not any row was moved.
            pendingDrop = false;
            break;
        }

        // --- Lock delay ---
        case 2: {
            state = 2;
            moveTimer += total;
            // If a move has opened space below, gravity resumes from zero progress.
            if (cursor.canDrop()) {
                dropProgress = 0;
                state = 1;
            } else if (moveResets <= 0 || moveTimer >= Delays.lockDelay(playfield.counter.value)) {
                // probe is read before lockPiece, because the cursor is cleared right after. A
                // value of 20 or more sets toppedOut, which makes the next placePiece fail.
                int probe = cursor.probe();
                int liveRotation = cursor.lockPiece();

                // Event 20 carries the lockPiece result; event 6 with data 1 follows when the
                // stack's top row is 16 or more.
                notifyListeners(20, liveRotation);
                if (board.findTopRow() >= 16) {
                    notifyListeners(6, 1);
                }
                // Records getPowerup of the piece just locked, before select(-1, 0) clears the
                // cursor.
                lastRotation = cursor.current().getPowerup();
                if (probe >= 20) {
                    toppedOut = true;
                }
                cursor.select(-1, 0);
                state = 3;
            }
            break;
        }

        // --- Line clear ---

        case 3:
            // States 3 and 4 each pass a single tick before clearFullRows runs in state 5.
            state = 4;
            break;

        case 4:
            state = 5;
            break;

        case 5:
            // clearFullRows returns 6 when rows were cleared and 8 otherwise.
            state = clearFullRows(total);
            break;

        case 6:
            // Stays in 6 until gravity finishes, then returns 5 so that rows completed by the fall
            // are cleared as well.
            state = advanceDrop(total);
            break;

        case 7:
            flashTimer += total;
            // After 500 time units the machine moves to row dropping and the timer restarts for
            // the next entry.
            if (flashTimer >= 500) {
                flashTimer = 0;
                state = 6;
            }
            board.showPhase(2);
            break;

        case 8:
            // Returns 0 to spawn the next piece, or 11 to end the game.
            state = checkGameState(time, total);
            break;

        case 9:
            board.showPhase(4);
            state = 10;
            break;

        case 10:
            // State 10 repeats itself each tick; only input, reset or spawnPiece moves the machine
            // out of it.
            board.showPhase(5);
            state = 10;
            break;

        case 11:
            // Game over lasts one tick, then the machine moves to -1.
            state = -1;
            break;

        default:
            break;
        }

        onTick(total);
    }

    public final void addListener(InputListener listener) {
        listeners[listenerCount++] = listener;
    }

    public final boolean isFinished() {
        return state == -1;
    }

    /**
     * Applies an input or event code, and the meaning of data depends on the type. onEvent is
     * called with the type after every code, unknown ones included.
     */
    public final void onPointer(int type, int data) {
        switch (type) {
        case 0:
            reseed(data);
            break;

        case 1:
            // Forces game over; the next advance call then finishes the game.
            state = 11;
            break;

        case 3:
            reset();
            break;

        case 4: {
            // Locks any active piece, marks time as up and splits every non-empty board slot, then
            // jumps to row dropping. board must be a SlotBoard or the cast throws
            // ClassCastException. checkGameState later ends the game because timeUp is set.
            lockPiece();
            timeUp = true;
            SlotBoard slotBoard = (SlotBoard) board;
            for (short i = 0; i < slotBoard.size; i++) {
                if (!slotBoard.slots[i].isEmpty()) {
                    slotBoard.splitSlot(i);
                }
            }
            state = 6;
            break;
        }

        // --- Move ---
        case 21:
            // Moves are honoured only while falling or in lock delay; data is the direction passed
            // to canMove.
            if (state == 1 || state == 2) {
                if (cursor.canMove(data, 1)) {
                    // During lock delay, each accepted move restarts the lock timer and spends one
                    // reset.
                    if (lockWait) {
                        moveTimer = 0;
                        --moveResets;
                    }
                    // Once the resets run out, or when the piece is resting, it stays in or enters
                    // lock delay.
                    if (moveResets <= 0 || !cursor.canDrop()) {
                        lockWait = true;
                        state = 2;
                    }
                    // Event 27 reports 0 for a move made and 1 for a blocked one.
                    notifyListeners(27, 0);
                    board.showPhase(1);
                } else {
                    notifyListeners(27, 1);
                }
            }
            break;

        // --- Rotate ---
        case 22:
            if (state == 1 || state == 2) {
                // data 0 means clockwise; any other value means counterclockwise.
                boolean clockwise = data == 0;
                Piece piece = cursor.current();
                boolean success = false;
                int from = piece.pivot.rotation;
                // Adding 4 before the modulo keeps the result in 0..3. For example, 0 turned
                // counterclockwise gives (0 - 1 + 4) % 4 = 3.
                int to = (from + (clockwise ? 1 : -1) + 4) % 4;
                int[] position = new int[2];
                // try each of the five kick offsets until one fits
                for (int kick = 0; kick < 5 && !success; kick++) {
                    // Each try starts from the first block's current position plus the kick pair
                    // at indices 2*kick and 2*kick+1 of the table for this from/to pair.
                    position[0] = piece.getX(0);
                    position[1] = piece.getY(0);
                    switch (from) {
                    case 0:
                        if (to == 1) {
                            position[0] += piece.kicks0to1[kick << 1];
                            position[1] += piece.kicks0to1[(kick << 1) + 1];
                            break;
                        }
                        if (to == 3) {
                            position[0] += piece.kicks0to3[kick << 1];
                            position[1] += piece.kicks0to3[(kick << 1) + 1];
                        }
                        break;
                    case 1:
                        if (to == 0) {
                            position[0] += piece.kicks1to0[kick << 1];
                            position[1] += piece.kicks1to0[(kick << 1) + 1];
                            break;
                        }
                        if (to == 2) {
                            position[0] += piece.kicks1to2[kick << 1];
                            position[1] += piece.kicks1to2[(kick << 1) + 1];
                        }
                        break;
                    case 2:
                        if (to == 1) {
                            position[0] += piece.kicks2to1[kick << 1];
                            position[1] += piece.kicks2to1[(kick << 1) + 1];
                            break;
                        }
                        if (to == 3) {
                            position[0] += piece.kicks2to3[kick << 1];
                            position[1] += piece.kicks2to3[(kick << 1) + 1];
                        }
                        break;
                    case 3:
                        if (to == 0) {
                            position[0] += piece.kicks3to0[kick << 1];
                            position[1] += piece.kicks3to0[(kick << 1) + 1];
                            break;
                        }
                        if (to == 2) {
                            position[0] += piece.kicks3to2[kick << 1];
                            position[1] += piece.kicks3to2[(kick << 1) + 1];
                        }
                        break;
                    default:
                        break;
                    }
                    success = piece.fits(position, to);
                    // usedLastKick is set only when the fifth kick is the one that fits.
                    if (kick == 4 && success) {
                        piece.usedLastKick = true;
                    }
                }
                // position still holds the last tried offset, so rotateTo applies the kick that
                // succeeded.
                if (success) {
                    piece.lastMove = 2;
                    piece.pivot.rotation = to;
                    piece.rotateTo(position, to);
                }

                if (success) {
                    // Same lock-delay bookkeeping as a move: restart the timer and spend one reset
                    // while waiting to lock.
                    if (lockWait) {
                        moveTimer = 0;
                        --moveResets;
                    }
                    if (moveResets <= 0 || !cursor.canDrop()) {
                        lockWait = true;
                        state = 2;
                    }
                    // Event 22 reports 1 for clockwise and 0 for counterclockwise.
                    notifyListeners(22, clockwise ? 1 : 0);
                    board.showPhase(1);
                }
            }
            break;

        case 23:
            // Type 23 goes through lockPiece, which reports the dropped row count with event 17.
            lockPiece();
            break;

        case 24:
            // Turning soft drop on forces a row on the next tick. It also clears the gravity
            // accumulator so the shorter interval starts fresh.
            softDrop = data != 0;
            if (softDrop) {
                pendingDrop = true;
                if (getDropInterval() != 0) {
                    dropProgress = 0;
                }
            }
            break;

        // --- Hold ---
        case 25:
            // Hold works only while a piece is active and dropState.enabled is set. It is disabled
            // after use, and checkGameState enables it again after each turn.
            if ((state == 1 || state == 2) && dropState.enabled) {
                Piece piece = cursor.current();
                piece.clear();
                piece.pivot = null;
                // Powerup pieces are stored offset by 8, so placePiece later reads a slot value
                // for them when they come back.
                int slotPair = cursor.current().getPowerup() > 0 ? 8 : 0;
                int idx = dropState.index;
                dropState.index = cursor.selected + slotPair;
                dropState.enabled = false;
                // an empty hold takes the next piece from the queue
                if (idx == -1) {
                    idx = pieceQueue.next();
                }
                // At level 3 the queue limit becomes 0 when a powerup piece goes into hold, and 1
                // when a powerup piece comes out.
                if (level == 3) {
                    if (slotPair > 0) {
                        pieceQueue.setLimit(0);
                    } else if (idx >= 8) {
                        pieceQueue.setLimit(1);
                    }
                }
                // placePiece returns 1 or 11, so a blocked spawn from hold ends the game.
                int s = placePiece(idx, origin);
                state = s;
                board.showPhase(1);
                notifyListeners(5, 0);
            }
            break;

        default:
            break;
        }
        onEvent(type);
    }

    /**
     * slot must be 0, 1 or 2, the size of both arrays.
     */
    public final void setSlot(int slot, int value, int flags) {
        pieceSlots[slot] = value;
        slotFlags[slot] = flags;
    }

    public final int getSlotValue() {
        return pieceSlots[slotIndex];
    }

    /**
     * Wraps to 0 after the last slot or when the next slot holds zero. For example, with values
     * {5, 7, 0} at index 1, the next index is 0.
     */
    final void advanceSlot() {
        powerupsUsed += 1;
        if (slotIndex >= 2 || pieceSlots[slotIndex + 1] == 0) {
            slotIndex = 0;
        } else {
            slotIndex += 1;
        }
    }

    public final Board getBoard() {
        return board;
    }

    public final PieceQueue getPieceQueue() {
        return pieceQueue;
    }

    public final HoldSlot getDropState() {
        return dropState;
    }

    public final PieceSet getCursor() {
        return cursor;
    }

    public final TurnController getPlayfield() {
        return playfield;
    }

    /**
     * Leaves board, pieceQueue, dropState, cursor and playfield null; they must be assigned before
     * reset, advance or onPointer use them.
     */
    public GameLogic() {
        seed = new SeedHolder();
        gravity = new GravityHolder();
        timeUp = false;
        toppedOut = false;
        slotIndex = 0;
        for (int i = 0; i < listeners.length; i += 1) {
            listeners[i] = null;
        }
        for (int i = 0; i < 3; i += 1) {
            pieceSlots[i] = 0;
        }
        pendingDrop = false;
    }

    /**
     * Hook called at the end of every onPointer call; it does nothing here.
     */
    public void onEvent(int type) {
    }

    /**
     * Hook called at the end of every advance call with the elapsed time; it does nothing here.
     */
    public void onTick(int total) {
    }

    /**
     * Scans rows 0 to 19 with CellChecker.checkRow, empties each full row and records it in
     * fullRows. Rows are only emptied here; the cells above them are moved later in state 6.
     */
    public int clearFullRows(int total) {
        Board board = this.board;
        boolean[] fullRows = this.fullRows;
        int rows = 0;

        for (int y = 0; y < 20L; y += 1) {
            if (CellChecker.checkRow(board, y, 1)) {
                for (int x = 0; x < board.width; x += 1) {
                    if (board.getCell(x, y) != null) {
                        board.removeCell(x, y);
                    }
                }
                fullRows[y] = true;
                rows++;
            } else {
                fullRows[y] = false;
            }
        }
        int rowCount = rows;
        // Event 11 is sent on every call, even when no row was cleared.
        notifyListeners(11, rowCount);

        if (rowCount > 0) {
            // Scans the whole board and stops at the first filled cell. Event 29 is sent only when
            // clearing left the board completely empty.
            boolean empty = true;

            for (int y = 0; y < this.board.height; y += 1) {
                for (int x = 0; x < this.board.width; x += 1) {
                    if (this.board.getCell(x, y) != null) {
                        empty = false;
                        break;
                    }
                }

                if (!empty) {
                    break;
                }
            }

            if (empty) {
                notifyListeners(29, rowCount);
            }
        }

        if (rowCount > 0) {
            return 6;
        } else {
            return 8;
        }
    }

    /**
     * Works in steps of 100 time units, one dispatch per call. For example, from 0 with total 130,
     * the timer reaches 130, one step runs and 30 remains.
     */
    public int advanceDrop(int total) {
        int state = 6;
        dropTimer += (long) total;
        if (dropTimer >= 100L) {
            dropTimer -= 100L;
            if (gravity.dispatch(board)) {
                // The timer is zeroed once gravity finishes, so the next drop phase starts fresh.
                dropTimer = 0L;
                state = 5;

                // Event 6 with data 0 signals the stack is back below row 16, pairing with the
                // data-1 event sent at lock time.
                if (board.findTopRow() < 16) {
                    notifyListeners(6, 0);
                }
            }
            board.showPhase(3);
        }
        return state;
    }

    /**
     * Re-enables hold, then sends event 26 when playTurn returns true and event 7 when the counter
     * is above 15. It returns 11 when the score board reports over or time is up, and 0 otherwise.
     */
    public int checkGameState(int resetTotal, int level) {
        dropState.enabled = true;
        if (playfield.playTurn()) {
            notifyListeners(26, 0);
        }
        if (playfield.counter.value > 15) {
            notifyListeners(7, 0);
        }
        int state = 0;
        if (playfield.scoreBoard.isOver() || timeUp) {
            state = 11;
        }
        return state;
    }

    public void reset() {
        // Parks the machine in state 10 until spawnPiece or another input moves it.
        state = 10;
        cursor.select(-1, 0);
        dropState.enabled = true;
        dropState.index = -1;
        playfield.counter.value = 1;
        playfield.timer.reset();
        Counters stats = playfield.stats;
        stats.lines = 0;
        stats.level = 1;
        stats.pieces = 0;
        stats.singles = 0;
        stats.doubles = 0;
        stats.triples = 0;
        stats.tetrises = 0;
        stats.drops = 0;
        stats.combos = 0;
        stats.score = 0;
        playfield.combo = new PhaseFlag();
        playfield.scoreBoard.init(playfield.counter);
        pieceQueue = null;
        Random init = new Random();
        // The new seed comes from an unseeded Random, so each reset deals a different sequence.
        seed.value = (int) init.nextLong();
        ShuffleBag source = new ShuffleBag(seed);
        PieceQueue buffer = new PieceQueue(source);
        buffer.setSize(level);
        pieceQueue = buffer;
        dropProgress = 0;
        toppedOut = false;
        timeUp = false;
        // Starting at the board height makes the first probe after spawning count as a new row.
        lastRowCount = board.height;
        lockWait = false;
        moveResets = 0;
        moveTimer = 0;
        dropTimer = 0L;
        slotIndex = 0;
    }

    public final int getState() {
        return state;
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    /**
     * Listeners receive these codes through their own onPointer, with the same event and data
     * values.
     */
    public final void notifyListeners(int event, int data) {
        for (int i = 0; i < listenerCount; i += 1) {
            listeners[i].onPointer(event, data);
        }
    }

    /**
     * Selects idx on the cursor, then uses idx % 8 for the spawn offset and pivot type. Types 0 to
     * 6 map to themselves; 7 maps to -1. Returns 1 on success, or 11 when toppedOut is set or the
     * piece does not fit at the spawn point.
     */
    private int placePiece(int idx, int[] origin) {
        // indices of 8 and above carry the current slot value
        int slotValue = idx / 8 > 0 ? pieceSlots[slotIndex] : 0;
        cursor.select(idx, slotValue);

        idx %= 8;
        int state = 11;
        int[] kickOffset = Delays.kickOffset(idx);
        int[] spawnOffsets = new int[2];
        spawnOffsets[0] = kickOffset[0] + origin[0];
        spawnOffsets[1] = kickOffset[1] + origin[1];

        if (!toppedOut && cursor.current().fits(spawnOffsets, 0)) {
            int mode;
            switch (idx) {
            case 0:
                mode = 0;
                break;
            case 1:
                mode = 1;
                break;
            case 2:
                mode = 2;
                break;
            case 3:
                mode = 3;
                break;
            case 4:
                mode = 4;
                break;
            case 5:
                mode = 5;
                break;
            case 6:
                mode = 6;
                break;
            default:
                mode = -1;
                break;
            }
            Cell pivot = new Cell();
            pivot.type = mode;
            pivot.rotation = 0;
            cursor.current().setPose(spawnOffsets, pivot);

            // Steps the new piece one row down right away, and the result is not checked.
            cursor.canMove(2, 1);

            dropProgress = 0;
            moveTimer = 0;
            moveResets = 15;
            lockWait = false;
            lastRowCount = cursor.probe();

            state = 1;
            board.showPhase(6);
            return state;
        }
        board.showPhase(7);
        return state;
    }

    /**
     * Soft drop divides the level interval by 20 with integer division. For example, 1000 becomes
     * 50, while anything below 20 becomes 0, which advance raises to 1.
     */
    private int getDropInterval() {
        return Delays.dropInterval(playfield.counter.value) / (softDrop ? 20 : 1);
    }

    /**
     * Stores the new seed, refills the queue and starts play from spawning.
     */
    public void reseed(int mask) {
        seed.value = mask;
        pieceQueue.fill();
        spawnPiece();
    }

    /**
     * Uses the state saved by load when one is pending, otherwise 0, and clears the pending value
     * so it applies only once.
     */
    public final void spawnPiece() {
        int next = 0;
        if (state_pending != -1) {
            next = state_pending;
            state_pending = -1;
        }
        state = next;
        board.showPhase(8);
    }

    /**
     * Acts only while a piece is active. It counts the rows the piece can still drop before
     * locking, and event 17 reports them when there are any.
     */
    private void lockPiece() {
        if (state == 1 || state == 2) {
            int dropped = cursor.countDrops();

            int probe = cursor.probe();
            notifyListeners(20, cursor.lockPiece());
            if (board.findTopRow() >= 16) {
                notifyListeners(6, 1);
            }

            if (probe >= 20) {
                toppedOut = true;
            }

            lastRotation = cursor.current().getPowerup();

            cursor.select(-1, 0);

            state = 3;

            if (dropped > 0) {
                notifyListeners(17, dropped);
                board.showPhase(1);
            }
        }
    }

    /**
     * Must read fields in exactly the order save writes them. The saved state goes to
     * state_pending while the machine waits in state 10, and ints written as longs are narrowed
     * back with casts.
     */
    public void load(DataInputStream in) throws IOException {
        if (in != null) {
            state = in.readByte();
            state_pending = state;

            state = 10;

            Board grid = board;
            if (in != null) {
                grid.width = (int) in.readLong();
                grid.height = (int) in.readLong();
                for (int y = 0; y < grid.height; y += 1) {
                    for (int x = 0; x < grid.width; x += 1) {
                        if (in.readBoolean()) {
                            Cell cell = new Cell();
                            if (in != null) {
                                cell.type = in.readByte();
                                cell.rotation = in.readByte();
                                cell.color = in.readByte();
                                cell.lockTime = in.readShort();
                            }
                            grid.setCell(cell, x, y);
                        }
                    }
                }
            }
            PieceQueue pieceQueue = this.pieceQueue;
            if (in != null) {
                // The existing buffer is drained first, then the Sequence fields are set directly
                // and the saved entries are added one by one.
                while (!pieceQueue.buffer.isEmpty()) {
                    pieceQueue.buffer.next();
                }
                int fill = (int) in.readLong();
                Sequence queue = pieceQueue.buffer;

                int[] tmp = new int[fill];

                for (int j = 0; j < tmp.length; j += 1) {
                    tmp[j] = -1;
                }

                int fillCount = 0;
                while (!queue.isEmpty()) {
                    fillCount += 1;
                    tmp[fillCount] = queue.next();
                }

                queue.flag = 1;
                queue.head = fillCount;
                queue.count = fillCount;
                queue.capacity = fill;
                queue.items = null;
                queue.items = tmp;
                for (int i = 0; i < fill; i += 1) {
                    pieceQueue.buffer.add((int) in.readLong());
                }
                ShuffleBag source = pieceQueue.source;
                if (in != null) {
                    for (int idx = 0; idx < 7; idx += 1) {
                        source.order[idx] = (int) in.readLong();
                    }
                    source.cursor = (int) in.readLong();
                }
            }
            HoldSlot selector = dropState;
            if (in != null) {
                selector.index = in.readByte();
                selector.enabled = in.readBoolean();
            }
            PieceSet cursor = this.cursor;
            if (in != null) {
                cursor.selected = in.readByte();
                // A piece pose follows only when the saved selection is a valid key, matching the
                // condition in save.
                if (KeyEvent.isValidKey(cursor.selected)) {
                    Piece piece = cursor.current();

                    if (in != null) {
                        int[] position = new int[2];
                        position[0] = (int) in.readLong();
                        position[1] = (int) in.readLong();
                        byte type = in.readByte();
                        byte rotation = in.readByte();
                        Cell pivot = new Cell();
                        pivot.type = type;
                        pivot.rotation = rotation;
                        piece.setPose(position, pivot);
                    }
                }
            }
            SeedHolder seed = this.seed;
            if (in != null) {
                seed.value = (int) in.readLong();
            }
            TurnController playfield = this.playfield;
            Counter counter = playfield.counter;
            if (in != null) {
                counter.value = in.readByte();
            }
            Stats stats = playfield.timer.stats;
            if (in != null) {
                stats.rank = in.readByte();
                stats.level = in.readByte();
                stats.time = (int) in.readLong();
                stats.score = (int) in.readLong();
                stats.finished = in.readBoolean();
            }
            Counters stats2 = playfield.stats;
            if (in != null) {
                stats2.lines = (int) in.readLong();
                stats2.level = (int) in.readLong();
                stats2.pieces = (int) in.readLong();
                stats2.singles = (int) in.readLong();
                stats2.doubles = (int) in.readLong();
                stats2.triples = (int) in.readLong();
                stats2.tetrises = (int) in.readLong();
                stats2.drops = (int) in.readLong();
                stats2.combos = (int) in.readLong();
                stats2.score = (int) in.readLong();
            }
            PhaseFlag combo = playfield.combo;
            if (in != null) {
                combo.phase = in.readByte();
                combo.count = in.readByte();
                combo.mode = in.readShort();
            }
            // The score board reads its own section between the combo flag and the lock-delay
            // fields.
            playfield.scoreBoard.load(in);
            dropProgress = (int) in.readLong();
            lastRowCount = (int) in.readLong();
            lockWait = in.readBoolean();
            moveResets = (int) in.readLong();
            moveTimer = (int) in.readLong();
            dropTimer = in.readLong();
        }
    }

    /**
     * Writes in the order load reads. Most ints go out as longs, while state, hold index,
     * selection, counter and pivot fields are cast to bytes and so must fit in one.
     */
    public void save(DataOutputStream out) throws IOException {
        out.writeByte((byte) this.state);

        Board grid = board;
        out.writeLong(grid.width);
        out.writeLong(grid.height);
        for (int y = 0; y < grid.height; y += 1) {
            for (int x = 0; x < grid.width; x += 1) {
                out.writeBoolean(grid.cells[x][y] != null);
                if (grid.cells[x][y] != null) {
                    Cell cell = grid.cells[x][y];
                    out.writeByte((byte) cell.type);
                    out.writeByte((byte) cell.rotation);
                    out.writeByte((byte) cell.color);
                    out.writeShort((int) cell.lockTime);
                }
            }
        }
        PieceQueue pieceQueue = this.pieceQueue;
        // The count is written first so load knows how many queue entries follow.
        out.writeLong(pieceQueue.buffer.count);
        SaveIterator queueIter = new SaveIterator(pieceQueue.buffer);
        while (queueIter.hasNext()) {
            out.writeLong(queueIter.next());
        }
        ShuffleBag source = pieceQueue.source;
        for (int idx = 0; idx < 7; idx += 1) {
            out.writeLong(source.order[idx]);
        }
        out.writeLong(source.cursor);
        HoldSlot selector = dropState;
        out.writeByte((byte) selector.index);
        out.writeBoolean(selector.enabled);
        PieceSet cursor = this.cursor;
        out.writeByte((byte) cursor.selected);
        if (KeyEvent.isValidKey(cursor.selected)) {
            Piece piece = cursor.current();
            out.writeLong(piece.getX(0));
            out.writeLong(piece.getY(0));
            // A null pivot is saved as type 0.
            out.writeByte((byte) (piece.pivot != null ? piece.pivot.type : 0));
            out.writeByte((byte) piece.pivot.rotation);
        }
        out.writeLong(this.seed.value);
        TurnController playfield = this.playfield;
        Counter counter = playfield.counter;
        out.writeByte((byte) counter.value);
        Stats stats = playfield.timer.stats;
        out.writeByte((byte) stats.rank);
        out.writeByte((byte) stats.level);
        out.writeLong(stats.time);
        out.writeLong(stats.score);
        out.writeBoolean(stats.finished);
        Counters stats2 = playfield.stats;
        out.writeLong(stats2.lines);
        out.writeLong(stats2.level);
        out.writeLong(stats2.pieces);
        out.writeLong(stats2.singles);
        out.writeLong(stats2.doubles);
        out.writeLong(stats2.triples);
        out.writeLong(stats2.tetrises);
        out.writeLong(stats2.drops);
        out.writeLong(stats2.combos);
        out.writeLong(stats2.score);
        PhaseFlag combo = playfield.combo;
        out.writeByte((byte) combo.phase);
        out.writeByte((byte) combo.count);
        out.writeShort(combo.mode);
        playfield.scoreBoard.save(out);
        out.writeLong(dropProgress);
        out.writeLong(lastRowCount);
        out.writeBoolean(lockWait);
        out.writeLong(moveResets);
        out.writeLong(moveTimer);
        // dropTimer is narrowed to int before being written as a long.
        out.writeLong((int) dropTimer);
    }

    public final int getLevel() {
        return level;
    }

    public final int getPowerupsUsed() {
        return powerupsUsed;
    }

    public final int getSlotIndex() {
        return slotIndex;
    }

    public final int getLastRotation() {
        return lastRotation;
    }

    /**
     * Keys reuse onPointer with data 0. So key 24 turns soft drop off, key 22 rotates clockwise
     * and key 21 moves in direction 0.
     */
    public final void onKey(int keyCode) {
        onPointer(keyCode, 0);
    }
}
