/*
 * Hands out the indices 0 to 6 in shuffled rounds and reshuffles from the shared seed holder each
 * time all seven have been dealt.
 */
package unnamed;

public final class ShuffleBag {
   private SeedHolder rng;
   public int[] order;
   public int cursor;

   public final int nextIndex() {
      if (this.cursor >= 7) {
         // reshuffle the seven entries using a linear congruential generator
         for(int i = 0; i < 7; ++i) {
            int value = this.order[i];
            SeedHolder holder = this.rng;
            long next = holder.value * 214013L + 2531011L;
            holder.value = (int)next;
            // The high 32 bits of the 64-bit result, masked to be non-negative, pick the swap slot
            // modulo 7.
            int swapIndex = ((int)(next >> 32) & Integer.MAX_VALUE) % 7;
            this.order[i] = this.order[swapIndex];
            this.order[swapIndex] = value;
         }

         this.cursor = 0;
      }

      return this.order[this.cursor++];
   }

   public ShuffleBag() {
   }

   public ShuffleBag(SeedHolder rng) {
      this();
      this.order = new int[7];
      this.rng = rng;
      // Starting the cursor at 7 forces a shuffle before the first index is returned.
      this.cursor = 7;

      for(int i = 0; i < 7; ++i) {
         this.order[i] = i;
      }

   }
}
