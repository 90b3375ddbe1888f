package unnamed;

/***********************************************************************************************************************
 *  Screen size and colour variants of the pictures
 **********************************************************************************************************************/
public final class Display2 {

	public static int width = 360;
	public static int height = 640;

	// Picture id in the colour of variant v (the colour of images.txt line 1000 + v; none: blank)
	public static Image2 loadFrame(int id, int variant) {
		int[] info = ImageLoader.info(id);
		return new Image2(ImageLoader.create(info[0], info[1], ImageLoader.info(1000 + variant)[3]));
	}
}
