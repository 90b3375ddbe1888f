/*
 * Pages through four help topics, each a widget looked up by name in widgetMap, with one topic
 * visible at a time. show() must run before any key or pointer input, because it sets selected to
 * the first topic. handleKey scrolls the visible topic's "help_elements" child up or down, or
 * moves to the next or previous topic, wrapping at either end. handlePointer turns taps on the
 * arrow widgets into calls to handleKey. show() also writes the MIDlet version into the about
 * text.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class HelpMenu extends Screen2
{
    /**
     * Index into topicNames of the visible topic, kept within 0..3 by the wrap checks in
     * handleKey.
     */
    private int topicIndex;
    /**
     * The topic widget currently shown; it stays null until show() runs.
     */
    private Widget selected;
    /**
     * Widget names in paging order, used as keys into widgetMap.
     */
    private String[] topicNames;

    public HelpMenu( Game game )
    {
        super( game );

        topicNames = new String[4];
        topicNames[0] = "help_controls";
        topicNames[1] = "help_tetris";
        topicNames[2] = "help_rush";
        topicNames[3] = "about";
    }
    
    public final boolean handleKey( KeyEvent key )
    {
        boolean advance = true;

        // Only events with action 1 are handled here; all others go straight to the superclass.
        if ( key.action == 1 )
        {
            switch ( key.keyCode )
            {
                // Scroll the help text up.
                case 1:
                case 512:
                {
                    Widget leftRight = (Widget)selected.childMap.get( "help_elements" );
                    navigator.onLink( this, leftRight, "scroll_y -10" );
                } return super.handleKey( key );

                // Scroll the help text down.
                case 2:
                case 32768:
                {
                    Widget leftRight = (Widget)selected.childMap.get( "help_elements" );
                    navigator.onLink( this, leftRight, "scroll_y 10" );
                } return super.handleKey( key );

                // Next topic, handled below.
                case 8:
                case 8192:
                {
                } break;

                // Previous topic.
                case 4:
                case 2048:
                {
                    // Wraps from the first topic to the last: 0 becomes -1, which is reset to 3.
                    if ( --topicIndex < 0 )
                    {
                        topicIndex = topicNames.length - 1;
                    }

                    // Clearing advance stops the shared code below from moving forward again after
                    // this step back.
                    advance = false;
                } break;

                case 32:
                {
                    // Returns without calling the superclass, so this key is consumed here.
                    navigator.back();
                } return true;

                default:
                {
                    return super.handleKey( key );
                }
            }

            // Advance to the next topic.
            if ( advance && ++topicIndex >= topicNames.length )
            {
                topicIndex = 0;
            }

            // Hide the current topic.
            selected.hide();

            // Retrieve and reset the next topic.
            selected = (Widget)widgetMap.get( topicNames[topicIndex] );
            Widget leftRight = (Widget)selected.childMap.get( "help_elements" );
            // Zeroes the incoming topic's help_elements timer and resets the topic's state, so it
            // does not resume where it was last left.
            leftRight.timer = 0;
            selected.setState( 0 );

            // Refresh the currently selected topic name.
            navigator.onLink( this, null, "select " + topicNames[topicIndex] );

            // Show the selected topic.
            selected.show();
        }

        // After a topic switch, the key is also passed on to the superclass.
        return super.handleKey( key );
    }

    public final boolean handlePointer( PointerEvent pointer )
    {
        for ( int i = 0; i < widgetList.length; ++i )
        {
            Widget widget = widgetList[i];

            // Hit test with inclusive edges, limited to enabled, visible widgets whose alpha is
            // above zero.
            if ( widget.enabled
                && widget.visible 
                && widget.alpha > 0
                && pointer.x >= widget.getX() 
                && pointer.x <= (widget.getX() + widget.getWidth())
                && pointer.y >= widget.getY()
                && pointer.y <= (widget.getY() + widget.getHeight()) )
            {
                if ( widget.name.equals( "arrow_left" ) )
                {
                    if ( pointer.kind == 2 )
                    {
                        // Sends the tap through handleKey so the arrows share the key path.
                        handleKey( new KeyEvent( 4, 1, (byte)0 ) );
                    }
                    // A pointer event of any kind on an arrow is consumed, but only kind 2 changes
                    // the topic.
                    return true;
                }
                else if ( widget.name.equals( "arrow_right" ) )
                {
                    if ( pointer.kind == 2 )
                    {
                        handleKey( new KeyEvent( 8, 1, (byte)0 ) );
                    }
                    return true;
                }
            }
        }

        return super.handlePointer( pointer );
    }
    
    public final void show()
    {
        // Reset the topic index.
        topicIndex = 0;

        // Reset the current topic.
        Widget topic = (Widget)widgetMap.get( topicNames[topicIndex] );
        // Resets the first topic's state each time the menu is shown.
        topic.setState( 0 );

        // Set the initial topic.
        navigator.onLink( this, null, "select " + topicNames[topicIndex] );

        // Show the selected topic.
        selected = (Widget)widgetMap.get( topicNames[topicIndex] );
        selected.show();

        // Fill the MIDlet version into the about text.
        Widget about = (Widget)widgetMap.get( "about" );
        // The text that receives the version sits in the first child of the about widget's first
        // child.
        Widget desc = (Widget)about.children.elementAt( 0 );
        Widget version = (Widget)desc.children.elementAt( 0 );
        String midletVersion = SDKMIDlet.readNullableString( "MIDlet-Version" );
        PackedString2[] args = new PackedString2[1];
        args[0] = new PackedString2( midletVersion );
        version.text = version.text.substitute( args );
        about.refresh();
    }

    public final boolean handleCommand( Widget widget, String command )
    {
        return super.handleCommand( widget, command );
    }
}
