package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rush through its real screens: star select, power-up setup, a star won or lost, the tutorial and the results. */
public final class RushTest {

	/**
	 * TestHost.start starts the game only once per JVM, so this class shares the running game with
	 * the other test classes.
	 */
	@BeforeClass
	public static void start() {
		TestHost.start();
	}

	private static GameView game() {
		return TestHost.game();
	}

	private static GameProgress progress() {
		return game().context.progress;
	}

	// a fresh player: star 1 open, power-ups 2 (level 1) and 6 (level 2) unlocked, hints off
	@Before
	public void freshProgress() {
		TestHost.run(() -> {
			progress().reset();
			// unlocked is indexed by power-up minus one: index 1 holds power-up 2 at level 1, and
			// index 5 holds power-up 6 at level 2.
			System.arraycopy(new int[] { 0, 1, 0, 0, 0, 2 }, 0, progress().unlocked, 0, 6);
			game().context.preferences.hintsEnabled = false;
		});
	}

	@After
	public void putBack() {
		TestHost.run(() -> {
			progress().reset();
			game().context.preferences.hintsEnabled = true;
		});
	}

	private static String text(Screen screen, String widget) {
		return ((Widget) screen.widgets.get(widget)).text.toString();
	}

	// runs frames until the current screen is of the type, confirming the award prompts of a finished game
	private static Screen await(Class<?> type) {
		// 600 frames of 25 ms give about 15 s before the assertion fails.
		for (int i = 0; i < 600 && !type.isInstance(game().screen); i++) {
			// A finished game waits for OK (-7) on its award prompts, so plain frames would never
			// leave it.
			if (game().screen instanceof MarathonGame && ((MarathonGame) game().screen).rewardsShown)
				TestHost.key(-7);
			else
				TestHost.frames(1);
		}
		assertTrue(type.getName(), type.isInstance(game().screen));
		return game().screen;
	}

	// waits until the loaded game's 3-2-1 countdown is over
	private static void awaitPlay(RushMode rush) {
		for (int i = 0; i < 400 && (rush.loading || ((Widget) rush.widgets.get("countdown")).visible); i++)
			TestHost.frames(1);
		assertFalse(((Widget) rush.widgets.get("countdown")).visible);
	}

	// starts a star from the setup with the power-ups the slots start with
	private static RushMode play(int star) {
		TestHost.run(() -> {
			// startLevel is a 0-based star index, so play(0) plays star 1.
			game().open("stars_setup");
			((StarSetupScreen) game().screen).startLevel = star;
		});
		TestHost.key(-5);
		RushMode rush = (RushMode) await(RushMode.class);
		awaitPlay(rush);
		return rush;
	}

	// fills the gaps of the puzzle rows and hard-drops a piece on them, until no puzzle row is left
	private static void solvePuzzleRows(RushMode rush) {
		PuzzleState logic = (PuzzleState) rush.gameBoard;
		// Each round fills the gaps and hard-drops with -1, then gives the clear 40 frames, about
		// 1 s; there are at most 8 rounds.
		for (int round = 0; round < 8 && logic.getRowsLeft() > 0; round++) {
			TestHost.run(() -> {
				Board board = logic.getBoard();
				for (int y = 0; y < logic.filledRows; y++)
					for (int x = 0; x < board.width; x++)
						if (board.getCell(x, y) == null)
							board.setCell(new Cell(), x, y);
			});
			TestHost.key(-1);
			TestHost.frames(40);
		}
		assertEquals(0, logic.getRowsLeft());
	}

	@Test
	public void starSelectMovesBetweenGalaxiesAndKeepsLockedStarsShut() {
		TestHost.run(() -> {
			progress().level = 2;
			game().open("star_select");
		});
		Screen select = game().screen;
		TestHost.key(-4);
		TestHost.key(-5);
		assertTrue("star 3 is locked", game().screen == select);
		TestHost.key(-4);
		assertEquals(SaveIterator.getText(51).toString(), text(select, "galaxy_num"));
		TestHost.key(-3);
		assertEquals(SaveIterator.getText(50).toString(), text(select, "galaxy_num"));
		TestHost.key(-5);
		// Fire on the first star opens the setup with index 0.
		assertEquals(0, ((StarSetupScreen) game().screen).startLevel);
		TestHost.key(-6);
		assertTrue(game().screen == select);
	}

	@Test
	public void setupChoosesUnlockedPowerupsAndStartsTheStar() {
		TestHost.run(() -> {
			game().open("stars_setup");
			((StarSetupScreen) game().screen).startLevel = 4;
		});
		// the slots start as 2, 6, empty; right turns slot 1 to 6 (3..5 are locked), slot 2 from 6 to empty
		TestHost.key(-4);
		TestHost.key(-2);
		TestHost.key(-4);
		TestHost.key(-5);
		RushMode rush = (RushMode) await(RushMode.class);
		assertEquals(4, MarathonGame.getLevel());
		assertEquals(6, rush.startLevels[0]);
		assertEquals(0, rush.startLevels[1]);
		// The delay row is indexed by power-up minus one and then by level: power-up 6 at level 2
		// reads powerups[5][2].
		assertEquals(Levels.powerups[5][2][1], rush.startDelays[0]);
	}

	@Test
	public void aStarIsLostWhenTheTimeRunsOut() {
		RushMode rush = play(0);
		// elapsedMs holds minus the time left, so -100 leaves 0.1 s.
		TestHost.run(() -> ((PuzzleState) rush.gameBoard).scorer.elapsedMs = -100);
		Screen results = await(ResultsScreen.class);
		assertTrue(((PuzzleState) rush.gameBoard).timeUp);
		assertEquals(SaveIterator.getText(210).toString(), text(results, "header_text"));
		assertEquals(1, progress().level);
		assertFalse(progress().visited[0][0]);
		TestHost.key(-6);
		await(StarSelectScreen.class);
	}

	@Test
	public void theFirstStarWithHintsOnRunsTheTutorial() {
		TestHost.run(() -> {
			game().context.preferences.hintsEnabled = true;
			game().open("star_select");
		});
		TestHost.key(-5);
		RushMode rush = (RushMode) await(RushMode.class);
		for (int i = 0; i < 100 && rush.loading; i++)
			TestHost.frames(1);
		TestHost.frames(2);
		Widget prompt = (Widget) rush.widgets.get("tutorial_prompt");
		assertTrue(prompt.visible);
		assertEquals(SaveIterator.getText(248).toString(), text(rush, "fnt_sml"));
		assertEquals(2, rush.startLevels[0]);
		TestHost.key(-7);
		assertFalse(prompt.visible);
	}

	@Test
	public void aStarWonGivesStarsCoinsAndExperienceAndSavesTheProgress() {
		RushMode rush = play(0);
		PuzzleState logic = (PuzzleState) rush.gameBoard;
		int before = logic.scorer.elapsedMs;
		solvePuzzleRows(rush);
		// For example, elapsedMs -45000 gives 45 s left.
		int left = -logic.scorer.elapsedMs / 1000;
		assertTrue("10 s per solved row", logic.scorer.elapsedMs < before - 30000);
		Screen results = await(ResultsScreen.class);
		int stars = 0;
		for (int i = 0; i < 4; i++) {
			// Each of the four thresholds the time left reaches marks one visited entry of star 1
			// and earns one star.
			assertEquals(left >= Levels.rankThresholds[i], progress().visited[0][i]);
			stars += left >= Levels.rankThresholds[i] ? 1 : 0;
		}
		assertEquals(stars, MarathonGame.starsEarned);
		assertEquals(1, progress().bestTimes[6]);
		assertEquals(0, MarathonGame.statRowsLeft);
		int coins = 0;
		for (int i = 0; i < 5; i++)
			coins += MarathonGame.coinCounts[i] * (i + 1);
		assertTrue(coins > 0);
		assertEquals(200 + coins, progress().lives);
		assertTrue(progress().stage > 0);
		Widget lastStar = (Widget) results.widgets.get("star_" + MarathonGame.starsEarned);
		for (int i = 0; i < 400 && lastStar.frame != 1; i++)
			TestHost.frames(1);
		assertEquals(1, lastStar.frame);
		// A fresh GameProgress loaded from the store shows that the win was saved, not only held
		// in memory.
		GameProgress saved = new GameProgress();
		assertTrue(saved.load());
		assertEquals(progress().stage, saved.stage);
		assertEquals(2, saved.level);
		// the XP bar passes rank 2, which opens power-up 1, in a panel the bar does not paint over
		Widget unlock = (Widget) results.widgets.get("Unlock_prompt");
		for (int i = 0; i < 400 && !unlock.visible; i++)
			TestHost.frames(1);
		assertEquals(1, progress().unlocked[0]);
		assertEquals(0x203060, TestHost.pixel(TestHost.draw(), 40, 370));
		// OK closes the unlock prompts, then goes on to the next star
		for (int i = 0; i < 12 && !(game().screen instanceof StarSetupScreen); i++)
			TestHost.key(-7);
		assertEquals(1, ((StarSetupScreen) game().screen).startLevel);
	}

	// the results' XP bar climbs through every rank passed; the next results open on the rank the last one ended on
	@Test
	public void theSavedRankIsTheRankTheResultsEndedOn() {
		solvePuzzleRows(play(0));
		Screen results = await(ResultsScreen.class);
		assertTrue("two thresholds passed", progress().rank >= 2);
		// the counts, the stars and the bar take some 10 s; prompts are closed as they come
		for (int i = 0; i < 400; i++) {
			if (((Widget) results.widgets.get("Unlock_prompt")).visible || game().rewardsPrompt != null)
				TestHost.key(-7);
			TestHost.frames(1);
		}
		String shown = text(results, "rank_number_text");
		// Rank texts start at id 153, so rank 2 shows text 155.
		assertEquals(SaveIterator.getText(153 + progress().rank).toString(), shown);
		solvePuzzleRows(play(1));
		await(ResultsScreen.class);
		TestHost.frames(1);
		assertEquals(shown, text(game().screen, "rank_number_text"));
		assertTrue("the bar inside its length", TestHost.pixel(TestHost.draw(), 350, 370) != 0xFFFFFF);
	}

	@Test
	public void theLaserPowerupSweepsDownAndCutsTheStack() {
		RushMode rush = play(0);
		PuzzleState logic = (PuzzleState) rush.gameBoard;
		// a tower in column 0 up to row 12; slot 1 holds the laser at level 2 (cuts the top half); the next piece is a power-up
		TestHost.run(() -> {
			for (int y = 3; y <= 12; y++)
				logic.getBoard().setCell(new Cell(), 0, y);
			// The mode's slot and the logic's slot get the same power-up and delay, so display and
			// play agree.
			rush.setPowerup(0, 6, Levels.powerups[5][2][1]);
			logic.setSlot(0, 6, Levels.powerups[5][2][1]);
			logic.getPieceQueue().buffer.items[0] = 8 + 1;
		});
		TestHost.key(-1);
		TestHost.frames(10);
		TestHost.key(-1);
		boolean swept = false;
		for (int i = 0; i < 200 && !swept; i++) {
			TestHost.frames(1);
			// The wait is first for the sweep to start and then for it to end, so the board is
			// read after the cut.
			swept = rush.dropAnimating;
		}
		assertTrue("laser animation", swept);
		for (int i = 0; i < 400 && rush.dropAnimating; i++)
			TestHost.frames(1);
		assertNull(logic.getBoard().getCell(0, 6));
		assertNotNull(logic.getBoard().getCell(0, 5));
	}
}
