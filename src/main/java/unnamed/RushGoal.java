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

   final void setScreen(Counter level) {
   }

   final void init(Counter level) {
   }

   final int getCount() {
      return game.getLayout().rows - game.getDropInterval();
   }

   final int getIndex() {
      return game.getLayout().rows;
   }

   final boolean isActive() {
      return game.getDropInterval() <= 0;
   }

   final void update(Stats move, boolean backToBack, short combo) {
   }

   final boolean handleInput(Counter level) {
      return true;
   }

   final boolean isOver() {
      return isActive();
   }

   final void load(DataInputStream in) throws IOException {
   }

   final void save(DataOutputStream out) throws IOException {
   }
}
