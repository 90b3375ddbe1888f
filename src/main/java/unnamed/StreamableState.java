/*
 * Base for states that advance over time, report completion, handle input, and stream themselves
 * out and back in.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class StreamableState 
    implements InputListener
{
    public abstract boolean isFinished();
    public abstract void onPointer( int x, int y );
    public abstract void advance( int time, int total );
    public abstract void load( DataInputStream stream ) throws IOException;
    public abstract void save( DataOutputStream stream ) throws IOException;

    public void onKey( int key )
    {
        // A key is passed on as the pointer x, with y set to 0.
        onPointer( key, 0 );
    }
}
