/*
 * Makes a timed game whose clock starts at 0, built like marathon but ending with SprintGoal.
 */
package unnamed;

/** Sprint: 40 lines against the clock. */
public final class SprintSource extends Source {
   public final StreamableState create(GameConfig config) {
      TimedLogic logic = new TimedLogic();
      logic.target = new GameClock(0);
      return MarathonSource.build(logic, 0, config, new SprintGoal());
   }
}
