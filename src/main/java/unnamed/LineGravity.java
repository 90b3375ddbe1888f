package unnamed;

/** Plain gravity: the rows above the lowest emptied row move down one. */
final class LineGravity extends Gravity {
   final boolean handle(Board board) {
      int top = board.findTopRow();
      // Only rows below findTopRow are searched for an empty row.
      for (int y = 0; y < top; ++y) {
         int x = 0;
         while (x < board.width && board.getCell(x, y) == null) {
            ++x;
         }
         // The lowest empty row is filled by moving every row above it, up to the top row, down
         // one. Only one row is moved per call, so false asks for another call.
         if (x == board.width) {
            for (int row = y; row < top; ++row) {
               for (x = 0; x < board.width; ++x) {
                  Cell2.moveTile(board, x, row + 1, x, row);
               }
            }
            return false;
         }
      }
      // True once no empty row is left below the top row.
      return true;
   }
}
