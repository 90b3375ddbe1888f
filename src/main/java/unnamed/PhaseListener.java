/*
 * Callback that receives a phase number through setPhase.
 */
package unnamed;

public interface PhaseListener {
   void setPhase(int phase);
}
