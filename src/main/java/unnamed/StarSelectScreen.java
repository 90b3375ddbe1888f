/*
 * Lets the player pick one of 60 stars, shown as four galaxies of 15 in a 5-row, 3-column grid.
 * selectedStar is the global index 0 to 59 and galaxyIndex is selectedStar / 15. Keys move within
 * a galaxy and wrap across galaxies at the left and right edges, and pointer hits select or start
 * a star. Starting goes through handleCommand with a 1-based "start_stars N", which checks
 * progress.level. If the star is unlocked, it frees the images and opens either the rush screen or
 * stars_setup. show loads images and picks the first selection, and paint draws each cell from
 * progress and preferences.
 */
package unnamed;

public final class StarSelectScreen extends Screen2
{
  private Image2 selectorImage;
  private Image2 cursorImage;
  private Image2[] planetImages;
  private Image2 markEarnedImage;
  private Image2 markEmptyImage;
  private Image2 labelImage;
  private Image2[] overlayImages;
  /**
   * Global star index; selectedStar % 15 is the position in the current galaxy.
   */
  private int selectedStar;
  /**
   * -1 until show sets it from selectedStar.
   */
  private int galaxyIndex;
  /**
   * Set once a level starts; paint then returns early because the images have been released.
   */
  private boolean exiting;

  public StarSelectScreen(Game game)
  {
    super(game);

    this.galaxyIndex = -1;
    this.overlayImages = new Image2[5];
  }

  public final boolean handleKey(KeyEvent key)
  {
    if (key.action == 1)
    {
      if (key.keyCode == 32)
      {
        // With an empty stack, the start screen named by the context and then marathon_select are
        // pushed, in that order, before back() is called.
        if (this.navigator.screenStack.size() > 0)
        {
          this.navigator.back();
        }
        else
        {
          String nextLevel =
              ((Game)this.navigator).context.getStartScreen();

          this.navigator.screenStack.push
              (this.navigator.loadScreen(nextLevel, nextLevel));
          this.navigator.screenStack.push
              (this.navigator.loadScreen("marathon_select", "marathon_select"));
          this.navigator.back();
        }

        return true;
      }

      // i is the cell within the galaxy: row i / 3, column i % 3.
      int i = (this.selectedStar % 15);

      // Up
      if ((key.keyCode == 1)
          || (key.keyCode == 512))
      {
        // Moves one row up, e.g. i = 4 goes to 1; in row 0 the selection stays.
        this.selectedStar = ( i - 3 >= 0 ) ? (this.selectedStar - 3) : this.selectedStar;
      }

      // Down
      if ((key.keyCode == 2)
          || (key.keyCode == 32768))
      {
        // Moves one row down, e.g. i = 10 goes to 13; i = 13 stays because 16 is out of the grid.
        this.selectedStar = ( i + 3 < 15 ) ? (this.selectedStar + 3) : this.selectedStar;
      }

      // Left, wrapping to the previous galaxy
      if ((key.keyCode == 4)
          || (key.keyCode == 2048))
      {
        // From column 0 the selection jumps to the first star of the previous galaxy: galaxy 0
        // becomes -1, giving -15, then (-15 + 60) % 60 = 45 and galaxyIndex (-1 + 4) % 4 = 3.
        this.selectedStar = ( i % 3 > 0 ) ? (this.selectedStar - 1) : ((--this.galaxyIndex) * 15);
        this.selectedStar = (this.selectedStar + 60) % 60;
        this.galaxyIndex = (this.galaxyIndex + 4) % 4;

        Widget galaxyNumber = (Widget)this.widgetMap.get("galaxy_num");
        // Galaxy labels are text entries 50 to 53.
        galaxyNumber.text = SaveIterator.getText(50 + this.galaxyIndex);
        galaxyNumber.refresh();
      }

      // Right, wrapping to the next galaxy
      if ((key.keyCode == 8)
          || (key.keyCode == 8192))
      {
        // From column 2 the selection jumps to the first star of the next galaxy; from galaxy 3
        // that gives 60, which wraps to star 0 and galaxy 0.
        this.selectedStar = ( i % 3 < 2 ) ? (this.selectedStar + 1) : (( ++this.galaxyIndex ) * 15);
        this.selectedStar = this.selectedStar % 60;
        this.galaxyIndex = this.galaxyIndex % 4;

        Widget galaxyNumber = (Widget)this.widgetMap.get("galaxy_num");
        galaxyNumber.text = SaveIterator.getText(50 + this.galaxyIndex);
        galaxyNumber.refresh();
      }

      if ((key.keyCode == 16)
          || (key.keyCode == 4096)
          || (key.keyCode == 64))
      {
        // The command carries a 1-based number, so star 6 becomes "start_stars 7".
        handleCommand(null, "start_stars " + (this.selectedStar + 1));
      }
    }

    // Navigation keys still reach Screen2; only code 32 returns early.
    return super.handleKey(key);
  }

  public final boolean handlePointer(PointerEvent pointer)
  {
    // Rows are laid out between y = 92 and 50 above the bottom, with the same formulas paint uses.
    int someY = Display2.height - 50;
    int j = this.cursorImage.getHeight() / 2;
    int k = this.cursorImage.getWidth() / 2;

    int planetIndex = -1;
    PointerEvent evt = pointer;

    for (int x = 0; x < 5; x++)
    {
      for (int y = 0; y < 3; y++)
      {
        // For width 240 the column centres are 40, 120 and 200; for height 320 the span is 178, so
        // row 0 centres at 109 and row 1 at 92 + 35 + 17 = 144.
        int planetX = y * Display2.width / 3 + Display2.width / 6;
        int planetY = 92 + x
                    * (someY - 92) / 5
                    + (someY - 92)
                    / 10;
        // Hit box is the cursor image size centred on the cell, with strict edges.
        if ((evt.x < planetX + k) && (evt.x > planetX - k) && (evt.y < planetY + j)
            && (evt.y > planetY - j))
        {
          // Index within the galaxy, 0 to 14.
          planetIndex = x * 3 + y;
          break;
        }
      }
      if (planetIndex != -1)
      {
        break;
      }
    }
    System.out.println("PLANET : " + planetIndex);

    for (int widgetIndex = 0; widgetIndex < this.widgetList.length; widgetIndex++)
    {
      Widget widget = this.widgetList[widgetIndex];

      // Unlike the star hit test, these widget bounds are inclusive.
      if (widget.enabled && widget.visible && widget.alpha > 0
          && pointer.x >= widget.getX()
          && pointer.x <= (widget.getX() + widget.getWidth())
          && pointer.y >= widget.getY()
          && pointer.y <= (widget.getY() + widget.getHeight()))
      {
        if (widget.name.equals("arrow_left"))
        {
          if (pointer.kind == 2)
          {
            // Putting the selection in column 0 first makes the synthetic left key always wrap to
            // the previous galaxy.
            this.selectedStar = this.galaxyIndex * 15;
            this.handleKey ( new KeyEvent ( 4, 1, (byte)0 ) );
          }
          // Any pointer kind on the arrow is consumed, but only kind 2 moves.
          return true;
        }

        if (widget.name.equals("arrow_right"))
        {
          if (pointer.kind == 2)
          {
            // Column 2 of the current galaxy, so the synthetic right key wraps to the next galaxy.
            this.selectedStar = (this.galaxyIndex * 15 + 3 - 1);
            
            this.handleKey ( new KeyEvent ( 8, 1, (byte)0 ) );
          }
          return true;
        }
      }
    }

    // Kinds 0 and 1 only move the cursor; any other kind on a star tries to start it.
    if ((evt.kind == 0)
        || (evt.kind == 1))
    {
      if (planetIndex != -1)
      {
        this.selectedStar = (this.galaxyIndex * 15 + planetIndex);
      }
    }
    else if (planetIndex != -1)
    {
      handleCommand(null, "start_stars " + (this.galaxyIndex * 15 + planetIndex + 1));
    }

    return super.handlePointer(pointer);
  }

  public final void show()
  {
    this.exiting = false;
    this.selectorImage = ImageLoader.loadImage(208);
    this.cursorImage = ImageLoader.loadImage(209);
    this.planetImages = new Image2[8];

    for (int i = 0; i < this.planetImages.length; i++)
    {
      this.planetImages[i] = ImageLoader.loadImage(i + 200);
    }
    this.markEarnedImage = ImageLoader.loadImage(210);
    this.markEmptyImage = ImageLoader.loadImage(211);
    this.labelImage = ImageLoader.loadImage(212);
    // Selects the last unlocked star, e.g. level 7 gives star 6. At level 60 with visited[59][0]
    // set, the selection goes back to star 0.
    this.selectedStar = ( ( ((Game)this.navigator).context.progress.level == 60 )
                          && ((Game)this.navigator).context.progress.visited[59][0] )
                        ? 0
                        : (((Game)this.navigator).context.progress.level - 1);

    if (((Game)this.navigator).context.preferences.allUnlocked)
    {
      this.selectedStar = 0;
    }

    this.galaxyIndex = this.selectedStar / 15;

    Widget galaxyNumber = (Widget)this.widgetMap.get("galaxy_num");
    // Unlike the key handlers, this lookup tolerates a missing galaxy_num widget.
    if ( galaxyNumber != null )
    {
        galaxyNumber.text = SaveIterator.getText(50 + this.galaxyIndex);
        galaxyNumber.refresh();
    }

    for (int i = 0; i < this.overlayImages.length; i++)
    {
      // Five overlay images are loaded from ids 214 to 218.
      this.overlayImages[i] = ImageLoader.loadImage(i + 214);
    }
  }

  public final boolean handleCommand(Widget widget, String command)
  {
    if (command.startsWith("start_stars "))
    {
      // substring(12) skips the 12-character "start_stars " prefix; "start_stars 7" gives index 6.
      int i = Integer.parseInt(command.substring(12)) - 1;
      // Stars below progress.level count as unlocked; level 7 unlocks indexes 0 to 6.
      if ((i < ((Game)this.navigator).context.progress.level)
          || (((Game)this.navigator).context.preferences.allUnlocked))
      {
        // exiting is set before the images are nulled so paint stops using them.
        this.exiting = true;

        this.selectorImage = null;
        this.cursorImage = null;
        this.markEarnedImage = null;
        this.markEmptyImage = null;
        this.labelImage = null;

        for (int index = 0; index < this.planetImages.length; index++)
        {
          this.planetImages[index] = null;
        }
        System.gc();

        if ((((Game)this.navigator).context.preferences.hintsEnabled)
            && (i == 0))
        {
          ((Game)this.navigator).context.musicPlayer.stop();
          // navigator.screen is read only after open and is cast to the type of the screen just
          // named; the same order holds for stars_setup below.
          this.navigator.open("rush");
          
          MarathonGame.setLevel(i);
          
          // The powerup for the rush screen comes from Levels.powerups[2][2][0].
          int levelNumber = Levels.powerups[2][2][0];
          RushMode mainMode = ((RushMode)this.navigator.screen);
          mainMode.setPowerup(0, 2, levelNumber);
        }
        else
        {
          this.navigator.open("stars_setup");
          StarSetupScreen setup = ((StarSetupScreen)this.navigator.screen);
          // startLevel receives the 0-based index.
          setup.startLevel = i;
        }

      }

      // Locked stars still return true, so the command is used up without effect.
      return true;
    }

    return super.handleCommand(widget, command);
  }

  public final void paint(Graphics2 d, int x, int y, int layers)
  {
    super.paint(d, x, y, layers);

    if (this.exiting)
    {
      return;
    }

    int someY = Display2.height
                - 50;
    for (int i = 0; i < 5; i++)
    {
      for (int j = 0; j < 3; j++)
      {

        int someX = j * Display2.width / 3 + Display2.width / 6;
        int someY1 = 92 + i * (someY - 92) / 5
                     + (someY - 92) / 10;
        int k = this.selectedStar % 15;

        if (i * 3 + j == k)
        {
          d.drawImage(this.cursorImage, someX, someY1, 3);
        }

        // Global index of the cell being drawn.
        int n = this.galaxyIndex * 15 + i * 3 + j;

        if ((n >= ((Game)this.navigator).context.progress.level)
            && (!((Game)this.navigator).context.preferences.allUnlocked))
        {
          // Locked cells use the last planet image.
          d.drawImage(this.planetImages[(this.planetImages.length - 1)],
                      someX, someY1, 3);
        }
        else
        {
          // Unlocked cells cycle through the first six images, e.g. n = 14 gives image 2.
          d.drawImage(this.planetImages[n % (this.planetImages.length - 2)],
                      someX, someY1, 3);

          // (4i + j) % 5, e.g. row 1, column 2 gives overlay 1.
          int overlayIndex = (i + i * 3 + j) % this.overlayImages.length;
          d.drawImage(this.overlayImages[overlayIndex], someX, someY1, 3);
        }

        int labelX = someX;
        int labelY = someY1 + 34;

        d.drawImage(this.labelImage, labelX + 2, labelY + 2, 3);
        int markX = labelX - 30;

        // Four marks at offsets -30, -10, 10 and 30 from the centre, each filled when
        // progress.visited[n][mark] is set.
        for (int mark = 0; mark < 4; mark++)
        {
          if ( ((Game)this.navigator).context.progress.visited[n][mark] )
          {
            d.drawImage(this.markEarnedImage, markX, labelY, 3);
          }
          else
          {
            d.drawImage(this.markEmptyImage, markX, labelY, 3);
          }
          markX += 20;
        }

        if (i * 3 + j == k)
        {
          // The selector is drawn last so it sits above the planet, while the cursor was drawn
          // beneath it.
          d.drawImage(this.selectorImage, someX, someY1, 3);
        }
      }
    }
  }
}
