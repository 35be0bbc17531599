/*
 * Creates the canvas on first start, stops music before ending, and turns the login form's
 * commands into the next ServerRequest step.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet implements CommandListener {
	public static GameMIDlet instance;
	public Command okCommand;
	public Command cancelCommand;
	private GameCanvas canvas;

	public GameMIDlet() {
		instance = this;
	}

	public final void startApp() {
		// startApp can run again after a pause; the null check keeps the first canvas and its
		// state.
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this);
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		GameCanvas.stopMusic();
		this.notifyDestroyed();
	}

	public final void commandAction(Command command, Displayable displayable) {
		// OK and Cancel close the login form; the error form's exit ends the MIDlet.
		if (command == this.okCommand) {
			// The fields are read before the canvas returns, then the request saved as pendingCode
			// restarts with the entered name and password.
			ServerRequest.userName = ServerRequest.nameField.getString();
			ServerRequest.password = ServerRequest.passwordField.getString();
			GameCanvas.display.setCurrent(this.canvas);
			this.canvas.unlockInput();
			ServerRequest.startRequest(ServerRequest.pendingCode);
		} else if (command == this.cancelCommand) {
			GameCanvas.display.setCurrent(this.canvas);
			this.canvas.unlockInput();
			ServerRequest.cancel();
		} else {
			this.destroyApp(true);
		}
	}
}
