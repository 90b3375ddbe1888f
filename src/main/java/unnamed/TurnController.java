/*
 * Scores each finished move and keeps running statistics, combining the last move from a
 * MoveRecorder with a chain counter and a Goal that tracks level progress. Input is forwarded to
 * the recorder; playTurn then reads its lastMove, computes points, updates the Goal and Counters,
 * resets optional ScoreHook slots and starts recording the next move. Build it with create so
 * scoreBoard is set before any call reaches it.
 */
package unnamed;

public final class TurnController implements InputListener {
    public static TurnController create(final Goal scene) {
        final TurnController wrapper = new TurnController();
        wrapper.scoreBoard = scene;
        return wrapper;
    }
    public final void onPointer(final int key, final int mod) {
        // onKey routes here with mod 0, so keys and pointer input reach the recorder the same way.
        this.timer.onPointer(key, mod);
    }
    public final void onKey(final int key) {
        onPointer(key, 0);
    }
    public final int getProgress() {
        return this.scoreBoard.getCount();
    }
    public final int getGoal() {
        return this.scoreBoard.getGoal();
    }
    public final void setLevel(final int level) {
        // Stores the level in the shared Counter before handing that Counter to scoreBoard;
        // playTurn multiplies line points by the same value.
        this.counter.value = level;
        this.scoreBoard.setLevel(this.counter);
    }
    public final boolean playTurn() {
        boolean flag = false;
        final Stats move = this.timer.lastMove;
        final PhaseFlag chain = this.combo;
        final int level = this.counter.value;
        int points = 0;
        // Drop points: two per hard-dropped row, one per soft-dropped row and five per destroyed
        // item; for example 6 hard rows and 3 soft rows give 15.
        if (move.hardDropped) {
            points = points + (move.hardDropRows << 1);
        }
        if (move.softDropRows > 0) {
            points = points + move.softDropRows;
        }
        if (move.destroyed > 0) {
            points = points + (move.destroyed * 5);
        }
        final int kind = move.kind;
        if (kind == 1 || kind == 2 || kind == 3 || kind == 4) {
            // consecutive clearing moves build up a chain bonus
            chain.count = chain.count == 0 ? 1 : 2;
            if (chain.count == 2) {
                chain.mode++;
                points = points + (chain.mode * 50);
            }
        } else {
            chain.count = 0;
            chain.mode = 0;
        }
        if (move.perfectClear > 0) {
            switch (move.perfectClear) {
                case (byte)0:
                default:
                    break;

                case (byte)1:
                    points = points + 800;
                    break;

                case (byte)2:
                    points = points + 1200;
                    break;

                case (byte)3:
                    points = points + 1800;
                    break;

                case (byte)4:
                    points = points + 2000;
                    break;
            }
        }
        // Line points scale with level; for example kind 4 at level 3 adds 2400. A nonzero tSpin
        // changes the base and whether chain.advance or a phase reset follows.
        if (move.kind == 4) {
            chain.advance();
            points = points + (level * 800);
        }
        else if (move.kind == 3) {
            if (move.tSpin != 0) {
                chain.phase = 0;
                points = points + (level * 500);
            } else {
                chain.advance();
                points = points + (level * 1600);
            }
        }
        else if (move.kind == 2) {
            if (move.tSpin != 0) {
                chain.phase = 0;
                points = points + (level * 300);
            } else {
                chain.advance();
                points = points + (level * 1200);
            }
        }
        else if (move.kind == 1) {
            if (move.tSpin != 0) {
                if (move.tSpin == 1) {
                    chain.advance();
                    points = points + (level * 200);
                } else {
                    chain.phase = 0;
                    points = points + (level * 100);
                }
            } else {
                chain.advance();
                points = points + (level * 800);
            }
        }
        else if (move.tSpin == 1) {
            // Moves outside kinds 1 to 4 keep phase at 0 or set any nonzero phase to 1.
            chain.phase = chain.phase == 0 ? 0 : 1;
            points = points + (level * 100);
        }
        else if (move.tSpin == 0) {
            chain.phase = chain.phase == 0 ? 0 : 1;
            points = points + (level * 400);
        }

        // When the chain flag is active the banked score gets half again on top, computed by right
        // shift: 1000 points become 1500 and 1001 become 1501.
        int bonus = points;
        if (chain.isActive()) {
            bonus = bonus + (points >> 1);
        }
        this.scoreBoard.update(move, this.combo.isActive(), this.combo.mode);
        this.resetSlot(0);


        // playTurn returns true when the goal is reached; if advanceLevel returns false, the level
        // is reapplied and slot 2 is reset.
        if ( this.scoreBoard.isReached()) {
            flag = true;
            if (!this.scoreBoard.advanceLevel(this.counter)) {
                this.scoreBoard.setLevel(this.counter);
                this.resetSlot(2);
            }
        }

        final Counters tab5    = this.stats;
        final boolean  active  = this.combo.isActive();
        // The score total uses the boosted bonus, while the line total adds the raw move kind.
        tab5.score     = tab5.score     + bonus;
        tab5.lines     = tab5.lines     + move.kind;
        tab5.drops     = move.hardDropped ? tab5.drops + 1 : tab5.drops;
        tab5.backToBackTurns = active ? tab5.backToBackTurns + 1 : tab5.backToBackTurns;
        if (move.kind > 0 && active) {
            tab5.combos = tab5.combos + 1;
        }

        switch (move.kind) {
            case (byte)1:
                tab5.singles = tab5.singles + 1;
                break;

            case (byte)2:
                tab5.doubles = tab5.doubles + 1;
                break;

            case (byte)3:
                tab5.triples = tab5.triples + 1;
                break;

            case (byte)4:
                tab5.tetrises = tab5.tetrises + 1;
                break;
        }
        this.resetSlot(1);
        // A new move is started only after every statistic above has read lastMove.
        this.timer.startMove();
        return flag;
    }
    public Counter      counter;

    public MoveRecorder  timer;

    public Counters stats;
    public PhaseFlag    combo;

    public Goal scoreBoard;
    public TurnController() {
        this.counter = new   Counter();
        this.timer = new     MoveRecorder();
        this.stats = new     Counters();
        this.combo = new     PhaseFlag();
        // Three hook slots start empty; resetSlot skips null entries, so each hook is optional.
        this.slots = new ScoreHook[3];
        final int max = slots.length;
        final TurnController wrapper = this;
        int n = 0;
        while (true) {
            if (n >= max) {
                return;
            }
            wrapper.slots[n] = null;
            ++n;
        }
    }
    private void resetSlot(final int index) {
        final int field = index;
        final TurnController wrapper = this;
        if (wrapper.slots[field] != null) {
            wrapper.slots[field].reset(0);
        }
    }
    private ScoreHook[] slots;
}
