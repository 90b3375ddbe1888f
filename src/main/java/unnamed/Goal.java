/*
 * Abstract level goal handed to a game mode: it counts progress from each move's Stats, tells when
 * the goal is reached or the game is over, and streams its state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class Goal
{
  abstract void setLevel(Counter screen);
  abstract int getCount();
  abstract int getGoal();
  abstract boolean isReached();
  abstract void update(Stats stats, boolean flag, short dt);
  abstract boolean advanceLevel(Counter screen);
  abstract boolean isOver();
  abstract void init(Counter screen);
  abstract void load(DataInputStream stream) throws IOException;
  abstract void save(DataOutputStream stream) throws IOException;
  
  protected Goal()
  {
  }
}
