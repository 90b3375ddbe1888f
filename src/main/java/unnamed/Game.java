package unnamed;

import java.util.Stack;

/***********************************************************************************************************************
 *  Screen navigation: the current screen, the back stack, commands, and the per-frame calls from the host
 **********************************************************************************************************************/
public abstract class Game {

	// The screen shown, and the ones under it
	public Screen screen;
	public Stack screens = new Stack();
	/**
	 * The same Stack object as screens, not a copy, so both names see every push and pop.
	 */
	public Stack screenStack = screens;

	// Global services
	public Session context, session, store, engine;

	public Screen overlay;
	public int width, height;

	public Game(Host host, int width, int height) {
		this.width = width;
		this.height = height;
		// All four service fields point to one Session.
		context = session = store = engine = new Session(this);
	}

	// Screen factory
	public abstract Screen createScreen(String key);

	// A screen with its layout, not shown yet
	public Screen loadScreen(String key, String layout) {
		Screen created = createScreen(key);
		created.load(layout);
		return created;
	}

	// Show a new screen; the current one goes on the back stack
	public void open(String key) {
		// The layout name is always the screen key.
		Screen next = loadScreen(key, key);
		// The first screen has nothing to leave. Otherwise the current screen gets onLeave before
		// it goes on the stack.
		if (screen != null) {
			screen.onLeave(0);
			screens.push(screen);
		}
		screen = next;
		next.show();
	}

	// Drop the current screen and show the one under it again
	public void back() {
		Screen left = screen;
		// Needs a screen underneath: Stack.pop throws EmptyStackException when the stack is empty.
		left.onLeave(0);
		screen = (Screen)screens.pop();
		// The left screen is released only after the one below has become current.
		removeScreen(left);
		screen.show();
	}

	public void removeScreen(Screen disposed) {
		disposed.release();
	}

	// A command from a widget: the screen first, then open <key>, back, select <widget>, scroll_y <n>
	public boolean onLink(Screen sender, Object target, String command) {
		// The screen gets the command first; if it returns true, none of the built-in commands
		// run.
		if (sender.handleCommand((Widget)target, command))
			return true;
		if (command.startsWith("open "))
			open(command.substring(5));
		else if (command.equals("back"))
			back();
		else if (command.startsWith("select "))
			return sender.setFocus((Widget)sender.widgets.get(command.substring(7)));
		else if (command.startsWith("scroll_y "))
			((Widget)target).scroll(Integer.parseInt(command.substring(9)));
		else
			return false;
		return true;
	}

	public void onTick(long elapsed, int delta) {
		if (screen != null)
			updateScreen(screen, elapsed, delta);
	}

	// Per-screen update
	public boolean updateScreen(Screen updated, long elapsed, int delta) {
		updated.updateGame(elapsed, delta);
		return true;
	}

	public void onRender(Graphics2 g) {
		// The graphics handle is set on every frame before anything paints.
		SaveIterator.graphics = g.engine.graphics;
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		if (screen != null)
			screen.paint(g, 0, 0, 0);
	}

	public void onKey(KeyEvent event) {
		// Needs a current screen; unlike onTick and onRender, there is no null check here.
		screen.handleKey(event);
	}

	public void onTouch(PointerEvent event) {
		screen.handlePointer(event);
	}

	// The application is paused or resumed by the platform
	public final void onPause() {
		// Only a MarathonGame pauses its play; the music pauses for every screen.
		if (screen instanceof MarathonGame)
			((MarathonGame)screen).pauseGame();
		context.musicPlayer.pause();
	}

	// a game paused in play stays silent under its pause overlay until Resume
	public final void onResume() {
		if (!(screen instanceof MarathonGame && ((MarathonGame)screen).paused))
			context.musicPlayer.resume();
	}
}
