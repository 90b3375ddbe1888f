/*
 * Keeps a preview buffer of up to six piece indices topped up from a ShuffleBag: next takes the
 * front and refills one slot, fill tops the buffer up, and bufferOf exposes it for reading.
 */
package unnamed;

public final class PieceQueue extends PhaseNotifier {
   public Sequence buffer;
   public ShuffleBag source;
   private TileRandom random;

   public static SaveIterator bufferOf(PieceQueue queue) {
      return new SaveIterator(queue.buffer);
   }

   public PieceQueue(ShuffleBag source) {
      this.buffer = new Sequence(6);
      this.source = source;
      this.random = new TileRandom();
   }

   public final int next() {
      // Refilling right after the pop keeps the buffer's length unchanged.
      int value = this.buffer.pop();
      this.buffer.push(this.source.nextIndex());
      return value;
   }

   public final void fill() {
      for(; !this.buffer.isFull(); this.buffer.push(this.source.nextIndex())) {
      }

   }

   public final void setSize(int size) {
      this.buffer.size = size;
   }

   public final void setLimit(int limit) {
      Sequence target = this.buffer;
      target.limit = limit;
      if (limit == 0) {
         target.head = 0;
      }

   }
}
