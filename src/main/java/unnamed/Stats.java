package unnamed;

/** The move being scored (hardDropped .. perfectClear) or a saved result (rank .. finished). */
public final class Stats {
   /** Hard dropped, over hardDropRows rows; soft-dropped rows; gems and blocks destroyed. */
   public boolean hardDropped;
   public int hardDropRows;
   public int softDropRows;
   public int destroyed;
   /** Lines cleared, T-spin (0 full, 1 mini, 2 none), perfect clear lines. */
   public byte kind;
   /**
    * tSpin starts at 2, meaning no T-spin, until a move sets it.
    */
   public int tSpin = 2;
   public int perfectClear;
   /**
    * The fields from rank on describe a saved result, not the current move.
    */
   public byte rank;
   public byte level;
   public long time;
   public long score;
   public boolean finished;
}
