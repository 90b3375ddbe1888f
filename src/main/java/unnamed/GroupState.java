package unnamed;

/** Groups (SlotBoard slots) falling in the current gravity step. */
final class GroupState {
   /**
    * Indexed by slot, so at most 400 groups are allowed.
    */
   static boolean[] active = new boolean[400];
}
