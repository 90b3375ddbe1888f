package unnamed;

/** Gravity after a clear: one step per call, true once the board has settled. */
abstract class RowRule {
   abstract boolean handle(Board board);
}
