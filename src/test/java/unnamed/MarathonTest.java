/*
 * Drives the marathon screens end to end through TestHost: menu commands, key codes and taps go
 * in, and assertions read the screen, its widgets, the board logic and the shared GameProgress.
 * TestHost.run executes a lambda under the engine lock and TestHost.frames advances the game.
 * waitFor polls a condition frame by frame, and dropUntil feeds keys until a condition holds. All
 * tests share one game started once for the class, so tests that change progress().finished
 * restore it at the end. snapshot turns a game into a string so that two states can be compared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Marathon, endless and sprint through the real screens: menu commands, keys and the game's own end-of-game path. */
public final class MarathonTest {

	interface Condition {
		boolean holds();
	}

	@BeforeClass
	public static void start() {
		TestHost.start();
	}

	private static GameView game() {
		return TestHost.game();
	}

	private static MarathonGame play() {
		return (MarathonGame)game().screen;
	}

	private static GameProgress progress() {
		return game().context.progress;
	}

	// the condition is read under the engine lock, so never in the middle of a frame
	private static void waitFor(final Condition condition) {
		// A one-element array lets the lambda hand its result out. The condition is checked before
		// each frame, so a condition that is already true returns at once.
		final boolean[] holds = new boolean[1];
		for (int frame = 0; ; ++frame) {
			TestHost.run(() -> holds[0] = condition.holds());
			if (holds[0])
				return;
			// The test fails after 800 polled frames.
			assertTrue("timed out", frame < 800);
			TestHost.frames(1);
		}
	}

	// a widget command on the current screen (what a tap or FIRE on that button sends)
	private static void command(final Screen screen, final String command) {
		TestHost.run(() -> game().onLink(screen, null, command));
		TestHost.frames(1);
	}

	// from the marathon select menu, a game of the given command, played once its countdown ran out
	private static MarathonGame start(final String command) {
		TestHost.run(() -> game().open("marathon_select"));
		command(game().screen, command);
		// Ready means the screen is a MarathonGame, has finished loading and has hidden its
		// countdown.
		waitFor(() -> game().screen instanceof MarathonGame && !play().loading
			&& !((Widget)play().widgets.get("countdown")).visible);
		return play();
	}

	// hard drops through the device until the condition holds, each award prompt closed by the right soft key
	private static void dropUntil(String timeout, Condition done) {
		// One action per step, at most 400 steps. Key -7 is sent while rewards are shown. While
		// the logic is finished, only a frame runs, so the end-of-game path proceeds without extra
		// keys. Otherwise key -1 is sent.
		for (int keys = 0; !done.holds(); ++keys) {
			assertTrue(timeout, keys < 400);
			if (play().rewardsShown)
				TestHost.key(-7);
			else if (play().getBoardLogic().isFinished())
				TestHost.frames(1);
			else
				TestHost.key(-1);
		}
	}

	private static void playToResults() {
		dropUntil("no results", () -> !(game().screen instanceof MarathonGame));
	}

	private static Widget widget(Screen screen, String name) {
		return (Widget)screen.widgets.get(name);
	}

	private static void tap(Screen screen, String name) {
		Widget widget = widget(screen, name);
		// Taps 4 px inside the widget's top-left corner, in absolute coordinates.
		TestHost.tap(widget.getX() + 4, widget.getY() + 4);
	}

	@Test
	public void marathonPlayedToItsEndShowsAwardAndResults() {
		// Cleared first, so the next assertion shows that starting the game set it.
		progress().hasKey = false;
		final MarathonGame marathon = start("start_marathon 1");
		assertEquals(1, marathon.getBoardLogic().getLevel());
		assertTrue("autosaved on start", progress().hasKey);
		// a score over the marathon score award's next threshold
		final int awarded = progress().itemCounts[4];
		// One above the threshold at the award's current count; a count of 2 takes
		// conditions[4][2] + 1.
		final int score = Levels.conditions[4][awarded] + 1;
		TestHost.run(() -> marathon.getBoardLogic().getPlayfield().stats.score = score);
		// a best score it does not beat
		progress().bestTimes[0] = Integer.MAX_VALUE;
		playToResults();
		assertTrue(game().screen instanceof ResultsScreen);
		assertEquals(1, MarathonGame.gameMode);
		// The award count rises by exactly one and the autosave is cleared. The unbeaten best
		// score stays, and the highscore mark stays hidden.
		assertEquals(awarded + 1, progress().itemCounts[4]);
		assertFalse("save cleared at the end", progress().hasKey);
		assertTrue(MarathonGame.statScore >= score);
		assertEquals(Integer.MAX_VALUE, progress().bestTimes[0]);
		assertFalse(widget(game().screen, "highscore").visible);
		TestHost.key(-6);
		assertTrue(game().screen instanceof MarathonMenu);
	}

	@Test
	public void endlessFromTheMenuOnceUnlocked() {
		// Saved here and restored at the end, since progress is shared with the other tests.
		final boolean unlocked = progress().finished;
		progress().finished = false;
		TestHost.run(() -> game().open("marathon_select"));
		// While locked, the button is hidden and its command leaves the menu open.
		assertFalse(widget(game().screen, "button_endless").visible);
		command(game().screen, "start_endless");
		assertTrue("locked", game().screen instanceof MarathonMenu);
		// down from rush skips the locked endless: the focus and the description go back to marathon
		for (int i = 0; i < 3; i++)
			TestHost.key(-2);
		assertTrue(widget(game().screen, "marathon").focused);
		assertEquals(SaveIterator.getText(56).toString(), widget(game().screen, "description").text.toString());
		progress().finished = true;
		TestHost.run(() -> game().open("marathon_select"));
		assertTrue(widget(game().screen, "button_endless").visible);
		final MarathonGame endless = start("start_endless");
		assertEquals(16, endless.getBoardLogic().getPlayfield().counter.value);
		waitFor(() -> endless.getBoardLogic().getState() == 1);
		TestHost.key(-1);
		waitFor(() -> endless.getBoardLogic().getLevel() == 2);
		assertFalse(widget(endless, "endless_unlock").visible);
		progress().finished = unlocked;
	}

	@Test
	public void pastLevel15TheGameGoesOnAsEndlessUntilRetried() {
		final boolean unlocked = progress().finished;
		progress().finished = false;
		final MarathonGame marathon = start("start_marathon 15");
		waitFor(() -> marathon.getBoardLogic().getState() == 1);
		// Level 15 with the score board loaded from 75 and 74. The single drop that follows
		// unlocks endless, records 15 in bestTimes[1], and the game goes on at level 2.
		TestHost.run(() -> oneLineToGo(marathon.getBoardLogic(), 75, 74));
		TestHost.key(-1);
		waitFor(() -> widget(marathon, "endless_unlock").visible);
		assertTrue(progress().finished);
		assertEquals(2, marathon.getBoardLogic().getLevel());
		assertEquals(15, progress().bestTimes[1]);
		// Key -7 closes the unlock prompt, and play resumes once a new countdown has run out.
		TestHost.key(-7);
		assertFalse(widget(marathon, "endless_unlock").visible);
		waitFor(() -> !widget(marathon, "countdown").visible);
		assertFalse(marathon.getBoardLogic().isFinished());
		// its retry from the results is the marathon again
		playToResults();
		// A retry from the results reuses the same screen, back at level 1.
		TestHost.key(-7);
		assertTrue(game().screen == marathon);
		assertEquals(1, marathon.getBoardLogic().getLevel());
		progress().finished = unlocked;
	}

	@Test
	public void sprintTopOutOffersRetry() {
		final MarathonGame sprint = start("start_sprint");
		dropUntil("no top-out", () -> widget(sprint, "topout_group").visible);
		// After the retry tap, the prompt hides and the countdown runs out on the same screen. The
		// first 40 board cells, in row order from y 0, are then empty.
		tap(sprint, "topout_retry");
		assertFalse(widget(sprint, "topout_group").visible);
		waitFor(() -> !widget(sprint, "countdown").visible);
		assertTrue(game().screen == sprint);
		assertFalse(sprint.getBoardLogic().isFinished());
		assertTrue(snapshot(sprint.getBoardLogic()).startsWith("........................................"));
	}

	/**
	 * Cells row by row from y 0, with '.' for empty or the cell's colour, then the first four
	 * queued pieces, the hold index, the score and the level counter. Equal strings count as equal
	 * games in these tests.
	 */
	private static String snapshot(GameLogic logic) {
		StringBuffer text = new StringBuffer();
		Board board = logic.getBoard();
		for (int y = 0; y < board.height; ++y)
			for (int x = 0; x < board.width; ++x)
				text.append(board.getCell(x, y) == null ? "." : "" + board.getCell(x, y).color);
		SaveIterator queue = PieceQueue.bufferOf(logic.getPieceQueue());
		// the four pieces shown; the refill after them is drawn anew on resume
		queue.rewind();
		for (int slot = 0; slot < 4; ++slot)
			text.append(" ").append(queue.next());
		return text + " hold " + logic.getDropState().index + " score " + logic.getPlayfield().stats.score
			+ " level " + logic.getPlayfield().counter.value;
	}

	@Test
	public void autosavedMarathonResumesWithTheSameGame() {
		progress().hasKey = false;
		final MarathonGame marathon = start("start_marathon 5");
		waitFor(() -> marathon.getBoardLogic().getState() == 1);
		TestHost.key('0');
		// one line short of level 6: the level up autosaves
		waitFor(() -> marathon.getBoardLogic().getState() == 1);
		TestHost.run(() -> oneLineToGo(marathon.getBoardLogic(), 25, 24));
		TestHost.key(-1);
		waitFor(() -> marathon.getBoardLogic().getState() == 1);
		final String[] saved = new String[1];
		TestHost.run(() -> saved[0] = snapshot(marathon.getBoardLogic()));
		// The snapshot taken after reaching level 6 must end in "level 6" and have a hold index
		// other than -1.
		assertTrue(saved[0], saved[0].endsWith("level 6") && saved[0].indexOf("hold -1") < 0);
		assertEquals("6", ((Widget)widget(marathon, "level_group").childMap.get("Level text")).text.toString());
		assertEquals(SaveIterator.getText(302).toString(), widget(marathon, "Update text").text.toString());
		// pause, quit to the menu, then marathon / resume
		tap(marathon, "pause");
		assertNotNull(game().pauseScreen);
		// quit only opens a confirmation dialog; quit_yes closes the pause screen and lands on the
		// marathon menu.
		tap(game().pauseScreen, "quit");
		assertTrue(game().pauseScreen.dialogOpen);
		tap(game().pauseScreen, "quit_yes");
		assertNull(game().pauseScreen);
		assertTrue(game().screen instanceof MarathonMenu);
		command(game().screen, "marathon_select");
		assertTrue(widget(game().screen, "new_resume").visible);
		command(game().screen, "marathon_resume");
		waitFor(() -> game().screen instanceof MarathonGame && !play().loading && play().getBoardLogic().getState() == 1);
		// The resumed game must match the snapshot taken before quitting, compared under the lock.
		TestHost.run(() -> assertEquals(saved[0], snapshot(play().getBoardLogic())));
	}

	@Test
	public void pauseThenResumeGoesOnWithTheSameGame() {
		MarathonGame marathon = start("start_marathon 1");
		// Key -6 opens the pause screen, and twenty frames later the snapshot is unchanged. Key -6
		// again closes it and shows the countdown.
		TestHost.key(-6);
		PauseScreen pause = game().pauseScreen;
		assertNotNull(pause);
		assertTrue(widget(pause, "resume").visible);
		String board = snapshot(marathon.getBoardLogic());
		TestHost.frames(20);
		assertEquals("frozen while paused", board, snapshot(marathon.getBoardLogic()));
		TestHost.key(-6);
		assertNull(game().pauseScreen);
		assertTrue(((Widget)marathon.widgets.get("countdown")).visible);
		assertTrue(game().screen == marathon);
	}

	// one line short of the goal (the scene's saved ints): a row is filled but where the falling piece lands
	private static void oneLineToGo(GameLogic logic, int... scene) {
		// Each int is written big-endian through its own DataOutputStream on the same byte buffer,
		// then read back by scoreBoard.load.
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int value : scene)
				new DataOutputStream(bytes).writeInt(value);
			logic.getPlayfield().scoreBoard.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		Board board = logic.getBoard();
		Piece piece = logic.getCursor().current();
		// Fills the empty cells of row 0. A column is left out when one of the piece's four cells
		// has that x and a y equal to probe(2). Blocks already in the row are kept.
		for (int x = 0; x < board.width; ++x) {
			boolean landing = false;
			for (int i = 0; i < 4; ++i)
				landing |= piece.getX(i) == x && piece.getY(i) == piece.probe(2);
			if (!landing && board.getCell(x, 0) == null)
				board.setCell(new Cell(), x, 0);
		}
	}

	@Test
	public void sprintFinishedShowsTimeAndEarnsTheAward() {
		final MarathonGame sprint = start("start_sprint");
		assertEquals(0, sprint.getBoardLogic().getLevel());
		int awarded = progress().itemCounts[10];
		// a best time it beats
		progress().bestTimes[4] = 3600;
		waitFor(() -> sprint.getBoardLogic().getState() == 1);
		TestHost.run(() -> {
			// score, time and lines unchanged leave the phase the game set
			sprint.initSprites();
			sprint.setPhase(4);
			sprint.initSprites();
			assertEquals(4, sprint.phase);
			// The score board is loaded from 39 and stats.lines is set to 39, so the one drop that
			// follows makes 40.
			oneLineToGo(sprint.getBoardLogic(), 39);
			sprint.getBoardLogic().getPlayfield().stats.lines = 39;
		});
		TestHost.key(-1);
		// Waits for either the award prompt or the end of the game screen, then requires that the
		// prompt was shown.
		waitFor(() -> sprint.rewardsShown || !(game().screen instanceof MarathonGame));
		assertTrue("award prompt", sprint.rewardsShown);
		playToResults();
		assertEquals("sprint under the minutes", awarded + 1, progress().itemCounts[10]);
		assertTrue(game().screen instanceof ResultsScreen);
		assertEquals(0, MarathonGame.gameMode);
		// The new best is stored as statTime / 1000, so 42500 gives 42, and the results show the
		// highscore mark.
		assertEquals(MarathonGame.statTime / 1000, progress().bestTimes[4]);
		assertTrue(widget(game().screen, "highscore").visible);
	}
}
