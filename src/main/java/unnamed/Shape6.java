/*
 * Builds the Z piece from its four rotations, reusing the kick table Shape4 defines.
 */
package unnamed;

/** The Z piece. */
final class Shape6 extends Piece {
   Shape6(Board board) {
      super(board, new int[][] { { 0, 0, 1, 0, 1, -1, 2, -1 }, { 0, 0, 0, -1, -1, -1, -1, -2 }, { 0, 0, -1, 0, -1, 1, -2, 1 }, { 0, 0, 0, 1, 1, 1, 1, 2 } }, Shape4.KICKS);
   }
}
