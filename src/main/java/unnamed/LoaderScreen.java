package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class LoaderScreen extends Screen2 {
    public LoaderScreen( final Game game ) {
        super( game );
    }

    public final void initialize() {

        if ( !SaveIterator.isOpen( 2 ) ) {
            SaveIterator.open( 2 );
        }
        System.out.println( "init" );
        this.view = new MoreGamesMenu ( this, Display2.layoutWidth, Display2.layoutHeight );
        System.out.println( "pause music" );
        ((Game)super.game).engine.musicPlayer.pause();
        final byte[] key = ImageLoader.readBlock(1);
        final Object block = SaveIterator.load(ImageLoader.readName(2), key);
        final Object imageData  = SaveIterator.load(ImageLoader.readFallback(), key);

        System.out.println( "MG FONTS" );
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
            if (this.view.isReady()) this.view.show("mnu");
        } catch (Exception ee) {
            ee.printStackTrace();
        }

        System.out.println( "end init" );
    }

    private byte[] loadResource(String resName) {
        InputStream is = null;
        byte[] totalData = null;
        byte[] tmpData = new byte[10000];

        try {
            is = getClass().getResourceAsStream(resName);
            if (is != null) {
                int read = is.read(tmpData);
                if (read != -1) {
                    byte[] result = new byte[read];

                    System.arraycopy(tmpData, 0, result, 0, read);
                    totalData = result;
                }
            }
        } catch (IOException javaEx) {
            javaEx.printStackTrace();
        }
        return totalData;
    }

    public final boolean handleKeyEvent( final KeyEvent keyEvent ) {
        if ( ( super.H != 1 ) || (keyEvent.keyCode == 0x80000) ) {
            return false;
        }

        if ( keyEvent.action == 1 ) {
            this.view.handleKey(keyEvent.keyCode);
        }

        return super.handleKeyEvent( keyEvent );
    }

    public final boolean handleCommand( final PointerEvent pointerEvent ) {
        switch ( pointerEvent.kind ) {
            case 0:
                this.view.press(pointerEvent.x, pointerEvent.y );
                break;
        }
        return true;
    }

    public final void updateScreen( final int arg0 ) {
        super.updateScreen( arg0 );
        if (this.view.isBusy()) {
            this.view.finish();
            return;
        }
        if ( super.H == 1 ) {
            super.game.screens.removeAllElements();
            super.game.current = null;
            super.game.setScreen(((Game) super.game).engine.loadMenu());
            ((Game)super.game).engine.musicPlayer.resume();
            this.view = null;
            if ( SaveIterator.isOpen( 2 ) ) {
                SaveIterator.close();
            }
            return;
        }
    }

    public final void handlePointer( final Graphics2 graphics, final int arg1, final int arg2, final int arg3 ) {
        super.handlePointer( graphics, arg1, arg2, arg3 );
        if (this.view.isBusy())
            this.view.draw(graphics);
    }

    private MenuView view;
}
