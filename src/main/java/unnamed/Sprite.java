package unnamed;

/***********************************************************************************************************************
 *  An animation: the frames stacked in one picture; the frame count is the images.txt entry of the animation id
 **********************************************************************************************************************/
public class Sprite {

	public Image2 sheet;
	public short width, height;
	public int frameCount;

	// Height of each frame
	public int[] frameSpacing;

	public Sprite() {
	}

	public Sprite(Image2 sheet, int animation) {
		this.sheet = sheet;
		frameCount = Math.max(1, ImageLoader.info(animation)[2]);
		width = (short)sheet.getWidth();
		height = (short)(sheet.getHeight() / frameCount);
		frameSpacing = new int[frameCount];
		for (int i = 0; i < frameCount; ++i)
			frameSpacing[i] = height;
	}

	public final void draw(Graphics2 g, int x, int y, int frame, int anchor) {
		g.drawRegion(sheet, 0, frame * height, width, height, 0, x, y, anchor);
	}
}
