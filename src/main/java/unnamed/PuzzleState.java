/*
 * Runs a puzzle mode that copies rows from a BoardLayout into the board's lowest-index rows and
 * keeps a GameClock running. addRows inserts layout rows, and settlePieces counts which filled
 * rows are complete, tops the board back up to three and adds 10000 to the clock per completed
 * row. clearFullRows is called repeatedly and returns 5 while a timed effect continues, 6 when a
 * step finishes and 8 when nothing happened. The effect is chosen by lastRotation and sized by
 * slotFlags[slotIndex], while phaseStarted and phaseTimer carry its progress between calls.
 * advanceDrop runs gravity and animates pending completed rows.
 */
package unnamed;

import java.util.Random;
import java.util.Stack;

public final class PuzzleState extends GameLogic {
    protected BoardLayout layout;
    /**
     * Layout rows currently on the board and not yet counted complete; addRows raises it,
     * settlePieces lowers it.
     */
    public int filledRows;
    /**
     * Rows completed by the last settle or clear; while positive, advanceDrop animates them and a
     * gravity step does not return 5.
     */
    private int pendingMatches;
    /**
     * Index of the next layout row to copy; addRows clamps so it never exceeds layout.rows.
     */
    private int rowsDrawn;
    private long elapsed;
    private int stepCount;
    public GameClock scorer;
    public int bonus;
    private boolean phaseStarted;
    private long phaseTimer;
    /**
     * One piece per board column for the lastRotation 3 effect, so that effect expects a board at
     * most ten columns wide.
     */
    private Cell[] fallingPieces;
    /**
     * Limits the lastRotation 3 effect to 20 drop steps.
     */
    private int fallRemaining;

    public PuzzleState() {
        this.fallingPieces = new Cell[10];
        this.scorer = null;
        this.rowsDrawn = 0;
        this.filledRows = 0;
        this.pendingMatches = 0;
        this.elapsed = 0L;
        this.stepCount = 0;
        this.phaseStarted = false;
        int n = 0;
        while (n < 3) {
            this.pieceSlots[n] = 0;
            ++n;
        }
    }

    public final void onEvent(final int n) {
        if (n == 0) {
            this.scorer.flush();
        }
    }

    public final void onTick(final int n) {
        // The clock only advances while no timed effect is running.
        if (!this.phaseStarted) {
            this.scorer.tick(n);
        }
    }

    /**
     * settlePieces counts the three rows addRows has just inserted, and only then is a piece
     * spawned.
     */
    public final void reseed(final int n) {
        this.seed.value = n;
        this.pieceQueue.fill();
        this.addRows(3);
        this.settlePieces();
        this.spawnPiece();
    }

    public final void reset() {
        super.reset();
        this.rowsDrawn = 0;
        this.filledRows = 0;
        this.pendingMatches = 0;
        this.elapsed = 0L;
        this.stepCount = 0;
        this.phaseStarted = false;
    }

    /**
     * Effects 2, 3 and 6 span several calls; 5 asks to be called again, 6 reports a finished step,
     * and 8 means no rows cleared and no effect returned early.
     */
    public final int clearFullRows(final int n) {
        // The first call only arms the effect. Each time the accumulated timer passes 150 ms, 150
        // is subtracted and every locking cell moves one row index lower, destroying what was
        // there. Calls between steps return 6. After slotFlags[slotIndex] steps the effect ends.
        if (this.lastRotation == 2) {
            if (!this.phaseStarted) {
                this.phaseStarted = true;
                this.phaseTimer = 0L;
                return 5;
            }
            if ((this.phaseTimer += n) > 150L) {
                this.phaseTimer -= 150L;
                // Rows are scanned in increasing index, so a cell moved to i - 1 is not met again
                // in the same step; cells in row 0 only have lockTime reset.
                for (int i = 0; i < this.board.height; ++i) {
                    for (int j = 0; j < this.board.width; ++j) {
                        final Cell cell;
                        if ((cell = this.board.getCell(j, i)) != null && cell.locking) {
                            if (i > 0) {
                                final Cell above;
                                if ((above = this.board.getCell(j, i - 1)) != null) {
                                    // A destroyed type 1 cell with value 6 or more reports kind
                                    // value - 6 through event 13; every removal also sends event
                                    // 19.
                                    if (above.type == 1 && above.value >= 6) {
                                        super.notifyListeners(13, above.value - 6);
                                    }
                                    this.board.removeCell(j, i - 1);
                                    super.notifyListeners(19, 1);
                                }
                                Cell2.moveTile(this.board, j, i, j, i - 1);
                            }
                            cell.lockTime = 0L;
                        }
                    }
                }
                if (++this.stepCount >= this.slotFlags[this.slotIndex]) {
                    this.lastRotation = 0;
                    this.advanceSlot();
                    this.phaseStarted = false;
                    this.phaseTimer = 0L;
                    this.stepCount = 0;
                    return 6;
                }
                return 5;
            }
            return 6;
        }
        // Tallies cleared items per kind, five kinds; each item is replayed as one event 13.
        final int[] counts = new int[5];
        for (int k = 0; k < counts.length; ++k) {
            counts[k] = 0;
        }
        int clearedRows = 0;
        // While an effect runs no rows are cleared, so clearedRows stays 0 and control reaches the
        // effect's branch.
        if (!this.phaseStarted) {
            clearedRows = BoardUtils.clearRows(this.board, 20, 1, super.fullRows, counts);
            super.notifyListeners(11, clearedRows);
            for (int l = 0; l < counts.length; ++l) {
                while (counts[l]-- > 0) {
                    super.notifyListeners(13, l);
                }
            }
            this.settlePieces();
        }
        if (clearedRows == 0) {
            // The first call places a type 2 piece at row 20 of every column, with a countdown of
            // slotFlags[slotIndex] cells it may destroy.
            if (this.lastRotation == 3) {
                if (!this.phaseStarted) {
                    for (int column = 0; column < this.board.width; ++column) {
                        this.fallingPieces[column] = new Cell();
                        this.fallingPieces[column].type = 2;
                        this.fallingPieces[column].color = 7;
                        this.fallingPieces[column].countdown = this.slotFlags[this.slotIndex];
                        this.fallingPieces[column].line = 20;
                        this.board.setCell(this.fallingPieces[column], column, 20);
                        this.fallRemaining = 20;
                    }
                    this.phaseStarted = true;
                    this.phaseTimer = 0L;
                } else {
                    this.phaseTimer += n;
                    // Every Delays.delay(8) interval each piece moves one row lower. A blocked
                    // piece destroys the cell below while its countdown lasts and otherwise stays
                    // put. The effect ends on a step where no piece moves, which happens at the
                    // latest once the 20 steps are used.
                    if (this.phaseTimer >= Delays.delay(8)) {
                        int moved = 0;
                        for (int column = 0; column < this.board.width; ++column) {
                            if (this.fallRemaining > 0 && this.fallingPieces[column].line > 0) {
                                if (this.board.getCell(column, this.fallingPieces[column].line - 1) != null) {
                                    if (this.fallingPieces[column].countdown <= 0) {
                                        continue;
                                    }
                                    final int below = this.fallingPieces[column].line - 1;
                                    --this.fallingPieces[column].countdown;
                                    if (this.board.getCell(column, below).type == 1 && this.board.getCell(column, below).value >= 6) {
                                        super.notifyListeners(13, this.board.getCell(column, below).value - 6);
                                    }
                                    this.board.removeCell(column, below);
                                    super.notifyListeners(19, 1);
                                }
                                Cell2.moveTile(this.board, column, this.fallingPieces[column].line, column, this.fallingPieces[column].line - 1);
                                --this.fallingPieces[column].line;
                                ++moved;
                            }
                        }
                        --this.fallRemaining;
                        // Keeps leftover time toward the next step.
                        this.phaseTimer %= Delays.delay(8);
                        if (moved == 0) {
                            this.lastRotation = 0;
                            this.advanceSlot();
                            this.phaseStarted = false;
                            this.phaseTimer = 0L;
                            // Pieces are removed where they stopped. Rows satisfying checkRow are
                            // then taken off filledRows, each replaced by a new layout row, before
                            // settlePieces recounts.
                            for (int column = 0; column < this.board.width; ++column) {
                                this.board.removeCell(column, this.fallingPieces[column].line);
                                this.fallingPieces[column] = null;
                            }
                            for (int row = 0; row < this.filledRows; ++row) {
                                if (CellChecker.checkRow(this.board, row, 2)) {
                                    --this.filledRows;
                                    this.addRows(1);
                                }
                            }
                            this.settlePieces();
                            return 6;
                        }
                    }
                }
                return 5;
            }
            // Clears up to slotFlags[slotIndex] rows in mode 4 and reports the removal count and
            // kinds. It adds 10000 to the clock per full row among the filled rows unless time is
            // up; settlePieces then recomputes pendingMatches.
            if (this.lastRotation == 4) {
                final int[] removedCounts = new int[5];
                for (int k = 0; k < removedCounts.length; ++k) {
                    removedCounts[k] = 0;
                }
                super.notifyListeners(19, BoardUtils.clearRows(this.board, this.slotFlags[this.slotIndex], 4, super.fullRows, removedCounts));
                for (int k = 0; k < removedCounts.length; ++k) {
                    while (removedCounts[k]-- > 0) {
                        super.notifyListeners(13, k);
                    }
                }
                this.pendingMatches = 0;
                for (int row = 0; row < this.filledRows; ++row) {
                    if (super.fullRows[row]) {
                        ++this.pendingMatches;
                        if (!this.timeUp) {
                            this.scorer.addTime(10000L);
                        }
                    }
                }
                this.lastRotation = 0;
                this.advanceSlot();
                this.settlePieces();
                return 6;
            }
            // Splits randomly chosen non-empty slots without repeats. The count is
            // slotFlags[slotIndex] percent of the occupied slots, at least one and at most all, so
            // 12 occupied at 25 gives 3. With none occupied it is min(0, 1) = 0, so the modulo
            // never runs on zero.
            if (this.lastRotation == 1) {
                final Random random = new Random();
                final Stack<Integer> stack = new Stack<Integer>();
                final SlotBoard slotBoard = (SlotBoard) this.board;
                final int size = slotBoard.size;
                int occupied = 0;
                for (int slot = 0; slot < size; ++slot) {
                    if (!slotBoard.slots[(short) slot].isEmpty()) {
                        ++occupied;
                        stack.push(new Integer(slot));
                    }
                }
                final int max = Math.min(occupied, Math.max(1, occupied * this.slotFlags[this.slotIndex] / 100));
                for (int k = 0; k < max; ++k) {
                    // occupied is decremented after serving as the modulus, so it matches the
                    // stack size once the chosen entry is removed.
                    final int index = Math.abs(random.nextInt() % occupied--);
                    slotBoard.splitSlot(stack.elementAt(index).shortValue());
                    stack.removeElementAt(index);
                }
                this.lastRotation = 0;
                this.advanceSlot();
                return 6;
            }
            // Gives randomly chosen type 1 cells in the filled rows a value from 2 to 6; the
            // number chosen is slotFlags[slotIndex] percent of them, at least one. This branch
            // does not return early, so the call ends with 8.
            if (this.lastRotation == 5) {
                final Random random = new Random();
                final Stack<int[]> stack = new Stack<int[]>();
                int candidates = 0;
                for (int row = 0; row < this.filledRows; ++row) {
                    for (int column = 0; column < this.board.width; ++column) {
                        final Cell cell;
                        if ((cell = this.board.getCell(column, row)) != null && cell.type == 1) {
                            ++candidates;
                            stack.push(new int[] { column, row });
                        }
                    }
                }
                if (candidates > 0) {
                    final int max = Math.max(1, candidates * this.slotFlags[this.slotIndex] / 100);
                    for (int k = 0; k < max; ++k) {
                        final int index = Math.abs(random.nextInt() % candidates--);
                        final int newValue = Math.abs(random.nextInt() % 5);
                        final int[] position = stack.elementAt(index);
                        stack.removeElementAt(index);
                        this.board.getCell(position[0], position[1]).value = newValue + 2;
                    }
                }
                this.lastRotation = 0;
                this.advanceSlot();
            } else if (this.lastRotation == 6) {
                if (this.phaseStarted) {
                    int row = this.board.findTopRow() * (100 - this.slotFlags[this.slotIndex]) / 100;
                    int removed = 0;
                    while (row < this.board.height) {
                        for (int column = 0; column < this.board.width; ++column) {
                            if (this.board.getCell(column, row) != null) {
                                if (this.board.getCell(column, row).type == 1 && this.board.getCell(column, row).value >= 6) {
                                    super.notifyListeners(13, this.board.getCell(column, row).value - 6);
                                }
                                this.board.removeCell(column, row);
                                ++removed;
                            }
                        }
                        ++row;
                    }
                    super.notifyListeners(19, removed);
                    super.notifyListeners(8, 0);
                    this.phaseStarted = false;
                    this.lastRotation = 0;
                    this.advanceSlot();
                    this.settlePieces();
                    return 6;
                }
                super.notifyListeners(8, 1);
                this.phaseStarted = true;
                return 5;
            }
        }
        if (clearedRows > 0) {
            return 6;
        }
        return 8;
    }

    /**
     * Each time dropTimer reaches 100 ms gravity runs. The timer resets and 5 is returned only
     * when dispatch succeeds with no pending rows; otherwise dispatch is retried on later calls.
     */
    public final int advanceDrop(final int n) {
        int result = 6;
        this.dropTimer += n;
        if (this.dropTimer >= 100L) {
            if (this.gravity.dispatch(this.board) && this.pendingMatches == 0) {
                if (this.board.findTopRow() < 16) {
                    super.notifyListeners(6, 0);
                }
                this.dropTimer = 0L;
                result = 5;
            }
            this.board.showPhase(3);
        }
        // For 500 ms after rows complete, event 10 carries a fixed-point value shrinking linearly
        // to zero. At 250 ms with 2 pending and 3 undrawn rows it is 0.5 * 2 = 1.0. After that the
        // state resets, event 10 sends 0 and 5 is returned.
        if (this.pendingMatches > 0) {
            this.elapsed += n;
            if (this.elapsed <= 500L) {
                super.notifyListeners(10,
                        Fixed.mul(Fixed.divide(Fixed.fromInt((int) (500L - this.elapsed)), Fixed.fromInt(500)),
                        Fixed.fromInt(Math.min(this.pendingMatches, this.getRowsLeft() - this.filledRows))));
            }
            else {
                if (this.board.findTopRow() < 16) {
                    super.notifyListeners(6, 0);
                }
                this.dropTimer = 0L;
                this.elapsed = 0L;
                this.pendingMatches = 0;
                super.notifyListeners(10, 0);
                result = 5;
            }
        }
        return result;
    }

    public final int checkGameState(final int n, final int n2) {
        final int result = super.checkGameState(n, n2);
        if (this.playfield.scoreBoard.isReached()) {
            // 80 per whole second of elapsedMs, e.g. 12345 ms gives 12 * 80 = 960. It is added to
            // the score on each call where the score board reports reached.
            this.bonus = Math.abs(this.scorer.elapsedMs) / 1000 * 80;
            this.playfield.stats.score += this.bonus;
        }
        return result;
    }

    public final int getRowsLeft() {
        // addRows raises filledRows and rowsDrawn together, so getRowsLeft() - filledRows equals
        // the undrawn layout rows, the cap used for event 10.
        return this.filledRows + (this.layout.rows - this.rowsDrawn);
    }

    /**
     * Rows for which checkRow(board, n, 2) is false stay filled and the rest become
     * pendingMatches. addRows then tops back up to three and does nothing when asked for zero or
     * fewer. For example, 3 filled with 1 complete leaves 2 filled, adds one row and adds 10000 to
     * the clock.
     */
    private void settlePieces() {
        int remaining = 0;
        for (int n = 0; n < this.filledRows; ++n) {
            if (!CellChecker.checkRow(this.board, n, 2)) {
                ++remaining;
            }
        }
        this.pendingMatches = this.filledRows - remaining;
        this.filledRows = remaining;
        this.addRows(3 - remaining);
        if (this.pendingMatches > 0) {
            this.scorer.addTime((long) (10000 * this.pendingMatches));
            super.notifyListeners(10, Fixed.fromInt(Math.min(this.pendingMatches, this.getRowsLeft() - this.filledRows)));
        }
    }

    /**
     * Clamps the request to the undrawn layout rows and returns how many were inserted. Existing
     * rows shift n indices higher. Layout rows are then written from index n - 1 down to 0, so the
     * first drawn row lands at n - 1. Only nonzero layout values create a type 1 cell of color 8
     * holding that value.
     */
    private int addRows(int n) {
        if (this.rowsDrawn + n > this.layout.rows) {
            n = this.layout.rows - this.rowsDrawn;
        }
        if (n <= 0) {
            return 0;
        }
        for (int i = this.board.height - n - 1; i >= n; --i) {
            for (int j = 0; j < this.board.width; ++j) {
                Cell2.moveTile(this.board, j, i - n, j, i);
            }
        }
        for (int k = n - 1; k >= 0; --k) {
            for (int l = 0; l < this.board.width; ++l) {
                final int tileValue;
                if ((tileValue = this.layout.grid[l][this.rowsDrawn]) != 0) {
                    final Cell cell;
                    (cell = new Cell()).type = 1;
                    cell.value = tileValue;
                    cell.color = 8;
                    this.board.setCell(cell, l, k);
                }
            }
            ++this.filledRows;
            ++this.rowsDrawn;
        }
        return n;
    }

    public final BoardLayout getLayout() {
        return this.layout;
    }
}
