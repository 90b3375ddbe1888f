package unnamed;

/**
 * A rush level: puzzle rows from the top down, read from text with one row a line of ten
 * digits: 0 empty, 1 plain tile, 2-6 gem (red, yellow, purple, green, aqua). '#' starts a comment line.
 */
public final class BoardLayout {
   public int rows;
   /** [column][row], 0 empty. */
   public int[][] grid;

   public BoardLayout(byte[] text) {
      String[] lines = new String[text.length / 10 + 1];
      int start = 0;
      for (int i = 0; i <= text.length; ++i) {
         if (i == text.length || text[i] == '\n') {
            String line = new String(text, start, i - start).trim();
            if (line.length() >= 10 && line.charAt(0) != '#') {
               lines[rows++] = line;
            }
            start = i + 1;
         }
      }
      grid = new int[10][rows];
      for (int row = 0; row < rows; ++row) {
         for (int col = 0; col < 10; ++col) {
            grid[col][row] = lines[row].charAt(col) - '0';
         }
      }
   }
}
