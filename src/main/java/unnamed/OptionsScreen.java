/*
 * Shows the sound, music, vibration and hints settings as on/off texts, flips one on each "toggle
 * <name>" command and then redraws all four values; other commands go to Screen2.
 */
package unnamed;

public final class OptionsScreen extends Screen2 {
   public OptionsScreen(Game game) {
      super(game);
   }

   public final void show() {
      this.showValues();
      super.show();
   }

   private void showValues() {
      Preferences settings = super.view.context.settings;
      this.showValue("sound_value", settings.soundEnabled);
      this.showValue("music_value", settings.musicEnabled);
      this.showValue("vibration_value", settings.vibrationEnabled);
      this.showValue("hints_value", settings.hintsEnabled);
   }

   private void showValue(String name, boolean on) {
      Widget value = (Widget)super.widgets.get(name);
      // On picks text 474, off picks 475.
      value.text = SaveIterator.getText(value.textId = on ? 474 : 475);
      value.refresh();
   }

   // each toggle is saved at once; sound and music start or stop the music
   public final boolean handleCommand(Widget widget, String action) {
      if (!action.startsWith("toggle ")) {
         return super.handleCommand(widget, action);
      }

      Preferences settings = super.view.context.settings;
      SoundPlayer music = super.view.context.musicPlayer;
      if (action.endsWith("vibration")) {
         settings.toggleVibration();
      } else if (action.endsWith("hints")) {
         settings.hintsEnabled = !settings.hintsEnabled;
         settings.save();
      } else {
         if (action.endsWith("sound")) {
            settings.toggleSound();
            settings.save();
            // The player's enabled flag follows the new sound setting.
            music.enabled = settings.soundEnabled;
         } else {
            settings.toggleMusic();
         }
         // Both the sound and the music toggle end with the player paused and resumed.
         music.pause();
         music.resume();
      }

      this.showValues();
      return true;
   }
}
