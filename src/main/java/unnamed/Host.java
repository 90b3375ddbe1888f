/*
 * Turns platform callbacks into GameView calls: the first onResize builds the game from the engine
 * size and opens the splash screen, and later ones only update Display2. Key callbacks become
 * KeyEvents with action 0 down, 1 up; pointer callbacks become PointerEvents of kind 0 press, 1
 * drag, 2 release.
 */
package unnamed;

/***********************************************************************************************************************
 *  Platform glue: the Sequencer's listener and controller. Creates the GameView and hands it draw, tick, keys, touch
 **********************************************************************************************************************/
public final class Host implements InputSink {

	public GameView game;
	private long lastUpdate;

	public static Image2 loadSprite(int id, int frame) {
		return Display2.loadFrame(id, frame);
	}

	// Engine size known (start, resize): the first time, create the game and open the seasonal splash
	public final void onResize() {
		// Reading the size and creating the game both happen under the engine lock, released at
		// the end.
		Engine.lock();
		Display2.width = Engine.getX(Engine.getInstanceParams());
		Display2.height = Engine.getY(Engine.getInstanceParams());
		if (game == null) {
			game = new GameView(this, Display2.width, Display2.height);
			game.open(game.context.seasonal("splash", "splash"));
		}
		Engine.unlock();
	}

	public final void onResume() {
		game.onResume();
	}

	public final void onStop() {
	}

	public final void onPause() {
		game.onPause();
	}

	public final void onUpdate(long elapsed) {
		// The first update gets a delta of 0 because lastUpdate is still 0; later ones get the
		// time since the previous update.
		game.onTick(elapsed, lastUpdate == 0 ? 0 : (int)(elapsed - lastUpdate));
		lastUpdate = elapsed;
	}

	public final void onDraw(Graphics2 g) {
		// Drawing is skipped until onResize has created the game.
		if (game != null)
			game.onRender(g);
	}

	public final void onKeyDown(int mask, long elapsed) {
		game.onKey(new KeyEvent(mask, 0));
	}

	public final void onKeyUp(int mask, long elapsed) {
		game.onKey(new KeyEvent(mask, 1));
	}

	public final void onReset() {
	}

	public final void onPointerPress(int x, int y) {
		game.onTouch(new PointerEvent(0, x, y));
	}

	public final void onPointerDrag(int x, int y) {
		game.onTouch(new PointerEvent(1, x, y));
	}

	public final void onPointerRelease(int x, int y) {
		game.onTouch(new PointerEvent(2, x, y));
	}
}
