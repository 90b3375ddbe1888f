/*
 * Runs the intro sequence, then asks whether to enable sound before leaving for the main menu.
 * While inputLevel is 1, update adds up elapsed time in states 0 and 1; past 4000 it hides the
 * legal text, reveals the logos, the sound prompt and both soft keys, and moves to state 2. Only
 * in state 2 does handleKey store the sound choice in the preferences, save it and open a menu
 * screen picked by season. paint draws the prompt text only in state 2 once the context is loaded.
 * show disables the soft keys until that switch.
 */
package unnamed;

import java.util.Vector;

public final class IntroScreen extends Screen2
{
    /**
     * Sum of the elapsed values seen by update in states 0 and 1; it is reset to 0 when state
     * becomes 2.
     */
    private long elapsedTime;
    /**
     * 0 and 1 both mean the intro is still timing; 2 means the prompt is up and keys are accepted.
     */
    private int state;
    private PackedString2 soundPrompt;
    /**
     * Counts state-2 pointer events of kind 0 that land strictly inside the logo_ea widget.
     */
    private int tapCount = 0;

    public IntroScreen( Game game )
    {
        super( game );
        
        elapsedTime = 0;
        state = 0;
        
        Vector events = new Vector();
        int[] keyCodes = 
        {
            2048,
            512,
            32768,
            8192,
            512,
            8192 
        };

        // Text entry 281 is drawn by paint as the sound prompt once state is 2.
        soundPrompt = SaveIterator.getText( 281 );
    }
    
    public final void update( int elapsed )
    {
        super.update( elapsed );

        // Time only counts while inputLevel is 1; updates at any other level add nothing toward
        // the 4000 threshold.
        if ( inputLevel == 1 )
        {
            switch ( state )
            {
                case 0:
                case 1:
                {
                    // The addition happens before the test, so 3990 plus 20 gives 4010 and the
                    // switch fires on that frame; a total of exactly 4000 does not.
                    if ( (elapsedTime += elapsed) > 4000 )
                    {
                        ( (Widget)widgetMap.get("legal") ).hide();
                        ( (Widget)widgetMap.get("logo_ea") ).setState( 0 );
                        ( (Widget)widgetMap.get("logo_tetris") ).setState( 0 );
                        ( (Widget)widgetMap.get("enable_sound") ).setState( 0 );

                        ( (Widget)widgetMap.get("lsk") ).setState( 0 );
                        ( (Widget)widgetMap.get("lsk") ).enabled = true;
                        ( (Widget)widgetMap.get("rsk") ).setState( 0 );
                        ( (Widget)widgetMap.get("rsk") ).enabled = true;

                       
                        // With state at 2 neither case matches again, so the widget changes run
                        // only once.
                        state = 2;
                        elapsedTime = 0;
                    }
                } break;
            }
        }
    }
    
    /**
     * In state 2 every action-1 key returns true, including codes neither switch lists, so those
     * keys never reach Screen2.
     */
    public final boolean handleKey( KeyEvent key )
    {
        if ( (state == 2) && key.action == 1 )
        {
            switch ( key.keyCode )
            {
                // Codes 16, 64 and 4096 turn sound and the music player on; code 32 turns both
                // off.
                case 16:
                case 64:
                case 4096:
                {
                    ((Game)navigator).context.preferences.soundEnabled = true;

                    Game game = (Game)navigator;
                    game.context.musicPlayer.enabled = true;

                    // Writes the new soundEnabled to record 0 right away.
                    game.context.preferences.save();
                } break;

                case 32:
                {
                    ((Game)navigator).context.preferences.soundEnabled = false;

                    Game game = (Game)navigator;
                    game.context.musicPlayer.enabled = false;

                    game.context.preferences.save();
                } break;
            }

            // A separate switch so that both sound answers lead to the same menu choice.
            switch ( key.keyCode )
            {
                case 16:
                case 32:
                case 64:
                case 4096:
                {
                    // Season 0 and any value outside 1 to 4 both open main_menu.
                    switch ( navigator.context.preferences.season )
                    {
                        case 0:
                        {
                            navigator.open( "main_menu" );
                        } break;

                        case 1:
                        {
                            navigator.open( "main_xmas" );
                        } break;

                        case 2:
                        {
                            navigator.open( "main_spring" );
                        } break;

                        case 3:
                        {
                            navigator.open( "main_summer" );
                        } break;

                        case 4:
                        {
                            navigator.open( "main_fall" );
                        } break;

                        default:
                        {
                            navigator.open( "main_menu" );
                        } break;
                    }
                } break;
            }

            return true;
        }
        
        // Before state 2, or for other actions, keys go to the base screen.
        return super.handleKey( key );
    }

    public final boolean handlePointer( PointerEvent pointer )
    {
        if ( (state == 2) && (pointer.kind == 0) )
        {
            Widget mobile = (Widget)( widgetMap.get("logo_ea") );

            // The comparisons are strict, so a touch exactly on the logo's edge is not counted.
            if ( pointer.x > mobile.getX() 
                && pointer.x < (mobile.getX() + mobile.getWidth())
                && pointer.y > mobile.getY()
                && pointer.y < (mobile.getY() + mobile.getHeight()) )
            {
                ++tapCount;
            }
        }

        return super.handlePointer( pointer );
    }
    
    public final void paint( Graphics2 d, int x, int y, int layers )
    {
        super.paint( d, x, y, layers );

        if ( ((Game)navigator).context.loaded && (state == 2) )
        {
            Widget enableSound = (Widget)widgetMap.get("enable_sound");
            // The prompt uses the font of enable_sound's first child, which must exist or
            // elementAt(0) throws.
            Widget icon = (Widget)enableSound.children.elementAt(0);
            javax.microedition.lcdui.Font font = icon.font;
            SaveIterator.setFont( font );

            // Width shifted right by one centres the text, e.g. 240 gives x = 120.
            SaveIterator.drawText
                ( this.soundPrompt, Display2.width >> 1, 2, 3 );
        }
    }

    // The soft keys stay hidden until the intro has finished.
    public final void show()
    {
        ((Widget)widgetMap.get("lsk")).hide();
        ((Widget)widgetMap.get("lsk")).enabled = false;
        ((Widget)widgetMap.get("rsk")).hide();
        ((Widget)widgetMap.get("rsk")).enabled = false;
    }
}
