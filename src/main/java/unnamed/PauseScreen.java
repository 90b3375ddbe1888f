package unnamed;

// Pause overlay of a game screen: resume, or quit to the menu after a confirmation
public final class PauseScreen extends Screen2 {
   // a new one is loaded for each pause: its menu is open while it exists
   boolean menuOpen = true;
   boolean dialogOpen;

   PauseScreen(GameView view) {
      super(view);
   }

   public final boolean handleCommand(Widget widget, String command) {
      MarathonGame game = (MarathonGame)super.owner;
      if (command.compareTo("quit") == 0) {
         ((Widget)super.widgets.get("quit_prompt")).setState(0);
         this.dialogOpen = true;
      } else if (command.compareTo("no") == 0 && this.dialogOpen) {
         ((Widget)super.widgets.get("quit_prompt")).hide();
         this.dialogOpen = false;
      } else if (command.compareTo("yes") == 0 && this.dialogOpen) {
         ((GameView)super.app).pauseScreen = null;
         super.app.removeScreen(this);
         game.quitToMenu();
      } else if (command.compareTo("unpause") == 0) {
         game.resumeFromPause();
      } else {
         // never the default: it hands unknown commands back to the owner, which hands them here
         return false;
      }
      return true;
   }

   public final boolean handleKey(KeyEvent event) {
      if (event.action == 1) {
         if (event.keyCode == 32) {
            return this.handleCommand(null, this.dialogOpen ? "no" : "unpause");
         }
         if (this.dialogOpen && (event.keyCode == 16 || event.keyCode == 64 || event.keyCode == 4096)) {
            return this.handleCommand(null, "yes");
         }
      }
      return super.handleKey(event);
   }
}
