package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The falling-block rules, driven as the play screens drive them: commands and frame ticks through the input driver. */
public final class LogicTest implements InputListener, PhaseListener {

	private GameLogic game;
	private AutoShift input;
	private int time;
	private int phase;
	private final int[] events = new int[30];
	private final int[] values = new int[30];
	private final int[] sums = new int[30];

	public void onPointer(int event, int value) {
		// Event indices must be below 30; the test records a count, the last value and a running
		// sum for each.
		events[event]++;
		values[event] = value;
		sums[event] += value;
	}

	public void onKey(int key) {
	}

	public void setPhase(int phase) {
		this.phase = phase;
	}

	// builds a game of the given kind as the play screens do and starts it
	private void start(int kind, int variant, String level) {
		GameConfig config = new GameConfig();
		config.kind = kind;
		config.variant = variant;
		// A null level means the game gets no level source.
		config.source = level == null ? null : level.getBytes();
		game = (GameLogic) PieceSet.create(kind).create(config);
		game.getBoard().owner = this;
		input = new ShiftHandler(new ForwardingHandler(game));
		input.start();
		input.reset();
		game.addListener(this);
		game.getPlayfield().setLevel(1);
		// A fixed seed keeps the piece order the same on every run.
		input.seed(0, 42);
		// One frame lets the game start before the test looks at it.
		run(20);
	}

	private void run(int ms) {
		for (int t = 0; t < ms; t += 20)
			input.update(time += 20, 20);
	}

	private void press(int command, int value) {
		input.target.press(command, value);
	}

	// runs frames until the next piece is falling
	private void nextPiece() {
		// Capped at 200 frames (4 s), so a piece that never spawns ends the wait instead of
		// hanging.
		for (int i = 0; i < 200 && game.getState() != 1 && !game.isFinished(); i++)
			run(20);
	}

	private Piece piece() {
		return game.getCursor().current();
	}

	// puts piece index at cell 0 = (x, y) in orientation rotation
	private void place(int index, int rotation, int x, int y) {
		game.getCursor().select(index, 0);
		Cell pivot = new Cell();
		pivot.type = index;
		pivot.rotation = rotation;
		piece().setPose(new int[] { x, y }, pivot);
	}

	// rows from the bottom up: '#' block, anything else empty; the rest of the board is emptied
	private void board(String... rows) {
		Board board = game.getBoard();
		for (int x = 0; x < board.width; x++)
			for (int y = 0; y < board.height; y++) {
				// Each row given must be at least as long as the board is wide; rows above them
				// are emptied.
				boolean block = y < rows.length && rows[y].charAt(x) == '#';
				// Only cells whose occupancy differs are touched, so existing cells keep their
				// contents.
				if (block != (board.getCell(x, y) != null))
					board.setCell(block ? new Cell() : null, x, y);
			}
	}

	private int score() {
		return game.getPlayfield().stats.score;
	}

	// a vertical I dropped into column 0
	private int dropI() {
		place(1, 1, 0, 12);
		press(23, 0);
		nextPiece();
		return score();
	}

	@Test
	public void playsAMarathonByTheRules() {
		start(1, 0, null);

		// the first piece and the six previews are one bag of all seven pieces
		int[] bag = new int[7];
		bag[game.getCursor().selected]++;
		Sequence queue = game.getPieceQueue().buffer;
		for (int i = 0; i < queue.count; i++)
			bag[queue.items[i]]++;
		// One of each of the seven kinds.
		assertArrayEquals(new int[] { 1, 1, 1, 1, 1, 1, 1 }, bag);
		assertEquals(1, events[5]);
		assertEquals(6, phase);

		// it spawns in rows 20-21, moves down one, then falls a row a second at level 1
		assertEquals(20, piece().probe(0));
		run(1000);
		assertEquals(19, piece().probe(0));

		// moves left until the wall stops it
		int x = piece().getX(0);
		press(21, 3);
		assertEquals(x - 1, piece().getX(0));
		// Presses until event 27 reports a nonzero value.
		while (values[27] == 0)
			press(21, 3);
		assertEquals(0, piece().probe(3));

		// rotates clockwise, kicked off the wall where needed
		int rotation = piece().pivot.rotation;
		press(22, 0);
		// Adding 4 keeps the result positive when the rotation wraps from 3 back to 0.
		assertEquals(1, (piece().pivot.rotation - rotation + 4) % 4);

		// holds once per piece
		int held = game.getCursor().selected;
		press(25, 0);
		assertEquals(held, game.getDropState().index);
		int current = game.getCursor().selected;
		press(25, 0);
		assertEquals(current, game.getCursor().selected);
		assertEquals(held, game.getDropState().index);

		// soft drop scores a point a row, hard drop two, and the piece locks
		press(24, 1);
		run(200);
		press(24, 0);
		int soft = sums[18];
		assertTrue(soft > 0);
		// Forces the next piece to be index 1 (an I) for the tetris below.
		queue.items[0] = 1;
		press(23, 0);
		int hard = values[17];
		assertEquals(3, game.getState());
		nextPiece();
		// Two points per hard-dropped row plus the soft-drop points summed from event 18.
		assertEquals(2 * hard + soft, score());
		assertEquals(1, game.getPlayfield().stats.drops);

		// a tetris clears the rows, the rows above come down, level 2 is reached
		board("_#########", "_#########", "_#########", "_#########", "_________#");
		assertEquals(1, game.getCursor().selected);
		press(22, 0);
		// Reset so the loop waits for a new event 27 from this piece.
		values[27] = 0;
		while (values[27] == 0)
			press(21, 3);
		int before = score();
		press(23, 0);
		nextPiece();
		assertEquals(4, sums[11]);
		// Level 1 tetris is 800, plus two per hard-dropped row.
		assertEquals(before + 800 + 2 * values[17], score());
		assertEquals(1, game.getPlayfield().stats.tetrises);
		assertEquals(4, game.getPlayfield().stats.lines);
		assertTrue(game.getBoard().getCell(9, 0) != null);
		assertEquals(1, events[26]);
		assertEquals(2, game.getPlayfield().counter.value);

		// the game ends when the next piece cannot spawn
		String full = "#########_";
		board(full, full, full, full, full, full, full, full, full, full, full, full, full, full, full, full, full, full);
		// Fills the spawn rows 18-21 up to column 8, leaving the falling piece's own cells free.
		for (int y = 18; y < 22; y++)
			for (x = 0; x < 9; x++)
				if (game.getBoard().getCell(x, y) == null && !isPiece(x, y))
					game.getBoard().setCell(new Cell(), x, y);
		press(23, 0);
		nextPiece();
		assertEquals(7, phase);
		assertTrue(game.isFinished());
	}

	private boolean isPiece(int x, int y) {
		for (int i = 0; i < 4; i++)
			if (piece().getX(i) == x && piece().getY(i) == y)
				return true;
		return false;
	}

	@Test
	public void kicksFollowTheTables() {
		start(1, 0, null);
		// an L standing on its right side can only turn into the pocket two rows up (the fourth kick)
		place(3, 1, 4, 10);
		Board board = game.getBoard();
		// Pairs of x, y cells left open in a full board; the first four pairs are refilled below
		// so that no turn fits.
		int[] open = { 4, 10, 3, 12, 3, 11, 3, 10, 2, 12, 4, 13, 3, 13, 2, 13 };
		for (int y = 0; y < 30; y++)
			for (int x = 0; x < 10; x++)
				board.setCell(new Cell(), x, y);
		for (int i = 0; i < open.length; i += 2)
			board.removeCell(open[i], open[i + 1]);
		press(22, 0);
		assertEquals(2, piece().pivot.rotation);
		assertEquals(2, piece().getX(0));
		assertEquals(12, piece().getY(0));

		// with no way to turn it stays put
		for (int i = 0; i < 8; i += 2)
			board.setCell(new Cell(), open[i], open[i + 1]);
		press(22, 0);
		assertEquals(2, piece().pivot.rotation);
		// The blocked turn adds no second event 22.
		assertEquals(1, events[22]);
	}

	@Test
	public void scoresTSpinsByKind() {
		start(1, 0, null);
		// T-spin double: a T turned into a slot with both front corners filled
		board("####_#####", "###___####", "####______");
		place(2, 1, 5, 1);
		press(22, 0);
		press(23, 0);
		nextPiece();
		assertEquals(0, values[20]);
		assertEquals(2, sums[11]);
		// A T-spin double at level 1 scores 1200.
		assertEquals(1200, score());

		// mini T-spin: only one front corner filled, no lines
		board("####______", "__________", "___#_#____");
		place(2, 1, 5, 1);
		press(22, 0);
		press(23, 0);
		nextPiece();
		assertEquals(1, values[20]);
		// A mini T-spin without lines scores 100 times the level.
		assertEquals(1200 + 100 * game.getPlayfield().counter.value, score());

		// a T that was not turned last is no T-spin
		board("###_______", "#_________", "###_______");
		place(2, 2, 4, 0);
		press(23, 0);
		nextPiece();
		assertEquals(2, values[20]);
	}

	@Test
	public void scoresBackToBackCombosAndPerfectClears() {
		start(1, 0, null);
		String row = "_#########";
		board(row, row, row, row, "_________#");
		// 800 for the tetris plus 18 from the hard drop (9 rows at 2).
		assertEquals(818, dropI());
		assertEquals(2, game.getPlayfield().counter.value);
		// a second tetris in a row: combo 50, back-to-back half again
		board(row, row, row, row, "_________#");
		// At level 2 the tetris is 1600; with the 18 and the 50 combo, times 3/2: 2502, so 3320 in
		// all.
		assertEquals(818 + (18 + 50 + 1600) * 3 / 2, dropI());
		assertEquals(1, game.getPlayfield().stats.combos);
		// a tetris that empties the board adds the perfect clear bonus
		int before = score();
		board(row, row, row, row);
		// Level 3 makes the tetris 2400; the perfect clear adds 2000 and the combo 100 before the
		// 3/2.
		assertEquals(before + (18 + 100 + 800 * 3 + 2000) * 3 / 2, dropI());
		assertEquals(4, values[29]);
		// a restarted game owes nothing to the last one
		input.reset();
		game.getPlayfield().setLevel(1);
		// A different seed than the start, so the restart is not simply the same sequence.
		input.seed(0, 7);
		run(20);
		board(row, row, row, row, "_________#");
		assertEquals(818, dropI());
		// a turn without lines ends the combo but not the back-to-back chain
		board(row, row, row, row, "_________#");
		dropI();
		place(0, 0, 4, 3);
		press(23, 0);
		nextPiece();
		assertEquals(0, game.getPlayfield().combo.mode);
		assertTrue(game.getPlayfield().combo.isActive());
	}

	@Test
	public void savesAndLoadsTheSameGame() throws IOException {
		start(1, 0, null);
		for (int i = 0; i < 5; i++) {
			if (i == 2)
				press(25, 0);
			press(21, i % 2 * 2 + 1);
			press(23, 0);
			nextPiece();
		}
		run(300);
		byte[] saved = save(game);
		Board board = game.getBoard();
		GameLogic first = game;

		start(1, 0, null);
		input.load(new DataInputStream(new ByteArrayInputStream(saved)));
		// The loaded game takes the first game's seed so its later draws match.
		input.seed(0, first.seed.value);
		// Saving the loaded game gives back the same bytes.
		assertArrayEquals(saved, save(game));
		for (int x = 0; x < board.flags.length; x++)
			assertArrayEquals(board.flags[x], game.getBoard().flags[x]);
		assertEquals(first.getCursor().current().getY(0), piece().getY(0));
	}

	private static byte[] save(GameLogic game) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		game.save(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	@Test
	public void sprintEndsAtFortyLines() {
		start(0, 0, null);
		String row = "_#########";
		for (int i = 0; i < 10; i++) {
			assertFalse(game.isFinished());
			board(row, row, row, row, "_________#");
			dropI();
		}
		run(100);
		assertTrue(game.isFinished());
		assertEquals(0, game.getPlayfield().getGoal() - game.getPlayfield().getProgress());
		assertTrue(((TimedLogic) game).target.elapsedMs > 0);
	}

	@Test
	public void rushEndsWhenThePuzzleRowsAreCleared() {
		// A line starting with '#' is a comment; each further line is a row of digits.
		start(3, 1, "# a rush level\n0111111111\n0222222222\n0111111111\n");
		PuzzleState rush = (PuzzleState) game;
		assertEquals(3, rush.getRowsLeft());
		assertEquals(1, game.getBoard().getCell(1, 2).type);
		assertEquals(2, game.getBoard().getCell(1, 1).value);
		dropI();
		run(2000);
		assertTrue(game.isFinished());
		assertEquals(0, rush.getRowsLeft());
		assertEquals(9, game.getPlayfield().timer.counter.gems[0]);
		assertTrue(rush.bonus > 0);
	}

	// highest block in a column, -1 for none
	private int top(int x) {
		// Scans from the top down so the first hit is the highest block.
		for (int y = game.getBoard().height - 1; y >= 0; y--)
			if (game.getBoard().getCell(x, y) != null)
				return y;
		return -1;
	}

	// drops a power-up piece of the kind in slot 0
	private void dropPowerup(int kind, int steps, int rotation, int x, int y) {
		game.setSlot(0, kind, steps);
		place(1, rotation, x, y);
		piece().powerup = kind;
		press(23, 0);
	}

	@Test
	public void powerupsRunWhenTheirPieceLocks() {
		start(3, 1, "# a rush level\n0000111111\n1111111110\n1111111110\n");
		// power-up 1 with no group left on the board: its own I went with the row it filled
		dropPowerup(1, 50, 0, 0, 10);
		nextPiece();
		assertEquals(0, game.lastRotation);
		assertEquals(1, top(0));

		// power-up 2 drills its piece down a row each 150 ms of its phase
		dropPowerup(2, 3, 1, 5, 12);
		for (int i = 0; i < 200 && top(5) == 5; i++)
			run(20);
		assertEquals(4, top(5));
		run(100);
		// Another 100 ms (under one 150 ms step) must not move it again.
		assertEquals("one row a step", 4, top(5));
	}
}
