/*
 * Stand-in for EA's "More Games" catalogue: the cross-promotion menu of other EA games, read from /moregames and drawn
 * with the fonts of the screen that opens it. The catalogue is not part of this build; this one page says so, and any key
 * or tap closes it.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuView {
	private final int width, height;
	private Font font = Font.getDefaultFont();
	private boolean busy;

	public MenuView(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final void setFonts(Object[] fonts) {
		if (fonts[0] instanceof Font)
			font = (Font)fonts[0];
	}

	public final void load(byte[] data) {
	}

	// True when the catalogue can be shown (MainMenu then keeps its More Games button)
	public final boolean isReady() {
		return true;
	}

	public final void show(String page) {
		busy = true;
	}

	public final void handleKey(int keyMask) {
		busy = false;
	}

	public final void press(int x, int y) {
		busy = false;
	}

	public final boolean isBusy() {
		return busy;
	}

	public final void finish() {
	}

	public final void draw(Graphics2 g) {
		Graphics graphics = g.engine.graphics;
		graphics.setColor(0x101830);
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(0xFFFFFF);
		graphics.setFont(font);
		String[] lines = SaveIterator.wrap(SaveIterator.getText(304) + "\n\n" + SaveIterator.getText(476), font, width - 40);
		for (int i = 0; i < lines.length; ++i)
			graphics.drawString(lines[i], width / 2, height / 4 + i * font.getHeight(), Graphics.HCENTER | Graphics.TOP);
	}
}
