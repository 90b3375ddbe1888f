/*
 * Provides the full-screen canvas that turns platform input callbacks into queued events for the
 * game loop in GameMidlet and draws the game view on repaint. Events carry a kind (9 press, 10
 * drag, 11 release, 1 and 2 key press and release, 12 resize) plus two 16-bit values, and paint
 * runs under Engine.lock so it does not overlap event handling or ticks.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Canvas {
    public GameScreen() {
            super.setFullScreenMode( true );
            this.engine = (Engine)Engine.instance;
    }

    public final void sizeChanged(final int x, final int y) {
            Engine.queueEvent((short)12, (short)x, (short)y, Engine.app);
    }

    public final void pointerDragged(final int x, final int y) {
            Engine.queueEvent((short)10, (short)x, (short)y, Engine.app);
    }

    public final void pointerPressed(final int x, final int y) {
            Engine.queueEvent((short)9, (short)x, (short)y, Engine.app);
    }

    public final void pointerReleased(final int x, final int y) {
            Engine.queueEvent((short)11, (short)x, (short)y, Engine.app);
    }

    public final void keyPressed(final int value) {
            // The int key code is split into high and low 16-bit halves because an event has room
            // for only two shorts; the game loop rejoins them.
            final short kind = 1;
            final short x    = (short)(value >> 16);
            final short y    = (short)value;
            Engine.queueEvent(kind, x, y, Engine.app);
    }

    public final void keyReleased(final int value) {
            final short kind = 2;
            final short x    = (short)(value >> 16);
            final short y    = (short)value;
            Engine.queueEvent(kind, x, y, Engine.app);
    }


    public final void paint(final Graphics graphics) {
            Engine.lock();
            this.engine.graphics = graphics;
            final Engine en = Engine.instance;
            // While flags is positive, each paint fills the rectangle given by state[0..3] as x,
            // y, width and height in black, then restores the previous color, using up one count
            // per paint.
            if (en.flags > 0) {
                en.flags--;
                short[] rgbs = new short[3];
								rgbs[0] = 0 ;
								rgbs[1] = 0 ;
								rgbs[2] = 0 ;
								
                final short param1 = en.state[0];
                final short param2 = en.state[1];
                final short param3 = en.state[2];
                final short param4 = en.state[3];
                final int   k = en.graphics.getColor();
                en.graphics.setColor(rgbs[0], rgbs[1], rgbs[2]);
                en.graphics.fillRect(param1, param2, param3, param4);
                en.graphics.setColor(k & 0xffffff);
            }
            ((Sequencer)Engine.globals.state).view.draw(en);
            ((ChannelState)Engine.globals.state).needsUpdate = false;
            Engine.unlock();
            Engine.enabled = false;
            // After a resume the loop sets repainted, and this schedules one extra repaint on the
            // next loop pass before clearing the flag.
            if ( Engine.app.repainted ) {
                    Engine.enabled = true;
                    ( (ChannelState)Engine.globals.state ).needsUpdate = true;
                    Engine.app.repainted = false;
            }
    }
    public int counter;
    public Engine engine;

}
