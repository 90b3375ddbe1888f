/*
 * Clears completed rows from a board and copies game settings between config objects. clearRows
 * walks rows 0 to height-1, asks CellChecker.checkRow whether each row counts as full for the
 * given kind, removes that row's cells, tallies coloured cells into five buckets and records
 * per-row results in clears. For kind 4 it returns the number of removed cells; otherwise it
 * returns the number of rows cleared.
 */
package unnamed;

/***********************************************************************************************************************
 *  Gameboard utils
 **********************************************************************************************************************/
public final class BoardUtils { 

	/*******************************************************************************************************************
	 *  Static helper functions
	 ******************************************************************************************************************/
	
	// Clears full rows in a buffer and counts them
	public static int clearRows(Board buffer, int height, int kind, boolean[] clears, int[] colours) {
		int cleared = 0;
		int purge = 0;
		int x, y;
		Cell cell;
		for (y = 0; y < height; y++) {
			if (CellChecker.checkRow(buffer, y, kind)) {
				
				// Purge row
				for (x = 0; x < buffer.width; x++) {
					cell = buffer.getCell(x, y);
					if (cell == null)
						continue;
					if (cell.type == 1 && cell.value >= 2) {
						// Values from 2 upward map cyclically onto the five colour buckets, e.g.
						// value 2 → bucket 0, 6 → bucket 4, 7 → bucket 0.
						colours[(cell.value - 2) % 5]++;
					}
					// Only non-null cells reach here, so for kind 4 the result counts removed
					// cells rather than rows.
					if (kind == 4)
						++purge;
					buffer.removeCell(x, y);
				}

				// Update clear buffer
				clears[y] = true;
				++cleared;
			} else {
				// Every index below height is rewritten on each call, so flags from a previous
				// call cannot linger there.
				clears[y] = false;
			}
		}
		
		// Return counter
		if (kind == 4)
			return purge;
		return cleared; 
	}

	// Copy flags
	public static void copySettings(GameConfig toPopupData, GameOptions fromRewardsSource) {
		toPopupData.kind = fromRewardsSource.kind;
		toPopupData.variant = fromRewardsSource.variant;
	}
}
