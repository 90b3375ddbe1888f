/*
 * Drives the options, awards, more-games and marathon screens with taps and device keys, and
 * checks the saved preferences, the shown widgets and whether music plays. Each test starts from
 * the shared running game, and the four option flags it finds are copied into kept first. The
 * teardown writes those flags back, saves them and stops the music, so a test that toggles options
 * leaves the next one its starting state. Music checks read the engine's audio tracks directly
 * rather than the player's own flags.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Options, awards, more games and the music through the real screens, taps and keys. */
public final class OptionsTest {

	private GameView game;
	private Preferences settings;
	private SoundPlayer music;
	/**
	 * Sound, music, vibration and hints as they were before the test, in that order.
	 */
	private boolean[] kept;

	@Before
	public void startGame() {
		TestHost.start();
		game = TestHost.game();
		settings = game.context.settings;
		music = game.context.musicPlayer;
		kept = new boolean[] {settings.soundEnabled, settings.musicEnabled, settings.vibrationEnabled, settings.hintsEnabled};
	}

	@After
	public void restoreSettings() {
		TestHost.run(() -> {
			// music.enabled is restored along with soundEnabled because the options screen keeps
			// the two equal (the first test checks this).
			settings.soundEnabled = music.enabled = kept[0];
			settings.musicEnabled = kept[1];
			settings.vibrationEnabled = kept[2];
			settings.hintsEnabled = kept[3];
			settings.save();
			music.stop();
		});
	}

	private static String text(int id) {
		return SaveIterator.getText(id).toString();
	}

	/**
	 * Sets the sound flag and the player's enabled flag to the same value, matching what the
	 * options screen does for sound.
	 */
	private void soundAndMusic(boolean sound, boolean on) {
		TestHost.run(() -> {
			settings.soundEnabled = music.enabled = sound;
			settings.musicEnabled = on;
		});
	}

	/**
	 * The music counts as playing when the first child of the engine's root track is playing.
	 */
	private static boolean musicPlaying() {
		return Engine.isPlaying(Engine.getRootTrack().children[0]);
	}

	/**
	 * Counts the clips on the root track's next track whose player is in state 400, so a test can
	 * tell whether a call started a new player.
	 */
	private static int startedPlayers() {
		int started = 0;
		for (AudioClip clip : Engine.getRootTrack().next.sprites)
			if (clip != null && clip.player != null && clip.player.getState() == 400)
				started++;
		return started;
	}

	@Test
	public void optionsTogglesAreSavedAtOnceAndReadBack() {
		TestHost.open(game.context.getStartScreen(), "options");
		// The four taps, 70 pixels apart, toggle sound, music, vibration and hints in turn, and
		// each change is read back from the stored record at once.
		TestHost.tap(180, 118);
		assertEquals(!kept[0], TestHost.savedPreferences().soundEnabled);
		TestHost.tap(180, 188);
		assertEquals(!kept[1], TestHost.savedPreferences().musicEnabled);
		TestHost.tap(180, 258);
		assertEquals(!kept[2], TestHost.savedPreferences().vibrationEnabled);
		TestHost.tap(180, 328);
		assertEquals(!kept[3], TestHost.savedPreferences().hintsEnabled);
		assertEquals(!kept[0], music.enabled);
		// Music was toggled once, so it now shows the opposite of kept[1]: text 475 if music
		// started on, 474 if it started off.
		assertEquals(text(kept[1] ? 475 : 474), TestHost.widget("music_value").text.toString());

		TestHost.tap(180, 418);
		assertTrue(game.screen instanceof LanguageMenu);
		TestHost.tap(60, 615);
		assertTrue(game.screen instanceof OptionsScreen);
		TestHost.key(-6);
		assertTrue(game.screen instanceof MainMenu);
	}

	@Test
	public void awardsShowTheTierReachedForEachAward() {
		int[] tiers = game.context.progress.itemCounts;
		int[] keptTiers = tiers.clone();
		// Award 0 is set to tier 3 and award 18 to tier 2, and all other awards to 0, which is why
		// award 1 shows its tier-1 target.
		TestHost.run(() -> {
			java.util.Arrays.fill(tiers, 0);
			tiers[0] = 3;
			tiers[18] = 2;
		});
		TestHost.open(game.context.getStartScreen(), "awards");
		assertEquals(text(63), TestHost.widget("award_0_tier").text.toString());
		assertTrue(TestHost.widget("award_0_icon").visible);
		assertEquals(0xFFD000, TestHost.pixel(TestHost.draw(), 50, 104));
		assertEquals("tier 1 to reach", text(65), TestHost.widget("award_1_tier").text.toString());
		assertFalse(TestHost.widget("award_1_icon").visible);
		assertFalse(TestHost.widget("award_18").visible);

		// Eleven down presses scroll the list until award 18 is visible and award 0 has scrolled
		// out of view.
		for (int i = 0; i < 11; i++)
			TestHost.key(-2);
		assertTrue(TestHost.widget("award_18").visible);
		assertFalse(TestHost.widget("award_0").visible);
		assertEquals(text(300), TestHost.widget("award_18_tier").text.toString());
		assertTrue(TestHost.widget("award_18_badge_2").visible);
		assertFalse(TestHost.widget("award_18_badge_3").visible);

		TestHost.key(-6);
		assertTrue(game.screen instanceof MainMenu);
		// Copies back the 19 counts saved before the test.
		TestHost.run(() -> System.arraycopy(keptTiers, 0, tiers, 0, 19));
	}

	@Test
	public void moreGamesOpensAndReturnsToTheMainMenuWithTheMusicResumed() {
		soundAndMusic(true, true);
		TestHost.run(() -> music.play(311));
		TestHost.open(game.context.getStartScreen());
		assertTrue(musicPlaying());
		TestHost.tap(180, 268);
		assertTrue(game.screen instanceof MoreGamesScreen);
		// Opening the more-games screen stops the music, and the '5' key returns with the same
		// track playing again.
		assertFalse(musicPlaying());
		TestHost.key('5');
		assertTrue(game.screen instanceof MainMenu);
		assertEquals(311, music.currentTrack);
		assertTrue(musicPlaying());
	}

	// a marathon from its menu, with sound and music on, played once its countdown ran out
	private void playMarathon() {
		soundAndMusic(true, true);
		TestHost.open(game.context.getStartScreen(), "marathon_select");
		TestHost.run(() -> game.onLink(game.screen, null, "start_marathon 1"));
		// Runs frames until the marathon screen is shown, has finished loading and has hidden its
		// countdown, and fails after 400 frames.
		for (int frame = 0; !(game.screen instanceof MarathonGame) || ((MarathonGame)game.screen).loading
			|| ((Widget)game.screen.widgets.get("countdown")).visible; ++frame) {
			assertTrue("timed out", frame < 400);
			TestHost.frames(1);
		}
		TestHost.frames(1);
	}

	@Test
	public void musicFollowsTheScreens() {
		// hasKey is saved because a marathon game changes it; it is put back at the end.
		boolean savedGame = game.context.progress.hasKey;
		playMarathon();
		assertEquals(310, music.currentTrack);
		assertTrue(musicPlaying());

		TestHost.key(-6);
		// The left soft key opens the pause screen, and the music stops with it; leaving by quit
		// and the right soft key brings back the menu track 311.
		assertFalse("paused with the game", musicPlaying());
		TestHost.run(() -> game.onLink(game.pauseScreen, null, "quit"));
		TestHost.key(-7);
		assertTrue(game.screen instanceof MarathonMenu);
		assertEquals(311, music.currentTrack);
		assertTrue(musicPlaying());
		game.context.progress.hasKey = savedGame;
	}

	@Test
	public void theHostPausesTheGameAndItsResumeLeavesTheMusicOffUntilResume() {
		boolean savedGame = game.context.progress.hasKey;
		playMarathon();
		assertTrue(musicPlaying());
		Engine.app.pauseApp();
		// pauseApp only takes effect on another thread, so the test waits for the paused flag
		// before resuming.
		while (!Engine.app.paused)
			TestHost.sleep(5);
		Engine.app.startApp();
		TestHost.frames(2);
		assertTrue(game.pauseScreen != null);
		assertFalse("silent under the pause overlay", musicPlaying());
		TestHost.key(-6);
		assertTrue(game.pauseScreen == null);
		assertTrue(musicPlaying());
		game.context.progress.hasKey = savedGame;
	}

	@Test
	public void nothingPlaysWhileSoundIsOff() {
		soundAndMusic(true, true);
		TestHost.open(game.context.getStartScreen(), "options");
		TestHost.tap(180, 118);
		assertFalse(settings.soundEnabled);
		int started = startedPlayers();
		TestHost.run(() -> {
			game.context.playSound((short)4);
			music.play(311);
		});
		// With sound off, neither the effect nor play(311) starts any new player.
		assertTrue(startedPlayers() <= started);
		assertFalse(musicPlaying());

		TestHost.tap(180, 118);
		assertTrue("the music goes on once sound is on", musicPlaying());
		TestHost.tap(180, 188);
		// Switching music off stops playback but keeps 311 as the current track.
		assertFalse("music off", musicPlaying());
		assertEquals(311, music.currentTrack);
	}
}
