package unnamed;

/** Gravity after a clear: one step per call, true once the board has settled. */
abstract class Gravity {
   /**
    * Callers repeat this until it returns true; each call does one step.
    */
   abstract boolean handle(Board board);
}
