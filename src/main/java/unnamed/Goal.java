package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

abstract class Goal
{
  abstract void setScreen(Counter screen);
  abstract int getCount();
  abstract int getIndex();
  abstract boolean isActive();
  abstract void update(Stats stats, boolean flag, short dt);
  abstract boolean handleInput(Counter screen);
  abstract boolean isOver();
  abstract void init(Counter screen);
  abstract void load(DataInputStream stream) throws IOException;
  abstract void save(DataOutputStream stream) throws IOException;
  
  protected Goal()
  {
  }
}
