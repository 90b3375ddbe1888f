/*
 * Builds the S piece from its four rotations, reusing Shape2's kick table.
 */
package unnamed;

/** The S piece. */
final class Shape5 extends Piece {
   Shape5(Board board) {
      super(board, new int[][] { { 0, 0, 1, 0, -1, -1, 0, -1 }, { 0, 0, 0, -1, -1, 1, -1, 0 }, { 0, 0, -1, 0, 1, 1, 0, 1 }, { 0, 0, 0, 1, 1, -1, 1, 0 } }, Shape2.KICKS);
   }
}
