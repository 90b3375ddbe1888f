package unnamed;

/** Part of a game that tells its screen the phase to draw. */
public class PhaseNotifier {
   public PhaseListener owner;

   public final void playSound(int phase) {
      if (owner != null) {
         owner.setPhase(phase);
      }
   }

   public final void scroll(int phase) {
      playSound(phase);
   }
}
