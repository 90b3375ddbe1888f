/*
 * Builds marathon games that start at level 1 with a MarathonGoal.
 */
package unnamed;

public final class MarathonSource extends Source {

    public MarathonSource() {
    }

    public final StreamableState create(final GameConfig descriptor) {
        return build(new MarathonLogic(), 1, descriptor, new MarathonGoal());
    }

    /** Puts a game of the given mode together around its logic and goal. */
    static GameLogic build(final GameLogic logic, final int level, final GameConfig descriptor, final Goal goal) {
        Gravity gravity = null;
        logic.setLevel(level);
        // The board is chosen by the config's variant, through getBoardId.
        final Board board = Piece.createBoard(descriptor.getBoardId());
        logic.board = board;
        logic.cursor = new PieceSet(board);
        gravity = ChunkEntry.createGravity(descriptor.variant, board.width, board.height);
        logic.gravity.setGravity(gravity);
        // The ShuffleBag is seeded from logic.seed, read after setLevel; the queue is given size
        // 1.
        final ShuffleBag source = new ShuffleBag(logic.seed);
        final PieceQueue queue = new PieceQueue(source);
        queue.setSize(1);
        logic.pieceQueue = queue;
        logic.dropState = new HoldSlot();
        // The goal's TurnController is both a listener of the logic and its playfield, so it
        // receives the logic's events.
        final TurnController wrapper = TurnController.create(goal);
        logic.addListener(wrapper);
        logic.playfield = wrapper;
        return logic;
    }
}
