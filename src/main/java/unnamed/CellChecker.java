package unnamed;

/** Row tests: mode 1 full, 2 no puzzle tile left, 4 always. */
public final class CellChecker {
   public static boolean checkRow(Board board, int row, int mode) {
      for (int x = 0; x < board.width; ++x) {
         Cell cell = board.getCell(x, row);
         // A null cell counts as empty. Any mode other than 1 and 2 passes every row.
         if (mode == 1 && cell == null || mode == 2 && cell != null && cell.type == 1) {
            return false;
         }
      }
      return true;
   }
}
