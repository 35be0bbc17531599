/*
 * Drives the start menu and the view that follows a server request, with viewState choosing which
 * one update and draw handle. On the menu, keys and taps move a wrapping selection, and pick
 * either starts a ServerRequest in state 2 or 4 or stops the canvas. On the request view, keys are
 * drained while waiting, and the menu returns once the request is over. The constructor registers
 * this object in GameCanvas and ServerRequest before loading resources.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * The core screen: the menu of GameCanvas.labels and the screen of a server request.
 */
public final class GameCore extends Screen {
	public static long pauseTime;
	public int viewWidth;
	public int viewHeight;
	public CharSet horizontalArrows;
	public CharSet verticalArrows;
	public CharSet confirmIcon;
	public GameScreen gameScreen;
	public MapData mapData;
	public byte viewState = 0; // 0 menu, 1 request
	public byte requestViewState = 1;
	public ServerRequest serverRequest;
	public Form serverRequestForm;
	public int selected;

	public GameCore() {
		GameCanvas.gameScreen = this;
		ServerRequest.engine = this;
		this.viewWidth = canvas.visibleWidth();
		this.viewHeight = canvas.visibleHeight();
		this.mapData = new MapData();
		this.gameScreen = new GameScreen();
		GameCanvas.loadResources(true);
		GameCanvas.loadCharSets();
		GameCanvas.initMusicFlags();
		this.horizontalArrows = new CharSet("harrows");
		this.verticalArrows = new CharSet("varrows");
		this.confirmIcon = new CharSet("confirm");
	}

	public final void init() {
		GameCanvas.showSoftKeys = canvas.hasPointerEvents();
		GameCanvas.playMusic(0, 0);
	}

	/**
	 * The outline uses w - 1 and h - 1 so its right and bottom edges fall inside the filled w by h
	 * area.
	 */
	public static void drawPanel(Graphics g, int x, int y, int w, int h) {
		g.setColor(GameCanvas.colors[0]);
		g.fillRect(x, y, w, h);
		g.setColor(GameCanvas.colors[1]);
		g.drawRect(x, y, w - 1, h - 1);
	}

	public final Form makeForm(String text, boolean showFields,
			boolean showCancel) {
		return ServerRequest.buildForm(text, showFields, false, showCancel);
	}

	public static void prepare() {
		GameCanvas.loadData("/map.bin");
	}

	/**
	 * The MapData blocks in the layout GameCanvas.loadData reads.
	 */
	public final byte[] buildState(boolean unused) throws IOException {
		// The argument is ignored. writeByte keeps only the low 8 bits, so a table with 300 rows
		// or 300 shorts would record its count as 44.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		writeRows(output, MapData.rowData);
		output.writeByte(MapData.shortData.length);
		for (int i = 0; i < MapData.shortData.length; ++i) {
			output.writeShort(MapData.shortData[i]);
		}

		writeRows(output, MapData.secondRowData);
		writeRows(output, MapData.thirdRowData);
		writeRows(output, MapData.fourthRowData);
		return bytes.toByteArray();
	}

	/**
	 * Only rows[0].length is stored, so every row must share that length to be read back; an empty
	 * table writes two zero bytes.
	 */
	private static void writeRows(DataOutputStream output, byte[][] rows)
			throws IOException {
		output.writeByte(rows.length);
		output.writeByte(rows.length == 0 ? 0 : rows[0].length);
		for (int i = 0; i < rows.length; ++i) {
			output.write(rows[i]);
		}
	}

	/**
	 * Centres all rows vertically: with viewHeight 200, three labels and 20-pixel lines, the top
	 * is (200 - 60) >> 1 = 70 and row 2 starts at 110.
	 */
	private int rowY(int row) {
		return (this.viewHeight - (GameCanvas.lastLabelIndex + 1)
				* GameCanvas.boldLineHeight >> 1)
				+ row * GameCanvas.boldLineHeight;
	}

	private static boolean waiting() {
		int result = ServerRequest.result;
		return result == 999 || result == 56 || result == 115;
	}

	public final void update() {
		if (this.viewState == 0) {
			int last = GameCanvas.lastLabelIndex;
			if (canvas.consumeKeyTyped(1)) {
				this.selected = this.selected == 0 ? last : this.selected - 1;
			}

			if (canvas.consumeKeyTyped(2)) {
				this.selected = this.selected == last ? 0 : this.selected + 1;
			}

			// A tap on a row selects it and picks it at once, with no separate confirm.
			for (int i = 0; i <= last; ++i) {
				if (GameCanvas.isTouchedIn(0, this.rowY(i), this.viewWidth,
						GameCanvas.boldLineHeight - 1)) {
					this.selected = i;
					this.pick();
				}
			}

			if (canvas.consumeKeyTyped(16)) {
				this.pick();
			}
		} else if (waiting() && ServerRequest.pending) {
			// Key bit 2048 is the right soft command, here Cancel.
			if (canvas.consumeKeyTyped(2048)) {
				ServerRequest.cancel();
			}

			canvas.consumeKeyTyped(-1);
			GameCanvas.consumeTap();
		} else if (!ServerRequest.pending
				|| canvas.consumeKeyTyped(-1) | GameCanvas.consumeTap()) {
			// Reached when not waiting: with nothing pending the menu returns at once, otherwise
			// on a key or a tap; the single | consumes both in the same frame.
			this.viewState = 0;
			canvas.clearCommands();
		}
	}

	private void pick() {
		if (this.selected == 0) {
			ServerRequest.state = 2;
			ServerRequest.startRequest((byte) 1);
		} else if (this.selected == 1) {
			ServerRequest.state = 4;
			ServerRequest.startRequest((byte) 1);
		} else {
			canvas.stop();
		}
	}

	public final void draw(Graphics g) {
		drawPanel(g, 0, 0, this.viewWidth, this.viewHeight);
		g.setFont(GameCanvas.boldFont);
		int centerX = this.viewWidth >> 1;
		if (this.viewState == 0) {
			for (int i = 0; i <= GameCanvas.lastLabelIndex; ++i) {
				if (i == this.selected) {
					g.setColor(GameCanvas.colors[2]);
					g.fillRect(0, this.rowY(i), this.viewWidth,
							GameCanvas.boldLineHeight);
				}

				g.setColor(0);
				g.drawString(GameCanvas.labels[i], centerX, this.rowY(i) + 3,
						Graphics.HCENTER | Graphics.TOP);
			}
		} else {
			// A waiting result gives string 17, -1 or 99 gives string 18, and any result but 49
			// gives ServerRequest.lastMessage. 49 in state 4 gives string 12 with the score drawn
			// at mid-height, and 49 in other states keeps string 19.
			int result = ServerRequest.result;
			String text = Screen.getString(19);
			if (waiting()) {
				text = Screen.getString(17);
			} else if (result == -1 || result == 99) {
				text = Screen.getString(18);
			} else if (result != 49) {
				text = ServerRequest.lastMessage;
			} else if (ServerRequest.state == 4) {
				text = Screen.getString(12);
				GameCanvas.drawText(g, String.valueOf(ServerRequest.score),
						centerX, this.viewHeight >> 1, 0, Graphics.HCENTER | Graphics.TOP);
			}

			g.setColor(0);
			g.drawString(text, centerX, (this.viewHeight >> 1)
					- GameCanvas.boldLineHeight, Graphics.HCENTER | Graphics.TOP);
		}
	}
}
