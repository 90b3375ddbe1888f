package unnamed;

/** Part of a game that tells its screen the phase to draw. */
public class PhaseNotifier {
   public PhaseListener owner;

   public final void showPhase(int phase) {
      // With no owner, the phase is dropped.
      if (owner != null) {
         owner.setPhase(phase);
      }
   }
}
