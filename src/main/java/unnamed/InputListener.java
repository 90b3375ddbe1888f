/*
 * Callback contract that receives pointer coordinates and key codes from an input source.
 */
package unnamed;

public interface InputListener {
   void onPointer(int x, int y);

   void onKey(int key);
}
