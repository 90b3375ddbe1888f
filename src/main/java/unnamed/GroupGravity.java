/*
 * Marks every non-empty group as falling, then keeps clearing the mark from any group with a block
 * for which canFall is false, until a whole pass changes nothing, because one stuck group can hold
 * up another resting on it. Marked groups then move down one row.
 */
package unnamed;

/** Sticky gravity on a SlotBoard: each group of blocks falls a row while nothing holds it; puzzle tiles stay. */
final class GroupGravity extends Gravity {
   GroupGravity(int width, int height) {
   }

   final boolean handle(Board board) {
      SlotBoard groups = (SlotBoard) board;
      boolean[] active = GroupState.active;
      for (int i = 0; i < groups.size; ++i) {
         active[i] = !groups.slots[i].isEmpty();
      }
      boolean changed = true;
      while (changed) {
         changed = false;
         for (int y = 0; y < board.height; ++y) {
            for (int x = 0; x < board.width; ++x) {
               Cell cell = board.getCell(x, y);
               if (cell != null && cell.slot != -1 && active[cell.slot] && !groups.canFall(x, y)) {
                  active[cell.slot] = false;
                  changed = true;
               }
            }
         }
      }
      boolean settled = true;
      // Row 0 is skipped since it has no row below; going bottom-up moves a lower block before the
      // block above lands on its cell.
      for (int y = 1; y < board.height; ++y) {
         for (int x = 0; x < board.width; ++x) {
            Cell cell = board.getCell(x, y);
            if (cell != null && cell.slot != -1 && active[cell.slot]) {
               Cell2.moveTile(board, x, y, x, y - 1);
               settled = false;
            }
         }
      }
      return settled;
   }
}
