/*
 * Sets up a piece whose offset and kick tables are copied value by value into arrays it inherits,
 * unlike the shapes that hand their tables to the Piece constructor.
 */
package unnamed;

public final class Shape3 extends Piece {
   public Shape3(Board board) {
      super(board);

      // Four rotations of four x,y pairs each; every row starts at 0,0 for cell 0.
      int[][] rotationData = new int[][]{{0, 0, -2, -1, -1, -1, 0, -1}, {0, 0, -1, 2, -1, 1, -1, 0}, {0, 0, 2, 1, 1, 1, 0, 1}, {0, 0, 1, -2, 1, -1, 1, 0}};

      // copy the offset tables into the inherited arrays
      for(int i = 0; i < 4; ++i) {
         for(int j = 0; j < 8; ++j) {
            this.rotations[i][j] = rotationData[i][j];
         }
      }

      int[] kicksA = new int[]{0, -2, -1, -2, -1, -1, 0, -4, -1, -4};
      int[] kicksB = new int[]{-2, 0, -1, 0, -1, 1, -2, -2, -1, -2};
      int[] kicksC = new int[]{0, 2, 1, 2, 1, 1, 0, 4, 1, 4};
      int[] kicksD = new int[]{-2, 0, -1, 0, -1, -1, -2, 2, -1, 2};
      int[] kicksE = new int[]{2, 0, 1, 0, 1, 1, 2, -2, 1, -2};
      int[] kicksF = new int[]{0, 2, 1, 2, 1, 3, 0, 0, 1, 0};
      int[] kicksG = new int[]{2, 0, 1, 0, 1, -1, 2, 2, 1, 2};
      int[] kicksH = new int[]{0, -2, -1, -2, -1, -3, 0, 0, -1, 0};

      // Each kick array takes ten values here, so the inherited arrays must already exist with
      // room for them, or the copy throws.
      for(int i = 0; i < 10; ++i) {
         this.kickA[i] = kicksA[i];
         this.kickB[i] = kicksB[i];
         this.kickC[i] = kicksC[i];
         this.kickD[i] = kicksD[i];
         this.kickE[i] = kicksE[i];
         this.kickF[i] = kicksF[i];
         this.kickG[i] = kicksG[i];
         this.kickH[i] = kicksH[i];
      }

   }
}
