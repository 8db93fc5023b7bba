package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image cut into equal frames, read left to right, then top to bottom.
 */
public final class Sprite {
	public Image image;
	private int frameWidth;
	private int frameHeight;
	private int columns;
	private int frameCount;

	/**
	 * frames is the number of frames side by side, as the resource holds it.
	 */
	public Sprite(Image image, int frames) {
		this(image, frames, image.getWidth() / frames, image.getHeight());
	}

	public Sprite(Image image, int frames, int count) {
		this(image, frames, image.getWidth() / count, image.getHeight());
	}

	public Sprite(Image image, int frames, int width, int height) {
		this.image = image;
		this.frameWidth = width;
		this.frameHeight = height;
		this.columns = image.getWidth() / width;
		this.frameCount = this.columns * (image.getHeight() / height);
	}

	public final int getWidth() {
		return this.frameWidth;
	}

	public final int getHeight() {
		return this.frameHeight;
	}

	/**
	 * Leaves the clip on the frame; callers reset it. A frame outside the image draws nothing.
	 */
	public final void drawFrame(Graphics g, int frame, int x, int y) {
		if (frame < 0 || frame >= this.frameCount) {
			return;
		}
		g.setClip(x, y, this.frameWidth, this.frameHeight);
		g.drawImage(this.image, x - frame % this.columns * this.frameWidth, y - frame / this.columns * this.frameHeight, 0);
	}

	public final void draw(Graphics g, int x, int y) {
		drawFrame(g, 0, x, y);
		g.setClip(0, 0, 176, 208);
	}
}
