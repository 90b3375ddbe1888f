/*
 * Main menu screen: show plays a sound, selects the splash background and builds a "more games"
 * submenu from the /moregames resource. If that submenu is not ready, the more_games button is
 * hidden and the buttons below it move up to close the gap. onLeave trims the screen stack below
 * this menu, guarded by menuActive so that trim runs once per show or "set " command. handleKey
 * runs an exit prompt on key 32, and certain confirm keys stop the engine.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public final class MainMenu extends Screen2 {
   /**
    * False after show or a "set " command, which lets the next onLeave remove screens beneath this
    * one; onLeave sets it true.
    */
   private boolean menuActive;

   public MainMenu(GameView view) {
      super(view);
   }

   public final void show() {
      ((Game)super.view).context.playSound((short)3);
      (super.view).onLink((Screen)this, (Object)null, "select splash_bg");
      Widget flakes = (Widget)super.widgets.get("flakes");
      if (flakes != null) {
         flakes.setState(0);
      }

      MainMenu menu = this;
      // Resource 2 is opened only if not already open, and is closed again at the end of show.
      if (!SaveIterator.isOpen(2)) {
         SaveIterator.open(2);
      }

      MenuView moreGames = new MoreGamesMenu(this, Display2.width, Display2.height);
      Object font = null;

      // use the font of the first font widget
      for(Enumeration elements = menu.widgets.elements(); elements.hasMoreElements(); ) {
         Widget widget = (Widget)elements.nextElement();
         if (widget.name != null && (widget.name.startsWith("fnt") || widget.name.startsWith("font"))) {
            font = widget.font;
            break;
         }
      }

      Object[] fonts = new Object[5];
      fonts[0] = font;
      fonts[2] = font;
      fonts[3] = font;
      fonts[4] = font;
      fonts[1] = font;
      moreGames.setFonts(fonts);
      moreGames.load(menu.loadResource("/moregames"));
      if (moreGames.isReady()) {
         moreGames.show("mnu");
      } else {
         Widget play = (Widget)menu.widgets.get("play");
         Widget moreGamesButton = (Widget)menu.widgets.get("more_games");
         Widget awards = (Widget)menu.widgets.get("awards");
         Widget options = (Widget)menu.widgets.get("options");
         Widget help = (Widget)menu.widgets.get("help");
         moreGamesButton.focusable = false;
         moreGamesButton.visible = false;
         // Example: play at y 40 and more_games at 60 give spacing 20, so awards moves to 60,
         // options to 80 and help to 100.
         int spacing = moreGamesButton.y - play.y;
         awards.y = (short)(play.y + spacing);
         options.y = (short)(awards.y + spacing);
         help.y = (short)(options.y + spacing);
         // Up and down links skip the hidden button.
         awards.upCommand = "select play";
         play.downCommand = "select awards";
      }

      SaveIterator.close();
      this.menuActive = false;
   }

   public final void onLeave(int arg) {
      if (((Game)super.view).context.audio.currentTrack == -1) {
         ((Game)super.view).context.audio.stop();
      }

      // Removes screens from the bottom of the stack until this menu is at the bottom, freeing
      // each one.
      while(super.view.screens.size() > 0 && !this.menuActive) {
         System.out.println("CLEAR STACK main menu");
         Screen screen = (Screen)super.view.screens.firstElement();
         if (screen == this) {
            break;
         }

         super.view.screens.removeElementAt(0);
         super.view.removeScreen(screen);
         System.gc();
      }

      this.menuActive = true;
      super.onLeave(arg);
   }

   public final boolean handleCommand(Widget widget, String action) {
      if (action.startsWith("set ")) {
         this.menuActive = false;
      }

      return super.handleCommand(widget, action);
   }

   public final boolean handleKey(KeyEvent event) {
      Widget exitPrompt;
      if (((Widget)super.widgets.get("exit_prompt")).visible) {
         // While the prompt is shown every key is consumed; keys 64, 16 or 4096 pressed stop the
         // engine, and 32 hides the prompt.
         if ((event.keyCode == 64 || event.keyCode == 16 || event.keyCode == 4096) && event.action == 1) {
            SDKMIDlet.stopEngine();
         } else if (event.keyCode == 32 && event.action == 1) {
            ((Widget)super.widgets.get("exit_prompt")).hide();
         }

         return true;
      } else {
         // Key 32 pressed opens the exit prompt instead of going to the base handler.
         if (event.keyCode == 32 && event.action == 1) {
            exitPrompt = (Widget)super.widgets.get("exit_prompt");
            exitPrompt.refresh();
            exitPrompt.setState(0);
            return true;
         } else {
            return super.handleKey(event);
         }
      }
   }

   /**
    * Reads at most 10000 bytes, so longer resources are cut short. Returns null if the resource is
    * missing, empty or fails with IOException.
    */
   private byte[] loadResource(String name) {
      byte[] buffer = new byte[10000];
      byte[] data = null;

      try {
         InputStream stream;
         int read, more;
         if ((stream = this.getClass().getResourceAsStream(name)) != null && (read = stream.read(buffer)) != -1) {
            // read may return fewer bytes than asked, so reading loops until the buffer is full or
            // the stream ends.
            while (read < buffer.length && (more = stream.read(buffer, read, buffer.length - read)) != -1)
               read += more;
            data = new byte[read];
            System.arraycopy(buffer, 0, data, 0, read);
         }
         if (stream != null) {
            stream.close();
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      return data;
   }
}
