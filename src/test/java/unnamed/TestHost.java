package unnamed;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Shared test harness. start() runs MicroEmulator's headless device in this JVM (memory record store, tetris.jad
 * properties, the game's classes on the test class path) and starts com.ea.sdk.SDKMIDlet as the emulator does:
 * MIDlet -> Engine -> Sequencer -> Host -> GameView, with the game thread running its real 25 ms frame loop.
 * Input goes through the displayed GameScreen, so it takes the event queue like the emulator's input does.
 * The test thread is the MIDlet's construction thread: Engine.lock() from a test excludes the game and paint threads.
 */
public final class TestHost {

	// the screen the start opened
	public static Screen firstScreen;

	// starts the game once per JVM; returns when the first screen is open and frames run
	public static void start() {
		// midlet is null only before the first call, so every test class shares one running game
		// and its state.
		if (Engine.midlet == null) {
			// The system class loader makes the game's classes the same as the tests' classes, so
			// Engine's static fields are the ones the tests read.
			Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "tetris.jad",
				"--resizableDevice", "360", "640", "com.ea.sdk.SDKMIDlet" });
			frames(1);
			firstScreen = game().screen;
		}
		frames(1);
	}

	public static GameView game() {
		return Engine.getSequencer().controller.game;
	}

	// waits until the game thread has run count more frames (fails after 5 s without one, e.g. while paused)
	public static void frames(int count) {
		// One deadline covers all count frames: at 25 ms a frame, a count much above 200 cannot
		// finish within 5 s.
		long deadline = System.currentTimeMillis() + 5000;
		for (; count > 0; count--) {
			long tick = Engine.getSequencer().lastTick;
			while (Engine.getSequencer().lastTick == tick) {
				if (System.currentTimeMillis() > deadline)
					throw new AssertionError("no frame in 5 s");
				sleep(5);
			}
		}
	}

	// runs the action under the engine lock, between two frames
	public static void run(Runnable action) {
		// While the test holds the lock, the game and paint threads wait, so the action sees no
		// frame halfway through.
		Engine.lock();
		try {
			action.run();
		} finally {
			Engine.unlock();
		}
	}

	// clears the back stack and opens the screens one over the other
	public static void open(String... keys) {
		run(() -> {
			game().screens.removeAllElements();
			game().screen = null;
			for (String key : keys)
				game().open(key);
		});
		// One frame lets the new screens run before input reaches them.
		frames(1);
	}

	// a widget of the current screen by name
	public static Widget widget(String name) {
		return (Widget)game().screen.widgets.get(name);
	}

	// the preferences as saved in record 0
	public static Preferences savedPreferences() {
		Preferences saved = new Preferences();
		// The load runs under the lock so it cannot overlap a save on the game thread.
		run(() -> saved.load());
		return saved;
	}

	// device key code (MIDP: '0'..'9', '*', '#'; -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys)
	public static void press(int keyCode) {
		Engine.canvas.keyPressed(keyCode);
		// Two frames let the queued event be delivered and handled before the test looks.
		frames(2);
	}

	public static void release(int keyCode) {
		Engine.canvas.keyReleased(keyCode);
		frames(2);
	}

	public static void key(int keyCode) {
		press(keyCode);
		release(keyCode);
	}

	// kind 0 press, 1 drag, 2 release
	public static void pointer(int kind, int x, int y) {
		if (kind == 0)
			Engine.canvas.pointerPressed(x, y);
		else if (kind == 1)
			Engine.canvas.pointerDragged(x, y);
		else
			Engine.canvas.pointerReleased(x, y);
		frames(2);
	}

	public static void tap(int x, int y) {
		pointer(0, x, y);
		pointer(2, x, y);
	}

	// paints one frame as the display does, into a 360x640 image
	public static Image draw() {
		Image image = Image.createImage(Display2.width, Display2.height);
		Engine.canvas.paint(image.getGraphics());
		return image;
	}

	public static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off, so pixels compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
