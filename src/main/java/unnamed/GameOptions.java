/*
 * Holds a kind and a variant as two public ints, with no behaviour.
 */
package unnamed;

public final class GameOptions {
   public int kind;
   public int variant;
}
