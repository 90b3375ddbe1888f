/*
 * Turns numbered events into fields of lastMove and gem counts by colour; startMove begins a fresh
 * move and reset also zeroes the gem counts.
 */
package unnamed;

/** Gathers the events of one turn into the move that TurnController scores. */
public final class MoveRecorder implements InputListener {
   public Stats lastMove = new Stats();
   public Stats stats = new Stats();
   public Counters counter = new Counters();

   /**
    * Event 11 adds value to kind, 13 counts one gem of colour value and one destroyed block, 17
    * records a hard drop and its rows; unknown events are ignored.
    */
   public final void onPointer(int event, int value) {
      switch (event) {
      case 11:
         lastMove.kind += value;
         break;
      case 13:
         ++counter.gems[value];
         ++lastMove.destroyed;
         break;
      case 17:
         lastMove.hardDropped = true;
         lastMove.hardDropRows = value;
         break;
      case 18:
         lastMove.softDropRows += value;
         break;
      case 19:
         lastMove.destroyed += value;
         break;
      case 20:
         lastMove.tSpin = value;
         break;
      case 29:
         lastMove.perfectClear = value;
         break;
      default:
         break;
      }
   }

   /**
    * The key becomes an event with value 0, so 11, 18 and 19 add nothing and 13 counts colour 0.
    */
   public final void onKey(int key) {
      onPointer(key, 0);
   }

   public final void startMove() {
      lastMove = new Stats();
   }

   public final void reset() {
      startMove();
      counter.gems = new int[5];
   }
}
