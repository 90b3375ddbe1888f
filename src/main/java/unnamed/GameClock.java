package unnamed;

/** Game clock in ms: counts up from 0 (sprint) or from minus the time allowed (rush). */
public final class GameClock {
   public int elapsedMs;
   /** Told of time-up (command 4) when a countdown reaches 0. */
   public StreamableState alarm;
   private int start;

   public GameClock(int start) {
      this.start = start;
      elapsedMs = start;
   }

   public final void reset() {
      elapsedMs = start;
   }

   public final void flush() {
      reset();
   }

   public final void tick(int ms) {
      advance(ms);
   }

   public final void advance(int ms) {
      // Read before the add, so the alarm fires only on the tick that crosses 0. From -100, adding
      // 250 clamps the clock to 0 and fires once.
      boolean running = elapsedMs < 0;
      elapsedMs += ms;
      // Count-up clocks (start >= 0) are never clamped.
      if (start < 0 && elapsedMs >= 0) {
         elapsedMs = 0;
         if (running) {
            alarm.onPointer(4, 0);
         }
      }
   }

   public final void addTime(long ms) {
      // Subtracting lengthens a countdown and shortens a count-up.
      elapsedMs -= ms;
   }
}
