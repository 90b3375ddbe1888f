package unnamed;

/** One board block; as a piece's pivot, type is the shape and rotation the orientation. */
public final class Cell {
   public int type;
   public int rotation;
   public int color;
   public int value;
   public int countdown;
   public int line;
   public short slot = -1;
   public boolean locking;
   public long lockTime;

   public final Cell copy() {
      Cell cell = new Cell();
      cell.type = type;
      cell.rotation = rotation;
      cell.color = color;
      cell.value = value;
      cell.countdown = countdown;
      cell.line = line;
      cell.slot = slot;
      cell.locking = locking;
      cell.lockTime = lockTime;
      return cell;
   }
}
