/*
 * Runs a 128x128 phone menu system and the cup and league competitions behind it, keeping all
 * state in static fields. Resources load one stage per loadResources call, after which menuData, a
 * per-language binary table, describes every screen, box, item and text. Each frame, paintScreen
 * paints through paintOptions and drawItem, then passes the key bits to handleKey, which moves the
 * cursor, cycles option values and runs commands through executeCmd and handleMenuCmd. showScreen
 * opens a screen and fires onScreenEvent event 2; leaving a screen fires event 3 first, so
 * handlers can still redirect nextScreen. Options and competition progress persist as a single
 * record store record, written by saveSettings and read by loadSettings.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class MenuScreen {
	private static ResourceLoader loader;

	/**
	 * Opened on demand by loadLeague and by leaving screen 3. getContent(0) and getContent(1)
	 * supply the name blobs for slots 0 and 1, and getContent(league) supplies the league data. It
	 * also drives downloads, so a language change closes it and a new one is opened.
	 */
	public static ContentStore content;
	/**
	 * Percentage 0..100 shown by item type 106. The bar width is (clip width - 4) * progress / 100
	 * - 2, and a value of 0 draws no bar.
	 */
	private static int progress;
	/**
	 * Set by getLanguageIndex whenever a language string is passed in. While it is set, the
	 * options screen drops its last item.
	 */
	public static boolean languageForced;

	/**
	 * These arrays are indexed by language 0..4. readResource receives the file and the byte count
	 * at the same index, so menuFiles and menuSizes must stay in step.
	 */
	public static String[] menuFiles = {"menu_en.bin", "menu_fr.bin", "menu_de.bin", "menu_it.bin", "menu_es.bin"};
	public static String[] sLocaleTag = {"_en", "_fr", "_de", "_it", "_es"};
	public static String[] sLocaleCode = {"EN", "FR", "DE", "IT", "ES"};
	public static int[] menuSizes = {12428, 13688, 13376, 12984, 13900};
	/**
	 * Selects which fontImages copy paintText draws with. drawHighlight and drawCupBracket also
	 * read lineHeights at this index.
	 */
	public static int paletteIndex;
	/**
	 * Four copies of one glyph sheet, each built from the same png with a different palette. Index
	 * 2 comes from step 1, and indexes 0, 1 and 3 come from step 3.
	 */
	public static Image[] fontImages;
	/**
	 * Bytes 0..255 map a character code to a glyph id, and 6-byte glyph records start at 256.
	 * paintText reads each record as width, height, source x and source y in the glyph sheet, and
	 * reads index 5 as the offset subtracted from the baseline.
	 */
	public static byte[] fontData;
	public static Image backgroundImage;
	/**
	 * Slot 0 is drawn at the top right of the header. Slot 1 is the image the formation preview
	 * plots players over. Slots 2 and 3 are drawn across the header, and 3 also serves as item
	 * divider lines. Slot 4 is the frame sheet for drawBox, slot 5 the picture loaded by screens
	 * 14 and 15, and slot 6 the icon for player status 3.
	 */
	public static Image[] menuImages;
	/**
	 * Snapshot of the five option values taken when screen 4 opens, so leaving it with returning
	 * set restores them.
	 */
	private static int[] savedOptions;
	private static Image arrowsImage;
	/**
	 * Sprite records for drawBox, 4 bytes per piece, with the width at byte 0 and the height at
	 * byte 1.
	 */
	public static byte[] frames;
	private static byte[] arrowsData;
	/**
	 * Little-endian table: an int section count, then 8-byte (id, offset) pairs. Each section is
	 * an int count followed by int offsets. Section 0 holds texts (a 2-byte length, then the
	 * bytes), section 1 text sets, section 2 screen records and section 4 box layouts. Several
	 * handlers write into it, and those edits last until the file is read again.
	 */
	public static byte[] menuData;
	/**
	 * Holds the current value index of each menu item while a screen is open; showScreen clears
	 * it. wrapText reuses it for line lengths: the low 16 bits hold the length, and bit 16 is set
	 * when the line ended in a newline.
	 */
	private static int[] itemValues;
	/**
	 * Output of formatNumber: ASCII digits ended by a zero byte, read back with the length that
	 * formatNumber returns.
	 */
	private static byte[] numberText;
	/**
	 * Digit scratch space for formatNumber. Item types 73 and 75 also fill it with the position
	 * codes of the current formation.
	 */
	private static byte[] digitBuffer;
	/**
	 * measureBytes copies bytes into it as chars up to the first zero byte, so drawItem can build
	 * a String from a menuData text before wrapping it.
	 */
	private static char[] charBuffer;
	/**
	 * Holds the line being measured by wrapText and drawParagraph. Its 300 bytes bound how long
	 * one unwrapped line can grow.
	 */
	private static byte[] scratchBuffer;
	private static Font[] fonts;
	/**
	 * Row height per font index, filled in loading step 6 from the font's line height.
	 */
	private static int[] lineHeights;
	/**
	 * Current screen id, used as the item number in section 2 of menuData.
	 */
	private static int screen_id;
	/**
	 * Horizontal scroll in pixels. Left and right move it by scrollStep and clamp it to
	 * 0..maxScroll, and a maxScroll of 0 turns horizontal scrolling off in handleKey.
	 */
	private static int scrollOffset;
	private static int scrollStep;
	private static int maxScroll;
	/**
	 * Back target, read from byte 4 of the screen record. Command 16 navigates to it, and some
	 * event handlers overwrite it to reroute a return.
	 */
	private static int backScreen;
	/**
	 * First item drawn in the items box. handleKey moves it so the whole current item fits within
	 * the box height.
	 */
	private static int firstVisible;
	private static int cur_item;
	/**
	 * Rows skipped in the layout's scroll box. Up and down change it by the layout's step, and it
	 * is clamped to 0..maxLine.
	 */
	private static int lineScroll;
	/**
	 * arrowMask uses the drawArrows bits. showArrows gates the drawing, so a mask can be built up
	 * without being shown.
	 */
	private static int showArrows;
	private static int arrowMask;
	/**
	 * Target for the next showScreen call in executeCmd. It is read only after handleMenuCmd and
	 * onScreenEvent event 3 have run, so either can change it.
	 */
	private static int nextScreen;
	/**
	 * When true, the cursor wraps from one end of the item list to the other; when false, it stops
	 * at the ends. Layout flag bit 1 clears it.
	 */
	private static boolean wrapItems;
	/**
	 * When set, items are indented 14 pixels and the current one gets the highlight bar and
	 * divider lines. Layout flag bit 2 clears it.
	 */
	private static boolean showCursor;
	/**
	 * Set by command 113. paintScreen then starts the match after the frame's painting and key
	 * handling are done.
	 */
	private static boolean startMatch;
	/**
	 * True while moving back. showScreen then leaves the target's stored back screen untouched,
	 * and several event 3 handlers skip their accept work.
	 */
	private static boolean returning;
	/**
	 * Items are 4-byte records at itemsOffset: text id, kind, text set or target screen, then
	 * command and draw type. itemsBox is the index of the box holding them, and itemsBoxOffset
	 * points at that box's 18-byte record.
	 */
	private static int itemCount;
	private static int itemsOffset;
	private static int itemsBox;
	private static int itemsBoxOffset;
	private static int maxItemWidth;
	/**
	 * Top of each item relative to the items box, plus one extra slot at itemCount holding the
	 * total height. Its 150 entries bound itemCount.
	 */
	private static short[] itemY;
	/**
	 * Screen entries are 4-byte records (text id, kind, parameter, draw type) starting at byte 18
	 * of the screen record; entriesOffset points at the first one.
	 */
	private static int entryCount;
	private static int entriesOffset;
	/**
	 * textLine is the first wrapped line shown from the screen's text box and moves a page at a
	 * time. textLineCount is set by wrapText.
	 */
	private static int textLine;
	private static int textLineCount;
	/**
	 * Frames left to repaint; paintOptions draws only while this is above 0. showScreen sets it to
	 * 10. While it stays above 5, drawItem draws only type 1 and the dividers and frame box are
	 * skipped. A key pressed in that window only drops it to 1, so the full paint happens first.
	 */
	public static int repaint;
	/**
	 * Column x positions filled in by layoutColumns. The ten slots bound how many columns a layout
	 * string can define.
	 */
	private static int[] columnX;
	// column layouts: every run of non-'x' characters starts a column
	private static String squadColumns = "xxx88xxxxxxxxxxxxxxxxxxx88x88x88x88x88x88x88";
	private static String standingsColumns = "xxxxxxxxxxxxx8";
	private static String statsColumns = "xxxxxxxxxxxxx88x";
	/**
	 * Half the width of this string in the bold font separates the two teams' values around the
	 * centre on score and statistics rows.
	 */
	private static String scoreGap = "xxxx";
	/**
	 * Byte-text buffers for match display. copyText writes the length into byte 0 of periodTexts
	 * and eventTexts, and teamCodes hold the length 3 followed by the three-letter short name.
	 */
	public static byte[][] playerNames;
	public static byte[][] eventTexts;
	public static byte[][] teamCodes;
	public static byte[][] periodTexts;
	/**
	 * League blob from content. Header bytes 17, 19, 26, 27 and 28 give the team count, objective
	 * count, rounds, promotion line and relegation count. Team records of 360 bytes are read from
	 * offset 42.
	 */
	public static byte[] leagueData;
	public static int league;
	/**
	 * Whole cup tree: 16 first-round slots at 0..15, then 8 slots at 16, 4 at 24, 2 at 28 and the
	 * winner at 30. -1 marks an empty slot, and an index of teamCount or more is a bye.
	 */
	private static byte[] cupBracket;
	/**
	 * The current round's teams, paired as (0,1), (2,3) and so on, copied from cupBracket by
	 * prepareRound.
	 */
	private static byte[] cupRound;
	/**
	 * Cup round index 0..4; a value of 4 means the final has been played.
	 */
	private static byte cupRoundIndex;
	/**
	 * After a cup exit it holds the round lost in, used as a text index. For the league it holds
	 * screen 14 or 15, which opens after the final standings.
	 */
	private static byte resultScreen;
	/**
	 * Index into fixtures of the next league round to play.
	 */
	private static byte leagueRound;
	/**
	 * Selections are kept per mode, so the cup and the league each resume with their own league
	 * and team after the other mode has been played.
	 */
	private static byte leagueSelection;
	private static byte cupSelection;
	private static int leagueTeam;
	private static int cupTeam;
	/**
	 * Maps squad row 0..15 to a player index in the team record. It points at the friendly, league
	 * or cup array, so swaps persist per mode.
	 */
	private static byte[] lineup;
	private static byte[] friendlyLineup;
	private static byte[] leagueLineup;
	private static byte[] cupLineup;
	private static int formation;
	private static int strategy;
	private static int matchLength;
	/**
	 * Item index chosen on screen 3. Throughout the file, 3 selects the cup code paths and 4 the
	 * league ones.
	 */
	public static int gameMode;
	/**
	 * Formation or strategy as it was before screen 20 or 21 opened; restored when the screen is
	 * left with key bit 0x20.
	 */
	private static int savedSetting;
	public static int sound;
	public static int vibration;
	public static int difficulty;
	public static int objective;
	public static int language;
	public static boolean reloadLanguage;
	/**
	 * Values read from the loaded league's header by loadLeague.
	 */
	private static int leagueRounds;
	private static int relegationCount;
	private static int promotionLine;
	private static int teamCount;
	private static int teamLimit;
	/**
	 * Per objective, the rank to reach and the starting table position; loadLeague resolves both
	 * to absolute positions.
	 */
	private static byte[] objectiveRank;
	private static byte[] objectiveStart;
	public static int playerTeam;
	public static int homeTeam;
	public static int awayTeam;
	/**
	 * Squad row picked first for a swap, or -1 when none is picked.
	 */
	private static int selectedPlayer;
	/**
	 * Number of substitutions made on screen 19 and the bench rows used, capped at three.
	 */
	private static int substitutions;
	private static byte[] substituted;
	/**
	 * Home/away pairs. Entries 0 and 1 are the goals; 10 and 11 are percentages worked out from 12
	 * and 13 when screen 22 opens.
	 */
	public static int[] matchStats;
	/**
	 * Position code per squad row, filled by getFormation. Rows it does not fill keep 10, the last
	 * positionColors entry.
	 */
	private static byte[] positions;
	/**
	 * Status per player index 0..15: 1 is drawn yellow, 3 gets the small icon, and 2 and 4 are
	 * drawn red and cannot be selected.
	 */
	public static byte[] playerStatus;
	/**
	 * Marks used by the random draws. It has at least 16 entries, so the cup draw fits even for
	 * small leagues.
	 */
	private static byte[] usedTeams;
	/**
	 * League pairings for up to 5 rounds, stored as (0,1), (2,3) and so on, so leagueRounds must
	 * not exceed 5.
	 */
	private static byte[][] fixtures;
	/**
	 * Per team: played, won, drawn, lost and points at indexes 0..4, as recordResult updates them.
	 */
	private static short[][] leagueTable;
	private static Image userImage;
	private static byte[] userData;
	/**
	 * Slots 0 and 1 come from content blobs, and slot 2 is the single-entry download choice.
	 * Indexed by league slot, then team.
	 */
	private static String[][] teamNames;
	private static String[][] teamShortNames;
	private static String[] leagueNames;
	/**
	 * 1-based team indexes after sortTable, ascending by points, so tableOrder[teamCount] is the
	 * leader.
	 */
	private static int[] tableOrder;
	/**
	 * Row fill colour per position code 0..10. highlightColors holds the selected-row colour at
	 * the same index.
	 */
	private static int[] positionColors = {8869512, 6060943, 6060943, 6060943, 10325868, 10325868, 10325868, 8483686, 8483686,
			8483686, 6723187};
	private static int[] highlightColors = {11235500, 7905457, 7905457, 7905457, 12300685, 12300685, 12300685, 10983045, 10983045,
			10983045, 8763030};
	/**
	 * Key sequences checked on screen 23, each ended by -1. cheatProgress records how far each one
	 * has matched.
	 */
	private static int[][] cheatCodes = {{4, 4, 1, 2, 8, 4, -1}, {4, 4, 4, 4, 8, 4, -1}, {1, 1, 1, 1, 2, 4, -1},
			{2, 2, 2, 2, 1, 8, -1}, {8, 8, 8, 8, 4, 2, -1}};
	private static int[] cheatProgress = new int[5];
	/**
	 * Toggled when a sequence completes. prepareMatch clears them all at match setup.
	 */
	public static boolean[] cheats = {false, false, false, false, false, false};
	/**
	 * Download titles and descriptions from content. selectedDownload is the chosen index, and
	 * downloadsEnabled gates the download selectors and menu items.
	 */
	private static String[] titles;
	private static String[] descriptions;
	private static int selectedDownload;
	private static int downloadStart;
	private static boolean downloadsEnabled;
	private static Image[] teamImages;
	/**
	 * Raw palette and png bytes kept from step 1 until step 3, which builds the remaining font
	 * copies and then drops them.
	 */
	public static byte[] fontPalettes;
	public static byte[] fontPng;
	// accented character -> base letter and accent glyph
	private static byte[] accentedLetters = {65, 1, 65, 0, 65, 2, 65, 3, 65, 4, 0, 0, 0, 0, 0, 0, 69, 1, 69, 0, 69, 2, 69, 4, 73, 1,
			73, 0, 73, 2, 73, 4, 0, 0, 78, 3, 79, 1, 79, 0, 79, 2, 79, 3, 79, 4, 0, 0, 79, 0, 85, 1, 85, 0, 85, 2, 85,
			4, 0, 0, 0, 0, 0, 0, 97, 1, 97, 0, 97, 2, 97, 3, 97, 4, 0, 0, 0, 0, 0, 0, 101, 1, 101, 0, 101, 2, 101, 4,
			105, 1, 105, 0, 105, 2, 105, 4, 0, 0, 110, 3, 111, 1, 111, 0, 111, 2, 111, 3, 111, 4, 0, 0, 111, 0, 117, 1,
			117, 0, 117, 2, 117, 4};
	/**
	 * Adds one pixel after each glyph. measureText and paintText both read it, so measured widths
	 * match what is drawn.
	 */
	public static boolean letterSpacing = true;
	/**
	 * balance moves by 2 after a match decided by four goals or more. difficultyBonus is 0 for
	 * difficulty 0, 10 for difficulty 1, and 20 otherwise.
	 */
	public static int balance = 0;
	public static int difficultyBonus = 0;
	/**
	 * Help page chosen by commands 88..98. drawItem shows text 46 + helpPage as the title on
	 * screen 29.
	 */
	private static int helpPage;
	/**
	 * Order in which drawBox draws its eight frame pieces.
	 */
	private static int[] frameOrder = {1, 6, 4, 3, 2, 7, 0, 5};
	private static byte[] directionMap = {7, 0, 1, 6, -1, 2, 5, 4, 3};
	/**
	 * textPage is the first paragraph line drawn by drawParagraph, and textPageCount is the number
	 * of valid start lines. scrollPages cycles through them.
	 */
	private static int textPage;
	private static int textPageCount;
	/**
	 * Label for the download slot, indexed by language.
	 */
	private static String[] downloadLabels = {"Download New", "T\u00e9l\u00e9ch. nouv.", "Neue runterladen", "Download Nuovo",
			"Novedades"};
	/**
	 * Set when a league ends, so that leaving the standings opens the result screen.
	 */
	private static boolean showLeagueResult;
	private static String leagueColumns = "x0xxx0xxxxxxxxxxxxxxx0xxxx0xxx0xxx0xxx0xx";

	public MenuScreen(ResourceLoader resourceLoader) {
		System.gc();

		loader = resourceLoader;

		// Fixed capacities: 5 league rounds and 32 teams with 6 table fields each. tableOrder is
		// one longer because sortTable is 1-based.
		fixtures = new byte[5][32];
		leagueTable = new short[32][6];
		tableOrder = new int[33];
		progress = 0;
		matchStats = new int[14];
		playerStatus = new byte[16];
		substituted = new byte[3];
		playerNames = new byte[22][17];
		eventTexts = new byte[10][16];
		teamCodes = new byte[2][4];
		periodTexts = new byte[4][16];
		columnX = new int[10];
		savedOptions = new int[6];
		cupBracket = new byte[32];
		cupRound = new byte[16];
		friendlyLineup = new byte[16];
		leagueLineup = new byte[16];
		cupLineup = new byte[16];
		objectiveRank = new byte[3];
		objectiveStart = new byte[3];
		teamImages = new Image[3];
		// Stays 32 until a league in mode 4 sets it to that league's team count.
		teamLimit = 32;

		charBuffer = new char[300];
		scratchBuffer = new byte[300];
		fonts = new Font[3];
		lineHeights = new int[3];

		// Font objects serve stringWidth calls and the box font indexes; visible menu text is
		// drawn from the bitmap font.
		fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fonts[1] = fonts[0];
		fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

		System.gc();

		downloadsEnabled = false;
		// The property is parsed as an integer, and the bit with value 4 turns downloads on. A
		// missing or non-numeric value leaves them off.
		String str = ResourceLoader.midlet.getAppProperty("UNITYDEPLOYED");
		if (str != null) {
			try {
				if ((Integer.parseInt(str) & 4) > 0)
					downloadsEnabled = true;
			} catch (Exception e) {
			}
		}

		sound = 1;
		// Only an exact On/ON or Off/OFF changes the default, so any other value keeps sound on.
		// Vibration below follows the same rule.
		str = ResourceLoader.midlet.getAppProperty("Sound-Default");
		if (str != null) {
			if (str.equals("On") || str.equals("ON")) {
				sound = 1;
			} else if (str.equals("Off") || str.equals("OFF")) {
				sound = 0;
			}
		}

		vibration = 1;
		str = ResourceLoader.midlet.getAppProperty("VIBRATIONDEFAULT");
		if (str != null) {
			if (str.equals("On") || str.equals("ON")) {
				vibration = 1;
			} else if (str.equals("Off") || str.equals("OFF")) {
				vibration = 0;
			}
		}

		difficulty = 0;
		matchLength = 1;
		league = 0;
		showLeagueResult = false;
		// -1 means no language has been chosen yet. Loading then uses the first menu file, and
		// content opens without a locale.
		language = -1;
		reloadLanguage = false;

		for (int i = 0; i < 16; i++) {
			friendlyLineup[i] = (byte) i;
			leagueLineup[i] = (byte) i;
			cupLineup[i] = (byte) i;
		}

		// Runs after the defaults are set, so saved values win. With no saved record, the defaults
		// stay.
		loadSettings();

		Sound.setEnabled(sound == 1);
	}

	public void loadDownloadList() {
		// Old lists are dropped before fetching, so garbage collection can reclaim them first.
		titles = null;
		descriptions = null;
		System.gc();
		titles = content.getTitles();
		descriptions = content.getDescriptions();
		showScreen(32, 30);
	}

	public void showDownloadScreen() {
		System.gc();
		// Refreshes the slot 1 names from content before the download screen opens.
		loadTeamNames(content.getContent(1), 1);
		selectedDownload = 0;
		showScreen(31, 31);
	}

	public void showExitScreen(int code) {
		showScreen(33, 30);
	}

	public void setProgress(int value) {
		progress = value;
	}

	/**
	 * Any non-null string marks the language as forced and requests a reload, even a string that
	 * matches no code. Null and unmatched input both return the current language.
	 */
	public static int getLanguageIndex(String s) {
		if (s != null) {
			languageForced = true;
			reloadLanguage = true;
			if (s.equals("en") || s.equals("EN")) {
				return 0;
			}
			if (s.equals("fr") || s.equals("FR")) {
				return 1;
			}
			if (s.equals("de") || s.equals("DE")) {
				return 2;
			}
			if (s.equals("it") || s.equals("IT")) {
				return 3;
			}
			if (s.equals("es") || s.equals("ES")) {
				return 4;
			}
		}
		return language;
	}

	private static void translateTeams(byte[] data, int lang) {
		if (data == null)
			return;
		try {
			// Copies from the translation resource into the names blob. First 16 bytes of league
			// name per language go to byte 1. Then, for each of 32 teams, a 16-byte name and a
			// 3-byte short name are copied; source rows are 95 bytes apart with 19 bytes per
			// language. For language 2, team 0 starts at 118 and team 1 at 213. A short resource
			// ends the copy through the swallowed exception.
			byte[] tmp = ResourceLoader.readResource("International_Translations", 3120);
			System.arraycopy(tmp, 16 * lang, data, 1, 16);
			int offset = 42;
			int src = 80 + 19 * lang;
			for (int i = 0; i < 32; i++) {
				System.arraycopy(tmp, src, data, offset, 16);
				System.arraycopy(tmp, src + 16, data, offset + 27, 3);
				offset += 360;
				src += 95;
			}
		} catch (Exception ex) {
		}
	}

	public static void loadLeague(int which) {
		// Resets all name slots, then rebuilds slot 2, so the download entry exists even if
		// content fails.
		loadTeamNames(null, -1);
		loadTeamNames(null, 2);
		try {
			// An open content store is reused. It is opened without a locale while language is
			// still -1.
			if (content == null) {
				if (language < 0) {
					content = new ContentStore(ResourceLoader.midlet, ResourceLoader.host, null);
				} else {
					content = new ContentStore(ResourceLoader.midlet, ResourceLoader.host, sLocaleCode[language]);
				}
			}
			loadTeamNames(content.getContent(1), 1);
			byte[] names = content.getContent(0);
			// Language 0 keeps the blob's own text; any other language overwrites the names before
			// slot 0 is built.
			if (language > 0)
				translateTeams(names, language);
			loadTeamNames(names, 0);
			// Header bytes of the league: 17 is the team count, 26 the rounds, 27 the promotion
			// line and 28 the relegation count.
			leagueData = content.getContent(which);
			if (leagueData != null) {
				teamCount = leagueData[17] & 0xFF;
				if (gameMode == 4)
					teamLimit = teamCount;
				leagueRounds = leagueData[26] & 0xFF;
				relegationCount = leagueData[28] & 0xFF;
				promotionLine = leagueData[27] & 0xFF;
				System.gc();
				int offset = 24;
				try {
					// Objective records are 6 bytes each from offset 24, with the count in byte
					// 19. Byte 1 of a record is the start position and byte 5 the target rank.
					// Start values of 100 or more count up from the bottom, so 103 with 20 teams
					// gives 17.
					for (int k = 0; k < leagueData[19]; k++) {
						objectiveStart[k] = (byte) (leagueData[offset + 1] & 0xFF);
						if (objectiveStart[k] >= 100) {
							objectiveStart[k] = (byte) (teamCount - (objectiveStart[k] - 100));
						}
						objectiveRank[k] = (byte) (leagueData[offset + 5] & 0xFF);
						// Ranks of 100 and up are symbolic: 100 is the last place above relegation
						// (20 teams with 3 relegated gives 17), 101 is the promotion line and 102
						// is first place.
						if (objectiveRank[k] >= 100) {
							objectiveRank[k] -= 100;
							switch (objectiveRank[k]) {
								case 0:
									objectiveRank[k] = (byte) (teamCount - relegationCount);
									break;
								case 1:
									objectiveRank[k] = (byte) promotionLine;
									break;
								case 2:
									objectiveRank[k] = 1;
									break;
								default:
									break;
							}
						}
						offset += 6;
					}
				} catch (Exception ex) {
				}

				// At least 16 entries, because the cup draw marks 16 slots.
				if (teamCount < 16) {
					usedTeams = new byte[16];
				} else {
					usedTeams = new byte[teamCount];
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Runs one loading stage per call. Every call except step 8 advances ResourceLoader.bootStep,
	 * even when the stage throws. Only step 8 returns true and opens screen 0. Step 3 needs
	 * fontPalettes and fontPng from step 1 and frees them. Step 6 needs fontData from step 1, and step 5 needs
	 * menuImages from step 0.
	 */
	public static boolean loadResources(int step) {
		try {
			switch (step) {
				case 0:
					// Old images are dropped and collected before the new ones load, so both sets
					// never need memory at the same time.
					backgroundImage = null;
					if (menuImages != null) {
						menuImages[0] = null;
						menuImages[2] = null;
						menuImages[3] = null;
						menuImages[4] = null;
						frames = null;
						menuImages = null;
					}
					System.gc();
					backgroundImage = Image.createImage("/bg.png");
					menuImages = new Image[7];
					menuImages[0] = Image.createImage("/ml.png");
					menuImages[2] = Image.createImage("/fade.png");
					menuImages[3] = Image.createImage("/divider.png");
					menuImages[4] = Image.createImage("/frame.png");
					frames = ResourceLoader.readResource("/frame.bin", 32);
					break;
				case 1:
					fontData = null;
					fontImages = null;
					System.gc();
					fontImages = new Image[4];
					fontPalettes = ResourceLoader.readResource("/font_pals.bin", 60);
					fontPng = ResourceLoader.readResource("/menu_font.png", 677);
					// Only palette 2 is built here; step 3 builds the other three copies from the
					// same bytes.
					fontImages[2] = ResourceLoader.createPalettedImage(fontPng, fontPalettes, 677, 2);
					System.gc();
					fontData = ResourceLoader.readResource("/menu_font.bin", 850);
					break;
				case 2: {
					menuData = null;
					if (content != null) {
						content.close();
						content = null;
					}
					System.gc();
					// Copies the status of the first 11 players of side 0, found at index 32 of
					// each record, to the player index stored at index 36.
					if (playerStatus != null) {
						for (int i = 0; i < 11; i++) {
							playerStatus[ResourceLoader.players[0][i][36]] = (byte) ResourceLoader.players[0][i][32];
						}
					}
					loadLeague(league);
					System.gc();
					// With no language chosen yet, the first menu file is used.
					int lang = language < 0 ? 0 : language;
					menuData = ResourceLoader.readResource(menuFiles[lang], menuSizes[lang]);
					hideDownloadLine();
					break;
				}
				case 3:
					fontImages[0] = ResourceLoader.createPalettedImage(fontPng, fontPalettes, 677, 0);
					fontImages[1] = ResourceLoader.createPalettedImage(fontPng, fontPalettes, 677, 1);
					fontImages[3] = ResourceLoader.createPalettedImage(fontPng, fontPalettes, 677, 3);
					fontPalettes = null;
					fontPng = null;
					paletteIndex = 0;
					break;
				case 4:
					arrowsImage = Image.createImage("/arrows.png");
					arrowsData = ResourceLoader.readResource("/arrows.bin", 16);
					break;
				case 5:
					menuImages[1] = Image.createImage("/sp.png");
					menuImages[5] = null;
					menuImages[6] = Image.createImage("/small_injury.png");
					itemY = new short[150];
					itemValues = new int[150];
					numberText = new byte[32];
					digitBuffer = new byte[16];
					positions = new byte[15];
					break;
				case 6:
					// fontData[377] serves as the font's line height. The small-font row is 1.5 times
					// it and the others 3 times: a value of 6 gives 9, 18 and 18.
					lineHeights[0] = fontData[377] * 3 >> 1;
					lineHeights[1] = fontData[377] * 3;
					lineHeights[2] = fontData[377] * 3;
					break;
				case 8:
					ResourceLoader.bootStep = 0;
					Sound.playLoaded(0, false);
					showScreen(0, 0);
					return true;
				// Step 7 and any unknown step only advance bootStep.
				default:
					break;
			}
		} catch (Exception ex) {
		}
		System.gc();
		// A failed stage still advances, leaving its fields null.
		ResourceLoader.bootStep++;
		return false;
	}

	public static void unload() {
		// Expects content to be open. Releases everything loadResources loaded, apart from the
		// font images and the line heights.
		content.close();
		content = null;
		leagueData = null;
		usedTeams = null;
		menuData = null;
		backgroundImage = null;
		arrowsImage = null;
		arrowsData = null;
		fontData = null;
		if (menuImages != null) {
			menuImages[0] = null;
			menuImages[1] = null;
			menuImages[2] = null;
			menuImages[3] = null;
			menuImages[4] = null;
			frames = null;
			menuImages[5] = null;
			menuImages[6] = null;
			menuImages = null;
		}
		itemY = null;
		itemValues = null;
		numberText = null;
		digitBuffer = null;
		positions = null;
		System.gc();
	}

	private static void copyText(int set, int index, byte[] dest) {
		// Writes the text's length into dest[0] and the bytes after it, the form eventTexts and
		// periodTexts use. dest must hold size + 1 bytes.
		int offset = getText(set, index);
		int size = (menuData[offset + 0] & 0xFF) | (menuData[offset + 1] & 0xFF) << 8;
		System.arraycopy(menuData, offset + 2, dest, 1, size);
		dest[0] = (byte) size;
	}

	private static int readInt(int off) {
		// Little-endian, unlike getInt and putInt, which serve the record store.
		return (menuData[off + 0] & 0xFF) | (menuData[off + 1] & 0xFF) << 8 | (menuData[off + 2] & 0xFF) << 16 | (menuData[off + 3] & 0xFF) << 24;
	}

	private static int findSection(int id) {
		// Scans the 8-byte (id, offset) pairs after the count: the first id is at 4 and its offset
		// at 8. Returns -1 when the id is absent.
		int n = readInt(0);
		int p = 4;
		for (int i = 0; i < n; i++) {
			if (readInt(p) == id) {
				return readInt(p + 4);
			}
			p += 8;
		}
		return -1;
	}

	public static int getEntry(int item, int section) {
		// Item n's offset sits at p + 4 + 4n, so item 2 of a section at 100 is read at 112. An
		// item past the count gives -1.
		int p = findSection(section);
		if (item < readInt(p + 0)) {
			return readInt(p + (item << 2) + 4);
		}
		return -1;
	}

	private static int getText(int set, int index) {
		// Text sets are items of section 1. Each set is a list of text offsets in the same
		// count-then-offsets form.
		int p = getEntry(set, 1);
		if (index < readInt(p + 0)) {
			return readInt(p + (index << 2) + 4);
		}
		return -1;
	}

	private static int getTextCount(int set) {
		return readInt(getEntry(set, 1) + 0);
	}

	// finds the last text entry of a screen; returns box offset | entry index << 16
	private static int findTextBox(int screenOffset) {
		// Relies on entriesOffset belonging to the screen at screenOffset, so the result holds
		// only after showScreen has opened that screen.
		int val = -1;
		int entry = 0;
		// Entries are stored box by box, with the per-box counts at bytes 6..9. Box records are 18
		// bytes each and start 8 bytes into the layout entry. A text entry at entry 5 in box 2
		// yields that box's offset | 5 << 16.
		for (int box = 0; box < 4; box++) {
			int items = menuData[screenOffset + 6 + box] & 0xFF;
			for (int k = 0; k < items; k++) {
				if ((menuData[entriesOffset + (entry << 2) + 1] & 0xFF) == 1) {
					val = getEntry(menuData[screenOffset + 2] & 0xFF, 4) + 8 + box * 18 | entry << 16;
				}
				entry++;
			}
		}
		return val;
	}

	public static void showScreen(int screen, int back) {
		// Stores the cursor of the screen being left in byte 5 of its record.
		int offset = getEntry(back, 2);
		menuData[offset + 5] = (byte) cur_item;
		offset = getEntry(screen, 2);
		// Only a forward move records where to go back; a return keeps the target's earlier back
		// screen.
		if (!returning)
			menuData[offset + 4] = (byte) back;
		backScreen = menuData[offset + 4];

		screen_id = screen;
		cur_item = 0;
		textLine = 0;
		firstVisible = 0;
		lineScroll = 0;
		scrollOffset = 0;
		maxScroll = 0;
		// 32 pixels per left or right press, unless a screen handler changes it.
		scrollStep = 32;

		offset = getEntry(screen, 2);
		// Screen record layout: byte 0 entry count, 1 item count, 2 layout id, 3 items box, 4 back
		// screen, 6..9 entries per box, 10 and 14 soft-key records, entries from byte 18 and items
		// after them.
		entryCount = menuData[offset + 0] & 0xFF;
		entriesOffset = offset + 18;
		itemCount = menuData[offset + 1] & 0xFF;
		itemsOffset = offset + 18 + entryCount * 4;
		itemsBox = menuData[offset + 3] & 0xFF;
		// The layout's boxes start 8 bytes in, and the byte 4 bytes before them holds the layout's
		// flags.
		int boxes = getEntry(menuData[offset + 2] & 0xFF, 4) + 8;

		wrapItems = true;
		showCursor = true;
		if ((menuData[boxes - 4] & 1) != 0) {
			wrapItems = false;
		}
		if ((menuData[boxes - 4] & 2) != 0) {
			showCursor = false;
		}
		itemsBoxOffset = boxes + itemsBox * 18;
		// Starts the two-pass paint described at the repaint field.
		repaint = 10;

		for (int i = 0; i < 150; i++) {
			itemValues[i] = 0;
		}

		// Event 2 runs before layout, so handlers can change itemCount, entries or values before
		// layoutScreen measures them.
		onScreenEvent(screen, 2);
		layoutScreen();

		returning = false;
	}

	private static void layoutScreen() {
		showArrows = 0;
		arrowMask = 0;
		textLineCount = 0;
		textPage = 0;

		int box = findTextBox(getEntry(screen_id, 2));
		// Screens 32 and 16 page their text through drawParagraph instead of wrapText.
		if (box >= 0 && screen_id != 32 && screen_id != 16) {
			int entry = box >> 16;
			int boxOffset = box & 0xFFFF;
			wrapText(fonts[menuData[boxOffset + 13]], getEntry(menuData[entriesOffset + (entry << 2) + 0] & 0xFF, 0), menuData[boxOffset + 16] & 0xFF);
			// Lines that fit are the box height divided by row height plus 1; 80 pixels at height
			// 9 gives 8. More lines than that shows the up and down arrows.
			int lines = (menuData[boxOffset + 17] & 0xFF) / (lineHeights[menuData[boxOffset + 13]] + 1);
			if (textLineCount > lines) {
				showArrows = 1;
				arrowMask |= 0xC;
			}
		}
		int y = 0;
		int maxWidth = 0;
		byte font = menuData[itemsBoxOffset + 13];

		// Each item row is lineHeight + 1 tall, and kind 4 adds a second row for its value. With
		// height 18, items of kinds 0, 4 and 0 start at 0, 19 and 56.
		for (int i = 0; i < itemCount; i++) {
			int w = measureTextAt(fonts[font], getEntry(menuData[itemsOffset + (i << 2) + 0] & 0xFF, 0));
			if (w > maxWidth) {
				maxWidth = w;
			}
			itemY[i] = (short) y;
			if ((menuData[itemsOffset + (i << 2) + 1] & 0xFF) == 4) {
				y += lineHeights[font];
			}
			y += lineHeights[font] + 1;
		}
		// Items taller than the box plus 1 pixel need the scroll arrows.
		if (y > (menuData[itemsBoxOffset + 17] & 0xFF) + 1) {
			showArrows = 1;
			arrowMask |= 0xC;
		}

		maxItemWidth = maxWidth;

		// The extra slot closes the list, so handleKey can read the bottom of the last item.
		itemY[itemCount] = (short) y;
	}

	/**
	 * Returns the width in pixels of len bytes from p. Latin-1 accented letters 192..252 are
	 * measured as their base letter, except Ç, ç, Æ, æ and ß, which have their own glyphs. fontData
	 * maps bytes 0..255 to glyph ids; 0xFF means none and is measured as glyph 0. 6-byte glyph
	 * records follow from 256, with the width first. Each glyph adds 1 px while letterSpacing is
	 * on.
	 */
	public static int measureText(byte[] str, int p, int len) {
		int l = 0;

		for (int i = 0; i < len; i++) {
			int val = str[i + p] & 0xFF;
			if (val >= 192 && val <= 252 && val != 199 && val != 231 && val != 230 && val != 198
					&& val != 161 && val != 191 && val != 223) {
				val = accentedLetters[val - 192 << 1];
			}
			int id = fontData[val] & 0xFF;
			if (id == 0xff)
				id = 0;

			l += fontData[id * 6 + 0 + 256];
			if (letterSpacing)
				l++;
		}
		return l;
	}

	public static void paintText(Graphics g, byte[] txt, int pos, int len, int x, int y, int anchor) {
		// TOP|LEFT only shifts y down by half the line height. BOTTOM anchors lift y by a full
		// line height, HCENTER moves x back by half the width, and any other anchor aligns right.
		if (anchor != (Graphics.TOP | Graphics.LEFT)) {
			int txtW = measureText(txt, pos, len);
			if (anchor == (Graphics.BOTTOM | Graphics.RIGHT)) {
				x -= txtW;
				y -= fontData[377];
			} else if (anchor == (Graphics.BOTTOM | Graphics.LEFT)) {
				y -= fontData[377];
			} else if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
				x -= txtW >> 1;
			} else {
				x -= txtW;
			}
		} else {
			y += fontData[377] >> 1;
		}

		int l = fontData.length;

		for (int i = 0; i < len; i++) {
			int val = txt[i + pos] & 0xFF;

			if (val >= 192 && val <= 252 && val != 199 && val != 231 && val != 230 && val != 198 && val != 161 && val != 191
					&& val != 223) {
				// draw the accent above the base letter
				int id = ((l - 256) / 6 - 5 + accentedLetters[(val - 192 << 1) + 1]) * 6 + 256;
				// The accent's glyph index is the glyph count, (l - 256) / 6, minus 5 plus the
				// accent number, so the last five glyphs are accents. The accent is centred on the
				// base letter: a base 6 wide and an accent 4 wide give dx = 3 - 2 = 1.
				int accentTop = 9 + y - fontData[id + 5] + 1;
				int half = fontData[id + 0] >> 1;
				int dx = (fontData[(fontData[accentedLetters[val - 192 << 1]] & 0xFF) * 6 + 256 + 0] >> 1) - half;
				// Drawn with the same clip-and-shift method as the letters below.
				g.setClip(x + dx, accentTop, fontData[id + 0], fontData[id + 1]);
				g.drawImage(fontImages[paletteIndex], dx + x - (fontData[id + 2] & 0xFF), accentTop - (fontData[id + 3] & 0xFF), Graphics.TOP | Graphics.LEFT);
				val = accentedLetters[val - 192 << 1];
			}

			int ch = fontData[val] & 0xFF;
			if (ch != 0xff) {
				int glyph = ch * 6 + 256;
				int top = 10 + y - (fontData[glyph + 5] & 0xFF);
				// Each glyph is drawn by clipping to its rectangle and drawing the whole sheet,
				// shifted back by the glyph's source position.
				g.setClip(x, top, fontData[glyph + 0] & 0xFF, fontData[glyph + 1] & 0xFF);
				g.drawImage(fontImages[paletteIndex], x - (fontData[glyph + 2] & 0xFF), top - (fontData[glyph + 3] & 0xFF), Graphics.TOP | Graphics.LEFT);
				x += fontData[glyph + 0] & 0xFF;

				if (letterSpacing)
					x++;
			} else {
				x += fontData[256] & 0xFF;
			}
		}
	}

	private static void drawBytes(Graphics g, byte[] data, int offset, int length, int x, int y, int anchor) {
		int start = offset;
		try {
			int i2 = 0;
			while (i2 < length) {
				if (data[offset] == 0) {
					break;
				}
				scratchBuffer[i2] = (byte) (data[offset] & 0xFF);
				i2++;
				offset++;
			}
		} catch (Exception e) {
		}
		// A length of zero or less paints nothing; text is painted directly from data.
		if (length > 0) {
			paintText(g, data, start, length, x, y, anchor);
		}
	}

	private static void drawTextId(Graphics g, int id, int x, int y, int anchor) {
		drawText(g, getEntry(id, 0), x, y, anchor);
	}

	public static void drawText(Graphics g, int textOffset, int x, int y, int anchor) {
		// menuData texts start with a 2-byte little-endian length.
		int size = (menuData[textOffset + 0] & 0xFF) | (menuData[textOffset + 1] & 0xFF) << 8;
		drawBytes(g, menuData, textOffset + 2, size, x, y, anchor);
	}

	public static int measureBytes(Font font, byte[] str, int pos, int len) {
		// The width comes from measureText over all len bytes. The copy loop fills charBuffer for
		// callers that build a String from it.
		int start = pos;
		int i2 = 0;
		while (i2 < len) {
			if (str[pos] == 0) {
				break;
			}
			charBuffer[i2] = (char) (str[pos] & 0xFF);
			i2++;
			pos++;
		}
		return measureText(str, start, len);
	}

	private static int measureTextAt(Font font, int textOffset) {
		int size = (menuData[textOffset + 0] & 0xFF) | (menuData[textOffset + 1] & 0xFF) << 8;
		return measureBytes(font, menuData, textOffset + 2, size);
	}

	public static void paintV(Graphics g, int x, int y, int len, int dx) {
		// Draws a wedge from rectangle outlines of heights len, len - 2 and so on, each one pixel
		// lower and dx across. len 7 gives 7, 5, 3 and 1, and a dx of -1 points the wedge left.
		for (; len > 0; len -= 2) {
			g.drawRect(x, y, 1, len);
			x += dx;
			y++;
		}
	}

	// splits a text entry into lines that fit the width; line lengths go to itemValues
	private static void wrapText(Font font, int textOffset, int width) {
		// Leaves two pixels of margin.
		width -= 2;
		int size = (menuData[textOffset + 0] & 0xFF) | (menuData[textOffset + 1] & 0xFF) << 8;
		textOffset += 2;
		int lineStart = 0;
		int spacePos = -1;
		int lines = 0;
		boolean bOverflow = false;

		for (int i = 0; i < size; i++) {
			char c = (char) (menuData[textOffset + i] & 0xFF);
			// Breaks are judged only at spaces, newlines and the last character, by measuring the
			// line built so far in scratchBuffer.
			if (i == size - 1 || c == ' ' || c == '\n') {
				int w = measureText(scratchBuffer, 0, i - lineStart);
				if (i == size - 1) {
					if (w >= width) {
						bOverflow = true;
					}
				} else if (w < width) {
					spacePos = i;
				} else {
					bOverflow = true;
				}
			}
			if (c == '\n') {
				bOverflow = true;
			}
			scratchBuffer[i - lineStart] = (byte) c;

			if (bOverflow) {
				// When no space fitted, the loop backs off one character at a time until the line
				// fits, and breaks there.
				if (spacePos == -1) {
					for (; measureText(scratchBuffer, 0, i - lineStart + 1) >= width; i--) {
					}
					spacePos = i;
					c = (char) (menuData[textOffset + i] & 0xFF);
				}

				// The stored length includes the break character, so "AB CD" broken at its space
				// gives lines of 3 and 2. Bit 16 tells the painter to drop a trailing newline.
				itemValues[lines] = spacePos - lineStart + 1;
				if (c == '\n')
					itemValues[lines] |= 0x10000;

				lineStart = spacePos + 1;
				// The loop resumes after the break, rebuilding scratchBuffer for the new line.
				i = spacePos;
				lines++;
				spacePos = -1;
				bOverflow = false;
			}
		}

		// Whatever remains after the last break becomes the final line.
		if (size - lineStart > 0) {
			itemValues[lines] = size - lineStart;
			lines++;
		}
		textLineCount = lines;
	}

	private static void paintOptions(Graphics g) {
		// Paints only while frames remain, so idle screens draw nothing.
		if (repaint > 0) {
			repaint--;

			int screen = getEntry(screen_id, 2);

			g.setClip(0, 0, 128, 128);
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			paintBackground(g, screen_id);
			int box = getEntry(menuData[screen + 2] & 0xFF, 4);
			int boxCount = readInt(box);
			box += 8;
			// Byte 6 of the layout header names the box that scrolls by lineScroll and
			// scrollOffset.
			byte scrollBox = menuData[box - 2];
			int entry = entriesOffset;

			for (int b = 0; b < boxCount; b++) {
				int anchor = menuData[box + 12] & 0xFF;
				int font = menuData[box + 13] & 0xFF;
				int bx = menuData[box + 14] & 0xFF;
				int by = menuData[box + 15] & 0xFF;
				int bw = menuData[box + 16] & 0xFF;
				int bh = menuData[box + 17] & 0xFF;

				g.setClip(bx, by, bw, bh);
				// A negative background colour means the box is not filled.
				int bg = readInt(box + 0);
				if (bg >= 0) {
					g.setColor(bg);
					g.fillRect(bx, by, bw, bh);
				}

				paletteIndex = 1;
				g.setColor(readInt(box + 4));
				g.setFont(fonts[font]);

				int x = bx;
				// x becomes the anchor point: the box centre, the right edge, or 1 pixel in from
				// the left.
				if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
					x += bw >> 1;
				} else if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
					x += bw;
				} else {
					x++;
				}

				int y = by + 1;
				int entries = menuData[screen + 6 + b] & 0xFF;

				if (b == scrollBox)
					x -= scrollOffset;
				for (int k = 0; k < entries; k++, entry += 4) {
					if (y + 6 >= by + bh)
						showArrows = 1;

					// Screen 22 drops entries that would cross the box bottom, and the scroll box
					// skips its first lineScroll entries.
					if ((screen_id != 22 || y + 6 < by + bh) && (b != scrollBox || k >= lineScroll)) {
						int kind = menuData[entry + 1] & 0xFF;
						int param = menuData[entry + 2] & 0xFF;
						int text = getEntry(menuData[entry + 0] & 0xFF, 0);
						int rc = drawItem(g, screen_id, menuData[entry + 3] & 0xFF, text, x, y, false);

						// Text entries draw wrapped lines from textLine. Earlier line lengths are
						// summed to find the start, and the up or down arrow bit is cleared when
						// the first or last line is visible.
						if (kind == 1) {
							if (rc == 0) {
								for (int i = 0; i < textLine; i++) {
									text += itemValues[i] & 0xFFFF;
								}
								int lines = bh / (lineHeights[font] + 1);
								for (int i = textLine; i < textLineCount; i++, lines--) {
									arrowMask |= 0xC;
									if (lines == 0) {
										if (textLine == 0)
											arrowMask &= ~4;
										break;
									}
									if (i == textLineCount - 1)
										arrowMask &= ~8;
									int len = itemValues[i];
									// A line ended by a newline is drawn without it.
									if ((len & 0x10000) != 0)
										len = (len & 0xFFFF) - 1;

									drawBytes(g, menuData, text + 2, len, x, y + 1, anchor);
									text += itemValues[i] & 0xFFFF;
									y += lineHeights[font] + 1;
								}
							}
						} else if (kind == 2) {
							if (rc == 0) {
								g.drawImage(menuImages[param], x, y, anchor);
							}
						} else {
							// Other kinds draw one line of text and always take a row, even when
							// drawItem did the drawing.
							if (rc == 0) {
								g.setColor(readInt(box + 4));
								drawText(g, text, x, y, anchor);
							}
							y += lineHeights[font] + 1;
						}

						g.setClip(bx, by, bw, bh);
					}
				}

				// Item rows start after the box's entries, at the y those entries left off.
				if (b == itemsBox) {
					if (showCursor)
						x += 14;
					int item = itemsOffset + (firstVisible << 2);
					for (int j = firstVisible; j < itemCount; j++, item += 4) {
						int kind = menuData[item + 1] & 0xFF;
						int textId = menuData[item + 0] & 0xFF;
						int textSet = menuData[item + 2] & 0xFF;
						if (firstVisible == 0 && j == itemCount && kind != 1) {
							showArrows = 0;
							arrowMask = 0;
						}

						int h;
						// Kind 4 needs two rows and is left out when it would cross the box
						// bottom.
						if (kind == 4) {
							h = lineHeights[font] * 2;
							if (y + h >= by + bh)
								break;
						} else {
							h = lineHeights[font];
						}

						int rc = drawItem(g, screen_id, menuData[item + 3] & 0xFF, textId, x, y, j == cur_item);

						// Dividers are drawn only in the second pass, and not on screens 16, 20 or
						// 21 or for hidden items.
						if (showCursor && screen_id != 21 && screen_id != 20 && screen_id != 16 && rc != 5 && repaint <= 5) {
							g.setClip(0, 0, 128, 128);
							g.drawImage(menuImages[3], 10, y - 1, Graphics.TOP | Graphics.LEFT);
							g.drawImage(menuImages[3], 10, y + h, Graphics.TOP | Graphics.LEFT);
						}

						int colorOffset;
						// The current item gets the bar and the box's third colour, at offset 8,
						// instead of the normal text colour at offset 4.
						if (j == cur_item && showCursor && rc == 0) {
							g.setColor(9184276);
							g.fillRect(9, y, 108, h);
							colorOffset = 8;
						} else {
							colorOffset = 4;
						}

						// Kinds 9 and 10 have no label.
						if (rc == 0 && kind != 9 && kind != 10) {
							g.setColor(readInt(box + colorOffset));
							drawTextId(g, textId, x + 1, y + 1, anchor);
						}

						// The option value is the text at itemValues[j] in the item's text set,
						// centred and framed by arrows placed half its padded width to either
						// side.
						if (rc == 0 && (kind == 4 || kind == 9)) {
							if (kind == 4)
								y += lineHeights[font];

							g.setColor(readInt(box + colorOffset));
							int option = getText(textSet, itemValues[j]);
							int w = measureTextAt(fonts[font], option) + fonts[font].stringWidth("xx");

							int cx;
							if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
								cx = 64;
							} else {
								cx = x + 4 + w / 2;
							}

							drawText(g, option, cx, y + 1, Graphics.TOP | Graphics.HCENTER);
							g.setClip(bx, by, bw, bh);
							g.setGrayScale(255);
							y += 2;
							paintV(g, cx - w / 2 - 1, y + (fontData[377] * 3 >> 3), 7, -1);
							paintV(g, cx + w / 2 + 1, y + (fontData[377] * 3 >> 3), 7, 1);
							y -= 2;
						}

						g.setClip(bx, by, bw, bh);
						y += lineHeights[font] + 1;

						// Stops once the next row would come within 6 pixels of the box bottom.
						if (y + 6 >= by + bh) {
							break;
						}
					}
				}
				box += 18;
			}

			g.setClip(0, 0, 128, 128);
			if (showArrows != 0) {
				drawArrows(g, arrowMask);
				g.setClip(0, 0, 128, 128);
			}

			g.setColor(255, 255, 255);
			g.setFont(fonts[0]);
			paletteIndex = 0;
			// soft key labels
			for (int i = 0; i < 2; i++) {
				// Soft-key records sit at bytes 10 and 14 of the screen record, and a negative
				// text id hides the label.
				byte label = menuData[screen + 10 + (i << 2)];
				int h = fontData[377] * 3 >> 2;
				if (label >= 0) {
					if (i == 0) {
						drawTextId(g, label, 1, 128 - h, Graphics.BOTTOM | Graphics.LEFT);
					} else {
						drawTextId(g, label, 127, 128 - h, Graphics.BOTTOM | Graphics.RIGHT);
					}
				}
			}
		}
	}

	private static void executeCmd(int screen, int offset) {
		// During the first pass a key only finishes the paint, and the command is dropped.
		if (repaint > 5) {
			repaint = 1;
			return;
		}

		// offset points at a 4-byte command record: text, kind, target screen, command. A negative
		// kind does nothing, and kind 8 uses the current item's record instead.
		byte kind = menuData[offset + 1];
		if (kind >= 0) {
			if (kind == 8) {
				offset = itemsOffset + (cur_item << 2);
				kind = menuData[offset + 1];
			}
			int cmd = menuData[offset + 3] & 0xFF;
			// Kind 3 navigates. The target is set before the command and the leave event run, so
			// both can change where showScreen goes.
			if (kind == 3) {
				nextScreen = menuData[offset + 2];
				handleMenuCmd(screen, cmd, 0, 0);
				onScreenEvent(screen, 3);
				showScreen(nextScreen, screen);
			} else {
				handleMenuCmd(screen, cmd, 0, 0);
				repaint = 1;
			}
		}
	}

	private static void handleKey(int key) {
		// Each sequence advances on a matching key and restarts on any other key; key 0 leaves
		// progress alone. Completing a sequence toggles its cheat.
		if (screen_id == 23 && key != 0) {
			for (int i = 0; i < 5; i++) {
				if (key == cheatCodes[i][cheatProgress[i]]) {
					cheatProgress[i]++;
					if (cheatCodes[i][cheatProgress[i]] < 0) {
						Sound.stop();
						Sound.play(1, false);
						cheatProgress[i] = 0;
						cheats[i] = !cheats[i];
						// Cheat 0 cuts the match timer to 10, and turning it off recomputes the
						// normal length.
						if (cheats[0]) {
							ResourceLoader.gameTime = 10;
						} else {
							// ((2 * matchLength + 3) * 60 * 256 / 90 * 1000) >> 8: matchLength 1
							// gives 300 * 256 / 90 = 853, which becomes 3332 after multiplying by
							// 1000 and shifting.
							ResourceLoader.gameTime = ((matchLength << 1) + 3) * 60 * 256 / 90 * 1000 >> 8;
						}
						// Cheats 2 and 3 are one-shot: they set the score so that home or away
						// leads by one and set the timer to 10. They apply only while cheat 1 is
						// off.
						if (!cheats[1]) {
							if (cheats[2]) {
								cheats[2] = false;
								matchStats[0] = matchStats[1] + 1;
								ResourceLoader.teamData[0][8] = matchStats[0];
								ResourceLoader.teamData[1][8] = matchStats[1];
								ResourceLoader.gameTime = 10;
							} else if (cheats[3]) {
								cheats[3] = false;
								matchStats[1] = matchStats[0] + 1;
								ResourceLoader.teamData[0][8] = matchStats[0];
								ResourceLoader.teamData[1][8] = matchStats[1];
								ResourceLoader.gameTime = 10;
							} else if (cheats[4]) {
								cheats[4] = false;
								if (gameMode == 4) {
									leagueRound = (byte) (leagueRounds - 1);
									// League: jumps to the last round.
									sortTable();
								} else if (gameMode == 3) {
									// win every remaining cup round
									while (cupRoundIndex < 3) {
										// The player is moved to the home slot because the forced
										// 1-0 score makes matchResult pick home. Rounds are played
										// until cupRoundIndex reaches 3, and the swap is undone in
										// the newly prepared round.
										boolean swapped = false;
										int size = 16 >> cupRoundIndex;
										for (int k = 0; k < size; k += 2) {
											if (cupRound[k + 1] == playerTeam) {
												byte tmp = cupRound[k];
												cupRound[k] = cupRound[k + 1];
												cupRound[k + 1] = tmp;
												swapped = true;
											}
										}
										ResourceLoader.score[0] = 1;
										ResourceLoader.score[1] = 0;
										playRound();
										if (swapped) {
											int prev = 16 >> cupRoundIndex - 1;
											for (int k = 0; k < prev; k += 2) {
												if (cupRound[k] == playerTeam) {
													byte tmp = cupRound[k];
													cupRound[k] = cupRound[k + 1];
													cupRound[k + 1] = tmp;
												}
											}
										}
									}
								}
								ResourceLoader.gameTime = 10;
							}
						}
					}
				} else {
					cheatProgress[i] = 0;
				}
			}
		}

		// Per-frame event, used for download timeouts.
		onScreenEvent(screen_id, 5);
		int screen = getEntry(screen_id, 2);
		// Bits 0x10 and 0x40 fire the first soft key, and 0x20 fires the second.
		if ((key & 0x50) != 0) {
			executeCmd(screen_id, screen + 10);
		}
		if ((key & 0x20) != 0) {
			executeCmd(screen_id, screen + 14);
		}

		// Left and right scroll only when the screen has set a horizontal range. Arrow bits 1 and
		// 2 show which sides have more content.
		if (maxScroll > 0) {
			arrowMask &= ~3;
			if ((key & 1) != 0) {
				scrollOffset -= scrollStep;
				if (scrollOffset <= 0) {
					scrollOffset = 0;
				}
				repaint = 1;
			}
			if ((key & 2) != 0) {
				scrollOffset += scrollStep;
				if (scrollOffset > maxScroll) {
					scrollOffset = maxScroll;
				}
				repaint = 1;
			}
			if (scrollOffset > 0) {
				arrowMask |= 1;
			}
			if (scrollOffset < maxScroll) {
				arrowMask |= 2;
			}
		}

		// Screens with at most one item scroll their text instead of moving a cursor.
		if (itemCount <= 1) {
			int textBox = findTextBox(screen);
			if (textBox >= 0) {
				int boxOffset = textBox & 0xFFFF;
				// A page is as many lines as fit in the text box.
				int lines = (menuData[boxOffset + 17] & 0xFF) / (lineHeights[menuData[boxOffset + 13]] + 1);
				// Screens 32 and 16 page through drawParagraph. Other text screens move textLine
				// by a page, stopping at the first and last full page.
				if (scrollPages(screen_id, key) == 0) {
					if ((key & 4) != 0 && textLine > 0) {
						textLine -= lines;
						repaint = 1;
					}
					if ((key & 8) != 0 && textLine < textLineCount - lines) {
						textLine += lines;
						repaint = 1;
					}
				}
			} else {
				// Without a text box, the layout's scroll box moves by the step in header byte 5,
				// and its limit is its entry count minus the rows that fit.
				int maxLine = 0;
				int box = getEntry(menuData[screen + 2] & 0xFF, 4);
				int boxCount = readInt(box);
				box += 8;
				byte step = menuData[box - 3];
				byte scrollBox = menuData[box - 2];
				for (int b = 0; b < boxCount; b++, box += 18) {
					int font = menuData[box + 13] & 0xFF;
					int height = menuData[box + 17] & 0xFF;
					int entries = menuData[screen + 6 + b] & 0xFF;
					if (b == scrollBox) {
						maxLine = entries - height / (lineHeights[font] + 1);
						if (maxLine < 0)
							maxLine = 0;
						arrowMask |= 0xC;
						// League standings on screen 17 allow teamCount - 7 scroll rows instead.
						if (screen_id == 17 && gameMode == 4)
							maxLine = teamCount - 7;
					}
				}
				if ((key & 4) != 0) {
					lineScroll -= step;
					repaint = 1;
				}
				if ((key & 8) != 0) {
					lineScroll += step;
					repaint = 1;
				}
				if (lineScroll <= 0) {
					lineScroll = 0;
					arrowMask &= ~4;
				}
				if (lineScroll >= maxLine) {
					lineScroll = maxLine;
					arrowMask &= ~8;
				}
			}
		}

		int item = itemsOffset + (cur_item << 2);
		// Option items of kinds 4 and 9 cycle through their text set with wrap-around, so value 0
		// minus one becomes count - 1. The command then sees action 1 or 4 with the new value.
		if ((menuData[item + 1] & 0xFF) == 4 || (menuData[item + 1] & 0xFF) == 9) {
			int count = getTextCount(menuData[item + 2] & 0xFF);
			int cmd = menuData[item + 3] & 0xFF;
			if ((key & 1) != 0) {
				itemValues[cur_item]--;
				if (itemValues[cur_item] < 0) {
					itemValues[cur_item] = count - 1;
				}
				handleMenuCmd(screen_id, cmd, 1, itemValues[cur_item]);
				repaint = 1;
			}
			if ((key & 2) != 0) {
				itemValues[cur_item]++;
				if (itemValues[cur_item] >= count) {
					itemValues[cur_item] = 0;
				}
				handleMenuCmd(screen_id, cmd, 4, itemValues[cur_item]);
				repaint = 1;
			}
		}

		item = itemsOffset + (cur_item << 2);
		// Kind 3 items pass left and right to their command without changing a value.
		if ((menuData[item + 1] & 0xFF) == 3) {
			int cmd = menuData[item + 3] & 0xFF;
			if ((key & 1) != 0) {
				handleMenuCmd(screen_id, cmd, 1, itemValues[cur_item]);
				repaint = 1;
			}
			if ((key & 2) != 0) {
				handleMenuCmd(screen_id, cmd, 4, itemValues[cur_item]);
				repaint = 1;
			}
		}

		if (itemCount > 1) {
			int upTarget, downTarget;
			// Moving past either end wraps when wrapItems is set and clamps when it is not.
			if (wrapItems) {
				upTarget = itemCount - 1;
				downTarget = 0;
			} else {
				upTarget = 0;
				downTarget = itemCount - 1;
			}

			if ((key & 0xC) != 0) {
				if ((key & 4) != 0) {
					cur_item--;
					if (cur_item < 0) {
						cur_item = upTarget;
					}
				} else {
					cur_item++;
					if (cur_item > itemCount - 1) {
						cur_item = downTarget;
					}
				}

				if (cur_item < firstVisible) {
					firstVisible = cur_item;
				}

				// On screens 11 and 12, choosing the download slot leaves only the first item
				// selectable.
				if ((screen_id == 11 || screen_id == 12) && itemValues[0] == 2 && cur_item != 0) {
					cur_item = 0;
				}

				// Scrolls down until the current item's bottom fits within the box height plus 1.
				// With 19-pixel rows and an 81-pixel limit, item 4 (bottom at 95) moves
				// firstVisible to 1.
				while (itemY[cur_item + 1] - itemY[firstVisible] > (menuData[itemsBoxOffset + 17] & 0xFF) + 1) {
					firstVisible++;
				}

				repaint = 1;
			}
		}
	}

	public static void paintScreen(Graphics g, int key) {
		// Paints first, then handles keys, then does the deferred work, so a command never swaps
		// menuData in the middle of a paint.
		paintOptions(g);
		handleKey(key);
		// A language change reloads menuData, and content is closed first because it is opened per
		// locale. Any failure leaves reloadLanguage set, so the reload is tried again next frame.
		if (reloadLanguage) {
			menuData = null;
			if (content != null) {
				content.close();
				content = null;
				System.gc();
			}
			try {
				menuData = ResourceLoader.readResource(menuFiles[language], menuSizes[language]);
				hideDownloadLine();

				// Only league 0 is reloaded here.
				if (league == 0) {
					leagueData = null;
					System.gc();
					loadLeague(league);
				}

				reloadLanguage = false;
				showScreen(0, 0);
			} catch (Exception ex) {
			}
		}

		// Starting a match clears the keys and hands control away from the menu.
		if (startMatch) {
			prepareMatch(true);
			ResourceLoader.keys = 0;
			ResourceLoader.menuActive = false;
		}
	}

	private static int formatNumber(int value, int pos, int len, boolean trailingSpace, boolean leadingZeros) {
		// Writes exactly len digits with leading zeros dropped unless asked for, always keeping
		// the last digit, and returns the end index, where a zero byte is written. 7 with len 2
		// gives "7" and 1; -12 with len 3 gives "-12" and 3. Digits beyond len are lost, so 105
		// with len 2 gives "5".
		if (value < 0) {
			numberText[pos++] = '-';
			value = -value;
		}

		for (int k = 0; k < len; k++) {
			digitBuffer[len - 1 - k] = (byte) (value % 10);
			value /= 10;
		}

		for (int k = 0; k < len; k++) {
			if (leadingZeros || digitBuffer[k] > 0 || k == len - 1) {
				numberText[pos++] = (byte) (digitBuffer[k] + '0');
				leadingZeros = true;
			}
		}

		if (trailingSpace) {
			numberText[pos++] = ' ';
		}
		numberText[pos] = 0;
		return pos;
	}

	public static void showMatchResult() {
		returning = false;
		// Cup and league results return to screen 7; mode 2 and mode 5 results return to screen 0.
		switch (gameMode) {
			case 2:
				showScreen(22, 0);
				break;
			case 3:
			case 4:
				showScreen(22, 7);
				break;
			case 5:
				showScreen(27, 0);
				break;
			default:
				break;
		}
		// Adds 2 to balance when side 0 wins by four or more, and subtracts 2 when side 1 does.
		int diff = matchStats[0] - matchStats[1];
		if (diff > 3) {
			balance += 2;
		} else if (diff < -3) {
			balance -= 2;
		}
	}

	private static int getInt(byte[] data, int offset) {
		// Big-endian, the byte order saveSettings writes.
		return (data[offset + 0] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8
				| data[offset + 3] & 0xFF;
	}

	private static void putInt(byte[] data, int offset, int value) {
		data[offset + 0] = (byte) (value >> 24 & 0xFF);
		data[offset + 1] = (byte) (value >> 16 & 0xFF);
		data[offset + 2] = (byte) (value >> 8 & 0xFF);
		data[offset + 3] = (byte) (value & 0xFF);
	}

	private static void prepareMatch(boolean setup) {
		int side;
		int home;
		int away;
		// The player's team is always loaded as team 0; side is 1 when the player is the away
		// team.
		if (homeTeam != playerTeam) {
			side = 1;
			home = awayTeam;
			away = homeTeam;
		} else {
			side = 0;
			home = homeTeam;
			away = awayTeam;
		}
		// Full setup happens only at kick-off. The resume paths (command 84 and screen 22) skip it
		// and just reload both teams with the current lineup.
		if (setup) {
			for (int i = 0; i < 6; i++) {
				cheats[i] = false;
			}
			for (int i = 0; i < 14; i++) {
				matchStats[i] = 0;
			}
			for (int i = 0; i < 3; i++) {
				substituted[i] = -1;
			}
			for (int i = 0; i < 16; i++) {
				playerStatus[i] = 0;
			}
			substitutions = 0;
			ResourceLoader.matchReset = true;
			// Same formula as in handleKey: matchLength 1 gives 3332.
			ResourceLoader.gameTime = ((matchLength << 1) + 3) * 60 * 256 / 90 * 1000 >> 8;
			ResourceLoader.setupMatch(gameMode, home, away, side);
			// Short names must be at least 3 bytes long, and byte 0 holds the length 3.
			System.arraycopy(teamShortNames[league][home].getBytes(), 0, teamCodes[0], 1, 3);
			System.arraycopy(teamShortNames[league][away].getBytes(), 0, teamCodes[1], 1, 3);
			teamCodes[1][0] = 3;
			teamCodes[0][0] = 3;
			// Text sets 11 and 10 are copied into periodTexts and eventTexts in copyText's
			// length-prefixed form.
			for (int i = 0; i < 4; i++) {
				copyText(11, i, periodTexts[i]);
			}
			for (int i = 0; i < 10; i++) {
				copyText(10, i, eventTexts[i]);
			}
			// Mode 5 goes through pending state 9 and the other modes through pending state 5,
			// both via state 4.
			if (gameMode == 5) {
				ResourceLoader.gameState = 2;
				ResourceLoader.pendingState = 9;
				ResourceLoader.setState(4);
			} else {
				ResourceLoader.pendingState = 5;
				ResourceLoader.setState(4);
			}
		}
		ResourceLoader.loadTeam(leagueData, home, lineup, 0, true);
		ResourceLoader.loadTeam(leagueData, away, lineup, 1, true);
		// Cheat 1 is one-shot: it sets the low byte of field 34 of each of the 11 players of team
		// 1 to 1.
		if (cheats[1]) {
			cheats[1] = false;
			for (int i = 0; i < 11; i++) {
				ResourceLoader.players[1][i][34] &= ~0xff;
				ResourceLoader.players[1][i][34] |= 1;
			}
		}
		startMatch = false;
	}

	// event 2: screen opened, 3: screen left, 5: every frame
	private static void onScreenEvent(int screen, int event) {
		switch (event) {
			case 2:
				switch (screen) {
					case 3:
						// Without downloads, the last item is dropped.
						if (!downloadsEnabled) {
							itemCount--;
						}
						return;
					case 4:
						// Values are copied into both the items and savedOptions, so a cancel can
						// restore them.
						savedOptions[0] = itemValues[0] = sound;
						savedOptions[1] = itemValues[1] = vibration;
						savedOptions[2] = itemValues[2] = difficulty;
						savedOptions[3] = itemValues[3] = matchLength;
						savedOptions[4] = itemValues[4] = language;
						if (languageForced) {
							itemCount--;
						}
						return;
					case 11:
						break;
					case 12:
						// The third item of screen 12, the away team, starts at 0.
						itemValues[2] = 0;
						break;
					case 13:
						try {
							// A failure leaves the side-choice sprites null.
							userData = ResourceLoader.readResource("/user.bin", 12);
							userImage = Image.createImage("/user.png");
						} catch (Exception ex) {
						}
						return;
					case 14:
					case 15:
						try {
							// Only one picture is held at a time, and leaving the screen drops it.
							menuImages[5] = Image.createImage(screen == 14 ? "/celebrate.png" : "/defeat.png");
						} catch (Exception ex) {
						}
						return;
					case 17: {
						int rows;
						// Cup: rows = 768 / (lineHeights[2] / 2) - 1, so a height of 18 gives 84
						// rows, and the scroll covers four more 140-pixel round columns. League:
						// the scroll spans five column widths minus the 108 visible pixels.
						if (gameMode == 3) {
							rows = 768 / (lineHeights[2] >> 1) - 1;
							scrollStep = 140;
							maxScroll = scrollStep * 4;
						} else {
							layoutColumns(fonts[0], standingsColumns);
							rows = teamCount;
							maxScroll = columnX[0] * 5 - 108;
						}
						arrowMask &= ~5;
						if (maxScroll < 0) {
							maxScroll = 0;
						}
						int offset = getEntry(screen_id, 2);
						// The first box's entry count is overwritten in place with the row count.
						// Every row gets draw type 0 except the last, which gets 54, the type that
						// draws the whole table or bracket.
						menuData[offset + 6] = (byte) (rows & 0xFF);
						int entry = entriesOffset;
						for (int i = 0; i < rows; i++, entry += 4) {
							menuData[entry + 3] = 0;
						}
						menuData[entry - 4 + 3] = 54;
						return;
					}
					case 18:
					case 19:
						// Rows the formation leaves unset keep code 10.
						for (int i = 0; i < 15; i++) {
							positions[i] = 10;
						}
						ResourceLoader.getFormation(formation, positions);
						selectedPlayer = -1;
						// The scroll range is how far the squad column string's width exceeds the
						// 128-pixel screen.
						maxScroll = measureText(squadColumns.getBytes(), 0, squadColumns.length()) - 128;
						if (maxScroll < 0) {
							maxScroll = 0;
						}
						layoutColumns(fonts[0], squadColumns);
						return;
					case 20:
						savedSetting = formation;
						itemValues[0] = formation;
						return;
					case 21:
						savedSetting = strategy;
						itemValues[0] = strategy;
						return;
					case 22: {
						int total = matchStats[12] + matchStats[13];
						// Percent split of entries 12 and 13: 30 and 20 give 60 and 40. With a
						// total of 0, both stay as they were.
						if (total > 0) {
							matchStats[10] = matchStats[12] * 100 / total;
							matchStats[11] = 100 - matchStats[10];
						}
						return;
					}
					case 27:
						layoutColumns(fonts[0], statsColumns);
						return;
					case 28:
						if (!downloadsEnabled) {
							itemCount--;
						}
						return;
					case 32:
						itemValues[0] = 0;
						return;
					case 34:
						try {
							// Starting a download discards cup and league progress and saves that
							// before the transfer begins.
							cupRoundIndex = 0;
							leagueRound = 0;
							saveSettings();
							downloadStart = (int) System.currentTimeMillis();
						} catch (Exception ex) {
						}
						progress = 0;
						content.download(selectedDownload);
						return;
					case 35:
						progress = 0;
						content.start();
						return;
					default:
						return;
				}
				// Screens 11 and 12 reset their selectors and the friendly lineup. Modes 2 and 5
				// start the second team at 1, so the two teams differ.
				itemValues[0] = 0;
				itemValues[1] = 0;
				for (int i = 0; i < 16; i++) {
					friendlyLineup[i] = (byte) i;
				}
				if (gameMode != 2 && gameMode != 5) {
					break;
				}
				itemValues[2] = 1;
				break;
			case 3:
				switch (screen) {
					// Leaving screen 1 restores the mode's own lineup, team and league.
					case 1:
						if (gameMode == 3) {
							lineup = cupLineup;
							playerTeam = cupTeam;
							try {
								league = cupSelection;
								loadLeague(league);
								balance = 0;
							} catch (Exception ex) {
							}
							return;
						}
						if (gameMode == 4) {
							lineup = leagueLineup;
							playerTeam = leagueTeam;
							try {
								league = leagueSelection;
								loadLeague(league);
							} catch (Exception ex) {
							}
							sortTable();
						}
						return;
					case 3:
						// Coming back to screen 3 keeps the earlier mode.
						if (returning) {
							return;
						}
						// The item index becomes the mode number.
						gameMode = cur_item;
						// A cup or league already in progress goes to screen 1 instead of the
						// item's target.
						if (!returning && (gameMode == 3 && cupRoundIndex > 0 || gameMode == 4 && leagueRound > 0)) {
							returning = false;
							nextScreen = 1;
							backScreen = 3;
						}
						if (content == null) {
							// sLocaleCode is indexed directly here, so language must already be
							// 0..4.
							content = new ContentStore(ResourceLoader.midlet, ResourceLoader.host, sLocaleCode[language]);
						}
						return;
					case 4:
						// Accepting stores the item values, and a language change requests a
						// reload.
						if (!returning) {
							sound = itemValues[0];
							vibration = itemValues[1];
							difficulty = itemValues[2];
							matchLength = itemValues[3];
							if (language != itemValues[4]) {
								language = itemValues[4];
								reloadLanguage = true;
							}
						} else {
							// Cancelling restores the snapshot, then restarts or stops the loaded
							// sound to match it.
							sound = savedOptions[0];
							Sound.setEnabled(sound == 1);
							if (Sound.isLoaded()) {
								if (sound == 1) {
									Sound.stop();
									Sound.playLoaded(0, false);
								} else {
									Sound.stop();
								}
							}
							vibration = savedOptions[1];
							difficulty = savedOptions[2];
							matchLength = savedOptions[3];
						}
						difficultyBonus = difficulty == 0 ? 0 : difficulty == 1 ? 10 : 20;
						saveSettings();
						return;
					case 7:
						if (backScreen == 1 && returning) {
							nextScreen = 3;
							returning = true;
						}
						if (gameMode == 3) {
							// opponents beyond the team count are byes: play on until a real match
							boolean retry = true;
							// Each bye is settled by playRound, which advances the player, and the
							// search repeats on the new round.
							while (retry) {
								retry = false;
								for (int i = 0; i < 16; i += 2) {
									if (playerTeam == cupRound[i]) {
										homeTeam = playerTeam;
										awayTeam = cupRound[i + 1];
										if (awayTeam >= teamCount) {
											retry = true;
											playRound();
											saveSettings();
										}
										break;
									}
									if (playerTeam == cupRound[i + 1]) {
										awayTeam = playerTeam;
										homeTeam = cupRound[i];
										if (homeTeam >= teamCount) {
											retry = true;
											playRound();
											saveSettings();
										}
										break;
									}
								}
							}
							return;
						}
						if (gameMode == 4) {
							// League: the player's pair in this round's fixtures decides home and
							// away.
							for (int i = 0; i < teamCount; i += 2) {
								if (playerTeam == fixtures[leagueRound][i] || playerTeam == fixtures[leagueRound][i + 1]) {
									homeTeam = fixtures[leagueRound][i];
									awayTeam = fixtures[leagueRound][i + 1];
									break;
								}
							}
						}
						return;
					case 11:
						if (backScreen == 2 && returning) {
							nextScreen = 3;
							returning = true;
							return;
						}
						if (gameMode == 4 || gameMode == 3) {
							// Choosing the download slot while item 1 is 0 opens the download
							// list.
							if (itemValues[0] == 2 && itemValues[1] == 0 && !returning) {
								nextScreen = 30;
								backScreen = 4;
								return;
							}
							if (gameMode == 4) {
								lineup = leagueLineup;
								for (int i = 0; i < 16; i++) {
									lineup[i] = (byte) i;
								}
								// The league needs an objective first, so it continues to screen
								// 16, which calls startCompetition.
								playerTeam = leagueTeam = itemValues[1];
								if (!returning) {
									nextScreen = 16;
								}
								leagueSelection = (byte) itemValues[0];
							} else {
								lineup = cupLineup;
								for (int i = 0; i < 16; i++) {
									lineup[i] = (byte) i;
								}
								playerTeam = cupTeam = itemValues[1];
								cupSelection = (byte) itemValues[0];
							}
						}
						league = itemValues[0];
						loadLeague(league);
						if (gameMode != 4) {
							// Modes other than the league start here; the league waits for screen
							// 16.
							startCompetition();
						}
						return;
					case 12:
						lineup = friendlyLineup;
						if (itemValues[0] == 2 && itemValues[1] == 0 && !returning) {
							nextScreen = 30;
							backScreen = 4;
							return;
						}
						homeTeam = itemValues[1];
						awayTeam = itemValues[2];
						league = itemValues[0];
						loadLeague(league);
						return;
					case 13:
						userData = null;
						userImage = null;
						// Item 0 picks the home side (0) or the away side. In mode 5 the value 2
						// selects both, and the flow continues to screen 40.
						playerTeam = itemValues[0] == 0 ? homeTeam : awayTeam;
						if (gameMode == 5 && !returning) {
							if (itemValues[0] == 2) {
								ResourceLoader.playerSide = 2;
								playerTeam = homeTeam;
							} else {
								ResourceLoader.playerSide = 1;
							}
							nextScreen = 40;
						}
						return;
					case 14:
					case 15:
						menuImages[5] = null;
						System.gc();
						return;
					case 16:
						objective = itemValues[0];
						startCompetition();
						return;
					case 17:
						scrollStep = 32;
						// After a finished league, leaving the standings opens the stored result
						// screen.
						if (showLeagueResult) {
							showLeagueResult = false;
							returning = true;
							nextScreen = resultScreen;
							backScreen = 0;
							return;
						}
						break;
					case 20:
						// Leaving with the second soft key cancels the change.
						if ((ResourceLoader.keys & 0x20) == 0) {
							formation = itemValues[0];
						} else {
							formation = savedSetting;
						}
						return;
					case 21:
						if ((ResourceLoader.keys & 0x20) == 0) {
							strategy = itemValues[0];
						} else {
							strategy = savedSetting;
						}
						return;
					case 22:
						// State 6 resumes the match, and state 7 settles the round and saves.
						if (ResourceLoader.gameState == 6) {
							prepareMatch(false);
							ResourceLoader.gameState = 3;
							ResourceLoader.setState(4);
							return;
						}
						if (ResourceLoader.gameState == 7) {
							playRound();
							saveSettings();
						}
						return;
					case 31:
						break;
					case 33:
						content.abort();
						returning = true;
						return;
					default:
						return;
				}
				// Leaving screen 17 without a league result, or screen 31, marks the move as a
				// return.
				returning = true;
				break;
			case 5:
				switch (screen) {
					case 34:
					case 35:
						// Once content.elapsed() passes 30000, the download or start is abandoned:
						// content is recreated and screen 33 is shown.
						if (content.elapsed() > 30000) {
							content.close();
							content = null;
							System.gc();
							if (language < 0) {
								content = new ContentStore(ResourceLoader.midlet, ResourceLoader.host, null);
							} else {
								content = new ContentStore(ResourceLoader.midlet, ResourceLoader.host, sLocaleCode[language]);
							}
							showScreen(33, 30);
						}
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	// without downloads, cuts text 34 back to before its last line
	public static void hideDownloadLine() {
		if (!downloadsEnabled) {
			findTextBox(getEntry(29, 2));
			int text = getEntry(34, 0);
			int end = text + 2 + (menuData[text + 0] & 0xFF | (menuData[text + 1] & 0xFF) << 8);
			// Walks back from the end to the last newline; the new length stops just before it.
			while (end > text && '\n' != (menuData[--end] & 0xFF)) {
			}
			int size = end - (text + 2);
			menuData[text + 0] = (byte) (size & 0xFF);
			menuData[text + 1] = (byte) (size >> 8 & 0xFF);
		}
	}

	// action 0: select, 1: left, 4: right
	private static void handleMenuCmd(int screen, int cmd, int action, int value) {
		if (action == 0) {
			// Commands 108..112 pick languages 0..4 directly.
			if (cmd >= 108 && cmd <= 112) {
				language = cmd - 108;
				reloadLanguage = true;
			}
			if (cmd >= 88 && cmd <= 98) {
				helpPage = cmd - 88;
				backScreen = 28;
				int offset = getEntry(29, 2);
				// Points the help screen's first entry at text 32 + helpPage.
				menuData[offset + 18 + 0] = (byte) (32 + helpPage);
			}
			if (cmd == 101) {
				selectedDownload = itemValues[0];
				// Opens screen 36 only when content reports status 1.
				if (content.getStatus() == 1) {
					showScreen(36, 32);
					nextScreen = 36;
					returning = false;
				}
			}
			if (cmd == 105) {
				content.cancel();
				returning = true;
			}
			if (cmd == 8 || cmd == 7) {
				lineup = friendlyLineup;
				league = 0;
				loadLeague(league);
				// Quick match: two different random teams from league 0. The league needs at least
				// two teams, or the loop never ends.
				homeTeam = (ResourceLoader.random() & 0xFF) % teamCount;
				do {
					awayTeam = (ResourceLoader.random() & 0xFF) % teamCount;
				} while (awayTeam == homeTeam);
				playerTeam = homeTeam;
			}
			if (cmd == 5) {
				if (gameMode == 4) {
					leagueRound = 0;
				} else if (gameMode == 3) {
					cupRoundIndex = 0;
				}
			}
			// Squad rows: the first press selects a row and pressing it again clears it. A second
			// row swaps with the selected one if either is in the first eleven. On screen 19 a
			// swap with a bench row counts as a substitution, at most three, and substituted rows
			// cannot be picked again; selecting row 3 then row 12 there records 12 and swaps the
			// two.
			if (cmd >= 57 && cmd <= 71 && (screen != 19 || substitutions < 3)) {
				int player = cmd - 57;
				// Players with status 2 or 4 take no part in swaps.
				if (playerStatus[lineup[player]] != 4 && playerStatus[lineup[player]] != 2) {
					if (selectedPlayer == player) {
						selectedPlayer = -1;
					} else if (selectedPlayer == -1) {
						if (screen != 19 || substituted[0] != player && substituted[1] != player && substituted[2] != player) {
							selectedPlayer = player;
						}
					} else if (player < 11 || selectedPlayer < 11) {
						int bench = -1;
						if (player > 10) {
							bench = player;
						}
						if (selectedPlayer > 10) {
							bench = selectedPlayer;
						}
						if (screen != 19 || substituted[0] != bench && substituted[1] != bench && substituted[2] != bench) {
							if (screen == 19 && bench >= 0) {
								substituted[substitutions] = (byte) bench;
								substitutions++;
							}
							byte tmp = lineup[player];
							lineup[player] = lineup[selectedPlayer];
							lineup[selectedPlayer] = tmp;
							selectedPlayer = -1;
						}
					}
				}
			}
			// Commands 6 and 16 go back, 113 starts a match after the frame, 15 saves and switches
			// to state 10, 84 resumes a match, and 85 clears the statuses and restarts.
			if (cmd == 6) {
				returning = true;
			} else if (cmd == 113) {
				startMatch = true;
			} else if (cmd == 15) {
				saveSettings();
				ResourceLoader.setState(10);
			} else if (cmd == 84) {
				prepareMatch(false);
				ResourceLoader.gameState = 3;
				ResourceLoader.setState(4);
			} else if (cmd == 16) {
				returning = true;
				nextScreen = backScreen;
			} else if (cmd == 85) {
				for (int i = 0; i < 16; i++) {
					playerStatus[i] = 0;
				}
				ResourceLoader.gameState = 7;
				ResourceLoader.restart(true);
				nextScreen = 0;
			}
		}
		if (action == 1 || action == 4) {
			// Formation and strategy take effect while the player is still browsing them.
			if (cmd == 72 || cmd == 74) {
				if (cmd == 72) {
					formation = itemValues[0];
				} else {
					strategy = itemValues[0];
				}
			}
			// Sound preview: plays or stops the sound immediately.
			if (cmd == 10) {
				Sound.setEnabled(itemValues[0] == 1);
				if (!Sound.isLoaded()) {
					if (itemValues[0] == 1) {
						Sound.play(0, false);
					} else {
						Sound.stop();
					}
				} else if (itemValues[0] == 1) {
					Sound.playLoaded(0, false);
				} else {
					Sound.stop();
				}
			}
			// Vibrates only when vibration is switched on.
			if (cmd == 11 && itemValues[1] == 1) {
				vibration = itemValues[1];
				ResourceLoader.vibrate(1000);
			}
			if (cmd == 40 || cmd == 39) {
				showArrows = 0;
				textPageCount = 0;
				textPage = 0;
			}
		}
		if (action == 1) {
			// League slots cycle only when downloads are enabled, and slots without names are
			// skipped. The team choice resets to 0.
			if (cmd == 25 && downloadsEnabled) {
				do {
					if (--itemValues[0] < 0) {
						itemValues[0] = leagueNames.length - 1;
					}
					itemValues[1] = 0;
				} while (teamNames[itemValues[0]] == null);
			}
			// Team choices wrap around, and in modes 2 and 5 they skip the team already chosen for
			// the other side.
			if (cmd == 26) {
				do {
					if (--itemValues[1] < 0) {
						itemValues[1] = teamNames[itemValues[0]].length - 1;
					}
				} while (itemValues[1] == itemValues[2] && (gameMode == 2 || gameMode == 5));
			}
			if (cmd == 27) {
				do {
					if (--itemValues[2] < 0) {
						itemValues[2] = teamNames[itemValues[0]].length - 1;
					}
				} while (itemValues[1] == itemValues[2] && (gameMode == 2 || gameMode == 5));
			}
			if (cmd == 103 && --itemValues[0] < 0) {
				itemValues[0] = titles.length - 1;
			}
			// The side choice runs 0..1, or 0..2 in mode 5.
			if (cmd == 28 && --itemValues[0] < 0) {
				if (gameMode == 5) {
					itemValues[0] = 2;
				} else {
					itemValues[0] = 1;
				}
			}
		}
		if (action == 4) {
			if (cmd == 25 && downloadsEnabled) {
				do {
					if (++itemValues[0] >= leagueNames.length) {
						itemValues[0] = 0;
					}
					itemValues[1] = 0;
				} while (teamNames[itemValues[0]] == null);
			}
			if (cmd == 26) {
				do {
					if (++itemValues[1] >= teamNames[itemValues[0]].length) {
						itemValues[1] = 0;
					}
				} while (itemValues[1] == itemValues[2] && (gameMode == 2 || gameMode == 5));
			}
			if (cmd == 27) {
				do {
					if (++itemValues[2] >= teamNames[itemValues[0]].length) {
						itemValues[2] = 0;
					}
				} while (itemValues[1] == itemValues[2] && (gameMode == 2 || gameMode == 5));
			}
			if (cmd == 103 && ++itemValues[0] > titles.length - 1) {
				itemValues[0] = 0;
			}
			if (cmd == 28) {
				int max;
				if (gameMode == 5) {
					max = 2;
				} else {
					max = 1;
				}
				if (++itemValues[0] > max) {
					itemValues[0] = 0;
				}
			}
		}
	}

	public static void paintBackground(Graphics g, int screen) {
		g.setClip(0, 0, 128, 128);
		if (screen_id == 18 || screen_id == 19) {
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			return;
		}
		// The background sits just above the soft-key bar.
		g.drawImage(backgroundImage, 64, 128 - (lineHeights[0] + 2), Graphics.BOTTOM | Graphics.HCENTER);
		// Header band: a black top strip, two coloured halves and white rules, with images drawn
		// over them.
		if (screen_id != 17 && screen_id != 18 && screen_id != 19) {
			g.setColor(0);
			g.fillRect(0, 0, 128, 10);
			g.setColor(7109776);
			g.fillRect(64, 10, 64, 10);
			g.setColor(9184276);
			g.fillRect(0, 10, 64, 10);
			g.setColor(16777215);
			g.fillRect(0, 10, 128, 1);
			g.fillRect(0, 20, 64, 1);
			g.drawImage(menuImages[2], 64, 10, Graphics.TOP | Graphics.LEFT);
			g.drawImage(menuImages[3], 64, 10, Graphics.TOP | Graphics.LEFT);
			g.drawImage(menuImages[0], 128, 0, Graphics.TOP | Graphics.RIGHT);
		}
		// The frame box waits for the second paint pass and is left out on the table, result and
		// squad screens.
		if (repaint <= 5 && screen_id != 17 && screen_id != 22 && screen_id != 18 && screen_id != 19) {
			drawBox(g, menuImages[4], frames, 8, 23, 112, 88, 5596791);
		}
	}

	// fills a box and draws its border from the 8 frame pieces
	private static void drawBox(Graphics g, Image image, byte[] data, int x, int y, int w, int h, int color) {
		x--;
		// The interior fill is inset by piece 1's width at the sides, and by the heights of pieces
		// 4 and 3 at the top and bottom.
		g.setClip(x + data[4], y + data[17], w - (data[4] << 1), h - (data[17] + data[13]));
		g.setColor(color);
		g.fillRect(x + data[4], y + data[17], w - (data[4] << 1), h - (data[17] + data[13]));
		for (int i = 0; i <= 7; i++) {
			byte pw = data[frameOrder[i] * 4 + 0];
			byte ph = data[frameOrder[i] * 4 + 1];
			// Pieces are 0 bottom-left, 1 left edge, 2 top-left, 3 bottom edge, 4 top edge, 5
			// bottom-right, 6 right edge and 7 top-right. Edges tile from the corner, then one
			// last piece is drawn flush with the far end so the edge is covered exactly.
			switch (frameOrder[i]) {
				case 0:
					ResourceLoader.drawSprite(g, image, data, 0, x, y + (h - ph) - 1, true);
					break;
				case 1: {
					int py = y + ph;
					int end = y + (h - ph);
					do {
						ResourceLoader.drawSprite(g, image, data, 1, x, py, true);
					} while ((py += ph) < end);
					ResourceLoader.drawSprite(g, image, data, 1, x, end - ph, true);
					break;
				}
				case 2:
					ResourceLoader.drawSprite(g, image, data, 2, x, y, true);
					break;
				case 3: {
					int px = x + pw;
					int py = y + (h - ph) - 1;
					int end = x + (w - pw);
					do {
						ResourceLoader.drawSprite(g, image, data, 3, px, py, true);
					} while ((px += pw) < end);
					ResourceLoader.drawSprite(g, image, data, 3, end - pw, py, true);
					break;
				}
				case 4: {
					int px = x + pw;
					int end = x + (w - pw);
					do {
						ResourceLoader.drawSprite(g, image, data, 4, px, y, true);
						px += pw;
					} while (px + pw < end);
					ResourceLoader.drawSprite(g, image, data, 4, end - pw, y, true);
					break;
				}
				case 5:
					ResourceLoader.drawSprite(g, image, data, 5, x + (w - pw), y + (h - ph) - 1, true);
					break;
				case 6: {
					int py = y + ph;
					int px = x + (w - pw);
					int end = y + (h - ph);
					do {
						ResourceLoader.drawSprite(g, image, data, 6, px, py, true);
					} while ((py += ph) < end);
					ResourceLoader.drawSprite(g, image, data, 6, px, end - ph, true);
					break;
				}
				case 7:
					ResourceLoader.drawSprite(g, image, data, 7, x + (w - pw), y, true);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * paletteIndex doubles as the lineHeights index, so its value at the call picks the bar
	 * height.
	 */
	private static void drawHighlight(Graphics g, int x, int y) {
		g.setColor(9184276);
		g.setClip(9, y, 108, lineHeights[paletteIndex]);
		g.fillRect(9, y, 108, lineHeights[paletteIndex]);
		g.setColor(16777215);
	}

	// returns 0 when the default text should still be drawn, 5 when the item is hidden
	private static int drawItem(Graphics g, int screen, int type, int text, int x, int y, boolean selected) {
		int drawn = 0;
		// In the first pass only type 1 is drawn; every other type returns 1.
		if (repaint > 5 && type != 1) {
			return 1;
		}
		switch (type) {
			case 1:
				paletteIndex = 2;
				// On the help screen, the header shows the help page's own title.
				if (screen_id == 29) {
					text = getEntry(46 + helpPage, 0);
				}
				drawText(g, text, 4, 6, Graphics.TOP | Graphics.LEFT);
				drawn = 1;
				break;
			case 4:
				paletteIndex = 1;
				drawText(g, getText(15, gameMode == 3 ? 0 : 1), x, y, Graphics.TOP | Graphics.HCENTER);
				drawn = 1;
				break;
			case 17:
				if (selected) {
					drawHighlight(g, x, y);
				}
				paletteIndex = 1;
				drawText(g, getText(14, gameMode == 3 ? 0 : 1), x, y, Graphics.TOP | Graphics.LEFT);
				drawn = 1;
				break;
			case 18: {
				paletteIndex = 0;
				int label = 0;
				switch (gameMode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 5:
						label = getText(13, gameMode);
						break;
					case 4:
						label = getText(0, objective);
						break;
					default:
						break;
				}
				drawText(g, label, 64, 22, Graphics.TOP | Graphics.HCENTER);
				drawn = 1;
				break;
			}
			case 20:
			case 22: {
				paletteIndex = 1;
				int team;
				int ty;
				// Types 20 and 22 draw the home or away name, then fall through to draw the round
				// title as well.
				if (type == 20) {
					team = homeTeam;
					ty = 48;
				} else {
					team = awayTeam;
					ty = 80;
				}
				byte[] name = teamNames[league][team].getBytes();
				int len = 0;
				while (len < 15 && name[len++] != 0) {
				}
				paintText(g, name, 0, len, 64, ty, Graphics.TOP | Graphics.HCENTER);
			}
			// falls through to the round title
			case 19: {
				paletteIndex = 0;
				byte round;
				// Modes other than the cup use round text 5.
				if (gameMode == 3) {
					round = cupRoundIndex;
				} else {
					round = 5;
				}
				drawText(g, getText(2, round), 64, 23, Graphics.TOP | Graphics.HCENTER);
				drawn = 1;
				break;
			}
			case 21:
				paletteIndex = 1;
				drawText(g, text, 64, 64, Graphics.TOP | Graphics.HCENTER);
				drawn = 1;
				break;
			case 25:
			case 26:
			case 27: {
				int len = 0;
				if (selected) {
					drawHighlight(g, x, y);
				}
				paletteIndex = 1;
				byte[] name;
				if (type == 25) {
					name = leagueNames[itemValues[0]].getBytes();
					// League names always include their first 3 bytes, then run to the first zero
					// byte, at most 16; team names run to the first zero within 16 bytes.
					len = 3;
				} else if (type == 26) {
					// Slot 2 has no teams, so the team selectors are hidden.
					if (itemValues[0] == 2) {
						return 5;
					}
					name = teamNames[itemValues[0]][itemValues[1]].getBytes();
				} else {
					if (itemValues[0] == 2) {
						return 5;
					}
					name = teamNames[itemValues[0]][itemValues[2]].getBytes();
				}
				y += 5;
				while (len < 16 && len < name.length && name[len++] != 0) {
				}
				paintText(g, name, 0, len, 64, y + 1, Graphics.TOP | Graphics.HCENTER);
				int w = measureText(name, 0, len) + fonts[0].stringWidth("x");
				int cx = 64;
				if (selected) {
					g.setClip(0, 0, 128, 128);
					// League arrows are shown only when other slots can be reached.
					if (type != 25 || downloadsEnabled) {
						paintV(g, cx - w / 2 - 3, y + (fontData[377] * 3 >> 3), 7, -1);
						paintV(g, cx + w / 2 + 1, y + (fontData[377] * 3 >> 3), 7, 1);
					}
				}
				drawn = 1;
				break;
			}
			case 28: {
				byte[] home = teamNames[league][homeTeam].getBytes();
				int len = 0;
				y -= 2;
				while (len < home.length && len < 16 && home[len++] != 0) {
				}
				paintText(g, home, 0, len, 13, y + 2 - (fontData[377] * 3 >> 2), Graphics.TOP | Graphics.LEFT);
				byte[] away = teamNames[league][awayTeam].getBytes();
				paletteIndex = 1;
				int len2 = 0;
				while (len2 < away.length && len2 < 16 && away[len2++] != 0) {
				}
				paintText(g, away, 0, len2, 115, y + 2 + (fontData[377] * 3 >> 1), Graphics.TOP | Graphics.RIGHT);
				y += 3;
				// Side sprites: values 0 and 1 swap the two sprites, and mode 5 value 2 shows
				// sprite 1 on both sides.
				if (gameMode == 5 && itemValues[0] == 2) {
					ResourceLoader.drawSprite(g, userImage, userData, 1, 32, y + 44, false);
					ResourceLoader.drawSprite(g, userImage, userData, 1, 96, y + 44, false);
				} else {
					ResourceLoader.drawSprite(g, userImage, userData, 1 - itemValues[0], 32, y + 44, false);
					ResourceLoader.drawSprite(g, userImage, userData, itemValues[0], 96, y + 44, false);
				}
				g.setClip(0, 0, 128, 128);
				paintV(g, 8, 64 + 2, 7, -1);
				paintV(g, 116, 64 + 2, 7, 1);
				drawn = 1;
				break;
			}
			case 30:
				g.setClip(0, 0, 128, 128);
				g.drawImage(menuImages[5], 54, 108, Graphics.BOTTOM | Graphics.HCENTER);
				drawn = 1;
				break;
			case 31:
			case 32:
				paletteIndex = 1;
				drawText(g, text, 64, 23 + 10 * (2 + type - 31) - 3, Graphics.TOP | Graphics.HCENTER);
				drawn = 1;
				break;
			case 33:
				if (screen == 14) {
					paletteIndex = 0;
					drawText(g, text, 64, 23, Graphics.TOP | Graphics.HCENTER);
					drawn = 1;
				}
				break;
			case 35:
				g.setClip(0, 0, 128, 128);
				g.drawImage(menuImages[5], 117, 108, Graphics.BOTTOM | Graphics.RIGHT);
				drawn = 1;
				break;
			case 36:
				if (gameMode == 3) {
					paletteIndex = 1;
					drawText(g, text, 64, 60, Graphics.TOP | Graphics.HCENTER);
				}
				drawn = 1;
				break;
			case 37:
				if (gameMode == 3) {
					paletteIndex = 1;
					drawText(g, getText(1, resultScreen), 64, 70, Graphics.TOP | Graphics.HCENTER);
				}
				drawn = 1;
				break;
			case 39: {
				paletteIndex = 0;
				drawText(g, getText(0, itemValues[0]), 64, 23, Graphics.TOP | Graphics.HCENTER);
				// The arrow spacing uses the bold font width plus padding, centred on x 64.
				int w = measureTextAt(fonts[2], getText(0, itemValues[0])) + fonts[0].stringWidth("xxx");
				g.setClip(0, 0, 128, 128);
				g.setColor(16777215);
				int cx = 64;
				paintV(g, cx - w / 2 - 3, 23 + (fontData[377] * 3 >> 3), 7, -1);
				paintV(g, cx + w / 2 + 1, 23 + (fontData[377] * 3 >> 3), 7, 1);
				drawn = 1;
				break;
			}
			case 40:
				y--;
				try {
					paletteIndex = 1;
					// Help text 43 + value is copied through charBuffer and wrapped by
					// drawParagraph within the clip.
					int offset = getEntry(43 + itemValues[0], 0);
					int size = menuData[offset + 0] & 0xFF | (menuData[offset + 1] & 0xFF) << 8;
					measureBytes(fonts[0], menuData, offset + 2, size);
					drawParagraph(g, new String(charBuffer, 0, size), x, y, g.getClipWidth(), g.getClipHeight());
				} catch (Exception ex) {
				}
				drawn = 1;
				break;
			case 54:
				switch (gameMode) {
					case 3:
						drawCupBracket(g, x, y);
						break;
					case 4:
						drawLeagueTable(g, x, y);
						break;
					default:
						break;
				}
				g.setColor(0);
				// Clears the soft-key bar that the table or bracket drew over.
				g.setClip(0, 128 - (lineHeights[0] + 2), 128, lineHeights[0] + 2);
				g.fillRect(0, 128 - (lineHeights[0] + 2), 128, lineHeights[0] + 2);
				drawn = 1;
				break;
			case 56: {
				paletteIndex = 0;
				int cx = -scrollOffset;
				y -= 5;
				for (int i = 0; i < 9; i++) {
					int anchor;
					// Header i is drawn at column i - 1's x. From the third header on, headers are
					// right-aligned, and the row moves down once.
					if (i > 1) {
						anchor = Graphics.TOP | Graphics.RIGHT;
						if (i == 2) {
							y += (fontData[377] * 3 >> 3) + 1;
						}
					} else {
						anchor = Graphics.TOP | Graphics.LEFT;
					}
					drawText(g, getText(9, i), cx + 1, y, anchor);
					cx = -scrollOffset + columnX[i];
					// Stops once a column starts past the screen edge.
					if (cx > 128) {
						break;
					}
				}
				drawn = 1;
				break;
			}
			case 72:
			case 74: {
				paletteIndex = 0;
				int set;
				if (type == 72) {
					set = 3;
				} else {
					set = 4;
				}
				drawText(g, getText(set, itemValues[0]), 64, 23, Graphics.TOP | Graphics.HCENTER);
				int w = measureTextAt(fonts[2], getText(set, itemValues[0])) + fonts[0].stringWidth("xxx");
				g.setClip(0, 0, 128, 128);
				g.setColor(16777215);
				int cx = 64;
				paintV(g, cx - w / 2 - 3, 23 + (fontData[377] * 3 >> 3), 7, -1);
				paintV(g, cx + w / 2 + 1, 23 + (fontData[377] * 3 >> 3), 7, 1);
				drawn = 1;
				break;
			}
			case 73:
			case 75: {
				// formation preview on the pitch image
				ResourceLoader.selectFormation(formation);
				ResourceLoader.getFormation(formation, digitBuffer);
				int tactic = type == 75 ? itemValues[0] : strategy;
				int cx = 64;
				int width = menuImages[1].getWidth();
				g.drawImage(menuImages[1], cx, y, Graphics.TOP | Graphics.HCENTER);
				x = cx - width / 2;
				for (int i = 0; i < 11; i++) {
					// Player positions come from the integer parts in teamData[2], with y flipped
					// from 160, then scaled by 150/256 and 100/256 onto the image.
					int py = 160 - (ResourceLoader.teamData[2][9 + i * 2 + 1] >> 16);
					int px = ResourceLoader.teamData[2][9 + i * 2 + 0] >> 16;
					if (i != 0) {
						// The first player never moves. Tactics 0..2 shift y by -12, 0 or +12;
						// tactic 3 moves players with code 9 or more down by 12; tactic 4 spreads
						// x around 48 by 19/16 (80 becomes 86); tactic 5 narrows it by 3/4 (80
						// becomes 72).
						if (tactic < 3) {
							py += (tactic - 1) * 12;
						} else if (tactic == 3) {
							if (digitBuffer[i] >= 9) {
								py += 12;
							}
						} else if (tactic == 4) {
							px = ((px - 48) * 19 >> 4) + 48;
						} else if (tactic == 5) {
							px = ((px - 48) * 3 >> 2) + 48;
						}
					}
					int sy = py * 150 >> 8;
					int sx = px * 100 >> 8;
					g.setColor(0);
					g.fillRect(x + sx + 1 + 2, y + sy + 1, 4, 4);
					g.setColor(positionColors[digitBuffer[i]]);
					g.fillRect(x + sx + 2, y + sy, 4, 4);
				}
				drawn = 1;
				break;
			}
			case 76: {
				paletteIndex = 0;
				// The player's team goes left of centre and the opponent right of it.
				int gap = fonts[2].stringWidth(scoreGap) >> 1;
				int other;
				if (playerTeam == homeTeam) {
					other = awayTeam;
				} else {
					other = homeTeam;
				}
				byte[] name = teamShortNames[league][playerTeam].getBytes();
				y = (fontData[377] * 3 >> 1) * 3;
				y -= 6;
				paintText(g, name, 0, name.length, x - gap, y - 4, Graphics.TOP | Graphics.RIGHT);
				y++;
				byte[] otherName = teamShortNames[league][other].getBytes();
				paintText(g, otherName, 0, otherName.length, x + gap, y - 8, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 77:
				g.setColor(4868680);
				g.fillRect(0, y, 128, lineHeights[2] + 1);
				g.setGrayScale(255);
				drawText(g, text, 64, y - 2, Graphics.TOP | Graphics.HCENTER);
				drawn = 1;
				break;
			case 99:
				g.setClip(0, 0, 128, 128);
				g.setColor(0);
				paletteIndex = 0;
				g.fillRect(0, 21, 128, 128);
				break;
			case 100:
				paletteIndex = 1;
				if (leagueNames[0] != null) {
					byte[] name = leagueNames[0].getBytes();
					paintText(g, name, 0, name.length, 64, y + 1, Graphics.TOP | Graphics.HCENTER);
					y += lineHeights[2];
				}
				if (leagueNames[1] != null) {
					byte[] name = leagueNames[1].getBytes();
					paintText(g, name, 0, name.length, 64, y + 1, Graphics.TOP | Graphics.HCENTER);
					y += lineHeights[2];
				}
				break;
			case 102:
				paletteIndex = 1;
				drawParagraph(g, descriptions[itemValues[0]], x, y, g.getClipWidth(), g.getClipHeight());
				drawn = 1;
				break;
			case 103:
				try {
					paletteIndex = 1;
					byte[] title = titles[itemValues[0]].getBytes();
					y = 23;
					paintText(g, title, 0, title.length, 64, y, Graphics.TOP | Graphics.HCENTER);
					int w = measureText(title, 0, title.length);
					int cx = 64;
					g.setClip(0, 0, 128, 128);
					paintV(g, cx - w / 2 - 3, 23 + (fontData[377] * 3 >> 3), 7, -1);
					paintV(g, cx + w / 2 + 1, 23 + (fontData[377] * 3 >> 3), 7, 1);
				} catch (Exception ex) {
				}
				drawn = 1;
				break;
			case 104: {
				paletteIndex = 1;
				int offset = getEntry(104 + content.getMessageIndex(), 0);
				int size = menuData[offset + 0] & 0xFF | (menuData[offset + 1] & 0xFF) << 8;
				measureBytes(fonts[0], menuData, offset + 2, size);
				drawParagraph(g, new String(charBuffer, 0, size), x, y, g.getClipWidth(), g.getClipHeight());
				drawn = 1;
				break;
			}
			case 106:
				// download progress bar
				g.setColor(0);
				// A black trough, then a red bar scaled by the progress percentage. Setting
				// repaint to 2 keeps the bar refreshing.
				g.fillRect(g.getClipX() + 3, 88, g.getClipWidth() - 1, 16);
				g.setColor(16711680);
				if (progress != 0) {
					g.fillRect(g.getClipX() + 4, 89, (g.getClipWidth() - 4) * progress / 100 - 2, 14);
				}
				repaint = 2;
				break;
			case 114:
			case 115:
			case 116:
				paletteIndex = 1;
				drawText(g, text, x, y, Graphics.TOP | Graphics.HCENTER);
				drawn = 1;
				break;
			default:
				break;
		}

		if (type >= 57 && type <= 71) {
			// squad row
			boolean canSelect = true;
			// The row index is type - 57, so types 57..71 are squad rows 0..14.
			int player = type - 57;
			g.setClip(0, 0, 128, 128);
			if (type == 71) {
				g.setColor(0);
				g.fillRect(x, y, 128, lineHeights[2]);
			}
			g.setColor(positionColors[positions[player]]);
			if (selected) {
				g.setColor(highlightColors[positions[player]]);
			}
			// The two fills leave a gap before the name column.
			g.fillRect(x, y, columnX[0] - 2, lineHeights[0] + 1);
			g.fillRect(x + columnX[0] - 1, y, 640, lineHeights[0] + 1);
			if (selected) {
				g.setColor(14406869);
				g.fillRect(0, y - 1, 128, 1);
				g.fillRect(0, y + lineHeights[0], 128, 1);
			}
			y++;
			if (player == selectedPlayer) {
				paletteIndex = 3;
				canSelect = false;
			} else {
				paletteIndex = 1;
			}
			drawText(g, getText(8, positions[player]), x + 1, y - (lineHeights[0] >> 1), Graphics.TOP | Graphics.LEFT);
			// Player record at 42 + team * 360 + the row's player * 22 + 30: a 16-byte name, the
			// position code in the low nibble of byte 17, and three bytes at 18..20, each holding
			// two 4-bit values.
			int entry = 42 + playerTeam * 360 + lineup[player] * 22 + 30;
			measureBytes(fonts[0], leagueData, entry, 16);
			drawBytes(g, leagueData, entry, 16, x + columnX[0], y - (lineHeights[0] >> 1), Graphics.TOP | Graphics.LEFT);
			drawText(g, getText(8, leagueData[entry + 17] & 0xF), x + columnX[1] + 1, y - (fontData[377] * 3 >> 3), Graphics.TOP | Graphics.RIGHT);
			// Value pairs are drawn only while their column is on screen.
			for (int i = 0; i < 3 && x + columnX[i * 2 + 1] <= 128; i++) {
				int len = formatNumber(leagueData[entry + 18 + i] >> 4 & 0xF, 0, 2, false, false);
				drawBytes(g, numberText, 0, len, x + columnX[i * 2 + 2], y - (fontData[377] * 3 >> 3), Graphics.TOP | Graphics.RIGHT);
				len = formatNumber(leagueData[entry + 18 + i] & 0xF, 0, 2, false, false);
				drawBytes(g, numberText, 0, len, x + columnX[i * 2 + 3], y - (fontData[377] * 3 >> 3), Graphics.TOP | Graphics.RIGHT);
			}
			byte status = playerStatus[lineup[player]];
			if (status != 0) {
				if (status == 1) {
					g.setColor(16776960);
				} else if (status != 4 && status != 2) {
					if (status == 3) {
						g.setColor(16777215);
					}
				} else {
					g.setColor(16711680);
					canSelect = false;
				}
				// Status marker: a yellow or red block for statuses 1, 2 and 4, and the small icon
				// for status 3.
				int w = (lineHeights[0] - 2) * 3 >> 2;
				int h = lineHeights[0] - 1;
				if (status != 2 && status != 4 && status != 1) {
					if (status == 3) {
						g.setClip(0, 0, 128, 128);
						g.drawImage(menuImages[6], x + columnX[1] - w + (w * 3 >> 3) - columnX[0] - 2, y, Graphics.TOP | Graphics.LEFT);
					}
				} else {
					g.setClip(x + columnX[1] - w - columnX[0], y, w, h);
					g.fillRect(x + columnX[1] - w - columnX[0], y, w, h);
				}
			}
			if (selected) {
				if (screen_id == 19) {
					if (substituted[0] == player || substituted[1] == player || substituted[2] == player) {
						canSelect = false;
					}
					// On screen 19 the soft key also turns off for substituted rows and for
					// same-group pairs: a starter with a starter when the selected row is 1..10,
					// or a bench row with a bench row.
					if (selectedPlayer > 0 && selectedPlayer < 11 && player < 11) {
						canSelect = false;
					} else if (selectedPlayer >= 11 && player >= 11) {
						canSelect = false;
					}
				}
				int offset = getEntry(screen_id, 2);
				// The soft-key label switches between texts 13 and 64; a change adds a paint frame
				// so the label updates.
				if (menuData[offset + 10 + 0] != (byte) (canSelect ? 13 : 64)) {
					menuData[offset + 10 + 0] = (byte) (canSelect ? 13 : 64);
					repaint++;
				}
			}
			// Squad rows draw everything themselves.
			return 1;
		}
		if (type >= 78 && type <= 83) {
			// match statistics row
			paletteIndex = 1;
			g.setColor(6385532);
			g.fillRect(0, y, 63, lineHeights[1] / 2);
			g.setColor(8490134);
			g.fillRect(65, y, 63, lineHeights[1] / 2);
			g.setGrayScale(255);
			int gap = fonts[2].stringWidth(scoreGap) >> 1;
			// The stat pair index is (type - 78) * 2, with the home value left of centre and the
			// away value right of it. Type 83 adds a percent sign.
			int stat = type - 78 << 1;
			int len = formatNumber(matchStats[stat + 0], 0, 3, false, false);
			if (type == 83) {
				numberText[len] = '%';
				len++;
			}
			y -= 2;
			drawBytes(g, numberText, 0, len, x - gap, y + 1, Graphics.TOP | Graphics.RIGHT);
			y++;
			len = formatNumber(matchStats[stat + 1], 0, 3, false, false);
			if (type == 83) {
				numberText[len] = '%';
				len++;
			}
			drawBytes(g, numberText, 0, len, x + gap, y - 4 + 1, Graphics.TOP | Graphics.LEFT);
			return 1;
		}
		if (type >= 86 && type <= 87) {
			int team;
			if (type == 86) {
				team = homeTeam;
			} else {
				team = awayTeam;
			}
			byte[] name = teamNames[league][team].getBytes();
			int len = 0;
			// The name runs up to its zero byte, then the goal count from matchStats is appended.
			while (name[len++] != 0 && len < 16 && len < name.length) {
			}
			String label = new String(name, 0, len) + " " + matchStats[type - 86];
			paintText(g, label.getBytes(), 0, label.length(), 64, y + 1, Graphics.TOP | Graphics.HCENTER);
			drawn = 1;
		}
		return drawn;
	}

	public static void drawPlayerName(Graphics g, int index, int x, int y, int anchor) {
		int len = 0;
		// The name must contain a zero byte, and the counted length includes it.
		while (playerNames[index][len++] != 0) {
		}
		y--;
		paintText(g, playerNames[index], 0, len, x, y, anchor);
	}

	// mask bits: 1 left, 2 right, 4 up, 8 down
	private static void drawArrows(Graphics g, int mask) {
		int cx = 64;
		int bottom = 128;
		if ((mask & 1) != 0) {
			// Positions come from the sprite sizes in arrowsData, 4 bytes per sprite. Half of
			// sprite 3's width, rounded up and then down to an even number, sets the gap on each
			// side of x 64.
			int ax = cx - (arrowsData[0] + (arrowsData[12] + 1 >> 1 & 0xfffffe) + 2);
			int ay = bottom - (arrowsData[13] + (arrowsData[1] >> 1));
			ResourceLoader.drawSprite(g, arrowsImage, arrowsData, 0, ax, ay, true);
		}
		if ((mask & 2) != 0) {
			int ax = cx + ((arrowsData[12] + 1 >> 1 & 0xfffffe) + 1);
			int ay = bottom - (arrowsData[13] + (arrowsData[1] >> 1));
			ResourceLoader.drawSprite(g, arrowsImage, arrowsData, 1, ax, ay, true);
		}
		if ((mask & 4) != 0) {
			int ax = cx - (arrowsData[12] + 1 >> 1);
			int ay = bottom - (arrowsData[13] << 1);
			ResourceLoader.drawSprite(g, arrowsImage, arrowsData, 2, ax, ay, true);
		}
		if ((mask & 8) != 0) {
			int ax = cx - (arrowsData[12] + 1 >> 1);
			int ay = bottom - arrowsData[13];
			ResourceLoader.drawSprite(g, arrowsImage, arrowsData, 3, ax, ay, true);
		}
	}

	private static int scrollPages(int screen, int key) {
		// Only screens 32 and 16 page; other screens get 0, so handleKey scrolls lines instead.
		if (screen != 32 && screen != 16) {
			return 0;
		}
		if (textPageCount > 0) {
			arrowMask |= 0xC;
		}
		// Up and down wrap through the textPageCount start lines, and any call repaints.
		if ((key & 4) != 0) {
			if (textPageCount > 0 && --textPage < 0) {
				textPage = textPageCount - 1;
			}
		} else if ((key & 8) != 0 && ++textPage >= textPageCount) {
			textPage = 0;
		}
		repaint = 1;
		return 1;
	}

	// word-wrapped text that starts at line textPage and stops at the box bottom
	private static void drawParagraph(Graphics g, String text, int x, int y, int width, int height) {
		int page = textPage;
		byte[] bytes = text.getBytes();
		int length = bytes.length;
		int pos = 0;
		int line = 0;
		int lastLine = 0;
		int ly = y;
		boolean visible = page == 0;
		boolean atEnd = false;
		while (pos < length) {
			int breakAt = 0;
			int count = 0;
			int w;
			// Grows the line one byte at a time until it is too wide or the text ends, remembering
			// the last space, newline or final byte as breakAt.
			do {
				if (bytes[pos] == 32 || bytes[pos] == 10 || pos == length - 1) {
					breakAt = count;
				}
				scratchBuffer[count] = bytes[pos];
				pos++;
				count++;
				w = measureText(scratchBuffer, 0, count);
				if (w < width && pos == length - 1) {
					atEnd = true;
				}
			} while (w < width && pos < length);
			if (visible) {
				paintText(g, scratchBuffer, 0, breakAt + 1, x, ly, Graphics.TOP | Graphics.LEFT);
			}
			// Rewinds to just after the break so the next line starts there, skipping one space.
			if (!atEnd && breakAt > 0 && count - breakAt > 0) {
				pos -= count - breakAt;
				if (bytes[pos] == 32) {
					pos++;
				}
			}
			if (visible) {
				ly += lineHeights[0];
				// Drawing stops once the next line would pass the box bottom; lastLine then counts
				// the lines that fitted.
				if (ly + lineHeights[0] >= y + height) {
					visible = false;
					lastLine = line + 1;
				}
			}
			if (++line == page) {
				visible = true;
			}
		}
		if (lastLine == 0) {
			lastLine = line;
		}
		// Start lines run from 0 up to the first one that shows the end: 10 lines with 6 fitting
		// gives 5 pages. A count of 1 or fewer turns paging off.
		textPageCount = line + 1 - (lastLine - textPage);
		if (textPageCount <= 1) {
			textPageCount = 0;
			showArrows = 0;
		} else {
			showArrows = 1;
		}
	}

	private static void loadTeamNames(byte[] data, int slot) {
		switch (slot) {
			case -1:
				teamNames = new String[3][];
				teamShortNames = new String[3][];
				leagueNames = new String[3];
				break;
			case 0:
			case 1:
				if (data != null) {
					// The team count is in byte 17. The league name runs from byte 0 to the first
					// zero found at index 1..16.
					byte count = data[17];
					teamNames[slot] = new String[count];
					teamShortNames[slot] = new String[count];
					int len = 0;
					while (len < 16) {
						len++;
						if (data[len] == 0) {
							break;
						}
					}
					leagueNames[slot] = new String(data, 0, len);
					for (int i = 0; i < count; i++) {
						// Team records are 360 bytes each from offset 42, with the 16-byte name at
						// 0 and the 3-byte short name at 27.
						int offset = 42 + i * 360;
						teamNames[slot][i] = new String(data, offset + 0, 16);
						teamShortNames[slot][i] = new String(data, offset + 27, 3);
					}
					System.gc();
					teamImages[slot] = null;
					break;
				}
				// A null blob clears the slot, and the selectors skip cleared slots.
				teamNames[slot] = null;
				break;
			case 2:
				// Slot 2 holds one team, so the selectors have something to show for the download
				// entry.
				teamNames[2] = new String[1];
				teamNames[2][0] = "Go";
				leagueNames[2] = downloadLabels[language > 0 ? language : 0];
				break;
			default:
				break;
		}
	}

	private static void startCompetition() {
		boolean found = false;
		switch (gameMode) {
			case 3: {
				// Draws 16 distinct indexes from 0..size-1, with size at least 16, so indexes of
				// teamCount or more become byes.
				int size = teamCount < 16 ? 16 : teamCount;
				for (int i = 0; i < size; i++) {
					usedTeams[i] = -1;
				}
				for (int i = 0; i < 16; i++) {
					do {
						cupBracket[i] = (byte) ((ResourceLoader.random() & 0x7f) % size);
					} while (usedTeams[cupBracket[i]] != -1);
					usedTeams[cupBracket[i]] = 1;
					if (cupBracket[i] == playerTeam) {
						found = true;
					}
				}
				// If the player's team was not drawn, cupTeam replaces a random first-round slot.
				if (!found) {
					cupBracket[ResourceLoader.random() & 0xf] = (byte) cupTeam;
				}
				// Later rounds start empty.
				for (int i = 16; i < 32; i++) {
					cupBracket[i] = -1;
				}
				cupRoundIndex = 0;
				break;
			}
			case 4:
				// League: clears the table, which prepareRound then fills.
				for (int i = 0; i < teamCount; i++) {
					for (int k = 0; k < 6; k++) {
						leagueTable[i][k] = 0;
					}
				}
				leagueRound = 0;
				break;
			default:
				break;
		}
		prepareRound();
	}

	private static int isEliminated() {
		// The current round's slots start after all earlier rounds: round 2 starts at 16 + 8 = 24
		// and has 4 slots. Returns 1 when the player is not among them.
		int offset = 0;
		for (int i = 0; i < cupRoundIndex; i++) {
			offset += 16 >> i;
		}
		byte size = (byte) (16 >> cupRoundIndex);
		for (int i = 0; i < size; i++) {
			if (cupBracket[offset + i] == playerTeam) {
				return 0;
			}
		}
		return 1;
	}

	/**
	 * Cup: won after the final (round index 4) when the player holds its winner slot, 30. League:
	 * tableOrder runs bottom to top, so teamCount - rank counts the teams above the player. With
	 * 20 teams, third place gives rank 18 and 2 teams above, which needs objectiveRank 3 or more.
	 * Returns -1 otherwise.
	 */
	private static int hasWon() {
		switch (gameMode) {
			case 3:
				if (cupRoundIndex == 4 && cupBracket[30] == playerTeam) {
					return 1;
				}
				break;
			case 4: {
				int rank = 1;
				sortTable();
				for (; tableOrder[rank] != playerTeam; rank++) {
				}
				if (objectiveRank[objective] > teamCount - rank) {
					return 1;
				}
				break;
			}
			default:
				break;
		}
		return -1;
	}

	private static void sortTable() {
		// Sorts a 1-based copy by points only, with the points masked to 8 bits.
		int[] points = new int[teamCount + 1];
		for (int i = 0; i < teamCount; i++) {
			tableOrder[i + 1] = i & 0xFF;
			points[i + 1] = leagueTable[i][4] & 0xFF;
		}
		ResourceLoader.sortByKey(teamCount + 1, points, tableOrder);
		System.gc();
	}

	private static void prepareRound() {
		switch (gameMode) {
			case 3: {
				// Copies the current round's slots into cupRound.
				int offset = 0;
				for (int i = 0; i < cupRoundIndex; i++) {
					offset += 16 >> i;
				}
				byte size = (byte) (16 >> cupRoundIndex);
				for (int i = 0; i < size; i++) {
					cupRound[i] = cupBracket[offset + i];
				}
				break;
			}
			case 4: {
				// simulate the rounds already played and draw fixtures for the remaining ones
				byte[] pair = new byte[2];
				// A season is 2 * teamCount - 2 rounds of random pairings. All but the last
				// leagueRounds are settled at random, and those last rounds become fixtures 0
				// onward. With 20 teams and 5 rounds, 33 are settled and rounds 33..37 become
				// fixtures 0..4.
				for (int round = 0; round < 2 * teamCount - 2; round++) {
					for (int t = 0; t < teamCount; t++) {
						usedTeams[t] = -1;
					}
					// Each team is drawn at most once per round; an odd team count leaves one team
					// out.
					for (int m = 0; m < teamCount >> 1; m++) {
						for (int k = 0; k < 2; k++) {
							do {
								pair[k] = (byte) ((ResourceLoader.random() & 0x7f) % teamCount);
							} while (usedTeams[pair[k]] != -1);
							usedTeams[pair[k]] = 1;
						}
						if (round < 2 * teamCount - 2 - leagueRounds) {
							recordResult(matchResult(pair[0], pair[1]), pair[0], pair[1]);
						} else {
							byte fixtureRound = (byte) (round - (2 * teamCount - 2 - leagueRounds));
							fixtures[fixtureRound][m * 2] = pair[0];
							fixtures[fixtureRound][m * 2 + 1] = pair[1];
						}
					}
				}
				sortTable();
				// The player takes over the record of the team objectiveStart places from the top.
				// One loss then turns into a draw, worth one point, so the player starts one point
				// ahead of that team.
				System.arraycopy(leagueTable[tableOrder[teamCount + 1 - objectiveStart[objective]]], 0, leagueTable[playerTeam], 0, 5);
				leagueTable[playerTeam][3]--;
				leagueTable[playerTeam][2]++;
				leagueTable[playerTeam][4]++;
				sortTable();
				break;
			}
			default:
				break;
		}
	}

	public static void recordResult(byte result, byte home, byte away) {
		// A draw gives each side 1 point and a win gives 3; any other result only counts the match
		// as played.
		switch (result) {
			case 0:
				leagueTable[home][2]++;
				leagueTable[home][4]++;
				leagueTable[away][2]++;
				leagueTable[away][4]++;
				break;
			case 1:
				leagueTable[home][1]++;
				leagueTable[home][4] += 3;
				leagueTable[away][3]++;
				leagueTable[away][4] += 0;
				break;
			case 2:
				leagueTable[home][3]++;
				leagueTable[home][4] += 0;
				leagueTable[away][1]++;
				leagueTable[away][4] += 3;
				break;
			default:
				break;
		}
		leagueTable[home][0]++;
		leagueTable[away][0]++;
	}

	public static int playRound() {
		switch (gameMode) {
			case 3: {
				// Winners go into the next round's slots, one per pair, and results 0 and 1 keep
				// the home team.
				int offset = 0;
				for (int i = 0; i < cupRoundIndex + 1; i++) {
					offset += 16 >> i;
				}
				int size = 16 >> cupRoundIndex;
				for (int i = 0; i < size; i += 2) {
					byte result = matchResult(cupRound[i], cupRound[i + 1]);
					cupBracket[offset + (i >> 1)] = result != 0 && result != 1 ? cupRound[i + 1] : cupRound[i];
				}
				cupRoundIndex++;
				// A cup win or exit resets the round index and sets the next screen; in both cases
				// the method returns 1 because the competition is over.
				if (hasWon() > 0) {
					cupRoundIndex = 0;
					nextScreen = 14;
					backScreen = 0;
					return 1;
				}
				if (isEliminated() > 0) {
					resultScreen = (byte) (cupRoundIndex - 1);
					cupRoundIndex = 0;
					nextScreen = 15;
					backScreen = 0;
					return 1;
				}
				prepareRound();
				break;
			}
			case 4:
				// League: settles this round's fixtures, re-sorts the table, and after the last
				// round picks the result screen shown after the standings.
				for (int i = 0; i < teamCount / 2; i++) {
					byte home = fixtures[leagueRound][i << 1];
					byte away = fixtures[leagueRound][(i << 1) + 1];
					recordResult(matchResult(home, away), home, away);
				}
				sortTable();
				leagueRound++;
				if (leagueRound >= leagueRounds) {
					if (hasWon() > 0) {
						resultScreen = 14;
					} else {
						resultScreen = 15;
					}
					nextScreen = 17;
					showLeagueResult = true;
					leagueRound = 0;
					return 1;
				}
				break;
			default:
				break;
		}
		return 0;
	}

	// 0: draw, 1: home wins, 2: away wins
	private static byte matchResult(byte home, byte away) {
		byte result = -1;
		switch (gameMode) {
			case 3:
				// Cup: a bye always loses. Matches without the player are simulated, while the
				// player's match uses the real score, and a level score counts as an away win.
				if (home >= teamCount) {
					return 2;
				}
				if (away >= teamCount) {
					return 1;
				}
				if (home != playerTeam && away != playerTeam) {
					result = (byte) (simulateMatch(home, away) == home ? 1 : 2);
					break;
				}
				result = ResourceLoader.score[0] > ResourceLoader.score[1] ? (byte) 1 : (byte) 2;
				break;
			case 4:
				// League: matches without the player get a random result 0..2. Other modes return
				// -1.
				if (home != playerTeam && away != playerTeam) {
					result = (byte) ((ResourceLoader.random() & 0xFF) % 3);
					break;
				}
				if (ResourceLoader.score[0] == ResourceLoader.score[1]) {
					return 0;
				}
				result = ResourceLoader.score[0] > ResourceLoader.score[1] ? (byte) 1 : (byte) 2;
				break;
			default:
				break;
		}
		return result;
	}

	private static int simulateMatch(int home, int away) {
		int[] goals = new int[2];
		int[][] ratings = new int[2][5];
		goals[0] = 0;
		goals[1] = 0;
		// Five ratings per team sit 22 bytes into its 360-byte record; the records follow the
		// objective table.
		int base = 24 + leagueData[19] * 6;
		int homeOffset = base + home * 360 + 22;
		int awayOffset = base + away * 360 + 22;
		for (int i = 0; i < 5; i++) {
			ratings[0][i] = leagueData[homeOffset + i];
			ratings[1][i] = leagueData[awayOffset + i];
		}
		// Both sides get the same number of attacks, 7..14.
		int attacks = 7 + (ResourceLoader.random() & 7);
		for (int side = 0; side < 2; side++) {
			int attacker = side;
			int zone = 2;
			for (int i = 0; i < attacks; i++) {
				// Duel: the attacker's rating in its zone plus 2..9 against the defender's
				// mirrored zone plus 0..7. A win advances the zone. Reaching zone 5 is a shot,
				// which scores when an 8-bit random value exceeds 64, and possession then flips
				// either way. A lost duel flips possession into the mirrored zone, never below 1.
				int attack = ratings[attacker][zone] + (ResourceLoader.random() >> 7 & 7) + 2;
				if (attack >= ratings[attacker ^ 1][4 - zone] + (ResourceLoader.random() & 7)) {
					if (++zone == 5) {
						if ((ResourceLoader.random() >> 9 & 0xFF) > 64) {
							goals[side]++;
							zone = 2;
						} else {
							zone = 1;
						}
						attacker ^= 1;
					}
				} else {
					attacker ^= 1;
					zone = 4 - zone;
					if (zone <= 0) {
						zone = 1;
					}
				}
			}
		}
		// A draw is broken by another random comparison, so a winner is always returned.
		if (goals[0] == goals[1]) {
			int limit = goals[0] + (ResourceLoader.random() >> 7 & 7);
			if (limit > goals[1] + (ResourceLoader.random() & 7)) {
				goals[0]++;
			} else {
				goals[1]++;
			}
		}
		System.gc();
		return goals[0] > goals[1] ? home : away;
	}

	private static void drawLeagueTable(Graphics g, int x, int y) {
		// Scales the x offset by 120/256.
		int left = x * 120 >> 8;
		int top0 = 31;
		// Rows are half a bold row plus 1 pixel high and scroll by lineScroll rows.
		int top = top0 - lineScroll * ((lineHeights[2] >> 1) + 1);
		if (lineScroll == 0) {
			top = top0;
		}
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		layoutColumns(fonts[0], leagueColumns);
		for (int i = 0; i < teamCount; i++) {
			g.setClip(0, 12, 128, 124);
			int rowH = (lineHeights[2] >> 1) + 1;
			int ry = top + rowH * i;
			if (ry >= 0 && ry + rowH <= 128) {
				if ((i & 1) == 0) {
					g.setColor(6385532);
				} else {
					g.setColor(8490134);
				}
				g.fillRect(0, ry, 128, rowH);
				// Red rules mark the promotion line and the first relegation place.
				if (i == promotionLine) {
					g.setColor(16711680);
					g.fillRect(0, ry, 128, 1);
				}
				if (i == teamCount - relegationCount) {
					g.setColor(16711680);
					g.fillRect(0, ry, 128, 1);
				}
				// Row i shows tableOrder[teamCount - i], so the leader comes first; the player's
				// row uses palette 3.
				int team = tableOrder[teamCount + 1 - (i + 1)];
				if (team == playerTeam) {
					paletteIndex = 3;
				} else {
					paletteIndex = 1;
				}
				// Columns: position, name, then played, won, drawn, lost and points from
				// leagueTable.
				for (int col = 0; col < 7 && left + columnX[col] <= 128; col++) {
					byte[] cell;
					if (col == 0) {
						cell = ("" + (i + 1)).getBytes();
					} else if (col == 1) {
						cell = teamNames[league][team].getBytes();
					} else {
						cell = ("" + leagueTable[team][col - 2]).getBytes();
					}
					paintText(g, cell, 0, cell.length, left + columnX[col], ry - 3, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		paletteIndex = 0;
		// The header is painted after the rows, so scrolled rows never show through it.
		g.setClip(0, 0, 128, 128);
		g.setColor(9184276);
		g.fillRect(0, 10, 64, 10);
		g.setColor(7110804);
		g.fillRect(64, 10, 64, 11);
		g.setColor(0);
		g.fillRect(0, 0, 128, 10);
		g.setColor(16777215);
		g.fillRect(0, 10, 128, 1);
		g.fillRect(0, 20, 64, 1);
		g.drawImage(menuImages[2], 64, 10, Graphics.TOP | Graphics.LEFT);
		g.drawImage(menuImages[3], 64, 10, Graphics.TOP | Graphics.LEFT);
		g.drawImage(menuImages[0], 128, 0, Graphics.TOP | Graphics.RIGHT);
		g.setColor(0);
		g.fillRect(0, 21, 128, 10);
		for (int col = 0; col < 7; col++) {
			drawText(g, getText(17, col), left + columnX[col], 16, Graphics.TOP | Graphics.LEFT);
		}
		paletteIndex = 2;
		byte[] title = leagueNames[league].getBytes();
		paintText(g, title, 0, title.length, 4, 6, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawCupBracket(Graphics g, int x, int y) {
		// The top starts (768 / half a bold row - 2) rows above y and moves down with lineScroll.
		int top = y + lineScroll * ((lineHeights[paletteIndex] >> 1) + 1) - (768 / (lineHeights[2] >> 1) - 2) * lineHeights[paletteIndex];
		x += 15;
		int slot = 0;
		int roundTop = 0;
		int roundX = 0;
		for (int round = 0; round < 5; round++) {
			// Boxes in round r are 24 + (2^(r+1) - 1) * 24 apart (48, then 96, then 192), and each
			// round starts (2^r - 1) * 24 lower, so every box centres between the two boxes it
			// joins.
			int spacing = 24 + ((1 << round + 1) - 1) * 24;
			int count = 16 >> round;
			for (int i = 0; i < count; i++) {
				int by = top + roundTop + i * spacing;
				g.setColor(0);
				g.fillRoundRect(x + roundX, by, 110, 24, 5, 5);
				// The player's box gets the highlight colour and palette 2. Bye slots show dashes,
				// and empty slots show no name.
				if (cupBracket[slot + i] == playerTeam) {
					g.setColor(9184276);
					paletteIndex = 2;
				} else {
					g.setColor(5596791);
					paletteIndex = 1;
				}
				g.fillRoundRect(x + roundX + 4, by + 4, 102, 16, 5, 5);
				if (cupBracket[slot + i] >= 0) {
					byte[] name;
					if (cupBracket[slot + i] >= teamCount) {
						name = " ----- ".getBytes();
					} else {
						name = teamNames[league][cupBracket[slot + i]].getBytes();
					}
					int len = 0;
					while (len < 15 && len < name.length && name[len++] != 0) {
					}
					paintText(g, name, 0, len, x + roundX + 55, by + (12 - (lineHeights[0] >> 1)), Graphics.TOP | Graphics.HCENTER);
					g.setClip(0, 0, 128, 128);
				}
				// Connectors: a vertical line from each even box down to its partner, and stubs
				// into and out of each box.
				if ((i & 1) == 0 && round < 4) {
					g.setColor(0);
					g.fillRect(x + roundX + 110 + 15 - 1, by + 12 - 1, 3, spacing + 1 + 2);
					g.setColor(16777215);
					g.fillRect(x + roundX + 110 + 15, by + 12, 1, spacing + 1);
				}
				if (round > 0) {
					g.setColor(0);
					g.fillRect(x + roundX - 15 + 1, by + 12 - 1, 15, 3);
					g.setColor(16777215);
					g.fillRect(x + roundX - 15, by + 12, 15, 1);
				}
				if (round < 4) {
					g.setColor(0);
					g.fillRect(x + roundX + 110, by + 12 - 1, 15, 3);
					g.setColor(16777215);
					g.fillRect(x + roundX + 110, by + 12, 15, 1);
				}
			}
			roundTop = ((1 << round + 1) - 1) * 24;
			roundX += 140;
			slot += 16 >> round;
		}
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, 0, 128, 14);
		for (int round = 0; round < 5; round++) {
			// Round titles are placed scrollStep apart, which is 140 while this screen is open.
			drawText(g, getText(2, round), x + round * scrollStep + 55, 0, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private static void layoutColumns(Font font, String layout) {
		// A column starts at the bitmap width of the layout text before it, so the one column in
		// the standings string sits 13 'x' widths in.
		int col = 0;
		boolean inColumn = false;
		for (int i = 0; i < layout.length(); i++) {
			if (layout.charAt(i) != 'x') {
				if (!inColumn) {
					columnX[col++] = measureText(layout.getBytes(), 0, i);
					inColumn = true;
				}
			} else {
				inColumn = false;
			}
		}
	}

	private static int loadSettings() {
		RecordStore store = null;
		try {
			// Opening without create throws when nothing was saved, which leaves every default in
			// place.
			store = RecordStore.openRecordStore("FIFA2006IED", false);
			byte[] data = new byte[1524];
			// Reads the first record; saveSettings keeps only one.
			store.getRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0);
			// The field order must match saveSettings exactly: 9 bytes, 4 ints, 5 x 32 fixture
			// bytes, 32 x 6 table ints, 2 bytes, an int, then 32 bracket bytes, 16 round bytes and
			// two 16-byte lineups, using 1039 of the 1524 bytes.
			int p = 0;
			sound = data[p++] & 0xFF;
			vibration = data[p++] & 0xFF;
			difficulty = data[p++] & 0xFF;
			difficultyBonus = difficulty == 0 ? 0 : difficulty == 1 ? 10 : 20;
			matchLength = data[p++] & 0xFF;
			language = data[p++] & 0xFF;
			leagueRound = (byte) (data[p++] & 0xFF);
			leagueSelection = (byte) (data[p++] & 0xFF);
			objective = data[p++] & 0xFF;
			// Only the chosen objective's rank is stored.
			objectiveRank[objective] = (byte) (data[p++] & 0xFF);
			leagueTeam = getInt(data, p);
			p += 4;
			leagueRounds = getInt(data, p);
			p += 4;
			teamCount = getInt(data, p);
			p += 4;
			teamLimit = getInt(data, p);
			p += 4;
			for (int i = 0; i < 5; i++) {
				System.arraycopy(data, p, fixtures[i], 0, 32);
				p += 32;
			}
			for (int i = 0; i < 32; i++) {
				for (int k = 0; k < 6; k++) {
					// Table values come back truncated to 16 bits.
					leagueTable[i][k] = (short) (getInt(data, p) & 0xFFFF);
					p += 4;
				}
			}
			sortTable();
			cupRoundIndex = (byte) (data[p++] & 0xFF);
			cupSelection = (byte) (data[p++] & 0xFF);
			cupTeam = getInt(data, p);
			p += 4;
			System.arraycopy(data, p, cupBracket, 0, 32);
			p += 32;
			System.arraycopy(data, p, cupRound, 0, 16);
			p += 16;
			System.arraycopy(data, p, leagueLineup, 0, 16);
			p += 16;
			System.arraycopy(data, p, cupLineup, 0, 16);
			p += 16;
		} catch (Exception ex) {
		}
		// Returns 1 whenever the store opened, even if reading failed part way through.
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
			}
			return 1;
		}
		return 0;
	}

	public static void saveSettings() {
		RecordStore store = null;
		System.gc();
		byte[] data = new byte[1524];
		try {
			// The store is deleted and recreated, so it holds a single record.
			RecordStore.deleteRecordStore("FIFA2006IED");
		} catch (Exception ex) {
		}
		// A failure while packing still leaves the bytes packed so far to be written.
		try {
			int p = 0;
			data[p++] = (byte) sound;
			data[p++] = (byte) vibration;
			data[p++] = (byte) difficulty;
			data[p++] = (byte) matchLength;
			data[p++] = (byte) language;
			data[p++] = leagueRound;
			data[p++] = leagueSelection;
			data[p++] = (byte) objective;
			data[p++] = objectiveRank[objective];
			putInt(data, p, leagueTeam);
			p += 4;
			putInt(data, p, leagueRounds);
			p += 4;
			putInt(data, p, teamCount);
			p += 4;
			putInt(data, p, teamLimit);
			p += 4;
			for (int i = 0; i < 5; i++) {
				System.arraycopy(fixtures[i], 0, data, p, 32);
				p += 32;
			}
			for (int i = 0; i < 32; i++) {
				for (int k = 0; k < 6; k++) {
					putInt(data, p, leagueTable[i][k]);
					p += 4;
				}
			}
			data[p++] = cupRoundIndex;
			data[p++] = cupSelection;
			putInt(data, p, cupTeam);
			p += 4;
			System.arraycopy(cupBracket, 0, data, p, 32);
			p += 32;
			System.arraycopy(cupRound, 0, data, p, 16);
			p += 16;
			System.arraycopy(leagueLineup, 0, data, p, 16);
			p += 16;
			System.arraycopy(cupLineup, 0, data, p, 16);
			p += 16;
		} catch (Exception ex) {
		}
		try {
			// Always writes the full 1524 bytes.
			store = RecordStore.openRecordStore("FIFA2006IED", true);
			store.addRecord(data, 0, 1524);
		} catch (Exception ex) {
		}
		if (store != null) {
			try {
				store.closeRecordStore();
			} catch (Exception ex) {
			}
		}
	}
}
