package unnamed;

/** Timing: gravity per level, lock delay, spawn places. */
final class Delays {
   /** ms per row for levels 1 to 15. */
   private static final int[] GRAVITY = { 1000, 793, 618, 473, 355, 262, 190, 135, 94, 64, 43, 28, 18, 11, 7 };
   /** Cell 0 of each piece at spawn: O I T L J S Z. */
   private static final int[][] SPAWN = { { 4, 21 }, { 3, 20 }, { 4, 21 }, { 5, 21 }, { 3, 21 }, { 4, 21 }, { 3, 21 } };

   static int dropInterval(int level) {
      return GRAVITY[Math.max(1, Math.min(level, 15)) - 1];
   }

   static int lockDelay(int level) {
      return 500;
   }

   static int[] kickOffset(int piece) {
      return SPAWN[piece];
   }

   /** A wait of the given number of 10 ms steps. */
   static int delay(int steps) {
      return steps * 10;
   }
}
