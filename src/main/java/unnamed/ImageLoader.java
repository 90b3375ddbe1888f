package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/***********************************************************************************************************************
 *  Pictures by id (blank placeholders of the size in images.txt: "id w h [frames] [color]") and raw resources
 **********************************************************************************************************************/
public final class ImageLoader {

	private static Hashtable table;

	public static Image2 loadImage(int id) {
		int[] info = info(id);
		return new Image2(create(info[0], info[1], info[3]));
	}

	// {width, height, frames, color or -1}
	static int[] info(int id) {
		if (table == null) {
			table = new Hashtable();
			String source = readText("/images.txt");
			int start = 0;
			while (source != null && start < source.length()) {
				int end = source.indexOf('\n', start);
				if (end < 0)
					end = source.length();
				String line = source.substring(start, end).trim();
				start = end + 1;
				if (line.length() == 0 || line.charAt(0) == '#')
					continue;
				int[] info = {1, 1, 1, -1};
				int[] values = new int[5];
				int count = 0;
				for (int from = 0; from < line.length() && count < 5; ++count) {
					int to = line.indexOf(' ', from);
					if (to < 0)
						to = line.length();
					String token = line.substring(from, to);
					values[count] = token.startsWith("0x") ? Integer.parseInt(token.substring(2), 16) : Integer.parseInt(token);
					for (from = to; from < line.length() && line.charAt(from) == ' '; ++from) {
					}
				}
				System.arraycopy(values, 1, info, 0, count - 1);
				table.put(new Integer(values[0]), info);
			}
		}
		int[] info = (int[])table.get(new Integer(id));
		return info != null ? info : new int[] {1, 1, 1, -1};
	}

	// Blank (transparent) picture, or filled with a colour
	static Image create(int width, int height, int color) {
		int[] argb = new int[width * height];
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
			InputStream in = ImageLoader.class.getResourceAsStream(path);
			if (in == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	static String readText(String path) {
		try {
			byte[] data = read(path);
			return data == null ? null : new String(data, "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/*******************************************************************************************************************
	 *  Fonts of the More-Games pack: a size name and a style, made into a font by SaveIterator.load
	 ******************************************************************************************************************/
	public static byte[] readBlock(int style) {
		return new byte[] {(byte)style};
	}

	public static Object readName(int size) {
		return SaveIterator.sizeNames[size];
	}

	public static Object readFallback() {
		return SaveIterator.sizeNames[0];
	}
}
