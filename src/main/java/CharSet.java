/*
 * Splits one image into a row of square frames and draws either the frame chosen with setFrame or
 * any frame by index with an anchor.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A strip of square frames cut from one image: the frame size is the image height.
 */
public final class CharSet {
	public int width;
	public int height;
	private Sprite[] frames;
	private int frame;

	public CharSet(String name) {
		Sprite strip = new Sprite(name);
		this.width = this.height = strip.height;
		// The frame count is rounded down: a 100 x 32 image gives three 32-pixel frames. An index
		// outside 0 to frames.length - 1 throws when drawn.
		this.frames = new Sprite[strip.width / this.width];

		for (int i = 0; i < this.frames.length; ++i) {
			this.frames[i] = new Sprite(strip, i, 0, this.width, this.height);
		}
	}

	public final void setFrame(int index) {
		this.frame = index;
	}

	public final void draw(Graphics g, int x, int y) {
		this.frames[this.frame].drawAt(g, x, y);
	}

	public final void drawFrame(Graphics g, int index, int x, int y, int anchor) {
		this.frames[index].drawAnchored(g, x, y, anchor);
	}
}
