/*
 * Collects key and pointer input for the sequencer's listener and hands that listener a Graphics2
 * for drawing. Key codes become actions through Engine.keyToAction, and handleKey turns each
 * action into a single bit and folds it into three masks. It then reports the bit and a
 * pause-adjusted timestamp to the listener. tick ends a frame by counting repeatDelay down and
 * clearing the per-frame pressed and released masks, while held bits stay until a release or
 * resetInput. While repeatDelay is positive, every key and pointer event is dropped.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {
   static {
      int[] keysByType = new int[]{32, 1, 64, 4, 16, 8, 131072, 2, 262144};
   }

   private Graphics2 input = new Graphics2();
   /**
    * Bits of keys pressed since the last tick; tick clears them.
    */
   private int pressedKeys;
   private int releasedKeys;
   /**
    * Bits set on press and cleared on release; tick leaves them, so they span frames until
    * released or reset.
    */
   private int heldKeys;
   /**
    * While above zero, handleKey and the pointer handlers ignore input; each tick lowers it by
    * one.
    */
   private int repeatDelay;

   /**
    * Static, so it clears the canvas held by the sequencer's view, not a chosen instance.
    */
   public static void resetInput() {
      GameCanvas inputHandler = Engine.getSequencer().view;
      inputHandler.repeatDelay = 0;
      inputHandler.heldKeys = inputHandler.pressedKeys = inputHandler.releasedKeys = 0;
   }

   /**
    * Event time with paused time taken out, e.g. now 5000 and pausedMs 1200 give 3800.
    */
   private static long elapsedTime() {
      return Engine.now() - Engine.getSequencer().pausedMs;
   }

   /**
    * Size comes from the engine's instance parameters, not from the device canvas.
    */
   public final int getWidth() {
      return Engine.getX(Engine.getInstanceParams());
   }

   public final int getHeight() {
      return Engine.getY(Engine.getInstanceParams());
   }

   /**
    * Draws nothing; in this class rendering happens only in draw, which passes a Graphics2 to the
    * listener.
    */
   public final void paint(Graphics graphics) {
   }

   public final void keyPressed(int keyCode) {
      int action = Engine.keyToAction(keyCode);
      this.handleKey(action, true);
   }

   public final void keyReleased(int keyCode) {
      int action = Engine.keyToAction(keyCode);
      this.handleKey(action, false);
   }

   /**
    * Repeats are ignored, so held state comes only from press and release pairs.
    */
   public final void keyRepeated(int keyCode) {
   }

   public GameCanvas() {
      Engine.getItemList();
   }

   /**
    * Call once per frame; pressedKeys and releasedKeys only describe events since the previous
    * call.
    */
   public final void tick() {
      if (this.repeatDelay > 0) {
         --this.repeatDelay;
      }

      this.pressedKeys = 0;
      this.releasedKeys = 0;
   }

   /**
    * One Graphics2 is reused for every frame, with its engine reassigned before each draw.
    */
   public final void draw(Engine engine) {
      Graphics2 target = this.input;
      target.engine = engine;
      Engine.getSequencer().listener.onDraw(this.input);
   }

   /**
    * Example: action 7 maps to bit 16. A press ORs 16 into pressed and held; a release ORs it into
    * released and clears it from held with keyMask ^ -1, so held 17 becomes 1.
    */
   public final void handleKey(int action, boolean pressed) {
      if (this.repeatDelay <= 0) {
         int mask = 0;
         // map the game action to its key bit
         switch(action) {
         case 1:
            mask = 1;
            break;
         case 2:
            mask = 2;
            break;
         case 3:
            mask = 4;
            break;
         case 4:
            mask = 8;
            break;
         case 7:
            mask = 16;
            break;
         case 8:
            mask = 1048576;
            break;
         case 9:
            mask = 524288;
            break;
         case 10:
            mask = 8388608;
            break;
         case 11:
            mask = 2097152;
            break;
         case 12:
            mask = 4194304;
            break;
         case 13:
            mask = 32;
            break;
         case 14:
            mask = 64;
            break;
         case 15:
            mask = 262144;
            break;
         case 16:
            mask = 131072;
            break;
         case 17:
            mask = 128;
            break;
         case 18:
            mask = 256;
            break;
         case 19:
            mask = 512;
            break;
         case 20:
            mask = 1024;
            break;
         case 21:
            mask = 2048;
            break;
         case 22:
            mask = 4096;
            break;
         case 23:
            mask = 8192;
            break;
         case 24:
            mask = 16384;
            break;
         case 25:
            mask = 32768;
            break;
         case 26:
            mask = 65536;
            break;
         default:
            mask = 0;
         }

         int keyMask = mask;
         // An action with no bit is never reported to the listener, whichever branch it takes.
         if (mask == 0) {
            if (Engine.toKeyCode(action) != 0) {
               elapsedTime();
               return;
            }
         } else {
            keyMask = mask;
            GameCanvas canvas = this;
            long time = elapsedTime();
            InputSink listener = Engine.getSequencer().listener;
            if (pressed) {
               canvas.pressedKeys |= keyMask;
               canvas.heldKeys |= keyMask;
               listener.onKeyDown(keyMask, time);
            } else {
               canvas.releasedKeys |= keyMask;
               canvas.heldKeys &= keyMask ^ -1;
               listener.onKeyUp(keyMask, time);
            }

         }
      }
   }

   /**
    * Pointer events pass only coordinates to the listener and are dropped while repeatDelay is
    * positive.
    */
   public final void handlePointerPress(int x, int y) {
      if (this.repeatDelay <= 0) {
         InputSink listener = Engine.getSequencer().listener;
         long time = elapsedTime();
         int height = this.getHeight();
         listener.onPointerPress(x, y);
      }

   }

   public final void handlePointerDrag(int x, int y) {
      if (this.repeatDelay <= 0) {
         InputSink listener = Engine.getSequencer().listener;
         long time = elapsedTime();
         listener.onPointerDrag(x, y);
      }

   }

   public final void handlePointerRelease(int x, int y) {
      if (this.repeatDelay <= 0) {
         InputSink listener = Engine.getSequencer().listener;
         long time = elapsedTime();
         listener.onPointerRelease(x, y);
      }

   }
}
