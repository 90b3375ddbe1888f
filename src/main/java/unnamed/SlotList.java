/*
 * Holds up to four Cell references in insertion order, with size counting the occupied prefix of
 * slots.
 */
package unnamed;

/***********************************************************************************************************************
 *  Fixed-size list of cells
 **********************************************************************************************************************/
public final class SlotList {

	// Member data
	public Cell[] slots = null;
	public byte size;
	
	// Constructor
	public SlotList() { this((byte)0); }
	private SlotList(byte capacity) {
		// The capacity argument is not used; the array length is always 4.
		slots = new Cell[4];
		int i;
		for (i = 0; i < slots.length; ++i) {
			slots[i] = null;
		}
	}
	
	// Checking functions
	public final byte indexOf(Cell piece) {
		int i;
		for (i = 0; i < size; ++i) {
			if (slots[i] == piece)
				return (byte)i;
		}
		// Matching is by reference identity, and -1 means the cell is absent.
		return -1;
	}
	
	// Push operation
	public final void push(Cell piece) {
		slots[size] = piece;
		size++;
	}
	
	// Remove function
	public final void remove(Cell piece) {
		int i = indexOf(piece);
		if (i == -1) return;
		slots[i] = null;
		// Shifts each later entry left by one so slots stay contiguous, e.g. removing A from
		// [A,B,C] gives [B,C,null] with size 2.
		for (i++; i < size; ++i) {
			if (slots[i] == null) continue;
			slots[i - 1] = slots[i];
			slots[i] = null;
		}
		size--;
	}
	
	// Check empty
	public final boolean isEmpty() {
		if (size == 0)
			return true;
		return false;
	}
}
