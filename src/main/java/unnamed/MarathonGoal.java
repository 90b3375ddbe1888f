package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Marathon goal: 5 x level awarded lines a level; T-spins award more, back-to-back half again. */
final class MarathonGoal extends Goal {
   /** Awarded lines for 0-4 lines cleared without, with a mini and with a full T-spin. */
   private static final int[][] AWARDS = { { 0, 1, 3, 5, 8 }, { 1, 2, 4, 6, 8 }, { 4, 8, 12, 16, 16 } };
   private int goal;
   private int count;

   final void setLevel(Counter level) {
      // Level 3 needs 15 awarded lines.
      goal = 5 * level.value;
   }

   final void init(Counter level) {
      count = 0;
      setLevel(level);
   }

   final int getCount() {
      return count;
   }

   final int getGoal() {
      return goal;
   }

   final boolean isReached() {
      return count >= goal;
   }

   final void update(Stats move, boolean backToBack, short combo) {
      // tSpin is 0 full, 1 mini or 2 none, so 2 - tSpin picks the row; kind (0-4) picks the
      // column. A full T-spin double gives AWARDS[2][2] = 8.
      int award = AWARDS[2 - move.tSpin][move.kind];
      // Back-to-back adds half of the award, rounded down: 8 becomes 12 and 5 becomes 7.
      count += backToBack ? award + award / 2 : award;
   }

   final boolean advanceLevel(Counter level) {
      // The surplus carries over: a count of 17 against a goal of 15 leaves 2.
      count -= goal;
      ++level.value;
      return false;
   }

   final boolean isOver() {
      // A marathon never ends through its goal.
      return false;
   }

   final void load(DataInputStream in) throws IOException {
      goal = in.readInt();
      count = in.readInt();
   }

   final void save(DataOutputStream out) throws IOException {
      out.writeInt(goal);
      out.writeInt(count);
   }
}
