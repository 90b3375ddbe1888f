package unnamed;

/***********************************************************************************************************************
 *  Global services of the game: saved settings and progress, music, start screen, loading screen
 **********************************************************************************************************************/
public final class Session {

	// Record 0 and record 1
	public Preferences preferences, settings;
	public GameProgress progress;

	// Strings and fonts ready (the constructor loads them)
	public boolean loaded = true;

	// Music
	public SoundPlayer musicPlayer, audio;
	public MusicHandler actionHandler;

	private Game game;
	private boolean loading;
	private int loadTime;

	Session(Game game) {
		this.game = game;
		// preferences and settings are the same object, so a change through either is seen by
		// both.
		preferences = settings = new Preferences();
		preferences.load();
		progress = new GameProgress();
		progress.load();
		// This must follow preferences.load(), or the texts would use the language from before
		// loading.
		SaveIterator.setLanguage(preferences.language);
		// musicPlayer and audio are one player. The handler below drives that same player.
		musicPlayer = audio = new SoundPlayer(preferences);
		actionHandler = new MusicHandler(preferences);
		actionHandler.target = musicPlayer;
		actionHandler.active = true;
	}

	public final void playSound(short id) {
		musicPlayer.playSound(id);
	}

	// The seasonal main menu
	public final String getStartScreen() {
		return seasonal("main", "main_menu");
	}

	// The key of the season's screen (preferences.level 1 xmas, 2 spring, 3 summer, 4 fall), else the plain one
	final String seasonal(String key, String plain) {
		// Example: key "main" with season 2 gives "main_spring". Season 0 or any value above 4
		// gives plain.
		switch (preferences.season) {
			case 1: return key + "_xmas";
			case 2: return key + "_spring";
			case 3: return key + "_summer";
			case 4: return key + "_fall";
		}
		return plain;
	}

	public final int getLanguage() {
		return preferences.language;
	}

	// Texts reloaded after a language change: leave the language screen
	public final void reload() {
		game.back();
	}

	/*******************************************************************************************************************
	 *  Loading screen, shown while a game screen loads step by step
	 ******************************************************************************************************************/
	public final void startLoading() {
		loading = true;
		loadTime = 0;
	}

	public final void updateLoading(int delta) {
		loadTime += delta;
	}

	public final void stopLoading() {
		loading = false;
	}

	// A bar running along the bottom of the screen
	public final void paintLoading(Graphics2 g) {
		g.setColor(0);
		// The screen is cleared even when not loading, so a finished load shows black and no bar.
		g.fillRect(0, 0, game.width, game.height);
		if (!loading)
			return;
		g.setColor(0x404080);
		g.fillRect(40, game.height - 60, game.width - 80, 8);
		g.setColor(0xFFFFFF);
		// The segment moves one pixel per 4 of loadTime and wraps every width-120 pixels. With
		// width 240, loadTime 500 gives x = 40 + 125 % 120 = 45. width must be above 120.
		g.fillRect(40 + loadTime / 4 % (game.width - 120), game.height - 60, 40, 8);
	}
}
