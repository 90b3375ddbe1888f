/*
 * Language picker screen: show fills its labels from the text table and decides whether the left
 * soft key stays. A "setlang" command switches the text language, saves it, and refreshes every
 * open screen and the game overlay. It then either reloads the context or goes back, depending on
 * the flag recorded by show.
 */
package unnamed;

public final class LanguageMenu extends Screen2 {
   /**
    * Set by show; true when the language was neither 1 nor 2 at that moment. It decides whether a
    * pick ends in back or in a context reload.
    */
   private boolean lskShown;

   public LanguageMenu(Game game) {
      super(game);
   }

   public final void show() {
      if (super.overlay != null) {
         super.overlay.activate();
      }

      ((Widget)super.widgets.get("text_eng")).text = SaveIterator.getText(288);
      ((Widget)super.widgets.get("text_french")).text = SaveIterator.getText(289);
      ((Widget)super.widgets.get("text_ital")).text = SaveIterator.getText(290);
      ((Widget)super.widgets.get("text_ger")).text = SaveIterator.getText(291);
      ((Widget)super.widgets.get("text_spn")).text = SaveIterator.getText(292);
      ((Widget)super.widgets.get("title_text")).text = SaveIterator.getText(287);
      // For languages 1 and 2 the left soft key widget is hidden and the flag is cleared.
      if (((Game)super.view).context.getLanguage() != 1 && ((Game)super.view).context.getLanguage() != 2) {
         this.lskShown = true;
      } else {
         this.lskShown = false;
         Widget leftSoftKey;
         if ((leftSoftKey = (Widget)super.widgets.get("lsk")) != null) {
            leftSoftKey.visible = false;
         }
      }

      super.show();
   }

   public final void onLeave(int arg) {
      super.onLeave(arg);
   }

   public final boolean handleKey(KeyEvent event) {
      // Keys are reported unhandled unless the screen's input level is 1.
      if (super.inputLevel != 1) {
         return false;
      } else {
         return super.handleKey(event);
      }
   }

   public final boolean handleCommand(Widget widget, String action) {
      if (action.startsWith("setlang")) {
         // The suffix picks the language, e.g. "setlang german" gives 3; any unmatched suffix
         // gives 0.
         int language = action.endsWith("french") ? 1 : (action.endsWith("italian") ? 2 : (action.endsWith("german") ? 3 : (action.endsWith("spanish") ? 4 : 0)));
         SaveIterator.setLanguage(language);
         ((Game)super.view).context.settings.language = language;
         ((Game)super.view).context.settings.save();
         Game game = (Game)super.view;

         // reload the texts of every open screen
         for(int i = 0; i < game.screens.size(); ++i) {
            ((Screen)game.screens.elementAt(i)).refresh();
         }

         if (game.overlay != null) {
            game.overlay.refresh();
         }

         if (super.overlay != null) {
            super.overlay.activate();
         }

         // With the flag false, the whole context is reloaded instead of returning to the previous
         // screen.
         if (!this.lskShown) {
            ((Game)super.view).context.reload();
         } else {
            super.view.back();
         }

         return true;
      } else {
         return super.handleCommand(widget, action);
      }
   }
}
