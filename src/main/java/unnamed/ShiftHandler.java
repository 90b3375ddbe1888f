/*
 * Extends AutoShift and only passes its StateHandler target on to the superclass constructor.
 */
package unnamed;

public final class ShiftHandler extends AutoShift {
   public ShiftHandler(StateHandler target) {
      super(target);
   }
}
