/*
 * Replaces the sequencer's input listener with a recording proxy and checks which listener calls
 * reach the game. These cover key masks, held keys, pointer kinds, queue limits and pausing. The
 * last test instead uses the engine's record calls to check that two ids sharing one store record
 * keep their own bytes. The original listener is put back after each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RuntimeTest {

	/**
	 * A Vector, because the proxy appends from the game thread while the test thread reads.
	 */
	private final List<String> calls = new Vector<String>();
	private InputSink gameListener;

	@Before
	public void recordInput() {
		TestHost.start();
		gameListener = Engine.getSequencer().listener;
		Engine.getSequencer().listener = (InputSink)Proxy.newProxyInstance(InputSink.class.getClassLoader(),
			new Class[] { InputSink.class }, (proxy, method, args) -> {
				String name = method.getName();
				// Frame calls are skipped so that only input and lifecycle calls are recorded. Key
				// calls record their first argument and other calls their first two, giving
				// "onPointerPress 10 20".
				if (!name.equals("onUpdate") && !name.equals("onDraw"))
					calls.add(name + (args == null ? "" : " " + args[0] + (name.startsWith("onKey") ? "" : " " + args[1])));
				return null;
			});
	}

	@After
	public void restoreInput() {
		Engine.getSequencer().listener = gameListener;
	}

	@Test
	public void theMidletStartsToTheSplashScreen() {
		// Puts the game's listener back at once, as this test checks startup state rather than
		// input.
		restoreInput();
		assertEquals(360, Display2.width);
		assertEquals(640, Display2.height);
		assertTrue(TestHost.firstScreen instanceof IntroScreen);
	}

	@Test
	public void deviceKeysReachTheGameAsKeyMasks() {
		TestHost.key(-6);
		TestHost.key(-7);
		TestHost.key(-5);
		TestHost.key('5');
		// Each key gives a down and an up with its mask, e.g. -6 gives 32 and '5' gives 4096.
		assertEquals(Arrays.asList("onKeyDown 32", "onKeyUp 32", "onKeyDown 64", "onKeyUp 64", "onKeyDown 16",
			"onKeyUp 16", "onKeyDown 4096", "onKeyUp 4096"), calls);
	}

	@Test
	public void pressingAKeyReleasesTheHeldOne() {
		TestHost.press(-3);
		TestHost.press(-4);
		TestHost.release(-4);
		// Pressing -4 while -3 is held sends the up for -3 (mask 4) before the down for -4 (mask
		// 8).
		assertEquals(Arrays.asList("onKeyDown 4", "onKeyUp 4", "onKeyDown 8", "onKeyUp 8"), calls);
	}

	@Test
	public void touchKeepsItsKindAndARepeatedDragIsDropped() {
		TestHost.pointer(0, 10, 20);
		TestHost.pointer(1, 11, 21);
		TestHost.pointer(1, 11, 21);
		TestHost.pointer(2, 11, 21);
		// The second drag to the same point (11, 21) produces no call.
		assertEquals(Arrays.asList("onPointerPress 10 20", "onPointerDrag 11 21", "onPointerRelease 11 21"), calls);
	}

	@Test
	public void theQueueHoldsFiveKeyPressesAndSixOtherEvents() {
		TestHost.run(() -> {
			for (int i = 0; i < 7; i++)
				Engine.canvas.keyPressed('1');
			// Seven presses leave five queued events, and three more releases raise the count only
			// to six; after two frames just one down and one up of mask 256 arrive.
			assertEquals(5, Engine.app.eventCount);
			for (int i = 0; i < 3; i++)
				Engine.canvas.keyReleased('1');
			assertEquals(6, Engine.app.eventCount);
		});
		TestHost.frames(2);
		assertEquals(Arrays.asList("onKeyDown 256", "onKeyUp 256"), calls);
	}

	@Test
	public void pauseReleasesHeldKeysAndDropsInputUntilResume() {
		TestHost.press(-1);
		Engine.app.pauseApp();
		while (!Engine.app.paused)
			TestHost.sleep(5);
		Engine.canvas.keyPressed(-2);
		// While paused, a key press is not queued at all.
		assertEquals(0, Engine.app.eventCount);
		Engine.app.startApp();
		TestHost.frames(1);
		// The held up key (mask 1) is released before onPause is reported.
		assertEquals(Arrays.asList("onKeyDown 1", "onKeyUp 1", "onPause", "onResume"), calls);
	}

	@Test
	public void recordsSharingAStoreRecordKeepTheirOwnData() {
		ChunkEntry entry = new ChunkEntry();
		TestHost.run(() -> {
			// ids 20 and 52 are tags 0 and 1 of store record 21
			Engine.saveRecord(20, new byte[] { 1, 2, 3 }, 3, entry);
			Engine.saveRecord(52, new byte[] { 9, 8 }, 2, entry);
			Engine.saveRecord(20, new byte[] { 4, 5, 6, 7 }, 4, entry);
			assertArrayEquals(new byte[] { 4, 5, 6, 7 }, read(20));
			Engine.saveRecord(20, new byte[] { 1 }, 1, entry);
			assertArrayEquals(new byte[] { 1 }, read(20));
			assertArrayEquals(new byte[] { 9, 8 }, read(52));
			byte[] larger = new byte[3];
			assertEquals(2, Engine.readRecord(52, larger));
			assertArrayEquals(new byte[] { 9, 8, 0 }, larger);
			// Id 84 has no saved data, so its length is -1.
			assertEquals(-1, Engine.readRecordLength(84, entry));
		});
	}

	/**
	 * Sizes the buffer from the stored length and then reads into it.
	 */
	private static byte[] read(int id) {
		byte[] data = new byte[Engine.readRecordLength(id, new ChunkEntry())];
		Engine.readRecord(id, data);
		return data;
	}
}
