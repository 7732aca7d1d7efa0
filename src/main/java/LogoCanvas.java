import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * 启动动画，Logo动画，菜单
 */
public final class LogoCanvas extends Canvas implements Runnable {

	private int width, height;

	private MIDlet midlet;

	private Displayable nextDisplayable;

	public static boolean soundEnabled = false;

	/** 启动动画状态 */
	private static boolean splashActive = true;

	/** Logo动画状态 */
	private static boolean logoActive = true;

	/** 菜单界面 */
	public static volatile boolean menuActive = false;

	public static boolean running = true;

	/** 标记是否支持宽屏。 */
	private boolean wideScreen;

	/** 星标数量 */
	private int starCount;

	/** 音效类型 */
	private int soundType = 0;
	/** 播放器 */
	private Player player;

	// 图片
	private Image background;
	private Image logoSmall;
	private Image[] logoFrames;
	private Image titleLogo;
	private Image soundPrompt;
	private Image starImage;
	private Image logo51;
	private Image logo52;

	private int startX;
	private int startY;
	private int starGap;
	private int labelOffset;
	private int labelOffsetY;

	public static boolean showStars = true;

	private volatile Thread thread;

	/** 记录时间 */
	public long startTime = 0;

	private static int frameDelay = 40;

	public static volatile boolean visible = true;

	public static long mediaTime = 0;

	/** 帧序列 */
	private static int frameIndex = 0;
	// <editor-fold defaultstate="collapsed">
	public int[] columnX = { 35, 88, 140 };

	public int[] rowOffsets = { 16, 14, 5, 1, -3, -2, 2 };

	public int[] tableValues = { 3 * 6, 2 * 6 + 3, -2, 0 };

	public int[][] frameTable = {
			// 基线
			{ 2, rowOffsets[6], 0, rowOffsets[6], 1, rowOffsets[6], 500 },

			// up to down
			{ 2, rowOffsets[2], 0, rowOffsets[2], 1, rowOffsets[2], frameDelay },
			{ 2, rowOffsets[1], 0, rowOffsets[1], 1, rowOffsets[1], frameDelay },
			{ 2, rowOffsets[0], 0, rowOffsets[0], 1, rowOffsets[0],
					frameDelay, 2 },

			// 上升列启动
			{ -1, tableValues[0], -1, tableValues[0], -1, tableValues[0],
					frameDelay },
			{ -1, tableValues[0], 5, tableValues[0], -1, tableValues[0],
					frameDelay },
			{ -1, tableValues[0], 5, tableValues[1], -1, tableValues[0],
					frameDelay },
			{ -1, tableValues[0], 5, tableValues[2], -1, tableValues[0],
					frameDelay },
			{ -1, tableValues[0], 5, tableValues[3], -1, tableValues[0],
					frameDelay },
			{ -1, tableValues[0], 5, tableValues[0], -1, tableValues[0],
					frameDelay },

			// 顺序上升
			{ -1, tableValues[0], 5, tableValues[1], 5, tableValues[0],
					frameDelay, 1 },
			{ -1, tableValues[0], 5, tableValues[2], 5, tableValues[1],
					frameDelay },
			{ 5, tableValues[0], 5, tableValues[3], 5, tableValues[2],
					frameDelay },
			{ 5, tableValues[1], 5, tableValues[0], 5, tableValues[3],
					frameDelay },
			{ 5, tableValues[2], 5, tableValues[1], 5, tableValues[0],
					frameDelay },
			{ 5, tableValues[3], 5, tableValues[2], 5, tableValues[1],
					frameDelay },
			{ 5, tableValues[0], 5, tableValues[3], 5, tableValues[2],
					frameDelay },
			{ 5, tableValues[1], 5, tableValues[0], 5, tableValues[3],
					frameDelay },

			{ 5, tableValues[2], 2, rowOffsets[0], 5, tableValues[0],
					frameDelay },
			{ 5, tableValues[3], 2, rowOffsets[1], 5, tableValues[1],
					frameDelay },
			{ 5, tableValues[0], 2, rowOffsets[2], 5, tableValues[2],
					frameDelay },
			{ 5, tableValues[1], 2, rowOffsets[3], 5, tableValues[3],
					frameDelay },
			{ 5, tableValues[2], 2, rowOffsets[4], 5, tableValues[0],
					frameDelay },
			{ 5, tableValues[3], 2, rowOffsets[5], 5, tableValues[1],
					frameDelay },

			// 开始合并
			{ 3, rowOffsets[0], 2, rowOffsets[6], 5, tableValues[2], frameDelay },
			{ 3, rowOffsets[1], 2, rowOffsets[6], 5, tableValues[3], frameDelay },
			{ 3, rowOffsets[2], 2, rowOffsets[6], 5, tableValues[0], frameDelay },
			{ 3, rowOffsets[3], 2, rowOffsets[6], 5, tableValues[1], frameDelay },
			{ 3, rowOffsets[4], 2, rowOffsets[6], 5, tableValues[2], frameDelay },
			{ 3, rowOffsets[5], 2, rowOffsets[6], 5, tableValues[3], frameDelay },

			// 立即合并
			{ 4, rowOffsets[0], 2, rowOffsets[6], 3, rowOffsets[6], frameDelay },
			{ 4, rowOffsets[1], 2, rowOffsets[6], 3, rowOffsets[6], frameDelay },
			{ 4, rowOffsets[2], 2, rowOffsets[6], 3, rowOffsets[6], frameDelay },

			{ 4, rowOffsets[6], 2, rowOffsets[6], 3, rowOffsets[6], 1000 },

	};

	// </editor-fold>

	/** 构造函数 */
	public LogoCanvas(MIDlet midlet, Displayable nextDisplayable, int width,
			int height, boolean menu) {
		// These flags are static and outlive earlier instances, so running is set again for each
		// new canvas.
		running = true;
		setFullScreenMode(true);
		this.midlet = midlet;
		this.nextDisplayable = nextDisplayable;
		menuActive = menu;
		// The star count comes from the application property midlet-star and defaults to 3. A
		// non-numeric value makes parseInt throw out of the constructor. A count of 0 hides the
		// star row.
		final String stars = midlet.getAppProperty("midlet-star");
		starCount = stars == null ? 3 : Integer.parseInt(stars.trim());
		if (starCount == 0) {
			showStars = false;
		}
		String sound = midlet.getAppProperty("midlet-sound");
		// Sound type 0 is MIDI (the default), 1 is WAV and 2 is MP3. Any other value leaves no
		// player.
		soundType = (sound == null) ? soundType : Integer
				.parseInt(sound.trim());
		this.width = width;
		this.height = height;
		// Heights above 203 use the wide path: the six-image scripted splash and sound. Smaller
		// screens get a three-frame slideshow.
		wideScreen = this.height > 203;
		// Images are loaded before the canvas is shown and before the thread starts, because paint
		// and run use them at once.
		loadImages();
		loadSound();

		final Display display = Display.getDisplay(this.midlet);
		display.setCurrent(this);

		thread = new Thread(this);
		thread.start();
	}

	// 指针点击结束（对应于按键释放）
	public final void pointerReleased(final int x, final int y) {
		if (menuActive) {
			// Taps in the bottom 33 pixels within 23 pixels of either edge act as the left (-6) or
			// right (-7) soft key.
			if ((x < 23) && (y > height - 33)) {
				keyPressed(-6);
			} else if ((x > width - 23) && (y > height - 33)) {
				keyPressed(-7);
			}
		}
	}

	public final void keyPressed(final int keyCode) {
		if (menuActive) {
			// 软键
			if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
				// Left sets soundEnabled to wideScreen and right sets it to the opposite. Either
				// key leaves the menu loop in run and starts the splash.
				soundEnabled = wideScreen;
				splashActive = true;
				menuActive = false;
			} else if (keyCode == -7 || keyCode == -22
					|| keyCode == 22) {
				soundEnabled = !wideScreen;
				splashActive = true;
				menuActive = false;
			}
		}
	}

	public final void paint(final Graphics g) {
		if (logoActive) {
			if (visible) {
				g.setColor(0x000000);
				g.fillRect(0, 0, width, height);
				g.drawImage(titleLogo, ((width - titleLogo.getWidth()) >> 1),
						((height / 2) - titleLogo.getHeight()) >> 1,
						Graphics.TOP | Graphics.LEFT);
				if (showStars) {
					g.drawImage(wideScreen ? logoFrames[2] : logoSmall,
							startX, startY, Graphics.TOP | Graphics.LEFT);
					// The star row is centred vertically on the logo drawn beside it.
					final int yy = startY
							+ ((wideScreen ? logoFrames[2].getHeight()
									: logoSmall.getHeight())
									- starImage.getHeight() >> 1);
					// There are five star slots. Slots at or past starCount shift the image by
					// half its width to show its right half, so starCount 3 gives two such slots.
					for (int i = 0; i < 5; i++) {
						drawStar(
								startX
										+ (wideScreen ? logoFrames[2]
												.getWidth() : logoSmall
												.getWidth())
										+ starGap
										+ i
										* (starGap + (starImage.getWidth() >> 1)),
								yy, i >= starCount ? starImage.getWidth() >> 1
										: 0, 0, g);
					}
				} else {
					g.drawImage(wideScreen ? logoFrames[2] : logoSmall,
							width / 2, startY, Graphics.HCENTER | Graphics.TOP);
				}
			}
		} else if (menuActive) {
			if (visible) {
				g.setColor(0x000000);
				g.fillRect(0, 0, width, height);
				g.drawImage(titleLogo, ((width - titleLogo.getWidth()) >> 1),
						((height / 2) - titleLogo.getHeight()) >> 1,
						Graphics.TOP | Graphics.LEFT);
				if (showStars) {
					g.drawImage(wideScreen ? logoFrames[2] : logoSmall,
							startX, startY, Graphics.TOP | Graphics.LEFT);
					final int yy = startY
							+ ((wideScreen ? logoFrames[2].getHeight()
									: logoSmall.getHeight())
									- starImage.getHeight() >> 1);
					for (int i = 0; i < 5; i++) {
						drawStar(
								startX
										+ (wideScreen ? logoFrames[2]
												.getWidth() : logoSmall
												.getWidth())
										+ starGap
										+ i
										* (starGap + (starImage.getWidth() >> 1)),
								yy, i >= starCount ? starImage.getWidth() >> 1
										: 0, 0, g);
					}
				} else {
					g.drawImage(wideScreen ? logoFrames[2] : logoSmall,
							width / 2, startY, Graphics.HCENTER | Graphics.TOP);
				}
				g.drawImage(soundPrompt, 0, height - soundPrompt.getHeight(),
						Graphics.TOP | Graphics.LEFT);
			}
		} else if (visible) {
			if (splashActive) {
				g.setColor(0x000000);
				g.fillRect(0, 0, width, height);

				if (wideScreen) {
					drawSplash(g);
				} else {
					// On narrow screens run advances frameIndex once per second through the three
					// logo frames.
					g.drawImage(logoFrames[frameIndex], (width - logoFrames[frameIndex].getWidth()) >> 1, (height - logoFrames[frameIndex].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
				}
			} else {
				g.setColor(0x000000);
				g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
			}
		}
	}

	/** 停止线程 */
	public final synchronized void stopThread() {
		// While GameCanvas.checkKey1() returns true, the thread reference is kept.
		if (GameCanvas.checkKey1()) {
			return;
		}
		if (thread != null) {
			thread = null;
		}
	}

	public final void hideNotify() {
		visible = false;
		pauseSound();
	}

	public final void showNotify() {
		visible = true;
		startSound();
	}

	public final void run() {
		try {
			int counter = 0;

			// 显示组织logo动画
			while (logoActive) {
				if (visible) {
					// The counter advances only while visible, so the logo gets three 500 ms ticks
					// of on-screen time.
					repaintArea(-1);
					Thread.sleep(500);
					counter++;
					logoActive = counter < 3;
				}
			}

			// 显示菜单
			while (menuActive) {
				// This loop ends when keyPressed clears menuActive. If the constructor got menu
				// false, it is skipped.
				if (visible) {
					repaintArea(-1);
					Thread.sleep(200);
				}
			}

			// 显示启动动画
			while (splashActive) {
				if (visible) {
					if (wideScreen) {
						if (frameIndex == 0) {
							startSound();// 播放音效
						}
						repaintArea(-1);

						// Column 6 of each frameTable row is that row's delay in milliseconds.
						Thread.sleep(frameTable[frameIndex][6]);

						frameIndex++;

						// This tops up the wait so that at least frameDelay (40 ms) passes between
						// timestamps taken here.
						if (startTime == 0) {
							startTime = GameCanvas.currentTime();

						} else {
							final long elapsed = GameCanvas.currentTime() - startTime;
							if (elapsed < frameDelay) {
								Thread.sleep(frameDelay - elapsed);
							}
							startTime = GameCanvas.currentTime();
						}

						if (frameIndex >= frameTable.length) {
							splashActive = false;
						}
					} else {
						repaintArea(-1);
						Thread.sleep(1000);
						frameIndex++;
						if (frameIndex >= logoFrames.length) {
							splashActive = false;
						}
					}
				}
			}

		} catch (Exception e) {
		} finally {
			// This runs however the loops end, including on an exception. Resources are released
			// only when there is a screen to switch to.
			stopThread();
			running = false;
			if (nextDisplayable != null) {
				running = false;
				Display.getDisplay(midlet).setCurrent(nextDisplayable);
				releaseResources();
			}
		}
	}

	public final void loadImages() {
		try {
			starImage = Image.createImage("/gplus/star.png");
			titleLogo = Image.createImage("/gplus/gameLogo.png");
			soundPrompt = Image.createImage("/gplus/soundAsk.png");

			// Wide screens load logo0 to logo5, narrow screens logo0 to logo2. logoFrames[2] is
			// used in the layout on both.
			logoFrames = new Image[wideScreen ? 6 : 3];
			for (int i = 0; i < logoFrames.length; i++) {
				logoFrames[i] = Image.createImage("/gplus/logo" + i + ".png");
			}

			if (wideScreen) {
				background = Image.createImage("/gplus/bg.png");
				logo51 = Image.createImage("/gplus/logo51.png");
				logo52 = Image.createImage("/gplus/logo52.png");

				// Column positions and label offsets are tuned per height. Other sizes keep the
				// defaults {35, 88, 140} and zero offsets.
				switch (height) {
				case 240:
					columnX[0] = 60;
					columnX[1] = 161;
					columnX[2] = 251;
					labelOffset = 20;
					labelOffsetY = 0;
					break;
				case 320:
					columnX[0] = 49;
					columnX[1] = 120;
					columnX[2] = 190;
					labelOffset = 58;
					labelOffsetY = 38;
					break;
				case 208:
					if (width == 208) {
						columnX[0] = 46;
						columnX[1] = 102;
						columnX[2] = 165;
					}
					break;
				}

			} else {
				logoSmall = Image.createImage("/gplus/logoo.png");
			}
			starGap = 2;
			// This centres the row of logo plus gap plus five half-width stars. For example, width
			// 176, logo 60 and star 20 give a row of 5*(2+10)+2+60 = 122, so startX = 27.
			startX = (width
					- ((5 * (starGap + (starImage.getWidth() / 2))) + starGap + logoFrames[2]
							.getWidth()) >> 1);
			startY = (height >> 1);
		} catch (Exception e) {
		}
	}

	/** 载入声音 */
	public final void loadSound() {
		// Sound is loaded only when the menu is shown on a wide screen. With an unknown type the
		// player stays null, and realize throws into the empty catch.
		if (!menuActive) {
			return;
		}
		if (!wideScreen) {
			return;
		}

		try {
			switch (soundType) {
			case 0:// MIDI
				player = Manager.createPlayer(GameCanvas.openResource(midlet
						.getClass(), "/gplus/sound1.mid"), "audio/midi");
				break;
			case 1:// WAVE
				player = Manager.createPlayer(GameCanvas.openResource(midlet
						.getClass(), "/gplus/sound1.wav"), "audio/x-wav");
				break;
			case 2:// MP3
				player = Manager.createPlayer(GameCanvas.openResource(midlet
						.getClass(), "/gplus/sound1.mp3"), "audio/mpeg");
				break;
			}
			player.realize();
			player.prefetch();
		} catch (final Exception e) {
		}
	}

	/** 播放音效 */
	public final void startSound() {
		if (!soundEnabled) {
			return;
		}
		if (!wideScreen) {
			return;
		}

		try {
			if (player != null) {

				VolumeControl vol = (VolumeControl) ((Controllable) player)
						.getControl("VolumeControl");
				if (vol != null) {
					vol.setLevel(100);
				}
				// This resumes from the position saved by pauseSound.
				if (mediaTime > 0) {
					player.setMediaTime(mediaTime);
				}

				player.start();
				Thread.yield();
			}
		} catch (final Exception e) {
		}
	}

	/** 停止声音 */
	public final void pauseSound() {
		if (!soundEnabled) {
			return;
		}
		if (!wideScreen) {
			return;
		}
		try {
			if (player != null) {
				if (mediaTime > 0) {
					mediaTime = 0;
				}
				// The position is saved before stopping so that the next start continues from it.
				mediaTime = player.getMediaTime();
				player.stop();
			}
		} catch (final Exception e) {
		}
	}

	/** 释放资源 */
	public final void releaseResources() {
		if (GameCanvas.checkKey1()) {
			return;
		}
		titleLogo = null;
		soundPrompt = null;
		starImage = null;
		background = null;
		for (int i = 0; i < logoFrames.length; i++) {
			logoFrames[i] = null;
		}
		logoFrames = null;
		logo51 = null;
		logo52 = null;
		logoSmall = null;
		if (player != null) {
			try {
				player.stop();
				player.close();
				player = null;
			} catch (final Exception e) {
			}
		}
	}

	private void drawSplash(Graphics g) {
		if (wideScreen) {
			// / 绘制背景
			g.drawImage(background, 0, 0, 0);

			// / 绘制字符
			for (int i = 0; i < 3; i++) {
				// Each row holds three (image code, y offset) pairs, one per column, and -1 leaves
				// that column empty. Code 3 draws at column 0's x and code 4 at column 2's x.
				if (frameTable[frameIndex][i * 2] != -1) {

					int x = columnX[i];
					if (frameTable[frameIndex][i * 2] == 3) {
						x = columnX[0];
					} else if (frameTable[frameIndex][i * 2] == 4) {
						x = columnX[2];
					}

					// Code 5 picks its image by offset value: tableValues[0] draws logo51, [1]
					// draws logoFrames[5] and [2] draws logo52. tableValues[3] draws nothing.
					if (frameTable[frameIndex][i * 2] == 5) {
						// Columns 1 and 2 are drawn one pixel further left for logo51 and logo52.
						int[] fOffset = { 0, -1, -1 };

						if (frameTable[frameIndex][i * 2 + 1] == tableValues[0]) {
							// 绘制最顶端字符
							g.drawImage(logo51, x + fOffset[i], 73 + labelOffsetY, Graphics.TOP | Graphics.HCENTER);
						} else if (frameTable[frameIndex][i * 2 + 1] == tableValues[1]) {
							// 绘制第二个标志
							g.drawImage(logoFrames[frameTable[frameIndex][i * 2]], x, 100 + labelOffset, Graphics.VCENTER | Graphics.HCENTER);
						} else if (frameTable[frameIndex][i * 2 + 1] == tableValues[2]) {
							// 绘制第一个标志
							g.drawImage(logo52, x + fOffset[i], 72 + labelOffsetY, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						// 绘制标志
						g.drawImage(logoFrames[frameTable[frameIndex][i * 2]], x, frameTable[frameIndex][i * 2 + 1] + 100 + labelOffset, Graphics.VCENTER | Graphics.HCENTER);
					}
				}
			}
		}
	}

	/** 刷新画面 */
	public final void repaintArea(final int region) {
		int x = 0, y = 0, w = 0, h = 0;
		switch (region) {
		// Region 0 is the bottom prompt strip. Any other value repaints the whole screen.
		case 0:// 底部提示
			y = height - soundPrompt.getHeight();
			w = width;
			h = height >> 1;
			break;
		default: // 默认全屏
			x = 0;
			y = 0;
			w = width;
			h = height;
			break;
		}
		repaint(x, y, w, h);
		// This blocks until paint has run, so the caller's following sleep times a frame that is
		// already drawn.
		serviceRepaints(); // 立即刷新画面
	}

	/** 绘制星标 */
	private void drawStar(int x, int y, int qx, int qy, Graphics g) {
		// The clip keeps one half-width of the star image. qx shifts the image left to pick its
		// right half, and the clip is reset afterwards for later drawing.
		g.setClip(x, y, starImage.getWidth() >> 1, starImage.getHeight());
		g.drawImage(starImage, x - qx, y - qy, Graphics.TOP
				| Graphics.LEFT);
		g.setClip(0, 0, width, height);
	}

}
