package unnamed;

/** The T piece. */
final class Shape2 extends Piece {
   /** The S piece's too: its cell 0 sits at the same place (top middle). */
   static final int[][] KICKS = { { 1, -1, 0, -1, 0, 0, 1, -3, 0, -3 }, { -1, -1, 0, -1, 0, 0, -1, -3, 0, -3 }, { -1, 1, 0, 1, 0, 0, -1, 3, 0, 3 }, { -1, -1, 0, -1, 0, -2, -1, 1, 0, 1 },
                                    { 1, 1, 0, 1, 0, 2, 1, -1, 0, -1 }, { -1, 1, 0, 1, 0, 2, -1, -1, 0, -1 }, { 1, 1, 0, 1, 0, 0, 1, 3, 0, 3 }, { 1, -1, 0, -1, 0, -2, 1, 1, 0, 1 } };

   Shape2(Board board) {
      // Four rotations, each four cells as x,y pairs, with cell 0 at 0,0. The kicks are eight rows
      // of five x,y offsets.
      super(board, new int[][] { { 0, 0, -1, -1, 0, -1, 1, -1 }, { 0, 0, -1, 1, -1, 0, -1, -1 }, { 0, 0, 1, 1, 0, 1, -1, 1 }, { 0, 0, 1, -1, 1, 0, 1, 1 } }, KICKS);
   }
}
