/*
 * Supplies pictures and raw resources by id. info parses /images.txt into a table of width,
 * height, frame count and colour per id on its first call, and loadImage and Display2 then build
 * blank or solid-colour RGB images of those sizes through create. read pulls a classpath resource
 * into bytes, readLines and split turn text into lines and tokens for that parse, and loadSource
 * reads a rush layout by number. The last three methods build font inputs from
 * SaveIterator.sizeNames.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/***********************************************************************************************************************
 *  Pictures by id (blank placeholders of the size in images.txt: "id w h [frames] [color]") and raw resources
 **********************************************************************************************************************/
public final class ImageLoader {

	/**
	 * Maps Integer ids to four-int info arrays; it stays null until info first runs.
	 */
	private static Hashtable table;

	public static Image2 loadImage(int id) {
		int[] info = info(id);
		return new Image2(create(info[0], info[1], info[3]));
	}

	// {width, height, frames, color or -1}
	static int[] info(int id) {
		// The table is built only once; a missing /images.txt leaves it empty, so every id then
		// gets the default array.
		if (table == null) {
			table = new Hashtable();
			String[] lines = readLines("/images.txt");
			for (int i = 0; i < lines.length; ++i) {
				String[] tokens = split(lines[i]);
				if (tokens.length == 0 || tokens[0].startsWith("#"))
					continue;
				// Defaults for the values a line leaves out: 1 by 1, one frame, colour -1. For
				// example, the line '5 32 16' stores {32, 16, 1, -1}.
				int[] info = {1, 1, 1, -1};
				// Tokens after the id fill the fields in order, and a 0x prefix means hexadecimal,
				// so '0xFF0000' gives 16711680. A non-numeric token throws NumberFormatException
				// out of info, and a later line with the same id replaces the earlier one.
				for (int j = 1; j < tokens.length; ++j)
					info[j - 1] = tokens[j].startsWith("0x") ? Integer.parseInt(tokens[j].substring(2), 16) : Integer.parseInt(tokens[j]);
				table.put(Integer.valueOf(tokens[0]), info);
			}
		}
		int[] info = (int[])table.get(new Integer(id));
		// Unknown ids get a new default array on each call, while known ids return the array
		// stored in the table.
		return info != null ? info : new int[] {1, 1, 1, -1};
	}

	// Blank (transparent) picture, or filled with a colour
	static Image create(int width, int height, int color) {
		int[] argb = new int[width * height];
		// A colour of -1 leaves every pixel 0, which is fully transparent; any other colour is
		// made opaque by forcing the alpha to 0xFF, so 0x00FF00 becomes 0xFF00FF00.
		for (int i = 0; color != -1 && i < argb.length; ++i)
			argb[i] = 0xFF000000 | color;
		return Image.createRGBImage(argb, width, height, true);
	}

	// Rush board layout
	public static byte[] loadSource(int id) {
		return read("/levels/" + id + ".txt");
	}

	static byte[] read(String path) {
		try {
			// Any failure, including a missing resource, yields null instead of an exception.
			InputStream in = ImageLoader.class.getResourceAsStream(path);
			if (in == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Copies the stream in 1024-byte chunks until read reports the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	// Lines of a text resource (none when it is missing)
	static String[] readLines(String path) {
		Vector lines = new Vector();
		try {
			byte[] data = read(path);
			// Missing data becomes empty text and so an empty array; if decoding fails, the catch
			// returns the lines gathered so far, which is none.
			String text = data == null ? "" : new String(data, "UTF-8");
			for (int start = 0; start < text.length(); ) {
				// Lines are split at \n only, so a trailing \r stays in the line until split drops
				// it. A final newline adds no empty line, because the loop stops once start
				// reaches the length.
				int end = text.indexOf('\n', start);
				if (end < 0)
					end = text.length();
				lines.addElement(text.substring(start, end));
				start = end + 1;
			}
		} catch (Exception e) {
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	// Splits at spaces outside "quotes"
	static String[] split(String line) {
		Vector tokens = new Vector();
		StringBuffer token = new StringBuffer();
		boolean quoted = false;
		for (int i = 0; i <= line.length(); ++i) {
			// A virtual space past the end flushes the last token.
			char c = i < line.length() ? line.charAt(i) : ' ';
			// Quote marks toggle quoting and stay in the token, so '"a b" c' splits into '"a b"'
			// and 'c'.
			if (c == '"')
				quoted = !quoted;
			// Runs of spaces or \r produce no empty tokens, and tabs do not separate tokens.
			if ((c == ' ' || c == '\r') && !quoted) {
				if (token.length() > 0)
					tokens.addElement(token.toString());
				token.setLength(0);
			} else {
				token.append(c);
			}
		}
		String[] result = new String[tokens.size()];
		tokens.copyInto(result);
		return result;
	}

	/*******************************************************************************************************************
	 *  Fonts of the More-Games pack: a size name and a style, made into a font by SaveIterator.load
	 ******************************************************************************************************************/
	public static byte[] readBlock(int style) {
		// The style is stored in a single byte, so only its low eight bits survive.
		return new byte[] {(byte)style};
	}

	public static Object readName(int size) {
		// size indexes SaveIterator.sizeNames directly, and readFallback always uses entry 0.
		return SaveIterator.sizeNames[size];
	}

	public static Object readFallback() {
		return SaveIterator.sizeNames[0];
	}
}
