package unnamed;

public final class Selection extends GameState2 {
   public int index;
   public boolean enabled;

   public Selection() {
      this.index = -1;
      this.enabled = true;
   }
}
