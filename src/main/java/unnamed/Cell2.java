/*
 * Holds a text label with an optional value, count, enabled flag or hint, plus static helpers that
 * step coordinates by direction and read or move Board cells.
 */
package unnamed;

public final class Cell2 {
    public String value;
    public String text;
    public int count;
    public boolean enabled;
    public String hint;

    public Cell2(String t, boolean b) {
        text = t;
        enabled = b;
    }

    public Cell2(String t, String v) {
        text = t;
        value = v;
    }

    public Cell2(String t) {
        text = t;
    }

    public Cell2(String t, int c) {
        text = t;
        count = c;
    }

    public Cell2() {
    }

    /**
     * Direction 1 adds one to x and 3 subtracts one; any other code keeps x.
     */
    public static int stepX(int x, int dir) {
        switch (dir) {
            case 1:
                return x + 1;
            case 3:
                return x - 1;
            default:
                return x;
        }
    }

    /**
     * Direction 0 adds one to y and 2 subtracts one; any other code keeps y.
     */
    public static int stepY(int y, int dir) {
        switch (dir) {
            case 0:
                return y + 1;
            case 2:
                return y - 1;
            default:
                return y;
        }
    }

    /**
     * Out-of-range coordinates yield null without calling getCell.
     */
    public static Cell tileAt(Board b, int x, int y) {
        return (x < 0 || x >= b.width || y < 0 || y >= b.height) ? null : b.getCell(x, y);
    }

    /**
     * Reads the source before clearing it, so equal coordinates keep the cell.
     */
    public static void moveTile(Board b, int fx, int fy, int tx, int ty) {
        Cell c = b.getCell(fx, fy);
        b.setCell((Cell) null, fx, fy);
        b.setCell(c, tx, ty);
    }
}
