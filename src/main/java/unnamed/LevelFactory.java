package unnamed;

public final class LevelFactory extends Source {

    public LevelFactory() {
    }

    public final StreamableState resolve(final LevelDescriptor descriptor) {
        Screen handler = null;
        final GameLogic logic = new StandardLogic();
        logic.setLevel(1);
        final Board board = BaseScreen.createBoard(descriptor.getBoardId());
        logic.board = board;
        logic.cursor = new PieceBoard(board);
        handler = ChunkEntry.createHandler(descriptor.kind, board.width, board.height);
        logic.rowClearer.add(handler);
        final ShuffleBag source = new ShuffleBag(logic.seed);
        final TileQueue queue = new TileQueue(source);
        queue.setSize(1);
        logic.pieceQueue = queue;
        logic.dropState = new Selection();
        final TurnController wrapper = TurnController.create(new ScoreScene());
        logic.addListener(wrapper);
        logic.playfield = wrapper;
        return logic;
    }
}
