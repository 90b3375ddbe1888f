/*
 * Sprite backed by an image loaded from a resource path given as a PackedString, with its width
 * and height taken from that image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageSprite extends Sprite {
    public ImageSprite() {
    }
    public ImageSprite(final PackedString str) {
        final String fileName = new String(Engine.toJavaString(str));
        // A leading slash is added when missing, so "a.png" becomes "/a.png"; an empty name throws
        // here.
        final String path = (fileName.charAt(0) == '/') ? fileName : '/' + fileName;
        try {
            // Load failures are swallowed, leaving image null and the size fields unset here.
            image = Image.createImage(path);
        } catch (Exception ex) {
        }
        if (image != null) {
            width = (short)image.getWidth();
            height = (short)image.getHeight();
        }
    }
    public final Image getImage() {
        return image;
    }
    public Image image;

}
