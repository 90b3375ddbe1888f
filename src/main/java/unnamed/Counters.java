package unnamed;

/** Game statistics: drops are hard drops, combos back-to-back clears, stats the gems taken per colour. */
public final class Counters {
   public int score;
   public int lines;
   public int level;
   public int pieces;
   public int singles;
   public int doubles;
   public int triples;
   public int tetrises;
   public int drops;
   public int combos;
   public int backToBackTurns;
   /**
    * One count per gem colour, indexed by the value of event 13 in MoveRecorder.
    */
   public int[] gems = new int[5];
}
