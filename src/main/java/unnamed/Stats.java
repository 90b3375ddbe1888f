package unnamed;

/** The move being scored (flag .. bonus) or a saved result (rank .. finished). */
public final class Stats {
   /** Hard dropped, over bonusMul rows; extra soft-dropped rows; multiplier gems and blocks destroyed. */
   public boolean flag;
   public int bonusMul;
   public int extra;
   public int multiplier;
   /** Lines cleared, T-spin (0 full, 1 mini, 2 none), perfect clear lines. */
   public byte kind;
   public int variant = 2;
   public int bonus;
   public byte rank;
   public byte level;
   public long time;
   public long score;
   public boolean finished;
}
