/*
 * Stand-in for the JSR-184 (M3G) renderer, which MicroEmulator does not provide.
 * The game only asks for the instance at start-up and never renders 3D, so this holds no renderer.
 */
package javax.microedition.m3g;

public class Graphics3D {
	private static Graphics3D instance;

	public static Graphics3D getInstance() {
		if (instance == null) instance = new Graphics3D();
		return instance;
	}
}
