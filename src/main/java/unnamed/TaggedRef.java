/*
 * Pairs an Image2 owner with an optional payload object, which the one-argument constructor leaves
 * null.
 */
package unnamed;

public final class TaggedRef implements GameContext {
   public Image2 owner;
   public Object data;

   public TaggedRef(Image2 owner) {
      this.owner = owner;
   }

   public TaggedRef(Object data, Image2 owner) {
      this.data = data;
      this.owner = owner;
   }
}
