package unnamed;

/**
 * Queue of coming pieces, items[0] first. In rush (size 3) up to limit pieces are
 * issued as power-up pieces (piece + 8), every fifth one; head counts them.
 */
public final class Sequence {
   public int[] items;
   public int capacity;
   public int count;
   public int head;
   public int flag;
   public int limit;
   public int size;
   private int spacing;

   public Sequence(int capacity) {
      this.capacity = capacity;
      items = new int[capacity];
   }

   public final boolean isEmpty() {
      return count == 0;
   }

   public final boolean isFull() {
      return count >= capacity;
   }

   public final int next() {
      int value = items[0];
      // Call only when not empty. The remaining items shift down one place, so items[0] is always
      // the next piece.
      System.arraycopy(items, 1, items, 0, --count);
      return value;
   }

   public final int pop() {
      return next();
   }

   public final void add(int value) {
      // There is no growth, so the caller checks isFull first.
      items[count++] = value;
   }

   public final void push(int value) {
      // spacing only counts pushes made in rush while head < limit. With limit 2, pushes 5 and 10
      // get +8 (piece 3 becomes 11).
      if (size == 3 && head < limit && ++spacing % 5 == 0) {
         value += 8;
         ++head;
      }
      add(value);
   }
}
