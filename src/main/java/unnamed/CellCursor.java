package unnamed;

/** Walks the four cell coordinates of a piece: data holds x0, y0, ..., x3, y3. */
public final class CellCursor {
   public int index;
   public int[] data = new int[8];

   public final boolean atEnd() {
      return index >= 4;
   }

   public final int x() {
      return data[index << 1];
   }

   public final int y() {
      return data[(index << 1) + 1];
   }

   public final void next() {
      ++index;
   }
}
