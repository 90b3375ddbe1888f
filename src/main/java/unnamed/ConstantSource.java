package unnamed;

/** Sprint: 40 lines against the clock. */
public final class ConstantSource extends Source {
   public final StreamableState create(GameConfig config) {
      InputBridge logic = new InputBridge();
      logic.target = new ScoreKeeper(0);
      return LevelFactory.build(logic, 0, config, new SprintScene());
   }
}
