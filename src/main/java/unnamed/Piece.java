/*
 * Holds a piece's position on its board and checks and applies its moves. fits tests the four
 * cells of one orientation against board.isEmpty, canMove and move build on that test, and
 * getX/getY combine the stored x, y with the pivot cell's rotation to give cell coordinates. The
 * orientation is kept on the pivot Cell, so setPose must run before any call that reads pivot.
 * tSpinKind reads lastMove and usedLastKick, which move, setPose and clear reset.
 */
package unnamed;

/**
 * A falling piece on its board: cell offsets per orientation (relative to cell 0) and the
 * wall-kick tables, each five (dx, dy) pairs for cell 0 with the rotation's own shift included.
 */
public abstract class Piece {
   public Board board;
   /**
    * Each row holds one orientation as four (dx, dy) pairs, which getX/getY read at 2i and 2i+1.
    */
   public int[][] rotations = new int[4][8];
   public int[] kickA = new int[10], kickB = new int[10], kickC = new int[10], kickD = new int[10];
   public int[] kickE = new int[10], kickF = new int[10], kickG = new int[10], kickH = new int[10];
   /**
    * These names refer to the same arrays as kickA..kickH, so filling those arrays in place, as
    * the table constructor does, changes what these names see.
    */
   public int[] kicks0to1 = kickA, kicks0to3 = kickB, kicks1to0 = kickC, kicks1to2 = kickD;
   public int[] kicks2to1 = kickE, kicks2to3 = kickF, kicks3to0 = kickG, kicks3to2 = kickH;

   /** Power-up kind carried by the piece (0 none). */
   public int powerup;
   public Cell pivot;
   public Cell group;
   public boolean usedLastKick;
   /** 1 moved, 2 rotated. */
   public int lastMove;
   private int x;
   private int y;

   public Piece(Board board) {
      this.board = board;
   }

   /**
    * Keeps the caller's rotations array by reference but copies each kick table into the existing
    * kickA..kickH arrays in order A to H, so the kicksXtoY aliases point at the loaded values;
    * each kicks[i] needs at least 10 entries.
    */
   Piece(Board board, int[][] rotations, int[][] kicks) {
      this(board);
      this.rotations = rotations;
      int[][] tables = { kickA, kickB, kickC, kickD, kickE, kickF, kickG, kickH };
      for (int i = 0; i < 8; ++i) {
         System.arraycopy(kicks[i], 0, tables[i], 0, 10);
      }
   }

   /**
    * Id 0 gives a plain 10 by 40 Board; any other id gives a SlotBoard of the same size.
    */
   public static Board createBoard(int id) {
      return id == 0 ? new Board(10, 40) : new SlotBoard(10, 40);
   }

   public final int getPowerup() {
      return powerup;
   }

   public final int getX(int i) {
      return x + rotations[pivot.rotation][i << 1];
   }

   public final int getY(int i) {
      return y + rotations[pivot.rotation][(i << 1) + 1];
   }

   /**
    * Places the four cells of orientation rot at pos and tests each against the board; the first
    * occupied cell returns false.
    */
   public final boolean fits(int[] pos, int rot) {
      for (int i = 0; i < 8; i += 2) {
         if (!board.isEmpty(pos[0] + rotations[rot][i], pos[1] + rotations[rot][i + 1])) {
            return false;
         }
      }
      return true;
   }

   /**
    * Applies a pose without testing it, so callers check fits first; the rotation is written onto
    * the pivot Cell, not onto this piece.
    */
   public final void rotateTo(int[] pos, int rot) {
      x = pos[0];
      y = pos[1];
      pivot.rotation = rot;
   }

   /**
    * Starts a new pose: a fresh group Cell takes its color from the pivot's type, and the move
    * history is reset so a T-spin check cannot use an earlier piece's last move.
    */
   public final void setPose(int[] pos, Cell pivot) {
      x = pos[0];
      y = pos[1];
      this.pivot = pivot;
      group = new Cell();
      group.color = pivot.type;
      lastMove = 0;
      usedLastKick = false;
   }

   public final void clear() {
      group = null;
      lastMove = 0;
      usedLastKick = false;
   }

   public final void clearShape() {
      clear();
   }

   /** Whether the piece could move n steps in dir (0 up, 1 right, 2 down, 3 left). */
   public final boolean canMove(int dir, int n) {
      // Tests every intermediate step, not only the end, so a move of 3 fails if the second step
      // is blocked; n of 0 returns true.
      int[] pos = { x, y };
      for (int i = 0; i < n; ++i) {
         pos[0] = Cell2.stepX(pos[0], dir);
         pos[1] = Cell2.stepY(pos[1], dir);
         if (!fits(pos, pivot.rotation)) {
            return false;
         }
      }
      return true;
   }

   public final boolean move(int dir, int n) {
      if (!canMove(dir, n)) {
         return false;
      }
      // A zero-step move succeeds without touching lastMove; otherwise one step's offset from the
      // origin is scaled by n, and canMove has already tested each of those steps.
      if (n > 0) {
         x += Cell2.stepX(0, dir) * n;
         y += Cell2.stepY(0, dir) * n;
         lastMove = 1;
         usedLastKick = false;
      }
      return true;
   }

   /** Outermost row or column of the piece in dir. */
   public final int probe(int dir) {
      // Directions 1 and 3 read x values and the others y; directions 0 and 1 take the maximum and
      // 2 and 3 the minimum, so cells at y 5, 6, 6, 7 probed with dir 2 give 5.
      int extent = dir == 1 || dir == 3 ? getX(0) : getY(0);
      for (int i = 1; i < 4; ++i) {
         int v = dir == 1 || dir == 3 ? getX(i) : getY(i);
         extent = dir < 2 ? Math.max(extent, v) : Math.min(extent, v);
      }
      return extent;
   }

   /** The same extent where the piece would land. */
   public final int getRow(int dir) {
      int drop = 0;
      // Counts how many single rows the piece can fall, retesting from the current position each
      // time; the drop is subtracted only for the vertical directions 0 and 2.
      while (canMove(2, drop + 1)) {
         ++drop;
      }
      return probe(dir) - (dir == 1 || dir == 3 ? 0 : drop);
   }

   /** T-spin check before locking: 0 full, 1 mini, 2 none. */
   public final int tSpinKind() {
      // Only type 2 after a rotation can score. Cell 2 is the centre and (dx, dy) points from it
      // to cell 0, so with cell 0 directly above (dx 0, dy 1) the front corners are (cx+1, cy+1)
      // and (cx-1, cy+1) and the back corners are (cx+1, cy-1) and (cx-1, cy-1).
      if (pivot.type != 2 || lastMove != 2) {
         return 2;
      }
      int cx = getX(2), cy = getY(2), dx = getX(0) - cx, dy = getY(0) - cy;
      boolean front = !board.isEmpty(cx + dx + dy, cy + dy + dx);
      boolean front2 = !board.isEmpty(cx + dx - dy, cy + dy - dx);
      int filled = (front ? 1 : 0) + (front2 ? 1 : 0);
      if (!board.isEmpty(cx - dx + dy, cy - dy + dx)) {
         ++filled;
      }
      if (!board.isEmpty(cx - dx - dy, cy - dy - dx)) {
         ++filled;
      }
      // Fewer than three occupied corners means no spin; with three or more, two occupied front
      // corners or a kick on the last rotation make a full spin, otherwise a mini.
      if (filled < 3) {
         return 2;
      }
      return front && front2 || usedLastKick ? 0 : 1;
   }

   /**
    * data must hold at least 8 ints; cell i goes to 2i and 2i+1.
    */
   public final void writeCells(int[] data) {
      for (int i = 0; i < 4; ++i) {
         data[i << 1] = getX(i);
         data[(i << 1) + 1] = getY(i);
      }
   }
}
