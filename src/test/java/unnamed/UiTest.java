/*
 * Opens screens by key and checks the splash, main menu, help, language, restart and back-stack
 * behaviour through keys, taps and direct calls on the game. The teardown sets language 0 and
 * sound off in the preferences, saves them, disables the music player and reloads language 0
 * texts, so a test that changed these leaves the defaults for the next one.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UiTest {

	private GameView game;

	@Before
	public void startGame() {
		TestHost.start();
		game = TestHost.game();
	}

	@After
	public void restoreSettings() {
		TestHost.run(() -> {
			Preferences preferences = game.context.preferences;
			preferences.language = 0;
			preferences.soundEnabled = false;
			preferences.save();
			game.context.musicPlayer.enabled = false;
			SaveIterator.setLanguage(0);
		});
	}

	@Test
	public void splashAsksForSoundAfterFourSecondsThenOpensTheMainMenu() {
		TestHost.open("splash");
		// Before the timer runs out, the right soft key leaves the splash screen where it is.
		TestHost.key(-7);
		assertTrue(game.screen instanceof IntroScreen);
		assertFalse(TestHost.widget("enable_sound").visible);
		// A tick of 4001 ms passes the four-second mark, which shows the sound question and hides
		// the legal text.
		TestHost.run(() -> game.onTick(0, 4001));
		assertTrue(TestHost.widget("enable_sound").visible);
		assertFalse(TestHost.widget("legal").visible);
		TestHost.key(-7);
		assertTrue(game.screen instanceof MainMenu);
		// Answering with the right soft key opens the main menu and saves sound as on.
		assertTrue(TestHost.savedPreferences().soundEnabled);
	}

	@Test
	public void mainMenuMovesTheFocusAndAsksBeforeExit() {
		TestHost.open("main_menu");
		assertTrue(TestHost.widget("play").focused);
		TestHost.key(-2);
		assertFalse(TestHost.widget("play").focused);
		TestHost.key(-1);
		assertTrue(TestHost.widget("play").focused);
		TestHost.key(-6);
		assertTrue(TestHost.widget("exit_prompt").visible);
		// The tap at (60, 615) closes the exit prompt without leaving, and the tap at (180, 198)
		// then opens the marathon menu.
		TestHost.tap(60, 615);
		assertFalse(TestHost.widget("exit_prompt").visible);
		TestHost.tap(180, 198);
		assertTrue(game.screen instanceof MarathonMenu);
	}

	@Test
	public void helpChangesTopicScrollsAndShowsTheVersion() {
		TestHost.open("main_menu", "help_about");
		assertTrue(TestHost.widget("help_controls").visible);
		TestHost.key(-4);
		assertFalse(TestHost.widget("help_controls").visible);
		assertTrue(TestHost.widget("help_tetris").visible);
		TestHost.key('4');
		TestHost.key(-3);
		Widget about = TestHost.widget("about");
		assertTrue(about.visible);
		// The version text is the first child of the first child of the about panel.
		Widget version = (Widget)((Widget)about.children.elementAt(0)).children.elementAt(0);
		assertEquals("Version 1.0.0", version.text.toString());
		Widget text = (Widget)about.childMap.get("help_elements");
		// Eighty lines of text give the panel enough to scroll; the draw that follows paints it
		// once before the scroll keys are pressed.
		TestHost.run(() -> text.text = new PackedString2(new String(new char[80]).replace("\0", "line\n")));
		TestHost.draw();
		TestHost.key(-2);
		TestHost.key(-2);
		TestHost.key('2');
		// The scroll offset is checked at 10 after two down keys and one '2' key.
		assertEquals(10, text.scrollY);
		TestHost.key(-6);
		assertTrue(game.screen instanceof MainMenu);
	}

	@Test
	public void languageChoiceReloadsTheTextsOfOpenScreensAndIsSaved() {
		TestHost.open("main_menu", "language");
		assertEquals("Français", TestHost.widget("text_french").text.toString());
		TestHost.key(-2);
		TestHost.key(-5);
		assertTrue(game.screen instanceof MainMenu);
		assertEquals("Jouer", TestHost.widget("play").text.toString());
		// Choosing the second entry reloads the main menu's texts in French and saves language 1.
		assertEquals(1, TestHost.savedPreferences().language);
	}

	@Test
	public void settingsAndProgressSurviveARestart() {
		TestHost.run(() -> {
			game.context.preferences.season = 3;
			game.context.preferences.save();
			game.context.progress.coins = 1234;
			game.context.progress.save();
		});
		// A new Session built on the same game reads the saved values; season 3 gives the summer
		// start screen.
		Session restarted = new Session(game);
		assertEquals(3, restarted.settings.season);
		assertEquals("main_summer", restarted.getStartScreen());
		assertEquals(1234, restarted.progress.coins);
		// Puts season and coins back to 0 and saves the progress for later tests.
		TestHost.run(() -> {
			game.context.preferences.season = 0;
			game.context.progress.coins = 0;
			game.context.progress.save();
		});
	}

	@Test
	public void backShowsThePreviousScreenAgainAndDisposesTheLeftOne() {
		TestHost.open("main_menu", "help_about");
		Screen help = game.screen;
		TestHost.key(-4);
		TestHost.run(() -> game.open("language"));
		Screen language = game.screen;
		// The back stack holds help and language, so back returns to help and leaves one screen,
		// with the language screen's widgets cleared.
		assertEquals(2, game.screens.size());
		TestHost.run(() -> game.back());
		assertSame(help, game.screen);
		assertEquals(1, game.screens.size());
		assertTrue(TestHost.widget("help_controls").visible);
		assertTrue(language.widgets.isEmpty());
	}

	@Test
	public void commandsGoToTheScreenFirstThenToTheBuiltIns() {
		TestHost.open("main_menu", "language");
		Screen language = game.screen;
		TestHost.run(() -> {
			// Unknown commands and selecting a title text return false, while selecting a language
			// entry returns true and moves the focus to it.
			assertFalse(game.onLink(language, null, "unknown"));
			assertFalse(game.onLink(language, null, "select title_text"));
			assertTrue(game.onLink(language, null, "select text_spn"));
		});
		assertTrue(TestHost.widget("text_spn").focused);
		assertFalse(TestHost.widget("text_eng").focused);
		TestHost.key(-2);
		assertTrue(TestHost.widget("text_eng").focused);
		TestHost.tap(60, 615);
		assertTrue(game.screen instanceof MainMenu);
		// The tap at (60, 615) returns to the main menu without saving the focused language, so
		// the stored language stays 0.
		assertEquals(0, TestHost.savedPreferences().language);
	}
}
