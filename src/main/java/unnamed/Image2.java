/*
 * Wraps a platform Image so that callers can draw it and read its width and height through one
 * object.
 */
package unnamed;

import javax.microedition.lcdui.Image;

// A loaded picture
public final class Image2 {

	public Image image;

	public Image2(Image image) {
		this.image = image;
	}

	public final int getWidth() {
		return image.getWidth();
	}

	public final int getHeight() {
		return image.getHeight();
	}
}
