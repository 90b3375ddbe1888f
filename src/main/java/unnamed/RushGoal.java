/*
 * Rush goal driven only by the PuzzleState: progress is rows cleared out of the layout's rows, and
 * play ends once rowsLeft is 0 or below; level, per-move updates and save/load do nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Rush: done once every puzzle row of the layout is cleared. */
final class RushGoal extends Goal {
   private PuzzleState game;

   RushGoal(PuzzleState game) {
      this.game = game;
   }

   final void setLevel(Counter level) {
   }

   final void init(Counter level) {
   }

   final int getCount() {
      // A 12-row layout with 5 rows left counts 7.
      return game.getLayout().rows - game.getRowsLeft();
   }

   final int getGoal() {
      return game.getLayout().rows;
   }

   final boolean isReached() {
      return game.getRowsLeft() <= 0;
   }

   final void update(Stats move, boolean backToBack, short combo) {
   }

   final boolean advanceLevel(Counter level) {
      return true;
   }

   final boolean isOver() {
      return isReached();
   }

   final void load(DataInputStream in) throws IOException {
   }

   final void save(DataOutputStream out) throws IOException {
   }
}
