/*
 * Owns the seven shapes built on one board and routes play calls to the selected one; lockPiece
 * writes that shape into the board and ends it. create picks the rule source for a game mode.
 */
package unnamed;

public final class PieceSet {
	/**Pieces available to player*/
	private Piece[] pieces;
	public int selected;

	/**
	 * Modes 1 and 2 share MarathonSource; any mode other than 0 to 3 gives null.
	 */
	public static Source create(final int gameMode) {
		Source source;

		switch (gameMode) {
		case 0: {
			source = new SprintSource();
			break;
		}
		case 1:
		case 2: {
			source = new MarathonSource();
			break;
		}
		case 3: {
			source = new RushSource();
			break;
		}
		default: {
			source = null;
			break;
		}
		}

		return source;
	}

	public PieceSet() {
	}

	public PieceSet(final Board host) {
		pieces = new Piece[7];
		selected = -1;

		for (int i = 0; i < 7; i++) {
			Piece shape = null;


			switch (i) {
			case 0: {
				shape = new Shape0(host);
				break;
			}
			case 1: {
				shape = new Shape1(host);
				break;
			}
			case 2: {
				shape = new Shape2(host);
				break;
			}
			case 3: {
				shape = new Shape3(host);
				break;
			}
			case 4: {
				shape = new Shape4(host);
				break;
			}
			case 5: {
				shape = new Shape5(host);
				break;
			}
			case 6: {
				shape = new Shape6(host);
				break;
			}
			}

			pieces[i] = shape;
		}
	}

	/**
	 * In Java -1 % 8 stays -1, so selecting -1 clears the selection without touching any piece;
	 * otherwise the second argument becomes the chosen piece's powerup.
	 */
	final void select(final int index, final int orientation) {
		selected = index % 8;

		if (index != -1) {
			pieces[selected].powerup = orientation;
		}
	}

	public final Piece current() {
		return pieces[selected];
	}

	public final boolean canDrop() {
		return this.current().canMove(2, 1);
	}

	/**
	 * Performs the move rather than only testing it; a blocked move leaves the piece where it was.
	 */
	public final boolean canMove(final int x, final int y) {
		return this.current().move(x, y);
	}

	public final int countDrops() {
		final Piece current = current();
		int g = 2;
		int h = 1;
		int ghostDrops;

		ghostDrops = 0;

		// Moves the piece down one row per pass, so it ends at its landing row and the count is
		// the number of rows fallen.
		while (current.move(g, h)) {
			ghostDrops++;
		}

		return ghostDrops;
	}

	/**
	 * Clear rows, add the shape to the board and clear the current shape
	 * @return the number of lines cleared
	 */
	public final int lockPiece() {
		// Returns the T-spin kind (0 full, 1 mini, 2 none), read first because clearShape resets
		// lastMove and usedLastKick, which that check needs.
		final Piece current = this.current();

		/*** tSpinKind() */
		final int cleared = current.tSpinKind();

		/*** addShape() */
		CellCursor drop = new CellCursor();

		drop.index = 0;
		current.writeCells(drop.data);
		current.board.fill(drop, current.group);
		current.group = null;

		/*** clearShape() */
		current.clearShape();

		return cleared;
	}

	public final int probe() {
		final Piece current = current();
		int result = 2;

		return current.probe(result);
	}
}
