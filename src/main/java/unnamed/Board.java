package unnamed;

/***********************************************************************************************************************
 *  2D mapped board class
 **********************************************************************************************************************/
public class Board extends PhaseNotifier { 

	/*******************************************************************************************************************
	 *  Member data
	 ******************************************************************************************************************/

	// Dimensions
	public int width;
	public int height;

	// Cell matrix
	public Cell[][] cells = null;

	// Neighbour flags
	public byte[][] flags;

	/*******************************************************************************************************************
	 *  Constructor
	 ******************************************************************************************************************/

	// Constructor
	public Board(int w, int h) {

		// Set member data
		width = w;
		height = h;

		// Init buffer
		cells = new Cell[w][h];
		int x, y;
		for (x = 0; x < cells.length; ++x) {
			for (y = 0; y < cells[x].length; ++y)
				cells[x][y] = null;
		}

		// Init flags
		flags = new byte[w + 2][h];
		for (x = 0; x < flags.length; ++x) {
			for (y = 0; y < flags[x].length; ++y)
				flags[x][y] = 0;
		}
	}

	/*******************************************************************************************************************
	 *  GameState methods
	 ******************************************************************************************************************/

	// Cell access
	public final Cell getCell(int x, int y) {
		return cells[x][y];
	}
	
	public final void setCell(Cell cell, int x, int y) {
		cells[x][y] = cell;
		// Flags are indexed one column to the right, so border columns -1 and width fit at entries
		// 0 and width + 1; this cell's own entry is cleared before its neighbours are rescanned.
		flags[x + 1][y] = 0;
		updateNeighbours(cell, x, y);
	}
	
	// Update neighbour flags
	public final void updateNeighbours(Cell cell, int col, int row) {
		// One bit per neighbour, scanning rows -1 to 1 and then columns 1 to -1 with the centre
		// skipped: offset (+1,-1) is bit 1 and offset (-1,+1) is bit 128.
		byte bit = 1;
		int i, d, r, c;
		Cell other;

		// Check adjacent cells
		for (i = -1; i <= 1; ++i) {
			for (d = 1; d >= -1; --d) {
				if ((i != 0 || d != 0)) {
					c = col + d;
					r = row + i;

					// Set bit
					if (r >= 0 && r < height) {
						// Only empty positions and the border columns take the bit, except the
						// right border on row 0. The bit is set for a non-null cell whose type
						// isn't 2, and cleared otherwise.
						if (isEmpty(c, r) || 
							c < 0 || (c == width && r > 0)) {
							if (cell != null && cell.type != 2) {
								flags[c + 1][r] |= bit;
							}
							else {
								flags[c + 1][r] &= bit ^ 0xFF;
							}
						} 

						// Update neighbours of others
						if (cell == null && 
							c >= 0 && c < width && r >= 0 && r < height && !isEmpty(c, r)) {
							other = cells[c][r];
							updateNeighbours(other, c, r);
						}
					}

					// Move to next bit
					bit <<= 1;
				}
			}
		}
	}

	// Fill space with new cells
	public void fill(CellCursor cursor, Cell cell) {
		int x, y, pos;
		Cell newCell;
		while (!cursor.atEnd()) {

			// Insert pattern into board
			pos = cursor.x();
			x = pos;
			pos = cursor.y();
			y = pos;
			cursor.next();
			newCell = cell.copy();
			newCell.locking = true;
			newCell.lockTime = 0;
			setCell(newCell, x, y);
		}
	}

	// Remove cell from board
	public void removeCell(int x, int y) {
		setCell(null, x, y);
	}

	// Check to see if a space is blocked
	public boolean canFall(int col, int row) {
		return false;
	}

	// Check to see if a space is empty
	public final boolean isEmpty(int col, int row) {
		if (col < 0 || col >= width ||
			row < 0 || row >= height || getCell(col, row) != null)
			return false;
		return true;
	}
	
	// Find highest occupied row
	public final int findTopRow() {
		int row, col;
		for (row = height - 1; row >= 0; --row) {
			for (col = 0; col < width; ++col) {
				if (getCell(col, row) != null)
					return row;
			}
		}
		// An empty board gives -1.
		return -1;
	}
}
