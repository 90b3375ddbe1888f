package unnamed;

/** Rush: clear the level's puzzle rows on a SlotBoard before the countdown runs out. */
public final class RushSource extends Source {
   /** ms allowed at the start; each cleared puzzle row gives 10 s more. */
   private static final int TIME = 120000;

   public final StreamableState create(GameConfig config) {
      PuzzleState logic = new PuzzleState();
      logic.layout = new BoardLayout(config.source);
      // The clock starts at -TIME, -120000 ms, and logic is its alarm.
      logic.scorer = new GameClock(-TIME);
      logic.scorer.alarm = logic;
      return MarathonSource.build(logic, 3, config, new RushGoal(logic));
   }
}
