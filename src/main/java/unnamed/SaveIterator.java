/*
 * Groups the static text table, font helpers and text drawing, record access through Engine, and a
 * note of the open resource pack; drawText needs graphics set first. An instance reads a
 * Sequence's items in array order from 0 up to its count and can be rewound.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/***********************************************************************************************************************
 *  Texts (strings/<lang>.txt: "id=text"), fonts and text drawing, saved records, the resource pack;
 *  an instance walks the pieces of a queue
 **********************************************************************************************************************/
public final class SaveIterator {

	static final String[] sizeNames = {"small", "medium", "large"};
	private static final String[] languages = {"en", "fr", "it", "de", "es"};

	// Set by the game for each frame
	static Graphics graphics;

	private static Font font = Font.getDefaultFont();
	private static PackedString2[] texts = new PackedString2[0];
	private static int pack = -1;

	/*******************************************************************************************************************
	 *  Texts
	 ******************************************************************************************************************/
	public static PackedString2 getText(int id) {
		// Missing or out-of-range ids give a new empty string, never null; before setLanguage
		// every id is missing.
		return id < texts.length && texts[id] != null ? texts[id] : new PackedString2("");
	}

	// 0 en, 1 fr, 2 it, 3 de, 4 es
	public static void setLanguage(int language) {
		// Only language indices 0 to 4 map to a file.
		String[] lines = ImageLoader.readLines("/strings/" + languages[language] + ".txt");
		PackedString2[] read = new PackedString2[600];
		for (int n = 0; n < lines.length; ++n) {
			String line = lines[n];
			int eq = line.indexOf('=');
			// Lines with no key before '=' or starting with '#' are skipped.
			if (eq <= 0 || line.charAt(0) == '#')
				continue;
			StringBuffer text = new StringBuffer();
			for (int i = eq + 1; i < line.length(); ++i) {
				char c = line.charAt(i);
				// A backslash followed by n becomes a line break and carriage returns are dropped,
				// so 12=Ready\nGo becomes two lines under id 12.
				if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
					c = '\n';
					++i;
				}
				if (c != '\r')
					text.append(c);
			}
			// Keys must be integers below 600, and anything else throws; because texts is replaced
			// only after the loop, the old table then stays in use.
			read[Integer.parseInt(line.substring(0, eq).trim())] = new PackedString2(text.toString());
		}
		texts = read;
	}

	/*******************************************************************************************************************
	 *  Fonts and drawing
	 ******************************************************************************************************************/

	// A MIDP font by size name (small, medium, large) and style byte
	public static Object loadFont(Object size, byte[] style) {
		int index = 0;
		// Any size name other than small or medium ends at index 2 and gives a large font;
		// style[0] is the MIDP style.
		while (index < 2 && !sizeNames[index].equals(size))
			++index;
		return Font.getFont(Font.FACE_PROPORTIONAL, style[0], index == 0 ? Font.SIZE_SMALL : index == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
	}

	static Font fontFor(String size) {
		return (Font)loadFont(size, new byte[] {Font.STYLE_BOLD});
	}

	public static void setFont(Font selected) {
		font = selected;
	}

	// In white with the font set, the top of the line at y (both callers pass 3 for a line centred below y)
	public static void drawText(PackedString2 text, int x, int y, int anchor) {
		graphics.setFont(font);
		graphics.setColor(0xFFFFFF);
		// Mask 13 keeps only the horizontal anchor bits (HCENTER, LEFT, RIGHT) and forces TOP, so
		// anchor 3 becomes HCENTER | TOP; with no horizontal bit, LEFT is used.
		graphics.drawString(text.toString(), x, y, ((anchor & 13) != 0 ? anchor & 13 : Graphics.LEFT) | Graphics.TOP);
	}

	// Lines of at most width pixels (no limit when width is 0)
	static String[] wrap(String text, Font font, int width) {
		java.util.Vector lines = new java.util.Vector();
		int start = 0;
		// Each newline-separated segment is broken at the last space that fits, or one character
		// earlier when none does; keeping at least one character per line keeps the loop moving.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			int cut = end;
			while (width > 0 && cut > start && font.substringWidth(text, start, cut - start) > width) {
				int space = text.lastIndexOf(' ', cut - 1);
				// For "aa bb" where only "aa" fits, the cut falls on the space, giving "aa" and
				// then "bb".
				cut = space > start ? space : cut - 1;
			}
			if (cut == start && end > start)
				cut = start + 1;
			lines.addElement(text.substring(start, cut));
			// The breaking space is skipped and a finished segment jumps past its newline, so an
			// empty text gives one empty line and a trailing newline gives an empty last line.
			start = cut < end && text.charAt(cut) == ' ' ? cut + 1 : cut == end ? end + 1 : cut;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/*******************************************************************************************************************
	 *  Records: 0 preferences, 1 progress, 2 marathon save
	 ******************************************************************************************************************/
	public static void writeRecord(int id, byte[] data) {
		Engine.saveRecord(id, data, data.length, Engine.getItemList());
	}

	public static byte[] readRecord(int id) {
		int length = Engine.readRecordLength(id, Engine.getItemList());
		// A negative length means no record, returned as null.
		if (length < 0)
			return null;
		byte[] data = new byte[length];
		Engine.readRecord(id, data);
		return data;
	}

	/*******************************************************************************************************************
	 *  Resource pack
	 ******************************************************************************************************************/
	public static boolean isOpen(int id) {
		return pack == id;
	}

	public static void open(int id) {
		// Only records the id; -1 means no pack is open.
		pack = id;
	}

	public static void close() {
		pack = -1;
	}

	/*******************************************************************************************************************
	 *  Queue iterator
	 ******************************************************************************************************************/
	private Sequence sequence;
	private int index;

	public SaveIterator(Sequence sequence) {
		this.sequence = sequence;
	}

	public final boolean hasNext() {
		return index < sequence.count;
	}

	public final int next() {
		// Reads items by array position starting at 0.
		return sequence.items[index++];
	}

	public final void rewind() {
		index = 0;
	}
}
