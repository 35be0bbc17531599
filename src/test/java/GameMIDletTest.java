import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The MIDlet as MicroEmulator starts it: the menu, the pause, the soft-key bar and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameMIDletTest {
	private static GameCanvas canvas;
	private static GameCore core;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.proxy(Emulator.freePort()); // nothing listens: requests fail at once
		canvas = Emulator.start();
		core = GameCanvas.gameScreen;
	}

	@Test
	public void a_startShowsMenuWithTableStrings() {
		assertArrayEquals(new String[] { "Save", "Score", "Exit" }, GameCanvas.labels);
		assertSame(core, canvas.currentScreen);
		assertSame(canvas, GameCanvas.display.getCurrent());
		// colors[0] at (1, 1) is the panel fill from drawPanel, which shows the menu is on screen.
		assertEquals(GameCanvas.colors[0], Emulator.pixel(1, 1));
		assertTrue(GameCanvas.boldFont.isBold());
	}

	/** The host hides the canvas when another screen shows, as a call would. */
	private static void hideCanvas() throws Exception {
		GameCanvas.display.setCurrent(new Form(""));
		Thread.sleep(250);
		GameCanvas.display.setCurrent(canvas);
		Thread.sleep(250);
	}

	@Test
	public void b_pauseShowsTextUntilStarOrTap() throws Exception {
		hideCanvas();
		// Black at (1, 1) means the pause view replaced the panel; key 5 leaves it in place, while
		// '*' or a tap resumes the game.
		assertEquals(0, Emulator.pixel(1, 1));
		Emulator.press(Canvas.KEY_NUM5);
		assertEquals(0, Emulator.pixel(1, 1));
		Emulator.press(Canvas.KEY_STAR);
		assertEquals(GameCanvas.colors[0], Emulator.pixel(1, 1));

		hideCanvas();
		Emulator.tap(1, 1);
		assertEquals(GameCanvas.colors[0], Emulator.pixel(1, 1));
		assertTrue("pauseTime is the pause's length", GameCore.pauseTime < 60000);
	}

	@Test
	public void c_softKeyBarDrawsSlotsAndTapsActAsKeys() throws Exception {
		// The soft-key bar is expected to split the width into sevenths just below viewHeight,
		// with slots 0 to 3 white and slot 4 yellow at their centres.
		int keyWidth = core.viewWidth / 7;
		int centerY = core.viewHeight + 12;
		for (int slot = 0; slot < 4; ++slot) {
			assertEquals(0xFFFFFF, Emulator.pixel(keyWidth * slot + keyWidth / 2, centerY));
		}
		assertEquals(0xFFFF00, Emulator.pixel(keyWidth * 4 + keyWidth / 2, centerY));

		// Starting from row 0 makes the expected rows exact.
		core.selected = 0;
		Emulator.tap(keyWidth * 2 + 3, core.viewHeight + 5); // slot 2: DOWN
		assertEquals(1, core.selected);
		Emulator.tap(keyWidth + 3, core.viewHeight + 5); // slot 1: UP
		assertEquals(0, core.selected);
	}

	@Test
	public void d_menuMovesWrapsPicksAndExitEnds() throws Exception {
		core.selected = 0;
		Emulator.press(Canvas.KEY_NUM2); // UP wraps to the last row
		assertEquals(2, core.selected);
		// getKeyCode gives whatever key code the host uses for the DOWN action, which wraps row 2
		// back to 0.
		Emulator.press(canvas.getKeyCode(Canvas.DOWN));
		assertEquals(0, core.selected);
		Emulator.press(Canvas.KEY_NUM8);
		assertEquals(1, core.selected);

		Emulator.press(Canvas.KEY_NUM5); // Score
		assertEquals(4, ServerRequest.state);
		// With nothing listening, the request ends with result -1, and the view stays on the
		// request until a key is pressed.
		Emulator.waitFor(() -> ServerRequest.result == -1);
		assertEquals(1, core.viewState);
		Emulator.press(Canvas.KEY_NUM0); // a key returns to the menu
		assertEquals(0, core.viewState);

		Emulator.press(Canvas.KEY_NUM8);
		Emulator.press(Canvas.KEY_NUM5); // Exit
		// Exit ends the MIDlet, which the bridge shows as a different current MIDlet.
		Emulator.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance);
	}
}
