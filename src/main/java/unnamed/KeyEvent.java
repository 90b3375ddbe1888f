/*
 * Mutable pair of a key code and an action value, with a static check on which codes are allowed.
 */
package unnamed;

public final class KeyEvent {
   public int keyCode;
   public int action;

   public KeyEvent() {
   }

   /**
    * Accepts codes 0 through 14 except 7, so both 7 and 15 return false.
    */
   public static boolean isValidKey(int key) {
      return key == 0 || key == 1 || key == 4 || key == 3 || key == 5 || key == 2 || key == 6 || key == 8 || key == 9 || key == 12 || key == 11 || key == 13 || key == 10 || key == 14;
   }

   public KeyEvent(int keyCode, int action, byte flags) {
      this.keyCode = keyCode;
      this.action = action;
   }

   public KeyEvent(int keyCode, int action) {
      this.keyCode = keyCode;
      this.action = action;
   }
}
