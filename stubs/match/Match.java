/*
 * Stand-in for the game's match engine (the football match itself is not rebuilt): loop states 5
 * and 9 show a plain pitch with the team codes, the score, the minute and the period. A match
 * minute passes every ResourceLoader.gameTime ms. Fire scores for the player's team (slot 0), the
 * right soft key pauses. Half time at 45 in modes 2..4, the result at 90.
 */
import javax.microedition.lcdui.Graphics;

/** The match clock and its screen. */
class Match {
	static int minute;
	static int mode;
	static int side;
	private static long last;
	private static int clock;
	private static int scorer;
	private static int shown;
	private static byte[] text = new byte[16];

	// loop state 4: a match (re)starts; the minute is kept unless the match was reset
	static void start() {
		if (ResourceLoader.matchReset) {
			ResourceLoader.matchReset = false;
			minute = 0;
		}
		last = System.currentTimeMillis();
		clock = 0;
		shown = 0;
	}

	static void frame(Graphics g, int keys) {
		long now = System.currentTimeMillis();
		clock += now - last;
		last = now;
		if ((keys & 0x40) != 0) {
			ResourceLoader.teamData[0][8]++;
			MenuScreen.matchStats[0]++;
			scorer = 1 + ResourceLoader.random() % 10;
			shown = 50;
		}
		if ((keys & 0x20) != 0) {
			ResourceLoader.menuActive = true;
			MenuScreen.showScreen(23, 23);
			return;
		}
		while (clock >= ResourceLoader.gameTime) {
			clock -= ResourceLoader.gameTime;
			minute++;
			if (minute == 45 && mode >= 2 && mode <= 4) {
				ResourceLoader.gameState = 6;
				ResourceLoader.menuActive = true;
				MenuScreen.showMatchResult();
				return;
			}
			if (minute >= 90) {
				ResourceLoader.gameState = 7;
				int home = side == 1 ? 1 : 0;
				ResourceLoader.score[0] = ResourceLoader.teamData[home][8];
				ResourceLoader.score[1] = ResourceLoader.teamData[1 - home][8];
				ResourceLoader.menuActive = true;
				MenuScreen.showMatchResult();
				if (mode < 2) {
					ResourceLoader.restart(true);
				}
				return;
			}
		}
		g.setClip(0, 0, 128, 128);
		g.setColor(0x2E8B3A);
		g.fillRect(0, 0, 128, 128);
		g.setColor(0xFFFFFF);
		g.drawRect(4, 24, 119, 99);
		g.drawLine(64, 24, 64, 123);
		MenuScreen.paletteIndex = 1;
		MenuScreen.paintText(g, MenuScreen.teamCodes[0], 1, 3, 4, 0, Graphics.TOP | Graphics.LEFT);
		MenuScreen.paintText(g, MenuScreen.teamCodes[1], 1, 3, 124, 0, Graphics.TOP | Graphics.RIGHT);
		MenuScreen.paintText(g, text, 0, number(-1, 0), 64, 0, Graphics.TOP | Graphics.HCENTER);
		byte[] period = MenuScreen.periodTexts[minute < 45 ? 0 : 1];
		MenuScreen.paintText(g, period, 1, period[0], 4, 12, Graphics.TOP | Graphics.LEFT);
		int n = number(minute, 0);
		text[n++] = '\'';
		MenuScreen.paintText(g, text, 0, n, 124, 12, Graphics.TOP | Graphics.RIGHT);
		if (shown > 0) {
			shown--;
			byte[] goal = MenuScreen.eventTexts[0];
			MenuScreen.paletteIndex = 2;
			MenuScreen.paintText(g, goal, 1, goal[0], 64, 56, Graphics.TOP | Graphics.HCENTER);
			MenuScreen.paletteIndex = 1;
			MenuScreen.drawPlayerName(g, scorer, 64, 72, Graphics.TOP | Graphics.HCENTER);
		}
	}

	// writes value's digits into text from pos (value -1: the score "a - b" of both slots)
	private static int number(int value, int pos) {
		if (value < 0) {
			pos = number(ResourceLoader.teamData[0][8], pos);
			text[pos++] = ' ';
			text[pos++] = '-';
			text[pos++] = ' ';
			return number(ResourceLoader.teamData[1][8], pos);
		}
		if (value >= 10) {
			pos = number(value / 10, pos);
		}
		text[pos] = (byte) ('0' + value % 10);
		return pos + 1;
	}
}
