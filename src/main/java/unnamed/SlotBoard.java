/*
 * Groups the board's cells: each cell holds the index of one of 400 slot lists, and cells sharing
 * a list form one group. fill places a group, removeCell and splitSlot break groups up, and
 * canFall decides from the cell at y - 1 whether a cell may drop.
 */
package unnamed;

public final class SlotBoard extends Board {
    public int size = 400;
    public SlotList[] slots = null;

    public SlotBoard(int width, int height) {
        super(10, 40);
        slots = new SlotList[size];
        for (int i = 0; i < slots.length; i++)
            slots[i] = null;
        for (int i = 0; i < size; i++)
            slots[i] = new SlotList();
    }

    /**
     * Every copy placed by one call joins the same free slot and starts locking with lockTime 0.
     */
    public final void fill(CellCursor it, Cell cell) {
        short slot = findFreeSlot();
        while (!it.atEnd()) {
            int x = it.x(), y = it.y();
            it.next();
            Cell copy = cell.copy();
            slots[slot].push(copy);
            copy.slot = slot;
            copy.locking = true;
            copy.lockTime = 0;
            setCell(copy, x, y);
        }
    }

    public final void removeCell(int x, int y) {
        Cell cell = getCell(x, y);
        setCell(null, x, y);
        if (cell.slot != -1) {
            SlotList slot;
            (slot = slots[cell.slot]).remove(cell);
            // A single remaining cell needs no split. Example: a line A-B-C loses B; A has no
            // other slot cell beside it, so it gets its own slot and the loop stops, leaving C
            // alone.
            if (slot.size > 1) {
                // a neighbour left without any link to its group moves to a slot of its own
                for (int i = 0; i < 4; i++) {
                    int nx = Cell2.stepX(x, i), ny = Cell2.stepY(y, i);
                    Cell cell2;
                    if ((cell2 = Cell2.tileAt(this, nx, ny)) != null && slot.indexOf(cell2) != -1) {
                        boolean flag = true;
                        Cell cell3;
                        for (int j = 0; j < 4 && flag; j++)
                            flag = (cell3 = Cell2.tileAt(this, Cell2.stepX(nx, j), Cell2.stepY(ny, j))) == null
                                    || slot.indexOf(cell3) == -1;
                        if (flag) {
                            slot.remove(cell2);
                            short freeSlot = findFreeSlot();
                            slots[freeSlot].push(cell2);
                            cell2.slot = freeSlot;
                            break;
                        }
                    }
                }
            }
        }
    }

    public final void splitSlot(short slot) {
        SlotList slotList;
        if ((slotList = slots[slot]).size > 1)
            for (byte i = 3; i > 0; i--) {
                Cell cell;
                if ((cell = slotList.slots[i]) != null) {
                    slotList.remove(cell);
                    slots[slot = findFreeSlot()].push(cell);
                    cell.slot = slot;
                    cell.locking = true;
                }
            }
    }

    public final boolean canFall(int x, int y) {
        if (y == 0)
            return false;
        Cell c1, c2 = getCell(x, y);
        boolean flag = false;
        // True when the cell at y - 1 is empty, is in this cell's own group, or is a non-type-1
        // cell of another group marked in GroupState.active; row 0 never falls.
        if ((c1 = Cell2.tileAt(this, x, y - 1)) != null && c1.type != 1 && c1.slot != -1 && c1.slot != c2.slot
                && GroupState.active[c1.slot])
            flag = true;
        if (y > 0 && (c1 == null || slots[c2.slot].indexOf(c1) != -1 || flag))
            return true;
        else
            return false;
    }

    private short findFreeSlot() {
        // The first empty list wins; gives -1 when all 400 hold cells.
        for (int i = 0; i < size; i++) {
            if (slots[i].isEmpty())
                return (short) i;
        }
        return -1;
    }
}
