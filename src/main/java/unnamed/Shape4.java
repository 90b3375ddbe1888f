package unnamed;

/** The J piece. */
final class Shape4 extends Piece {
   /** The Z piece's too: its cell 0 sits at the same place (top left). */
   static final int[][] KICKS = { { 2, 0, 1, 0, 1, 1, 2, -2, 1, -2 }, { 0, -2, 1, -2, 1, -1, 0, -4, 1, -4 }, { -2, 0, -1, 0, -1, -1, -2, 2, -1, 2 }, { 0, -2, 1, -2, 1, -3, 0, 0, 1, 0 },
                                    { 0, 2, -1, 2, -1, 3, 0, 0, -1, 0 }, { -2, 0, -1, 0, -1, 1, -2, -2, -1, -2 }, { 0, 2, -1, 2, -1, 1, 0, 4, -1, 4 }, { 2, 0, 1, 0, 1, -1, 2, 2, 1, 2 } };

   Shape4(Board board) {
      // Cell 0 sits at the top left in each rotation, which is why Z can reuse these kicks.
      super(board, new int[][] { { 0, 0, 0, -1, 1, -1, 2, -1 }, { 0, 0, -1, 0, -1, -1, -1, -2 }, { 0, 0, 0, 1, -1, 1, -2, 1 }, { 0, 0, 1, 0, 1, 1, 1, 2 } }, KICKS);
   }
}
