/*
 * Mode selection screen for marathon, sprint and star rush, driven by a small state machine. State
 * 0 is the mode list, 1 the new/resume choice shown when saved progress exists, 2 the level select
 * and 3 the erase-progress prompt. handleCommand moves forward through these states, handleKey key
 * 32 steps back one state, and confirm keys in state 3 erase the save. paintItem draws a badge, an
 * icon and the number on each level button.
 */
package unnamed;

public final class MarathonMenu extends Screen2 {
   /**
    * 0 mode list, 1 new/resume choice, 2 level select, 3 erase prompt.
    */
   private int state;
   /**
    * Index 0 holds the whole image 54 and also sizes the level number's offsets; indexes 1 to 7
    * hold frames of image 54 in the order assigned here.
    */
   private Image2[] digitIcons;
   private Image2 badge;

   MarathonMenu(GameView view) {
      super(view);
      this.digitIcons = new Image2[8];
      this.state = 0;
      this.badge = ImageLoader.loadImage(64);
      this.digitIcons[0] = ImageLoader.loadImage(54);
      this.digitIcons[4] = Display2.loadFrame(54, 0);
      this.digitIcons[5] = Display2.loadFrame(54, 1);
      this.digitIcons[3] = Display2.loadFrame(54, 2);
      this.digitIcons[1] = Display2.loadFrame(54, 3);
      this.digitIcons[6] = Display2.loadFrame(54, 4);
      this.digitIcons[7] = Display2.loadFrame(54, 5);
      this.digitIcons[2] = Display2.loadFrame(54, 6);
   }

   public final boolean handleCommand(Widget widget, String action) {
      if (action.compareTo("marathon_select") == 0) {
         // Ignored while a sub menu (state 1 or 2) is open; otherwise saved progress leads to the
         // new/resume choice and its absence to the level select.
         if (this.state != 1 && this.state != 2) {
            if (((Game)super.view).context.progress.hasKey) {
               ((Widget)super.widgets.get("new_resume")).setState(500);
               ((Widget)super.widgets.get("description_box")).hide();
               ((Widget)super.widgets.get("modes")).hide();
               ((Widget)super.widgets.get("marathon")).enabled = false;
               ((Widget)super.widgets.get("marathon")).activate();
               this.state = 1;
            } else {
               ((Widget)super.widgets.get("description_box")).hide();
               ((Widget)super.widgets.get("modes")).hide();
               ((Widget)super.widgets.get("level_select")).setState(500);
               ((Widget)super.widgets.get("marathon")).enabled = false;
               ((Widget)super.widgets.get("marathon")).activate();
               this.state = 2;
            }

            return true;
         }

         return true;
      } else if (action.compareTo("marathon_resume") == 0) {
         // The flag is set on the screen that open has just made current.
         super.view.open("marathon");
         ((MarathonMode)super.view.screen).resumeSaved = true;
         return true;
      } else if (action.compareTo("marathon_level") == 0) {
         // Only valid from the new/resume choice; a fresh start there first asks to erase the
         // saved progress.
         if (this.state == 1) {
            ((Widget)super.widgets.get("erase_prompt")).setState(0);
            this.state = 3;
         }

         return true;
      } else if (action.startsWith("start_marathon ")) {
         // Cuts the 15-character prefix, so "start_marathon 7" opens marathon at level 7.
         String levelText = action.substring(15);
         super.view.open("marathon");
         MarathonGame.setLevel(Integer.parseInt(levelText));
         return true;
      } else if (action.compareTo("start_endless") == 0) {
         // Endless runs only after the game is finished or endless is unlocked, and uses level 16.
         if (((Game)super.view).context.progress.finished || ((Game)super.view).context.settings.endlessUnlocked) {
            super.view.open("marathon");
            MarathonGame.setLevel(16);
         }

         return true;
      } else if (action.compareTo("start_sprint") == 0) {
         super.view.open("sprint");
         return true;
      } else if (action.compareTo("start_rush") == 0) {
         super.view.open("star_select");
         return true;
      } else if (action.startsWith("select ")) {
         Widget description = (Widget)super.widgets.get("description");
         action = action.substring(7);
         if (action.compareTo("marathon") == 0) {
            description.text = SaveIterator.getText(56);
            description.refresh();
         } else if (action.compareTo("sprint") == 0) {
            description.text = SaveIterator.getText(58);
            description.refresh();
         } else if (action.compareTo("stars") == 0) {
            description.text = SaveIterator.getText(57);
            description.refresh();
         }

         ((Widget)super.widgets.get("description_box")).refresh();
         ((Widget)((Widget)super.widgets.get("description_box")).children.elementAt(0)).timer = 0L;
         return false;
      } else {
         return false;
      }
   }

   public final boolean handleKey(KeyEvent event) {
      if (event.action == 1) {
         boolean handled = false;
         switch(event.keyCode) {
         case 16:
         case 64:
         case 4096:
            // Confirming the erase prompt clears and saves progress, then goes straight to the
            // level select.
            if (this.state == 3) {
               ((Game)super.view).context.progress.hasKey = false;
               ((Game)super.view).context.progress.save();
               ((Widget)super.widgets.get("new_resume")).hide();
               ((Widget)super.widgets.get("erase_prompt")).hide();
               ((Widget)super.widgets.get("level_select")).setState(500);
               this.state = 2;
               handled = true;
            }
            break;
         // Key 32 steps back one state and is always consumed, whatever the state.
         case 32:
            switch(this.state) {
            case 0:
               String startScreen;
               // With an empty stack, the start screen is pushed first so back has a screen to
               // return to.
               if (super.view.screens.size() == 0) {
                  startScreen = ((Game)super.view).context.getStartScreen();
                  super.view.screens.push((super.view).loadScreen(startScreen, startScreen));
               }

               super.view.back();
               break;
            case 1:
               ((Widget)super.widgets.get("new_resume")).hide();
               ((Widget)super.widgets.get("description_box")).setState(500);
               ((Widget)super.widgets.get("modes")).setState(500);
               ((Widget)super.widgets.get("marathon")).enabled = true;
               this.state = 0;
               break;
            case 2:
               // Back from the level select goes to the new/resume choice if saved progress
               // exists, otherwise to the mode list.
               if (((Game)super.view).context.progress.hasKey) {
                  ((Widget)super.widgets.get("level_select")).hide();
                  ((Widget)super.widgets.get("new_resume")).setState(1000);
                  this.state = 1;
               } else {
                  ((Widget)super.widgets.get("level_select")).hide();
                  ((Widget)super.widgets.get("description_box")).setState(1000);
                  ((Widget)super.widgets.get("modes")).setState(1000);
                  ((Widget)super.widgets.get("marathon")).enabled = true;
                  this.state = 0;
               }
               break;
            case 3:
               ((Widget)super.widgets.get("erase_prompt")).hide();
               this.state = 1;
            }

            handled = true;
         }

         if (handled) {
            return true;
         }
      }

      return super.handleKey(event);
   }

   public final void show() {
      // Only in the mode list is the marathon entry selected again and laid out; sub menus keep
      // their layout on return.
      if (this.state == 0) {
         (super.view).onLink((Screen)this, (Object)null, "select marathon");
         ((Widget)super.widgets.get("marathon")).layout();
      }

      // A finished game swaps the locked endless button for the usable one.
      if (((Game)super.view).context.progress.finished) {
         ((Widget)super.widgets.get("button_endless_locked")).hide();
         ((Widget)super.widgets.get("button_endless")).setState(0);
      }

   }

   public final void onLeave(int arg) {
      super.onLeave(arg);
   }

   public final void paintItem(Graphics2 g, Widget widget, int x, int y, int flags) {
      // the right soft key is hidden while a sub menu is open
      if ((this.state == 1 || this.state == 2) && widget.name.equals("rsk")) {
         ;
      } else {
         // Buttons named level_N get a badge, an icon and the number N on top of the normal widget
         // drawing.
         if (widget.name.startsWith("level_") && !widget.name.equals("level_select")) {
            g.drawImage(this.badge, widget.getX() + 4, widget.getY() + 5, 20);
            int level = Integer.parseInt(widget.name.substring(6));
            // Picks the icon from N: level 1 gives 0, level 6 gives 1, level 7 gives 2, and level
            // 12 gives 1 + 2 = 3.
            int iconIndex = (level - 1) % 5 + (level - 1) / 5;
            g.drawImage(this.digitIcons[iconIndex], widget.getX() + 2, widget.getY() + 2, 20);
            SaveIterator.setFont(((Widget)super.widgets.get("rsk")).font);
            SaveIterator.drawText(new PackedString2(level + ""), widget.getX() + this.digitIcons[0].getWidth() / 2, widget.getY() + this.digitIcons[0].getHeight() / 4, 3);
         }

         super.paintItem(g, widget, x, y, flags);
      }
   }
}
