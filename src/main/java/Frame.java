/*
 * Draws one cell of a sprite sheet laid out as a grid of frameWidth by frameHeight cells.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Frame {
	public Image image;
	public int frameWidth;
	public int frameHeight;

	public Frame(Image image, int frameWidth, int frameHeight) {
		try {
			this.frameWidth = frameWidth;
			this.frameHeight = frameHeight;
			this.image = image;
			this.image.getWidth();
			this.image.getHeight();
		} catch (Exception e) {
		}
	}

	/**
	 * frame picks the column and subFrame the row, so frame 2, subFrame 1 of 16x24 cells starts at
	 * (32, 24) in the sheet.
	 */
	public final void drawFrame(Graphics g, int x, int y, int frame, int subFrame) {
		GameController.drawClippedImage(g, this.image, x, y, frame * this.frameWidth, subFrame * this.frameHeight,
				this.frameWidth, this.frameHeight);
	}
}
