/*
 * Runs a MenuView for the more-games menu on top of the game. show calls SaveIterator.open(2)
 * unless it is open, pauses the music, loads two fonts and the /moregames resource, and shows menu
 * "mnu" if the view is ready. Keys reach the view on release and pointer presses go straight to
 * it. Each update lets a busy view finish; once inputLevel is 1 it clears the back stack, opens
 * the start screen, resumes music and closes SaveIterator.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class MoreGamesScreen extends Screen2 {
    public MoreGamesScreen( final Game game ) {
        super( game );
    }

    public final void show() {

        if ( !SaveIterator.isOpen( 2 ) ) {
            SaveIterator.open( 2 );
        }
        System.out.println( "init" );
        this.view = new MoreGamesMenu ( this, Display2.width, Display2.height );
        System.out.println( "pause music" );
        ((Game)super.game).engine.musicPlayer.pause();
        // The key read from block 1 is used to load both fonts.
        final byte[] key = ImageLoader.readBlock(1);
        final Object block = SaveIterator.loadFont(ImageLoader.readName(2), key);
        final Object imageData  = SaveIterator.loadFont(ImageLoader.readFallback(), key);

        System.out.println( "MG FONTS" );
				// Slot 2 gets the fallback font; the other four share the named one.
				Object[] fonts = new Object[5];
        fonts[0] = block;	
        fonts[1] = block;
        fonts[2] = imageData;
        fonts[3] = block;
        fonts[4] = block;		

        System.out.println( "set fonts" );
        this.view.setFonts(fonts);

        System.out.println( "LOAD BLOCK" );

        this.view.load(loadResource("/moregames"));

        System.out.println( "reset" );
        try {
            // An exception while showing the menu is printed, not passed on, and the screen stays
            // up.
            if (this.view.isReady()) this.view.show("mnu");
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        System.out.println( "end init" );
    }

    /**
     * Reads at most 10000 bytes, so a longer resource is cut at that size; returns null when the
     * resource is missing, the first read hits the end, or a read fails before the copy.
     */
    private byte[] loadResource(String resName) {
        InputStream is = null;
        byte[] totalData = null;
        byte[] tmpData = new byte[10000];

        try {
            is = getClass().getResourceAsStream(resName);
            if (is != null) {
                int read = is.read(tmpData), more;
                while (read != -1 && read < tmpData.length && (more = is.read(tmpData, read, tmpData.length - read)) != -1)
                    read += more;
                if (read != -1) {
                    byte[] result = new byte[read];

                    System.arraycopy(tmpData, 0, result, 0, read);
                    totalData = result;
                }
                is.close();
            }
        } catch (IOException javaEx) {
            javaEx.printStackTrace();
        }
        return totalData;
    }

    public final boolean handleKey( final KeyEvent keyEvent ) {
        // When inputLevel is not 1, or for key code 0x80000, the key is left unhandled.
        if ( ( super.inputLevel != 1 ) || (keyEvent.keyCode == 0x80000) ) {
            return false;
        }

        if ( keyEvent.action == 1 ) {
            this.view.handleKey(keyEvent.keyCode);
        }

        return super.handleKey( keyEvent );
    }

    public final boolean handlePointer( final PointerEvent pointerEvent ) {
        // Only presses reach the view; drags and releases are consumed with no effect.
        switch ( pointerEvent.kind ) {
            case 0:
                this.view.press(pointerEvent.x, pointerEvent.y );
                break;
        }
        return true;
    }

    public final void update( final int delta ) {
        super.update( delta );
        // While the view is busy it is told to finish and the update ends there.
        if (this.view.isBusy()) {
            this.view.finish();
            return;
        }
        if ( super.inputLevel == 1 ) {
            // With the stack and current screen cleared first, open pushes nothing and calls no
            // onLeave, so this screen is dropped outright.
            super.game.screens.removeAllElements();
            super.game.screen = null;
            super.game.open(super.game.engine.getStartScreen());
            ((Game)super.game).engine.musicPlayer.resume();
            this.view = null;
            if ( SaveIterator.isOpen( 2 ) ) {
                SaveIterator.close();
            }
            return;
        }
    }

    public final void paint( final Graphics2 graphics, final int x, final int y, final int layers ) {
        super.paint( graphics, x, y, layers );
        // The view is drawn only while busy.
        if (this.view.isBusy())
            this.view.draw(graphics);
    }

    private MenuView view;
}
