/*
 * Helpers shared by the UI tests. start boots the host only while GameMIDlet.instance is null, so
 * every test class in a JVM sees the same MIDlet and canvas. It returns once showSoftKeys is true,
 * which GameCore.init sets from hasPointerEvents. Events go straight to the canvas, then a sleep
 * gives the game loop time to consume them.
 */
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts GameMIDlet in MicroEmulator's Headless host, once per test JVM, and drives its canvas. */
final class Emulator {
	static GameCanvas start() throws Exception {
		if (GameMIDlet.instance == null) {
			Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
		}
		waitFor(() -> GameCanvas.showSoftKeys);
		return Screen.canvas;
	}

	/** Routes the game's requests to 127.0.0.1 at the given port. */
	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	static int freePort() throws Exception {
		// The socket closes before the port is used, so the number is only known to be free at the
		// time of the call.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each wait is bounded at ten seconds and reports a timeout as an AssertionError, which
		// JUnit counts as a failure.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Presses and releases a key, then lets the game loop run a few frames. */
	static void press(int keyCode) throws InterruptedException {
		Screen.canvas.keyPressed(keyCode);
		Screen.canvas.keyReleased(keyCode);
		Thread.sleep(250);
	}

	static void tap(int x, int y) throws InterruptedException {
		Screen.canvas.pointerPressed(x, y);
		Screen.canvas.pointerReleased(x, y);
		Thread.sleep(250);
	}

	/** The colour at (x, y) of a frame painted by the canvas. */
	static int pixel(int x, int y) {
		Image frame = Image.createImage(Screen.canvas.getWidth(), Screen.canvas.getHeight());
		Screen.canvas.paint(frame.getGraphics());
		int[] rgb = new int[1];
		frame.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off so colours compare as plain 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}
}
