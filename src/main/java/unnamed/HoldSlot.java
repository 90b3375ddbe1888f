/*
 * A PhaseNotifier that starts with index -1 and enabled set.
 */
package unnamed;

public final class HoldSlot extends PhaseNotifier {
   public int index;
   public boolean enabled;

   public HoldSlot() {
      this.index = -1;
      this.enabled = true;
   }
}
