/*
 * Calls engine methods directly on the running MIDlet, checking their results against fixtures in
 * the test resources. All tests share the canvas from start. The key test swaps in a throwaway
 * Screen and restores gameScreen in finally, so later tests still find the menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The engine's calls that the core screen does not reach, in the MIDlet as it starts. */
public class EngineTest {
	private static GameCanvas canvas;

	@BeforeClass
	public static void start() throws Exception {
		canvas = Emulator.start();
	}

	private static int[] pixels(Image image) {
		// Reads the whole image with a scanlength equal to its width, then strips alpha so values
		// compare as RGB.
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < rgb.length; ++i) {
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	@Test
	public void recordsPadAndMissingSlotsGiveNull() {
		// A record store that was never written reads as null.
		assertNull(GameCanvas.readRecord("empty", 0));
		GameCanvas.writeRecord("slots", 2, new byte[] { 7 });
		assertArrayEquals(new byte[] { 7 }, GameCanvas.readRecord("slots", 2));
		assertNull(GameCanvas.readRecord("slots", 0)); // a padding record holds nothing
		// Slot 3 lies past the last written record and also reads null.
		assertNull(GameCanvas.readRecord("slots", 3));
		// Writing a lower slot afterwards must leave slot 2 unchanged.
		GameCanvas.writeRecord("slots", 1, new byte[] { 8, 9 });
		assertArrayEquals(new byte[] { 8, 9 }, GameCanvas.readRecord("slots", 1));
		assertArrayEquals(new byte[] { 7 }, GameCanvas.readRecord("slots", 2));
	}

	@Test
	public void loadDataFillsMapDataInTheFileLayout() throws Exception {
		// prepare loads map.bin, and buildState must then reproduce the file byte for byte, so a
		// change to either layout breaks this test.
		GameCore.prepare();
		assertArrayEquals(new byte[][] { { 1, 2, 3 }, { 4, 5, 6 } }, MapData.rowData);
		assertArrayEquals(new short[] { 300, -2 }, MapData.shortData);
		assertArrayEquals(new byte[][] { { 30, 31 }, { 32, 33 } }, MapData.fourthRowData);
		InputStream file = GameCanvas.class.getResourceAsStream("/map.bin");
		assertArrayEquals(file.readAllBytes(), GameCanvas.gameScreen.buildState(true));
	}

	@Test
	public void packServesFirstThenJarRoot() throws Exception {
		// lchars.png is served from the pack, starting with the PNG signature byte 0x89. logo.png
		// is not in the pack, so getResource gives null, yet openResource finds it at the jar
		// root. A name found in neither place gives null.
		byte[] lchars = GameCanvas.getResource("lchars.png");
		assertEquals((byte) 0x89, lchars[0]);
		assertArrayEquals(lchars, GameCanvas.openResource("lchars.png").readAllBytes());
		assertNull(GameCanvas.getResource("logo.png"));
		assertNotNull(GameCanvas.openResource("logo.png"));
		assertNull(GameCanvas.openResource("none.png"));
	}

	@Test
	public void paletteRecolouringSwapsOrGreys() {
		// Modes 0, -1 and 1 draw the same two-pixel swatch with different palettes; mode -1 gives
		// equal channels, a grey.
		Image image = Image.createImage(2, 1);
		new Sprite("swatch", 0).drawAt(image.getGraphics(), 0, 0);
		assertArrayEquals(new int[] { 0x006D68, 0x00A49D }, pixels(image));
		new Sprite("swatch", -1).drawAt(image.getGraphics(), 0, 0);
		assertArrayEquals(new int[] { 0x4C4C4C, 0x757575 }, pixels(image));
		new Sprite("swatch", 1).drawAt(image.getGraphics(), 0, 0);
		assertArrayEquals(new int[] { 0x2C3D7C, 0x4860B8 }, pixels(image));
	}

	@Test
	public void anchorsPlaceSpriteInArea() {
		Sprite logo = new Sprite("logo"); // 64 x 32
		logo.setAnchor(Graphics.VCENTER | Graphics.HCENTER, 100, 100);
		// Centred in 100 x 100, the offsets are (100 - 64) / 2 = 18 across and (100 - 32) / 2 = 34
		// down.
		assertEquals(18, logo.offsetX);
		assertEquals(34, logo.offsetY);
		logo = new Sprite("logo");
		logo.setAnchor(Graphics.BOTTOM | Graphics.RIGHT, 100, 100);
		// Bottom-right gives 100 - 64 = 36 across and 100 - 32 = 68 down.
		assertEquals(36, logo.offsetX);
		assertEquals(68, logo.offsetY);
		Sprite flipped = new Sprite(new Sprite("logo"), 2); // flipped upside down
		flipped.setAnchor(Graphics.TOP, 100, 100);
		// With the flip, TOP anchoring yields the same 68 that BOTTOM gave the unflipped sprite.
		assertEquals(68, flipped.offsetY);
	}

	@Test
	public void textDrawsCharsetGlyphsAndSkipsOthers() {
		int width = GameCanvas.charSets[0].width;
		// Each of the three characters counts width + 1 pixels, its spacing included.
		assertEquals((width + 1) * 3, GameCanvas.textWidth((byte) 0, "1:0"));
		Image image = Image.createImage(40, 10);
		GameCanvas.drawText(image.getGraphics(), "1A0", 40, 0, 0, Graphics.RIGHT | Graphics.TOP);
		int[] row = pixels(image);
		// right-aligned by three glyph widths, but the A is skipped: two glyphs from x = 40 - 27
		int left = 40 - (width + 1) * 3;
		// The samples fall at glyph edges: white before the first glyph, glyph colour at its left
		// column, white in the one-pixel gap, the second glyph, then white where a third glyph
		// would sit.
		assertEquals(0xFFFFFF, row[left - 1]);
		assertEquals(0x000080, row[left]);
		assertEquals(0xFFFFFF, row[left + width]);
		assertEquals(0x000080, row[left + width + 1]);
		assertEquals(0xFFFFFF, row[left + 2 * (width + 1)]);
	}

	@Test
	public void keypadDigitsComeBackFromTheirKeyBits() throws Exception {
		// The anonymous screen keeps the last key bit passed to onKey, and keyDigit must turn it
		// back into the digit; '*' must give the empty string.
		final int[] bit = new int[1];
		canvas.changeScreen(new Screen() {
			public void onKey(int key) {
				bit[0] = key;
			}
		});
		try {
			for (char digit = '0'; digit <= '9'; ++digit) {
				// A char passed as keyPressed's int is its code, 48 to 57, which are the MIDP
				// KEY_NUM0 to KEY_NUM9 codes.
				canvas.keyPressed(digit);
				canvas.keyReleased(digit);
				assertEquals(String.valueOf(digit), GameCanvas.keyDigit(bit[0]));
			}
			canvas.keyPressed('*');
			assertEquals("", GameCanvas.keyDigit(bit[0]));
		} finally {
			// Restoring the game screen keeps the shared canvas on the menu for the other test
			// classes in the JVM.
			canvas.changeScreen(GameCanvas.gameScreen);
		}
	}
}
