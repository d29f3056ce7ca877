import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game canvas. One thread runs the boot steps, the menu and the match, each frame drawn into
 * a 128x128 offscreen image. Loop states: 0 boot, 1 menu, 4 a match (re)starts and goes on to
 * pendingState (5 match, 9 penalties), 10 exit. The menu and the match share the helpers here.
 */
class ResourceLoader extends Canvas implements Runnable {
	public static MIDlet midlet;
	public static MenuScreen host;
	/** Key bits of this frame: 1 left, 2 right, 4 up, 8 down, 0x10 and 0x20 soft keys, 0x40 fire. */
	public static int keys;
	public static int bootStep;
	/** Match phase: 2 penalties, 3 resumed, 6 half time, 7 over. */
	public static int gameState;
	public static int pendingState;
	public static boolean menuActive;
	public static boolean matchReset;
	/** Milliseconds per match minute. */
	public static int gameTime;
	public static int playerSide;
	/** Final score of the player's match, home first. */
	public static int[] score = new int[2];
	/** Per team slot and lineup slot: [32] status, [34] rating, [36] player id. */
	public static int[][][] players = new int[2][11][37];
	/** [s][8] goals of slot s; [2][9 + 2i], [2][10 + 2i] position of formation slot i, 16.16. */
	public static int[][] teamData = new int[3][31];
	private static int state;
	private static Random rnd = new Random();
	/**
	 * Per formation of text set 3 (4-4-2, 4-3-3, 3-5-2, 5-3-2, 4-5-1) and slot: the position code
	 * (0 goalkeeper, 1..3 defence, 4..6 midfield, 7..9 attack, each left, centre, right) and x.
	 */
	private static byte[][] formationCodes = {{0, 1, 2, 2, 3, 4, 5, 5, 6, 7, 9}, {0, 1, 2, 2, 3, 4, 5, 6, 7, 8, 9},
			{0, 1, 2, 3, 4, 5, 5, 5, 6, 7, 9}, {0, 1, 2, 2, 2, 3, 4, 5, 6, 7, 9}, {0, 1, 2, 2, 3, 4, 5, 5, 5, 6, 8}};
	private static byte[][] formationX = {{48, 12, 36, 60, 84, 12, 36, 60, 84, 36, 60}, {48, 12, 36, 60, 84, 20, 48, 76, 16, 48, 80},
			{48, 20, 48, 76, 8, 28, 48, 68, 88, 36, 60}, {48, 8, 28, 48, 68, 88, 20, 48, 76, 36, 60},
			{48, 12, 36, 60, 84, 8, 28, 48, 68, 88, 48}};
	// y of goalkeeper, defence, midfield and attack, from the own goal
	private static int[] lineY = {30, 50, 90, 130};
	private Image screen;

	public ResourceLoader() {
		setFullScreenMode(true);
		screen = Image.createImage(128, 128);
		host = new MenuScreen(this);
		MenuScreen.language = MenuScreen.getLanguageIndex(midlet.getAppProperty("Language"));
	}

	public void run() {
		Graphics g = screen.getGraphics();
		while (state != 10) {
			long start = System.currentTimeMillis();
			synchronized (host) {
				frame(g);
				keys = 0;
			}
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(Math.max(1, 40 - (System.currentTimeMillis() - start)));
			} catch (InterruptedException ex) {
			}
		}
		try {
			MenuScreen.unload();
		} catch (Exception ex) {
		}
		midlet.notifyDestroyed();
	}

	private void frame(Graphics g) {
		if (state == 0) {
			// step 7 loads the menu tune that step 8 plays, when sound is on
			if (bootStep == 7 && MenuScreen.sound == 1) {
				Sound.load(0);
			}
			if (MenuScreen.loadResources(bootStep)) {
				state = 1;
				menuActive = true;
				if (MenuScreen.language < 0) {
					MenuScreen.showScreen(37, 0);
				}
			}
			return;
		}
		if (state == 4) {
			state = pendingState;
			menuActive = false;
			Match.start();
		}
		if (menuActive) {
			MenuScreen.paintScreen(g, keys);
		} else if (state == 5 || state == 9) {
			Match.frame(g, keys);
		}
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(screen, getWidth() - 128 >> 1, getHeight() - 128 >> 1, Graphics.TOP | Graphics.LEFT);
	}

	protected void keyPressed(int code) {
		int bit = 0;
		if (code == -6) {
			bit = 0x10;
		} else if (code == -7) {
			bit = 0x20;
		} else {
			try {
				switch (getGameAction(code)) {
					case LEFT:
						bit = 1;
						break;
					case RIGHT:
						bit = 2;
						break;
					case UP:
						bit = 4;
						break;
					case DOWN:
						bit = 8;
						break;
					case FIRE:
						bit = 0x40;
						break;
					default:
						break;
				}
			} catch (Exception ex) {
			}
		}
		synchronized (host) {
			keys |= bit;
		}
	}

	public static void setState(int s) {
		state = s;
	}

	// back to the main menu through the boot steps
	public static void restart(boolean toMenu) {
		menuActive = false;
		bootStep = 0;
		state = 0;
	}

	/** Minute 0 and no goals; side 1 means the player's team (slot 0) plays away. */
	public static void setupMatch(int mode, int home, int away, int side) {
		Match.minute = 0;
		Match.mode = mode;
		Match.side = side;
		teamData[0][8] = 0;
		teamData[1][8] = 0;
	}

	/**
	 * Fills team slot from the first 11 lineup entries: a player record is 22 bytes from 42 + 360 *
	 * team + 30, with the name first and six 4-bit ratings at +18..+20, summed as the rating.
	 */
	public static void loadTeam(byte[] league, int team, byte[] lineup, int slot, boolean names) {
		for (int i = 0; i < 11; i++) {
			int id = lineup[i];
			int p = 42 + team * 360 + 30 + id * 22;
			players[slot][i][36] = id;
			players[slot][i][32] = slot == 0 ? MenuScreen.playerStatus[id] : 0;
			int rating = 0;
			for (int k = 18; k < 21; k++) {
				rating += (league[p + k] >> 4 & 0xF) + (league[p + k] & 0xF);
			}
			players[slot][i][34] = rating & 0xFF;
			if (names) {
				byte[] name = MenuScreen.playerNames[slot * 11 + i];
				System.arraycopy(league, p, name, 0, 16);
				name[16] = 0;
			}
		}
	}

	public static void getFormation(int f, byte[] out) {
		System.arraycopy(formationCodes[f], 0, out, 0, 11);
	}

	// positions of formation f's slots in 16.16 fixed point: x 0..96, y 0..160 from the own goal
	public static void selectFormation(int f) {
		for (int i = 0; i < 11; i++) {
			int code = formationCodes[f][i];
			teamData[2][9 + 2 * i] = formationX[f][i] << 16;
			teamData[2][10 + 2 * i] = lineY[(code + 2) / 3] << 16;
		}
	}

	// a byte array of size filled from the resource; a shorter resource leaves zeros
	public static byte[] readResource(String name, int size) throws Exception {
		InputStream in = ResourceLoader.class.getResourceAsStream(name);
		if (in == null) {
			throw new Exception(name);
		}
		byte[] data = new byte[size];
		try {
			int n;
			for (int p = 0; p < size && (n = in.read(data, p, size - p)) > 0; p += n) {
			}
		} finally {
			in.close();
		}
		return data;
	}

	/** A copy of the PNG with its 5 PLTE colours taken from palette in palettes, CRC recomputed. */
	public static Image createPalettedImage(byte[] png, byte[] palettes, int len, int palette) {
		byte[] data = new byte[len];
		System.arraycopy(png, 0, data, 0, len);
		int p = 8;
		while (p + 8 < len) {
			int size = (data[p] & 0xFF) << 24 | (data[p + 1] & 0xFF) << 16 | (data[p + 2] & 0xFF) << 8 | data[p + 3] & 0xFF;
			if (data[p + 4] == 'P' && data[p + 5] == 'L' && data[p + 6] == 'T' && data[p + 7] == 'E') {
				System.arraycopy(palettes, palette * 15, data, p + 8, 15);
				int crc = 0xFFFFFFFF;
				for (int i = p + 4; i < p + 8 + size; i++) {
					crc ^= data[i] & 0xFF;
					for (int k = 0; k < 8; k++) {
						crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xEDB88320 : crc >>> 1;
					}
				}
				crc = ~crc;
				int q = p + 8 + size;
				data[q] = (byte) (crc >> 24);
				data[q + 1] = (byte) (crc >> 16);
				data[q + 2] = (byte) (crc >> 8);
				data[q + 3] = (byte) crc;
				break;
			}
			p += size + 12;
		}
		return Image.createImage(data, 0, len);
	}

	/** Frame records are 4 bytes: width, height, x and y in the image. */
	public static void drawSprite(Graphics g, Image img, byte[] data, int frame, int x, int y, boolean topLeft) {
		int w = data[frame * 4] & 0xFF;
		int h = data[frame * 4 + 1] & 0xFF;
		if (!topLeft) {
			x -= w >> 1;
			y -= h >> 1;
		}
		g.setClip(x, y, w, h);
		g.drawImage(img, x - (data[frame * 4 + 2] & 0xFF), y - (data[frame * 4 + 3] & 0xFF), Graphics.TOP | Graphics.LEFT);
	}

	public static int random() {
		return rnd.nextInt() & 0x7FFFFFFF;
	}

	// sorts slots 1..n-1 by key, ascending, moving the values along
	public static void sortByKey(int n, int[] keys, int[] values) {
		for (int i = 2; i < n; i++) {
			for (int k = i; k > 1 && keys[k - 1] > keys[k]; k--) {
				int t = keys[k];
				keys[k] = keys[k - 1];
				keys[k - 1] = t;
				t = values[k];
				values[k] = values[k - 1];
				values[k - 1] = t;
			}
		}
	}

	public static void vibrate(int ms) {
		Display.getDisplay(midlet).vibrate(ms);
	}
}
