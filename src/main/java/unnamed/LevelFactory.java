package unnamed;

public final class LevelFactory extends Source {

    public LevelFactory() {
    }

    public final StreamableState create(final GameConfig descriptor) {
        return build(new StandardLogic(), 1, descriptor, new ScoreScene());
    }

    /** Puts a game of the given mode together around its logic and goal. */
    static GameLogic build(final GameLogic logic, final int level, final GameConfig descriptor, final Scene scene) {
        RowRule handler = null;
        logic.setLevel(level);
        final Board board = BaseScreen.createBoard(descriptor.getBoardId());
        logic.board = board;
        logic.cursor = new PieceBoard(board);
        handler = ChunkEntry.createHandler(descriptor.variant, board.width, board.height);
        logic.rowClearer.setScreen(handler);
        final ShuffleBag source = new ShuffleBag(logic.seed);
        final TileQueue queue = new TileQueue(source);
        queue.setSize(1);
        logic.pieceQueue = queue;
        logic.dropState = new Selection();
        final TurnController wrapper = TurnController.create(scene);
        logic.addListener(wrapper);
        logic.playfield = wrapper;
        return logic;
    }
}
