/*
 * Passes commands, ticks and state streams straight to one StateHandler, and keeps the hold flag
 * and hold time of the left and right keys, where a time of -1 means not held. start clears both
 * holds, and reset clears them before the target restarts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Drives a game: held sideways keys for auto-repeat, commands, ticks, save and load. */
public class AutoShift {
   public StateHandler target;
   public boolean leftHeld;
   public boolean rightHeld;
   public int leftTime = -1;
   public int rightTime = -1;

   public AutoShift(StateHandler target) {
      this.target = target;
   }

   public final void start() {
      releaseKey(4);
      releaseKey(8);
   }

   public final void seed(int command, int seed) {
      target.press(command, seed);
   }

   /** A key released: 4 left, 8 right, 2 soft drop. */
   public final void releaseKey(int key) {
      if (key == 4) {
         leftHeld = false;
         leftTime = -1;
      } else if (key == 8) {
         rightHeld = false;
         rightTime = -1;
      } else if (key == 2) {
         // Releasing soft drop is sent to the target as command 24 with value 0; any key other
         // than 4, 8 or 2 is ignored.
         target.press(24, 0);
      }
   }

   public final void reset() {
      start();
      target.restart();
   }

   public final void update(int now, int delta) {
      target.tick(now, delta);
   }

   public final void load(DataInputStream in) throws IOException {
      target.readState(in);
   }

   public final void save(DataOutputStream out) throws IOException {
      target.writeState(out);
   }
}
