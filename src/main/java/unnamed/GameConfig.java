package unnamed;

/** What game to build: kind 0 sprint, 1 marathon, 2 endless, 3 rush; variant 1 puzzle board; source the rush level. */
public final class GameConfig {
   public int kind;
   public int variant;
   public byte[] source;

   public final int getBoardId() {
      return variant;
   }
}
