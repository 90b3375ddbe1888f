/*
 * Node of a screen's widget tree. Coordinates are relative to the parent, so getX and getY add up
 * the chain, and hitTest and paint add a further shift. Text is wrapped lazily in paint and cached
 * against the PackedString2 it came from; refresh drops that cache for the whole subtree. activate
 * hides a widget and marks it, and a later setState on it or on any ancestor shows it again with
 * its timer restarted.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/***********************************************************************************************************************
 *  One element of a screen layout: group, text, image or button (see layouts/*.txt)
 **********************************************************************************************************************/
public final class Widget {

	public String name;
	public String type;
	public short x, y;
	public int width, height;
	public boolean visible = true;
	public boolean enabled = true;
	public boolean focusable;
	public boolean focused;
	public boolean pressed;
	/**
	 * Set by activate and cleared by setState; revive uses it to pick which hidden descendants
	 * come back.
	 */
	private boolean activated;
	public int alpha = 255;
	public Font font;
	public PackedString2 text;
	public int textId = -1;
	public Image2 image;
	public int frame;
	public int frames = 1;
	public int color = -1;
	public int anchor = Graphics.HCENTER | Graphics.TOP;
	public String command;
	public String upCommand;
	public String downCommand;
	public long timer;
	public int scrollY;
	public Widget parent;
	public Vector children = new Vector();
	public Hashtable childMap = new Hashtable();

	// Wrapped lines of the text, rebuilt when the text changes
	private String[] lines;
	/**
	 * The text that lines were built from, compared by reference, so a new PackedString2 is
	 * wrapped again even when it holds the same characters.
	 */
	private PackedString2 wrapped;

	/**
	 * Sums x up the parent chain: 10 inside a parent at 30 inside a root at 5 gives 45.
	 */
	public final int getX() {
		return parent == null ? x : parent.getX() + x;
	}

	public final int getY() {
		return parent == null ? y : parent.getY() + y;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final void hide() {
		visible = false;
	}

	public final void show() {
		visible = true;
		refresh();
	}

	// Show the widget with its timeline started at t ms; the widgets below that went out with activate() come back
	public final void setState(int t) {
		visible = true;
		activated = false;
		timer = t;
		revive(t);
	}

	/**
	 * Stops at each activated descendant and restarts it with setState, which revives that
	 * descendant's own subtree; other widgets keep their visible flag and timer.
	 */
	private void revive(int t) {
		for (int i = 0; i < children.size(); ++i) {
			Widget child = (Widget)children.elementAt(i);
			if (child.activated)
				child.setState(t);
			else
				child.revive(t);
		}
	}

	// Chosen: the widget goes out (closes a prompt) until its or a parent's timeline starts again
	public final void activate() {
		visible = false;
		activated = true;
		pressed = false;
	}

	// The text changed: wrap it again (also below)
	public final void refresh() {
		wrapped = null;
		for (int i = 0; i < children.size(); ++i)
			((Widget)children.elementAt(i)).refresh();
	}

	public final void layout() {
		scrollY = 0;
		refresh();
	}

	public final void press() {
		pressed = true;
	}

	public final void cancel() {
		pressed = false;
	}

	// The deepest shown widget under the pointer, or null
	public final Object hitTest(PointerEvent event, int dx, int dy) {
		// A hidden, disabled or fully transparent widget blocks hits on its whole subtree.
		if (!visible || !enabled || alpha <= 0)
			return null;
		// Last child first, so a later child wins where children overlap.
		for (int i = children.size() - 1; i >= 0; --i) {
			Object hit = ((Widget)children.elementAt(i)).hitTest(event, dx, dy);
			if (hit != null)
				return hit;
		}
		int left = getX() + dx, top = getY() + dy;
		return event.x >= left && event.x < left + width && event.y >= top && event.y < top + height ? this : null;
	}

	public final void scroll(int delta) {
		// Clamps scrolling to the wrapped text's overflow: 10 lines of 12 px in a height of 80
		// allow 0..40. Before the first paint there are no lines, so nothing scrolls.
		int max = lines == null ? 0 : Math.max(0, lines.length * font.getHeight() - height);
		scrollY = Math.max(0, Math.min(max, scrollY + delta));
	}

	// Draws this widget alone at its place shifted by (dx, dy)
	public final void paint(Graphics g, int dx, int dy) {
		int left = getX() + dx, top = getY() + dy;
		if (image != null) {
			int h = image.getHeight() / frames;
			g.drawRegion(image.image, 0, frame * h, image.getWidth(), h, 0, left, top, Graphics.TOP | Graphics.LEFT);
		} else if (color != -1 && !"text".equals(type)) {
			// A pressed fill flips bit 0x40 of each channel, so 0x000000 becomes 0x404040.
			g.setColor(pressed ? color ^ 0x404040 : color);
			g.fillRect(left, top, width, height);
		}
		if ("button".equals(type)) {
			g.setColor(focused ? 0xFFFF00 : 0x8080C0);
			g.drawRect(left, top, width - 1, height - 1);
			if (focused)
				g.drawRect(left + 1, top + 1, width - 3, height - 3);
		}
		if (text == null)
			return;
		if (wrapped != text) {
			lines = SaveIterator.wrap(text.toString(), font, width);
			wrapped = text;
		}
		int lineHeight = font.getHeight();
		// Vertically centred text ignores scrollY; otherwise the lines start above top by the
		// scroll amount, and the clip hides what lies outside.
		int textTop = (anchor & Graphics.VCENTER) != 0 ? top + (height - lines.length * lineHeight) / 2 : top - scrollY;
		int textX = (anchor & Graphics.HCENTER) != 0 ? left + width / 2 : (anchor & Graphics.RIGHT) != 0 ? left + width : left;
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		g.clipRect(left, top, width, height);
		g.setFont(font);
		g.setColor(!enabled ? 0x808080 : "text".equals(type) && color != -1 ? color : 0xFFFFFF);
		// Only the HCENTER and RIGHT bits of anchor (mask 9) reach drawString; when neither is
		// set, LEFT is used.
		for (int i = 0; i < lines.length; ++i)
			g.drawString(lines[i], textX, textTop + i * lineHeight, ((anchor & 9) != 0 ? anchor & 9 : Graphics.LEFT) | Graphics.TOP);
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
