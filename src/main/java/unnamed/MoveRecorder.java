package unnamed;

/** Gathers the events of one turn into the move that TurnController scores. */
public final class MoveRecorder implements InputListener {
   public Stats lastMove = new Stats();
   public Stats stats = new Stats();
   public Counters counter = new Counters();

   public final void onPointer(int event, int value) {
      switch (event) {
      case 11:
         lastMove.kind += value;
         break;
      case 13:
         ++counter.stats[value];
         ++lastMove.multiplier;
         break;
      case 17:
         lastMove.flag = true;
         lastMove.bonusMul = value;
         break;
      case 18:
         lastMove.extra += value;
         break;
      case 19:
         lastMove.multiplier += value;
         break;
      case 20:
         lastMove.variant = value;
         break;
      case 29:
         lastMove.bonus = value;
         break;
      default:
         break;
      }
   }

   public final void onKey(int key) {
      onPointer(key, 0);
   }

   public final void tick() {
      lastMove = new Stats();
   }

   public final void reset() {
      tick();
      counter.stats = new int[5];
   }
}
