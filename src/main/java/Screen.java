/*
 * Gives screens empty handlers to override and shares one canvas and one string table, which is
 * loaded from a resource and looked up by index.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class Screen {
	public static GameCanvas canvas;
	public static String[] strings;

	/**
	 * String table layout: a short count, then count UTF strings.
	 */
	public static void loadBinary(String path) throws IOException { // 加载字符串表
		// readShort is signed, so a count above 32767 reads as negative and the array creation
		// throws.
		DataInputStream stream = new DataInputStream(
				Screen.class.getResourceAsStream(path));
		strings = new String[stream.readShort()];

		for (int i = 0; i < strings.length; ++i) {
			strings[i] = stream.readUTF();
		}

		stream.close();
	}

	public static String getString(int index) {
		return strings[index];
	}

	public void update() {
	}

	public void draw(Graphics g) {
	}

	public void reset() {
	}

	public void enter() {
	}

	public void onKey(int key) {
	}
}
