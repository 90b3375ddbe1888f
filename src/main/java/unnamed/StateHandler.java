package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Takes commands (press), frame ticks (release) and save/load for a game. */
public abstract class StateHandler {
   public StateHandler(byte kind) {
   }

   public abstract void press(int command, int value);

   /**
    * Gets each frame's time and delta.
    */
   public abstract void tick(int time, int delta);

   public abstract void readState(DataInputStream in) throws IOException;

   public abstract void writeState(DataOutputStream out) throws IOException;

   /**
    * Whether the game has ended.
    */
   public abstract boolean isDone();

   public abstract void restart();
}
