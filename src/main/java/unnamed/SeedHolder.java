package unnamed;

/** Random seed shared by the piece bag and the save. */
public final class SeedHolder {
   public int value;
}
