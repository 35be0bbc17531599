/*
 * Runs the online menu rows against a local server started on a free port, which every HTTP
 * request reaches through the proxy settings. The tests share one server, so each test uses its
 * own ID to keep stored passwords and save counts apart. pick waits until either a form shows or
 * the result leaves the three values that GameCore treats as waiting.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The online jobs, from the game's menu, against the game server stand-in on 127.0.0.1. */
public class GameServerTest {
	private static int port;
	private static GameCore core;

	@BeforeClass
	public static void start() throws Exception {
		port = Emulator.freePort();
		GameServer.start(port);
		Emulator.proxy(port);
		Emulator.start();
		core = GameCanvas.gameScreen;
	}

	private static void pick(int row) throws Exception {
		core.selected = row;
		Emulator.press(Canvas.KEY_NUM5);
		Emulator.waitFor(() -> GameCanvas.display.getCurrent() instanceof Form
				|| ServerRequest.result != 999 && ServerRequest.result != 56 && ServerRequest.result != 115);
	}

	private static void login(String id, String password) {
		ServerRequest.userName = id;
		ServerRequest.password = password;
	}

	private static void backToMenu() throws Exception {
		Emulator.press(Canvas.KEY_NUM0);
		assertEquals(0, core.viewState);
	}

	@Test
	public void loginThenSaveThenScoreCountsSaves() throws Exception {
		// An empty ID makes the server ask for a login, which shows the form whose fields then
		// take the real ID.
		login("", "");
		pick(1);
		Form form = (Form) GameCanvas.display.getCurrent();
		ServerRequest.nameField.setString("1001");
		ServerRequest.passwordField.setString("secret");
		// Calling commandAction directly runs the same path as the OK command: the fields are
		// copied and the stored request restarts.
		GameMIDlet.instance.commandAction(GameMIDlet.instance.okCommand, form);
		Emulator.waitFor(() -> ServerRequest.result == '1');
		// The score counts saves: 0 here, and 1 after the single Save below.
		assertEquals(0, ServerRequest.score);
		backToMenu();

		pick(0);
		assertEquals('1', ServerRequest.result);
		backToMenu();
		pick(1);
		assertEquals(1, ServerRequest.score);
		backToMenu();
	}

	@Test
	public void wrongPasswordShowsFormWithCancel() throws Exception {
		// The first request with an ID registers its password, so the second request with a
		// different password is refused.
		login("1002", "one");
		pick(1);
		backToMenu();
		login("1002", "two");
		pick(1);
		Form form = (Form) GameCanvas.display.getCurrent();
		assertTrue(((StringItem) form.get(0)).getText().startsWith("Wrong password"));
		// Cancel ends the request and must leave the request view.
		GameMIDlet.instance.commandAction(GameMIDlet.instance.cancelCommand, form);
		Thread.sleep(250);
		assertEquals(0, core.viewState);
	}

	@Test
	public void state3RelayGivesBackSavedBytes() throws Exception {
		login("1003", "p");
		pick(0);
		backToMenu();
		// State 3 is set by hand because no menu row sends it; its reply leads to a further hop
		// whose payload must equal the bytes the earlier Save sent.
		ServerRequest.state = 3;
		ServerRequest.startRequest((byte) 1);
		Emulator.waitFor(() -> ServerRequest.result == '1');
		assertArrayEquals(core.buildState(true), ServerRequest.payload);
		backToMenu();
	}

	@Test
	public void nothingListeningFails() throws Exception {
		// An unused port makes the request fail with -1; finally points the proxy back so the
		// other tests still reach the server.
		Emulator.proxy(Emulator.freePort());
		try {
			pick(0);
			assertEquals(-1, ServerRequest.result);
			backToMenu();
		} finally {
			Emulator.proxy(port);
		}
	}
}
