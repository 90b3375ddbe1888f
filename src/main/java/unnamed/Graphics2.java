/*
 * Forwards image drawing, rectangle fills, colour and clip settings to the engine in the engine
 * field, and reads the current clip back from it. engine must be set before any call, since every
 * method goes through it.
 */
package unnamed;

/***********************************************************************************************************************
 *  Drawing for the screens, on the engine's graphics
 **********************************************************************************************************************/
public final class Graphics2 {

	public Engine engine;

	public final void drawImage(Image2 image, int x, int y, int anchor) {
		engine.graphics.drawImage(image.image, x, y, anchor);
	}

	// transform is a Sprite.TRANS_* value
	public final void drawRegion(Image2 image, int sx, int sy, int width, int height, int transform, int x, int y, int anchor) {
		// The sprite transform is shifted into the upper 16 bits before it reaches the engine, so
		// a transform of 2 arrives as 131072.
		engine.drawImageRegion(image.image, sx, sy, width, height, transform << 16, x, y, anchor);
	}

	public final void fillRect(int x, int y, int width, int height) {
		engine.fillRect(x, y, width, height);
	}

	public final void setColor(int color) {
		engine.setColor(color);
	}

	public final void setClip(int x, int y, int width, int height) {
		engine.setClip(x, y, width, height);
	}

	public final int clipX() {
		return engine.getClipX();
	}

	public final int clipY() {
		return engine.getClipY();
	}

	public final int clipWidth() {
		return engine.getClipWidth();
	}

	public final int clipHeight() {
		return engine.getClipHeight();
	}
}
