/*
 * Runs the whole game on one canvas. The constructor loads text and starts a thread whose run
 * method shows a logo, builds a GameCore screen, and then loops about once every 65 ms, calling
 * the current screen's update and a synchronous repaint. Key, pointer and soft-command events
 * become bit flags in pressedKey, heldKeys and keysTyped, which screens poll through pressKey,
 * consumeKeyTyped and isKeyHeld. Static helpers draw bitmap text, produce random numbers, play
 * MIDI through one shared Player, read a packed resource archive and map data, and use the record
 * store. Pausing is shared state: hideNotify can set paused and remember looping music, and a star
 * key or any tap clears it and starts the music delay countdown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable,
		CommandListener {
	public static final int[] colors = { 1960598, 3862775, 16246586, 16293473 };
	private boolean running;
	/**
	 * Gets update every frame from run and draw from paint; changeScreen replaces it.
	 */
	public Screen currentScreen;
	public static Display display;
	private static int screenWidth;
	/**
	 * Taken from visibleHeight, so it excludes the soft key bar at the bottom.
	 */
	public static int screenHeight;

	public static String[] labels;
	public static byte lastLabelIndex = 2;
	/**
	 * Stays true until run has built the core screen; paint draws nothing while it is set.
	 */
	private static boolean loading = true;
	private static boolean paused = false;
	private static Random random;
	/**
	 * Entry 1 gates music: playMusic does nothing and hideNotify saves no track while it is false.
	 */
	public static boolean[] soundEnabled;
	public static CharSet[] charSets;
	/**
	 * Inclusive character ranges per charset; charIndex rows must hold charEnd - charStart + 1
	 * entries, which are 17 and 13 here.
	 */
	private static short[] charStart;
	private static short[] charEnd;
	private static byte[][] charIndex;
	public static final Font boldFont;
	public static final Font plainFont;
	private static int boldBaseline;
	public static final int boldLineHeight;
	public static final int plainLineHeight;
	public static final int plainBaseline;
	/**
	 * Parallel to resourceNames: entry i holds the bytes of the resource named resourceNames[i].
	 */
	private static byte[][] resourceData;
	private static String[] resourceNames;
	/**
	 * Pixels kept free at the bottom of the canvas for the touch key bar.
	 */
	private static int softKeyHeight;
	public static boolean showSoftKeys;
	/**
	 * Column of the soft key bar last tapped, or -1 when none is highlighted; touchFlash counts
	 * paints for its blink.
	 */
	private static int touchedKey;
	private static int touchFlash;
	/**
	 * 2 shows the logo and -1 hands drawing to currentScreen.
	 */
	private byte introState = -1;
	private int pressedKey = 0;  // single key currently pressed
	private int heldKeys = 0;    // bitmask of all currently held keys
	private int keysTyped;       // accumulated pressed edges (cleared on read)
	private long keyPressTime;   // when current key was pressed
	/**
	 * Set by a tap and cleared by the first isTouchedIn hit or consumeTap, so one tap is handled
	 * once.
	 */
	public static boolean pointerDown = false;
	public static int pointerX = 0;
	public static int pointerY = 0;
	/**
	 * Set by lockInput; while set, hideNotify neither pauses nor stops music.
	 */
	private boolean inputSuspended = false;
	/**
	 * A music index passed to playMusic selects the file name plus ".mid" from this list.
	 */
	private static String[] midiNames = { "title", "battle2", "p", "e",
			"battle", "world", "win", "over", "add" };
	public static GameCore gameScreen;
	/**
	 * playMusic only plays an index whose entry here is 1.
	 */
	private static byte[] playable = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	/**
	 * The only Player; playMusic and stopMusic stop and close it before it is replaced or dropped.
	 */
	private static Player musicPlayer;
	private static int currentMusic = -1;
	/**
	 * Must be filled by initMusicFlags before playMusic or hideNotify reads it.
	 */
	private static boolean[] musicLoaded;
	/**
	 * Track to start once unpaused, or -1; musicDelay counts frames before the first try.
	 */
	private static int pendingMusic = -1;
	private static int pendingMusicLoop;
	private static int musicDelay;
	private boolean paintSuspended;
	private Sprite logoSprite;
	public Sprite fireIcon;
	static {
		random = new Random();

		soundEnabled = new boolean[] { true, true, true };
		charSets = new CharSet[1];
		charStart = new short[] { 42, 45 };
		charEnd = new short[] { 58, 57 };
		// Maps ch - charStart to a glyph frame, -1 meaning fall back to the system font; in set 0,
		// '0' (48) gives offset 6 and glyph 0, and '*' (42) gives glyph 14; in set 1, '-' (45)
		// gives glyph 10.
		charIndex = new byte[][] {
				{ 14, 11, -1, 12, 13, 10, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 15 },
				{ 10, 11, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 } };

		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldBaseline = boldFont.getBaselinePosition();
		// Line height is baseline plus 6 pixels, so a baseline of 12 gives 18.
		boldLineHeight = boldBaseline + 6;
		plainBaseline = plainFont.getBaselinePosition();
		plainLineHeight = plainBaseline + 6;

		softKeyHeight = 24;
		showSoftKeys = false;
		touchedKey = -1;
		touchFlash = 0;
	}

	/**
	 * Any exception here is swallowed, in which case the display is not switched and the game
	 * thread is never started.
	 */
	public GameCanvas(GameMIDlet midlet) { // 游戏画布构造函数
		try {
			// Screen.canvas is set before loading so Screen code run during loadBinary can already
			// reach this canvas.
			Screen.canvas = this;
			Screen.loadBinary("/t.bin");
			screenWidth = this.getWidth();
			screenHeight = this.visibleHeight();

			(display = Display.getDisplay(midlet)).setCurrent(this);
			(new Thread(this)).start();
		} catch (Exception e) {
		}
	}

	public final int visibleWidth() { // 可见宽度
		return super.getWidth();
	}

	public final int visibleHeight() { // 可见高度
		// With a 320-pixel canvas the game area is 296 pixels high.
		return super.getHeight() - softKeyHeight;
	}

	public final void showNotify() { // 显示通知
		// Key state is dropped so a key that was released while hidden does not stay held.
		this.clearKeys();
	}

	public final void hideNotify() { // 隐藏通知
		this.clearKeys();
		if (this.currentScreen != null) {
			if (!this.inputSuspended && !paused) {
				paused = true;
				GameCore.pauseTime = System.currentTimeMillis();
				// Only a track looping forever (loop count -1, which playMusic uses for 0 or -1)
				// is saved for resumption.
				if (musicPlayer != null && lastMusic >= 0 && musicLoaded[lastMusic]
						&& soundEnabled[1]
						&& currentLoopCount == -1) {
					pendingMusic = lastMusic;
					pendingMusicLoop = currentLoopCount;
				}

				// stopMusic resets lastMusic to -1, so the track has to be captured before this
				// call.
				stopMusic();
			}

			// lockInput sets both flags together; an inputSuspended set without paintSuspended
			// lasts only until this hide.
			if (!this.paintSuspended) {
				this.inputSuspended = false;
			}
		} else {
			// Before run installs a screen, hiding still pauses.
			paused = true;
			GameCore.pauseTime = System.currentTimeMillis();
		}

	}

	public static void loadCharSets() { // 加载字符集
		charSets[0] = new CharSet("lchars");
	}

	public final void run() { // 游戏画布运行函数
		try {
			// Paints nothing yet, because loading is still true.
			this.flushRepaint(); // 刷新重绘
			String[] names = new String[] {
					Screen.getString(11),
					Screen.getString(12),
					Screen.getString(46) };
			labels = names;
			// Index of the last label, 2 for the three strings above.
			lastLabelIndex = (byte) (names.length - 1);
			GameCore core = new GameCore(); // 创建游戏核心Screen对象
			this.currentScreen = core;

			// Must be cleared before introState becomes 2, or paint would skip the logo.
			loading = false;
			this.logoSprite = new Sprite("logo"); // 加载游戏logo精灵
			this.introState = 2; // 设置游戏初始化状态为2

			this.flushRepaint(); // 刷新重绘
			this.flushRepaint(); // 刷新重绘

			try {
				// The icon is optional; if it fails to load, fireIcon stays null and startup
				// continues.
				this.fireIcon = new Sprite("fireicon"); // 加载火焰图标精灵
			} catch (Exception e) {
			}

			try {
				Thread.sleep(1500L); // 让logo显示 1.5秒
			} catch (Exception e) {
			}

			this.introState = -1; // 设置游戏初始化状态为-1
			// The logo is dropped before the collection so its memory can be reclaimed before
			// core.init loads the game.
			this.logoSprite = null; // 将游戏logo精灵对象置空

			System.gc();
			this.running = true;
			core.init();

			while (this.running) {
				long frameStart = System.currentTimeMillis();
				// While paused the loop neither updates nor paints but still sleeps, so the thread
				// keeps polling cheaply.
				if (!paused) {
					// Pending music waits musicDelay frames after unpausing (60 frames is about
					// 3.9 s at 65 ms), then is retried every frame until the player reports
					// STARTED.
					if (pendingMusic >= 0 && --musicDelay <= 0) {
						playMusic(pendingMusic, pendingMusicLoop);
						if (musicPlayer != null
								&& musicPlayer.getState() == Player.STARTED) {
							pendingMusic = -1;
						}
					}

					this.currentScreen.update();
					this.flushRepaint();
				}

				int sleepTime;
				// Aims for 65 ms per frame with a floor of 10 ms: a 20 ms frame sleeps 45 ms, and
				// a 60 ms frame sleeps 10.
				if ((sleepTime = 65 - (int) (System.currentTimeMillis() - frameStart)) < 10) {
					sleepTime = 10;
				}

				if (sleepTime > 0) {
					try {
						Thread.sleep(sleepTime);
					} catch (Exception e) {
					}
				}
			}

			// Reached after stop or commandAction clears running.
			stopMusic(); // 停止音乐
			if (GameMIDlet.instance != null) {
				GameMIDlet.instance.destroyApp(true);
			}
		} catch (Exception e) {
			// Any exception during startup or the loop replaces the canvas with an error form
			// whose exit command goes to the midlet.
			String message = "Game error: " + e.toString();
			Form form = new Form("错误"); // 创建一个错误提示
			form.append(message);
			form.append(Screen.getString(646));
			form.addCommand(new Command("退出", Command.EXIT, 1)); // 增加一个退出按钮
			form.setCommandListener(GameMIDlet.instance);
			display.setCurrent(form);
		}

	}

	public final void stop() {
		// run checks the flag only at the top of each iteration, so the current frame finishes
		// first.
		this.running = false;
	}

	public static int randomIndex(int unused) {
		// The argument is ignored; the result is 0, 1 or 2.
		return randomRange(0, 2);
	}

	public static int randomRange(int min, int max) {
		int value;
		if ((value = random.nextInt()) < 0) {
			value = -value;
		}

		// Both ends are inclusive: with min 3, max 5 and a raw value of 7, 7 % 3 = 1 gives 4.
		return value % (max - min + 1) + min;
	}

	public static int nextRandom() {
		return random.nextInt();
	}

	public static int randomBelow(int bound) {
		// bound must be at least 1; bound 0 makes the span zero and % throws ArithmeticException.
		return randomRange(0, bound - 1);
	}

	public static int textWidth(byte charSet, String text) {
		// Glyphs are fixed width plus one pixel of spacing: width 5 and "12:" give 18.
		return (charSets[charSet].width + 1) * text.length();
	}

	public static int widthOfChars(byte charSet, int count) {
		return (charSets[0].width + 1) * count;
	}

	public static int charHeight(byte charSet) {
		return charSets[charSet].height;
	}

	public static void setDrawColor(Graphics g, int color) {
		g.setColor(color);
	}

	public static void drawText(Graphics g, String text, int x, int y,
			int charSet, int anchor) {
		// Anchors are applied by hand because glyphs are drawn at their top-left corner; only
		// RIGHT/HCENTER and BOTTOM/VCENTER move the origin.
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= textWidth((byte) charSet, text);
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= textWidth((byte) charSet, text) / 2;
		}

		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= charHeight((byte) charSet);
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= charHeight((byte) charSet) / 2;
		}

		int length = text.length();

		for (int i = 0; i < length; ++i) {
			char ch;
			// Characters outside the charset range are skipped entirely, with no drawing and no
			// advance.
			if ((ch = text.charAt(i)) >= charStart[charSet]
					&& ch <= charEnd[charSet]) {
				byte glyph;
				if ((glyph = charIndex[charSet][ch - charStart[charSet]]) != -1) {
					charSets[charSet].setFrame(glyph);
					charSets[charSet].draw(g, x, y);
					x += charSets[charSet].width + 1;
				} else {
					// 字符集中没有的字符用系统字体绘制
					String single = new String(new byte[] { (byte) ch });
					g.drawString(single, x, y, Graphics.TOP | Graphics.LEFT);
					x += g.getFont().stringWidth(single);
				}
			}
		}
	}

	public static void drawSystemText(Graphics g, String text, int x,
			int y, int anchor) {
		g.drawString(text, x, y, anchor);
	}

	public final void changeScreen(Screen screen) {
		// Clearing keys first stops a press meant for the old screen from reaching the new one.
		this.clearKeys();
		screen.reset();
		this.currentScreen = screen;
		screen.enter();

	}

	public final void lockInput() {
		this.inputSuspended = true;
		this.paintSuspended = true;
	}

	public final void unlockInput() {
		this.inputSuspended = false;
		this.paintSuspended = false;
	}

	public static void initMusicFlags() {
		// Every track starts marked loaded; playMusic clears an entry only while creating its
		// player.
		musicLoaded = new boolean[midiNames.length];

		for (int i = 0; i < midiNames.length; ++i) {
			musicLoaded[i] = true;
		}

	}

	public static void stopMusic() {
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
				// An already closed player is not closed again.
				if (musicPlayer.getState() != Player.CLOSED) {
					musicPlayer.close();
				}

				// Clearing both indices lets a later playMusic with the same index start it again;
				// if stop or close throws, the reference is kept.
				musicPlayer = null;
				currentMusic = -1;
				lastMusic = -1;
			}
		} catch (Exception e) {
		}

	}

	private static int lastMusic;
	private static int currentLoopCount;

	public static void playMusic(int index, int loopCount) { // 音乐播放
		if (soundEnabled[1]) {
			// Asking for the track already playing does nothing, so callers may request it every
			// frame.
			if (currentMusic != index) { // 如果当前播放的音乐不是要播放的音乐
				if (playable[index] == 1 && musicLoaded[index]) {
					try {
						if (musicPlayer != null) {
							musicPlayer.stop();
							musicPlayer.close();
							musicPlayer = null;
						}

						if (loopCount == 0) {
							// 0 is turned into -1, the MMAPI value for endless looping.
							loopCount = -1;
						}

						// The old player is already closed here; the request is stored, and run
						// starts it after unpausing.
						if (paused) {
							pendingMusic = index;
							pendingMusicLoop = loopCount;
							return;
						}

						try {
							// If createPlayer throws, the entry stays false, so later calls skip
							// this track until initMusicFlags runs again.
							musicLoaded[index] = false;
							musicPlayer = Manager.createPlayer(
									openResource(midiNames[index] + ".mid"),
									"audio/midi");
							musicLoaded[index] = true;
						} catch (Exception e) {
						}

						musicPlayer.setLoopCount(loopCount);
						musicPlayer.start();
						currentMusic = index;
						lastMusic = index;
						currentLoopCount = loopCount;
					} catch (Exception e) {
					}
				}
			}
		}
	}

	public static void loadData(String path) { // 加载数据文件
		try {
			InputStream input =
					GameCanvas.class.getResourceAsStream(path); // 获取资源文件
			DataInputStream stream;
			// Each matrix is stored as a row count byte, a column count byte, then rows times
			// columns bytes; header 3,4 reads 12 bytes. The counts are signed, so each must be 0
			// to 127.
			MapData.rowData = new byte[(stream = new DataInputStream(input)).readByte()][stream
					.readByte()];

			for (int i = 0; i < MapData.rowData.length; ++i) {
				stream.readFully(MapData.rowData[i]); // 读取输入流中的数据到字节数组中
			}

			// The short list is a count byte followed by that many big-endian shorts.
			MapData.shortData = new short[stream.readByte()];

			for (int i = 0; i < MapData.shortData.length; ++i) {
				MapData.shortData[i] = stream.readShort(); // 读取数据到short数组中
			}

			MapData.secondRowData = new byte[stream.readByte()][stream.readByte()];

			for (int i = 0; i < MapData.secondRowData.length; ++i) {
				stream.readFully(MapData.secondRowData[i]); // 读取输入流中的数据到字节数组中
			}

			MapData.thirdRowData = new byte[stream.readByte()][stream.readByte()];

			for (int i = 0; i < MapData.thirdRowData.length; ++i) {
				stream.readFully(MapData.thirdRowData[i]); // 读取输入流中的数据到字节数组中
			}

			MapData.fourthRowData = new byte[stream.readByte()][stream.readByte()];

			for (int i = 0; i < MapData.fourthRowData.length; ++i) {
				stream.readFully(MapData.fourthRowData[i]); // 读取输入流中的数据到字节数组中
			}

			stream.close();
		} catch (Throwable thrown) {
			// Any failure, checked or not, reaches the caller unwrapped.
			throw rethrow(thrown);
		}
	}

	public static void loadResources(boolean unused) { // 加载游戏资源
		try {
			// The archive is read once; later calls keep the cached tables. GameMIDlet.instance
			// must already be set.
			if (resourceNames == null) {
				Class type = GameMIDlet.instance.getClass();
				DataInputStream stream;
				short count =
						(stream = new DataInputStream(
								type.getResourceAsStream("/1.pak"))) // 读入资源文件
								.readShort(); // 读取资源数量
				resourceNames = new String[count];
				int[] sizes = new int[count];

				for (int i = 0; i < count; ++i) {
					// The header lists count pairs of UTF name and signed short size, so one entry
					// holds at most 32767 bytes; the data blobs follow in the same order.
					resourceNames[i] = stream.readUTF();
					sizes[i] = stream.readShort();
				}

				resourceData = new byte[resourceNames.length][];

				for (int i = 0; i < count; ++i) {
					resourceData[i] = new byte[sizes[i]];
					stream.readFully(resourceData[i]);
				}

				stream.close();
			}

		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static byte[] getResource(String name) {
		// Returns null both before loadResources and for a name not in the archive; the search is
		// linear.
		if (resourceNames == null) {
			return null;
		} else {
			int length = resourceNames.length;

			for (int i = 0; i < length; ++i) {
				if (name.equals(resourceNames[i])) {
					return resourceData[i];
				}
			}

			return null;
		}
	}

	public static InputStream openResource(String name) {
		byte[] data;
		// Archive entries take precedence; other names are read from the JAR root.
		return (data = getResource(name)) == null ? GameMIDlet.instance.getClass()
				.getResourceAsStream("/" + name) : new ByteArrayInputStream(data);
	}

	private static byte[] readResource(String name) throws IOException {
		DataInputStream input = new DataInputStream(GameMIDlet.instance.getClass()
				.getResourceAsStream("/" + name));
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		// 创建一个字节数组用于存储从输入流中读取的数据
		byte[] data = new byte[4000];

		// 将数据从输入流读入缓冲区
		int bytesRead;
		// Copies the whole stream in 4000-byte chunks until end of stream.
		while ((bytesRead = input.read(data)) != -1) {
			output.write(data, 0, bytesRead);
		}

		// 关闭输入流
		input.close();
		return output.toByteArray();
	}

	public static byte[] readPng(String name) {
		try {
			// Any failure, including a missing resource, yields null instead of an exception.
			byte[] data = readResource(name + ".png");
			if (data == null) {
				return null;
			} else {
				int length;
				byte[] copy = new byte[length = data.length];
				System.arraycopy(data, 0, copy, 0, length);
				return copy;
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] readRecord(String storeName, int index) {
		try {
			RecordStore store;
			int numRecords;

			// The store is created if absent; zero-based index i reads record ID i + 1, and an
			// index past the end yields null.
			if ((numRecords = (store = RecordStore.openRecordStore(storeName, true))
					.getNumRecords()) != 0 && index < numRecords) {
				byte[] record = store.getRecord(index + 1);
				store.closeRecordStore();
				return record;
			}
			store.closeRecordStore();
			return null;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static void writeRecord(String storeName, int index, byte[] data) {
		try {
			RecordStore store;
			int numRecords;
			// Gaps are filled with empty records so IDs stay consecutive: with 1 record and index
			// 3, two empty records are added and the data becomes record 4. data must not be null.
			if ((numRecords = (store = RecordStore.openRecordStore(storeName, true))
					.getNumRecords()) <= index) {
				// 用空记录补齐到目标位置
				for (; numRecords < index; ++numRecords) {
					store.addRecord(null, 0, 0);
				}

				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(index + 1, data, 0, data.length);
			}

			store.closeRecordStore();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public final void flushRepaint() {
		this.repaint();
		// serviceRepaints blocks until paint has run, so each frame is fully drawn before run
		// sleeps.
		this.serviceRepaints();
	}

	public final void paint(Graphics g) {
		if (!loading) {
			if (paused) {
				g.setColor(0); // 设置颜色为黑色
				g.fillRect(0, 0, screenWidth, screenHeight); // 填充整个游戏画布
				g.setColor(0xFFFFFF); // 设置颜色为白色
				// The pause screen covers the whole game area, whatever the current screen is.
				g.drawString(Screen.getString(16), screenWidth >> 1, // 画暂停画面文本
						(screenHeight >> 1) - 10, Graphics.HCENTER | Graphics.TOP);
			} else {
				if (this.introState == 1) {
					g.setColor(0xFFFFFF); // 设置颜色为白色
					g.fillRect(0, 0, screenWidth, screenHeight); // 填充整个游戏画布
					((Sprite) null).drawAnchored(g, screenWidth >> 1, screenHeight >> 1, // 画精灵在画布中央
							Graphics.HCENTER | Graphics.VCENTER);
				} else if (this.introState == 2) {
					g.setColor(0xFFFFFF); // 设置颜色为白色
					g.fillRect(0, 0, screenWidth, screenHeight); // 填充整个游戏画布
					// logoSprite is null once run has finished the intro, which guards a paint
					// that arrives late.
					if (this.logoSprite != null) { // 画游戏logo图片
						this.logoSprite.drawAnchored(g, screenWidth >> 1,
								screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
					}
				} else {
					this.currentScreen.draw(g);
					if (showSoftKeys) { // 渲染虚拟按键
						// 绘图区域限定为虚拟按键栏
						g.setClip(0, gameScreen.viewHeight, gameScreen.viewWidth, softKeyHeight);
						// 画虚拟按键栏背景
						GameCore.drawPanel(g, -5, gameScreen.viewHeight, gameScreen.viewWidth + 10, softKeyHeight);
						// Seven equal columns whose order matches pointerPressed; a 240-pixel view
						// gives 34-pixel keys centred at 17, 51, 85 and so on.
						int keyWidth = gameScreen.viewWidth / 7;
						int centerY = gameScreen.viewHeight + (softKeyHeight >> 1);
						int keyX = keyWidth >> 1;
						// 左、上、下、右 方向键
						gameScreen.horizontalArrows.drawFrame(g, 0, keyX, centerY,
								Graphics.HCENTER | Graphics.VCENTER);
						gameScreen.verticalArrows.drawFrame(g, 0, keyX + keyWidth, centerY,
								Graphics.HCENTER | Graphics.VCENTER);
						gameScreen.verticalArrows.drawFrame(g, 1, keyX + keyWidth * 2, centerY,
								Graphics.HCENTER | Graphics.VCENTER);
						gameScreen.horizontalArrows.drawFrame(g, 1, keyX + keyWidth * 3, centerY,
								Graphics.HCENTER | Graphics.VCENTER);
						// 确认键图标
						gameScreen.confirmIcon.drawFrame(g, 0,
								keyX + keyWidth * 4 - (gameScreen.confirmIcon.width >> 1),
								centerY - (gameScreen.confirmIcon.height >> 1), 0);

						// * 和 # 键
						g.setColor(0xFFFF00);
						g.setFont(plainFont);
						g.drawString("*", keyX + keyWidth * 5,
								centerY - (plainLineHeight >> 1) + 1, Graphics.HCENTER | Graphics.TOP);
						g.drawString("#", keyX + keyWidth * 6,
								centerY - (plainLineHeight >> 1), Graphics.HCENTER | Graphics.TOP);
						// touchFlash starts at 10 and drops once per paint down to 1; the fill
						// shows only on even counts, so the key blinks and ends unfilled.
						if (touchedKey != -1) { // 高亮被点击的虚拟按键
							g.setColor(0x8BA5BE);
							if ((touchFlash & 1) == 0) {
								g.fillRect(touchedKey * keyWidth, gameScreen.viewHeight + 2, keyWidth, softKeyHeight - 4);
							}

							if (touchFlash > 1) {
								--touchFlash;
							}
						}

						g.setClip(0, 0, gameScreen.viewWidth, gameScreen.viewHeight);
					}

				}
			}
		}
	}

	private int mapKey(int keyCode) { // 键盘映射
		// Each key maps to its own bit so several can be held at once; star and pound use high
		// bits, soft commands use 1024 and 2048, and unknown keys give 0.
		switch (keyCode) {
		case KEY_NUM0:
			return 32;
		case KEY_NUM1:
			return 64;
		case KEY_NUM2:
			return 1; // UP
		case KEY_NUM3:
			return 128;
		case KEY_NUM4:
			return 4; // LEFT
		case KEY_NUM5:
			return 16; // FIRE
		case KEY_NUM6:
			return 8; // RIGHT
		case KEY_NUM7:
			return 256;
		case KEY_NUM8:
			return 2; // DOWN
		case KEY_NUM9:
			return 512;
		case KEY_POUND:
			return 524288;
		case KEY_STAR:
			return 262144;
		default:
			switch (super.getGameAction(keyCode)) {
			case UP:
				return 1; // UP
			case LEFT:
				return 4; // LEFT
			case RIGHT:
				return 8; // RIGHT
			case DOWN:
				return 2; // DOWN
			case FIRE:
				return 16; // FIRE
			}
		}
		return 0;
	}

	public static String keyDigit(int key) {
		// The reverse of mapKey for the digit bits; star, pound and combined masks give an empty
		// string.
		switch (key) {
		case 1:
			return "2";
		case 2:
			return "8";
		case 4:
			return "4";
		case 8:
			return "6";
		case 16:
			return "5";
		case 32:
			return "0";
		case 64:
			return "1";
		case 128:
			return "3";
		case 256:
			return "7";
		case 512:
			return "9";
		default:
			return "";
		}
	}

	public final void keyPressed(int keyCode) {
		if (paused) {
			// While paused only star resumes; every other key is ignored.
			if (keyCode == KEY_STAR) {
				paused = false;
				musicDelay = 60;
				// pauseTime turns from the moment of pausing into the time spent paused, so paused
				// at 10000 and resumed at 13500 gives 3500.
				GameCore.pauseTime = System.currentTimeMillis()
						- GameCore.pauseTime;
				if (this.currentScreen != null) {
					this.currentScreen.reset();
				}
			}

		} else {
			keyCode = this.mapKey(keyCode);
			this.pressKey(keyCode);
			if (this.currentScreen != null) {
				// A key reaches screens both as polled flags and as this direct onKey call.
				this.currentScreen.onKey(keyCode);
			}

		}
	}

	public final void pointerReleased(int x, int y) {
		this.pressedKey = 0;
		// A release clears every held key, including ones held on the keypad.
		this.heldKeys = 0;
		touchedKey = -1;

	}

	public final void pointerPressed(int x, int y) {
		// Unlike the keypad, any tap resumes the game.
		if (paused) {
			paused = false;
			musicDelay = 60;
			GameCore.pauseTime = System.currentTimeMillis()
					- GameCore.pauseTime;
			if (this.currentScreen != null) {
				this.currentScreen.reset();
			}

		} else {
			pointerDown = true;
			if (this.currentScreen != null) {
				this.currentScreen.reset();
			}

			if (showSoftKeys) {
				// The pointer position is only recorded while the soft key bar is shown.
				pointerX = x;
				pointerY = y;
				touchFlash = 10;
				int keyWidth = gameScreen.viewWidth / 7;
				if (isTouchedIn(0, gameScreen.viewHeight, gameScreen.viewWidth, 20)) {
					// The column order matches paint: left, up, down, right, fire, star, pound; x
					// = 100 with 34-pixel keys picks column 2, down.
					switch (touchedKey = pointerX / keyWidth) {
					case 0:
						this.handleKey(4);
						return;
					case 1:
						this.handleKey(1);
						return;
					case 2:
						this.handleKey(2);
						return;
					case 3:
						this.handleKey(8);
						return;
					case 4:
						this.handleKey(16);
						return;
					case 5:
						this.handleKey(262144);
						return;
					case 6:
						this.handleKey(524288);
						return;
					default:
						return;
					}
				}
			}
		}
	}

	private void handleKey(int key) {
		this.pressKey(key);
		if (this.currentScreen != null) {
			this.currentScreen.onKey(key);
		}

	}

	public static boolean isTouchedIn(int x, int y, int width, int height) {
		if (!pointerDown) {
			return false;
		} else if (pointerX >= x && pointerX <= x + width
				&& pointerY >= y && pointerY <= y + height) {
			pointerDown = false;
			return true;
		} else {
			return false;
		}
	}

	public static boolean consumeTap() {
		if (!pointerDown) {
			return false;
		} else {
			pointerDown = false;
			return true;
		}
	}

	/**
	 * Press a keycode: sets held state and accumulates edge.
	 * Called from keyPressed(), touch keys and soft commands.
	 */
	public final void pressKey(int code) {
		this.pressedKey = code;
		this.keyPressTime = System.currentTimeMillis();
		// heldKeys loses a bit in releaseKey, but keysTyped keeps it until consumeKeyTyped or
		// clearKeys; soft-command codes are never released and stay held until clearKeys or
		// pointerReleased.
		this.heldKeys |= code;
		this.keysTyped |= code;
	}

	/**
	 * Any key currently held down.
	 */
	public final boolean anyKeyHeld() {
		return this.heldKeys != 0;
	}

	/**
	 * Clear all pending input. Called on screen transitions and suspend.
	 */
	public final void clearKeys() {
		this.keysTyped = 0;
		this.heldKeys = 0;
		this.pressedKey = 0;
	}

	/**
	 * Returns true once per edge and clears it.
	 */
	public final boolean consumeKeyTyped(int code) {
		// code may be a mask: the result is true if any of its bits was typed, and all of them are
		// cleared.
		boolean result = (this.keysTyped & code) != 0;
		this.keysTyped &= ~code;
		return result;
	}

	/**
	 * True when the given key is the last pressed one and has been held
	 * for at least 300 ms.
	 */
	public final boolean isKeyLongHeld(int code) {
		// pressedKey records only the latest press, so pressing 4 then 8 makes isKeyLongHeld(4)
		// false even while 4 is still down.
		return this.pressedKey == code && System.currentTimeMillis()
				- this.keyPressTime >= 300L;
	}

	/**
	 * True while key is physically held (any length).
	 */
	public final boolean isKeyHeld(int code) {
		return (this.heldKeys & code) != 0;
	}

	public final void keyReleased(int keyCode) {
		this.releaseKey(this.mapKey(keyCode));
	}

	public final void releaseKey(int code) {
		// Releasing an older key leaves the latest press in pressedKey.
		if (code == this.pressedKey) {
			this.pressedKey = 0;
		}
		this.heldKeys &= ~code;
	}

	public Command leftCommand;
	public Command rightCommand;
	public boolean leftCommandSet;
	public boolean rightCommandSet;

	public final void clearCommands() {
		if (this.leftCommand != null) {
			this.removeCommand(this.leftCommand);
			this.leftCommand = null;
		}

		if (this.rightCommand != null) {
			this.removeCommand(this.rightCommand);
			this.rightCommand = null;
		}

		this.leftCommandSet = false;
		this.rightCommandSet = false;
	}

	public final void setSoftKeys(String left, String right) {
		this.clearCommands();
		if (left != null) {
			// A label equal to string 28 becomes a BACK command labelled with that string; any
			// other left label is an OK command. The right label is always BACK.
			if (left.equals(Screen.strings[28])) {
				this.leftCommand = new Command(Screen.getString(28), Command.BACK, 1);
			} else {
				this.leftCommand = new Command(left, Command.OK, 1);
			}

			this.addCommand(this.leftCommand);
			this.leftCommandSet = true;
		}

		if (right != null) {
			this.rightCommand = new Command(right, Command.BACK, 1);
			this.addCommand(this.rightCommand);
			this.rightCommandSet = true;
		}

		this.setCommandListener(this);
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Soft commands are fed in as keys 1024 and 2048, so screens poll them like any other key.
		if (command == this.leftCommand) {
			this.pressKey(1024);
		} else if (command == this.rightCommand) {
			this.pressKey(2048);
		} else {
			// Any other command ends the game loop; commands from the error form go to GameMIDlet
			// instead.
			this.running = false;
			display.setCurrent(this);
		}
	}

	// 不声明受检异常而直接抛出
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception pass through with no throws clause, and the
		// RuntimeException return type lets callers write throw rethrow(x) so the method visibly
		// ends.
		throw (T) thrown;
	}
}
