/*
 * Sums move.kind over each update toward a goal of 40; isOver turns true at 40 or more, isReached
 * stays false, and advanceLevel always allows advancing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Sprint: the game is over once 40 lines are cleared. */
final class SprintGoal extends Goal {
   private int count;

   final void setLevel(Counter level) {
   }

   final void init(Counter level) {
      count = 0;
   }

   final int getCount() {
      return count;
   }

   final int getGoal() {
      return 40;
   }

   final boolean isReached() {
      return false;
   }

   final void update(Stats move, boolean backToBack, short combo) {
      count += move.kind;
   }

   final boolean advanceLevel(Counter level) {
      return true;
   }

   final boolean isOver() {
      return count >= 40;
   }

   /**
    * Reads the single int that save writes, so both must keep the same format.
    */
   final void load(DataInputStream in) throws IOException {
      count = in.readInt();
   }

   final void save(DataOutputStream out) throws IOException {
      out.writeInt(count);
   }
}
