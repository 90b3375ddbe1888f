/*
 * Maps screen keys to new screen objects and filters the game loop's tick, render and input
 * callbacks by the state of the current screen. While that screen (cast to Screen2) reports
 * loading, each tick or update calls its loadState with the frame delta instead of running the
 * normal update, and rendering draws its loading display. Key and touch events reach the base Game
 * only when the screen is not loading, is active and has inputLevel 1.
 */
package unnamed;

/***********************************************************************************************************************
 *  A subclass of game that handles overlays
 **********************************************************************************************************************/ 
public final class GameView extends Game {
	
	// Pause overlay
	PauseScreen pauseScreen;
	
	// Screen reference
	Screen lastScreen;

	// Rewards prompt shown over a game or results screen
	Screen rewardsPrompt;
	
	// Constructor
	public GameView(Host host, int available, int capacity) {
		super(host, available, capacity);
	}
	
	/*******************************************************************************************************************
	 *  Screen factory controlling application's UI
	 ******************************************************************************************************************/ 
	public final Screen createScreen(String key) {
		
		// Splash screens
		if (key.compareTo("splash") == 0 || key.compareTo("splash_xmas") == 0 || key.compareTo("splash_spring") == 0
			|| key.compareTo("splash_summer") == 0 || key.compareTo("splash_fall") == 0) {
			// Keys are matched with compareTo equality, so a null key throws; the five splash keys
			// all share one intro screen class.
			return new IntroScreen(this);
		}
		
		// Main menu
		else if (key.compareTo("main_menu") == 0 || key.compareTo("main_xmas") == 0 || key.compareTo("main_fall") == 0
			|| key.compareTo("main_spring") == 0 || key.compareTo("main_summer") == 0) {
			return new MainMenu(this);
		}
		
		// Play modes
		else if (key.compareTo("marathon") == 0) {
			return new MarathonMode(this);
		} else if (key.compareTo("sprint") == 0) {
			return new SprintMode(this);
		} else if (key.compareTo("rush") == 0) {
			return new RushMode(this);
		}
		
		// Results screens
		else if (
			key.compareTo("marathon_results") == 0 || 
			key.compareTo("sprint_results") == 0   || 
			key.compareTo("results_stars") == 0) {
			// Both results keys and the stars key open the same ResultsScreen, which must tell the
			// cases apart itself.
			return new ResultsScreen(this);
		}
		
		// Pre-game selection
		else if (key.compareTo("marathon_select") == 0) {
			return new MarathonMenu(this);
		} else if (key.compareTo("star_select") == 0) {
			return new StarSelectScreen(this);
		} else if (key.compareTo("stars_setup") == 0) {
			return new StarSetupScreen(this);
		} 

		// Pause overlay
		else if (key.compareTo("pause") == 0) {
			return new PauseScreen(this);
		}

		// Options menu
		else if (key.compareTo("options") == 0) {
			return new OptionsScreen(this);
		}

		// Awards menu
		else if (key.compareTo("awards") == 0) {
			return new AwardsScreen(this);
		}
		
		// Help menu
		else if (key.compareTo("help_about") == 0) {
			return new HelpMenu(this);
		} 
		
		// More Games
		else if (key.compareTo("more_games") == 0) {
			return new MoreGamesScreen(this);
		}
		
		// Language
		else if (key.compareTo("language") == 0) {
			return new LanguageMenu(this);
		}
		
		// Base screen
		else {
			// Any key not matched above falls through to a plain Screen rather than failing.
			return new Screen(this);
		}
	}

	/*******************************************************************************************************************
	*  Overridden handlers
	******************************************************************************************************************/
	public final void onTick(long elapsed, int delta) {
		// Without a current screen the tick is dropped entirely, so nothing is loaded or updated.
		if (screen == null) return;
		// One loadState call per tick lets a screen spread its loading over frames; modes such as
		// MarathonMode advance loadStep once per call.
		if (((Screen2)screen).loading) {
			((Screen2)screen).loadState(delta);
			return;
		}
		super.onTick(elapsed, delta);
	}
	public final boolean updateScreen(Screen screen, long elapsed, int delta) {
		if (((Screen2)screen).loading) {
			((Screen2)screen).loadState(delta);
			// Reporting true while loading tells the caller this screen was handled, without
			// running the base update.
			return true;
		}
		return super.updateScreen(screen, elapsed, delta);
	}
	public final void onRender(Graphics2 g) {
		if (screen != null && ((Screen2)screen).loading) {
			((Screen2)screen).paintLoading(g);
			return;
		}
		super.onRender(g);
	}
	public final void onKey(KeyEvent event) {
		// Input is discarded unless the screen has finished loading, is active and sits at
		// inputLevel 1, so screens can block input by changing either flag.
		if (screen == null || ((Screen2)screen).loading || !((Screen2)screen).active || ((Screen2)screen).inputLevel != 1)
			return;
		super.onKey(event);
	}
	public final void onTouch(PointerEvent event) {
		if (screen == null || ((Screen2)screen).loading || !((Screen2)screen).active || ((Screen2)screen).inputLevel != 1)
			return;
		super.onTouch(event);
	}
	public final boolean onLink(Screen sender, Object funcName, String linkName) {
		// While loading, links count as handled (true) but are not forwarded.
		if (((Screen2)screen).loading) return true;
		return super.onLink(sender, funcName, linkName);
	}
}
