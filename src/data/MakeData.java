/*
 * Builds the game's binary resources from readable text sources. main runs the font, each
 * language's menu, the international league with its name table, and the placeholder art and sound
 * into the game directory. It then builds every .txt league in the server source directory. All
 * files go through write into the static out directory, which main points at the server output
 * only after the game files and art are written, so that order matters. Shared helpers give
 * fixed-width Latin-1 text, little-endian images through Blob, and indexed PNGs through png and
 * chunk. Size checks throw IOException so the build stops rather than packaging an oversized file.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build tool, run by Maven before the game is packaged: turns the readable sources in src/data
 * into the jar resources the game reads (font, menu data, leagues, art and sound placeholders),
 * and the content server's league sources into its league files.
 * Usage: java MakeData.java DATA_DIR OUT_DIR SERVER_LEAGUE_DIR SERVER_OUT_DIR
 */
public class MakeData {
	static final String[] LANGS = {"en", "fr", "de", "it", "es"};
	/**
	 * Byte limits for the menu files, in LANGS order; index i of both arrays describes the same
	 * language.
	 */
	static final int[] MENU_SIZES = {12428, 13688, 13376, 12984, 13900};
	// position codes of the 15 players of a team: 11 starters, then the bench
	static final int[] POSITIONS = {0, 1, 2, 2, 3, 4, 5, 5, 6, 8, 8, 0, 2, 5, 8};
	/**
	 * Target directory of write; main reassigns it between the game and server outputs.
	 */
	static File out;

	public static void main(String[] args) throws IOException {
		File data = new File(args[0]);
		out = new File(args[1]);
		out.mkdirs();
		font(lines(new File(data, "font.txt")));
		for (int i = 0; i < LANGS.length; i++) {
			// Every language pairs the same screens.txt with its own text file.
			byte[] menu = menu(lines(new File(data, "screens.txt")), lines(new File(data, "text_" + LANGS[i] + ".txt")));
			if (menu.length > MENU_SIZES[i])
				throw new IOException("menu_" + LANGS[i] + ".bin is " + menu.length + " bytes, over " + MENU_SIZES[i]);
			write("menu_" + LANGS[i] + ".bin", menu);
		}
		// league fills this with the league's name row first, then one row per team: its code,
		// then its names.
		List<String[]> teams = new ArrayList<>();
		write("international.bin", league(lines(new File(data, "international.txt")), teams));
		ByteArrayOutputStream tr = new ByteArrayOutputStream();
		// The table starts with five 16-byte league names. Then comes, per team, five records of a
		// 16-byte name and the 3-byte code. With 32 teams that is 80 + 32 × 5 × 19 = 3120 bytes.
		// Each row must hold at least five names, and each team row six fields.
		for (int l = 0; l < 5; l++)
			tr.write(fixed(teams.get(0)[l], 16));
		for (int t = 1; t < teams.size(); t++)
			for (int l = 0; l < 5; l++) {
				tr.write(fixed(teams.get(t)[l + 1], 16));
				tr.write(fixed(teams.get(t)[0], 3));
			}
		write("International_Translations", tr.toByteArray());
		// Runs before out is switched, so the art lands beside the game resources.
		art();
		// listFiles returns null when the directory does not exist, and the loop below then throws
		// NullPointerException.
		File[] sources = new File(args[2]).listFiles((d, n) -> n.endsWith(".txt"));
		// From here write targets the server output directory.
		out = new File(args[3]);
		out.mkdirs();
		for (File f : sources)
			write(f.getName().replace(".txt", ".bin"), league(lines(f), new ArrayList<>()));
	}

	static List<String> lines(File f) throws IOException {
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	static void write(String name, byte[] bytes) throws IOException {
		try (FileOutputStream s = new FileOutputStream(new File(out, name))) {
			s.write(bytes);
		}
	}

	/**
	 * Characters outside ISO-8859-1 are replaced by '?' in the bytes.
	 */
	static byte[] latin1(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Truncates or zero-pads to exactly n bytes, so a name that fills all n has no terminator;
	 * "Brazil" to 16 gives 6 bytes and 10 zeros.
	 */
	static byte[] fixed(String s, int n) {
		return Arrays.copyOf(latin1(s), n);
	}

	/**
	 * Glyphs in file order: 94 characters of 9 rows (8 above the baseline as drawn), then the 5
	 * accents of 2 rows. A PNG of 4-bit palette indices (0 transparent, 1 ink), the 850-byte
	 * metrics and the 4 colour schemes.
	 */
	static void font(List<String> src) throws IOException {
		// A ": name" line opens a glyph and the non-empty lines after it are its rows; lines
		// before the first header are ignored.
		List<String> names = new ArrayList<>();
		List<List<String>> rows = new ArrayList<>();
		for (String line : src) {
			if (line.startsWith(": ")) {
				names.add(line.substring(2));
				rows.add(new ArrayList<>());
			} else if (!rows.isEmpty() && !line.isEmpty()) {
				rows.get(rows.size() - 1).add(line);
			}
		}
		if (names.size() != 99)
			throw new IOException("font.txt holds " + names.size() + " glyphs, not 99");
		// rows of glyphs at most 256 px wide, since a record holds x and y in a byte each
		int width = 256;
		// Glyphs are packed left to right on shelves 9 rows tall. A glyph that would pass x 256
		// starts a new shelf: with glyphs 6 wide, 42 fit in 252 px and the 43rd goes to x 0, y 9.
		int height = 9;
		int x = 0;
		int[] at = new int[99];
		for (int id = 0; id < 99; id++) {
			// A glyph's width comes from its first row; a shorter later row makes charAt throw.
			int w = rows.get(id).get(0).length();
			if (x + w > width) {
				x = 0;
				height += 9;
			}
			// Packs x in the low 16 bits and the shelf's top y in the high bits.
			at[id] = x | (height - 9) << 16;
			x += w;
		}
		// Allocated only after packing, when the final height is known.
		int[] pixels = new int[width * height];
		byte[] fontData = new byte[850];
		// Bytes 0..255 map a character code to its glyph id, 0xFF meaning no glyph. Then come
		// 6-byte records at 256 + id × 6: 256 + 99 × 6 = 850 fills the array exactly.
		Arrays.fill(fontData, 0, 256, (byte) 0xFF);
		for (int id = 0; id < 99; id++) {
			List<String> g = rows.get(id);
			int w = g.get(0).length();
			x = at[id] & 0xFFFF;
			int y = at[id] >> 16;
			for (int r = 0; r < g.size(); r++)
				for (int c = 0; c < w; c++)
					if (g.get(r).charAt(c) == '#')
						pixels[(y + r) * width + x + c] = 1;
			String name = names.get(id);
			// Only the 94 characters enter the code map, the name "space" standing for ' ' and any
			// other name for its first Latin-1 byte; the accents are reached by id alone.
			if (id < 94)
				fontData[name.equals("space") ? ' ' : latin1(name)[0] & 0xFF] = (byte) id;
			int p = 256 + id * 6;
			fontData[p] = (byte) w;
			fontData[p + 1] = (byte) g.size();
			fontData[p + 2] = (byte) x;
			// x and y are stored as single bytes, so y stays exact only while the sheet is under
			// 256 rows. Byte 4 of the record stays zero.
			fontData[p + 3] = (byte) y;
			fontData[p + 5] = (byte) (id < 94 ? 8 : 10);
		}
		int[] ink = {0xFFFFFF, 0xE8E8E8, 0xFFD24A, 0xFFFF00};
		ByteArrayOutputStream palettes = new ByteArrayOutputStream();
		// Each scheme is 5 RGB entries: entry 0 black (made transparent by tRNS), entries 1..4 the
		// ink. That is 15 bytes per scheme and 60 in all, the stride createPalettedImage uses to
		// swap schemes.
		for (int c : ink)
			for (int k = 0; k < 5; k++)
				palettes.write(rgb(k == 0 ? 0 : c), 0, 3);
		// png keeps only the first n × 3 bytes, so the image itself carries scheme 0.
		byte[] png = png(width, height, pixels, palettes.toByteArray(), 5, 4);
		if (png.length > 677)
			throw new IOException("menu_font.png is " + png.length + " bytes, over 677");
		write("menu_font.png", png);
		write("menu_font.bin", fontData);
		write("font_pals.bin", palettes.toByteArray());
	}

	static byte[] rgb(int c) {
		return new byte[] {(byte) (c >> 16), (byte) (c >> 8), (byte) c};
	}

	/** Indexed PNG: palette of n colours, index 0 transparent. */
	static byte[] png(int w, int h, int[] pixels, byte[] palette, int n, int depth) throws IOException {
		// Bytes per packed row: 256 px at 4 bits give 128, and 5 px at 1 bit give 1. Each raw row
		// also starts with a zero filter byte.
		int rowBytes = (w * depth + 7) / 8;
		byte[] raw = new byte[(rowBytes + 1) * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int bit = x * depth;
				// Pixels are packed most significant bits first. At depth 4, x 3 is bit 12, which
				// is byte 1 shifted by 0, its low nibble. A value wider than depth would spill
				// into its neighbours.
				raw[y * (rowBytes + 1) + 1 + bit / 8] |= pixels[y * w + x] << (8 - depth - bit % 8);
			}
		Deflater deflater = new Deflater(9);
		deflater.setInput(raw);
		deflater.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		// deflate returns what fits in buf each call, so the loop drains until the stream is
		// finished.
		while (!deflater.finished())
			z.write(buf, 0, deflater.deflate(buf));
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		s.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		// Width and height fill only the low two bytes of their 4-byte fields. Colour type 3 means
		// indexed colour, and compression, filter and interlace are all 0.
		chunk(s, "IHDR", new byte[] {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, (byte) depth, 3, 0, 0, 0});
		chunk(s, "PLTE", Arrays.copyOf(palette, n * 3));
		// One alpha entry of 0 makes index 0 transparent; indices without an entry stay opaque.
		chunk(s, "tRNS", new byte[] {0});
		chunk(s, "IDAT", z.toByteArray());
		chunk(s, "IEND", new byte[0]);
		return s.toByteArray();
	}

	/**
	 * The length is big-endian and counts the body only; the CRC covers the type and the body.
	 */
	static void chunk(ByteArrayOutputStream s, String type, byte[] body) throws IOException {
		byte[] t = latin1(type);
		s.write(int32(body.length, true));
		s.write(t);
		s.write(body);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(body);
		// The cast keeps the CRC's low 32 bits, which is all of it.
		s.write(int32((int) crc.getValue(), true));
	}

	static byte[] int32(int v, boolean bigEndian) {
		return bigEndian ? new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}
				: new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
	}

	/** A little-endian file image that records offsets and patches them once known. */
	static class Blob {
		ByteArrayOutputStream b = new ByteArrayOutputStream();

		/**
		 * Offset the next write lands at, taken before writing anything whose position must be
		 * recorded.
		 */
		int pos() {
			return b.size();
		}

		void i32(int v) {
			b.write(int32(v, false), 0, 4);
		}

		/**
		 * write(int) keeps only the low 8 bits, so -1 becomes 0xFF and 256 becomes 0.
		 */
		void bytes(int... v) {
			for (int x : v)
				b.write(x);
		}

		void text(String s) {
			// A literal backslash-n in the source becomes a newline. The length prefix is 2 bytes
			// little-endian, so only the low 16 bits of the length are kept.
			byte[] t = latin1(s.replace("\\n", "\n"));
			bytes(t.length & 0xFF, t.length >> 8);
			b.write(t, 0, t.length);
		}
	}

	/** Sections 0 texts, 1 text sets, 2 screens, 4 box layouts, in the format MenuScreen reads. */
	static byte[] menu(List<String> screens, List<String> texts) throws IOException {
		TreeMap<Integer, String> byId = new TreeMap<>();
		TreeMap<Integer, String[]> sets = new TreeMap<>();
		for (String line : texts) {
			if (line.startsWith("#") || line.isEmpty())
				continue;
			if (line.startsWith("set ")) {
				String[] p = line.substring(4).split(" ", 2);
				// "set N a | b" makes a set of two strings; "set N" alone makes an empty set.
				sets.put(Integer.parseInt(p[0]), p.length < 2 ? new String[0] : p[1].split(" \\| "));
			} else {
				int sp = line.indexOf(' ');
				// A bare id maps to the empty string; a repeated id keeps its last text.
				byId.put(Integer.parseInt(sp < 0 ? line : line.substring(0, sp)), sp < 0 ? "" : line.substring(sp + 1));
			}
		}
		List<List<int[]>> layouts = new ArrayList<>();
		TreeMap<Integer, int[]> heads = new TreeMap<>();
		TreeMap<Integer, List<int[]>> entries = new TreeMap<>();
		TreeMap<Integer, List<int[]>> items = new TreeMap<>();
		int screen = -1;
		for (String line : screens) {
			// Spaces and bars both separate words.
			String[] w = line.trim().split("[ |]+");
			switch (w[0]) {
				case "layout":
					// The layout's first element is its header triple; w[1] is not used.
					layouts.add(new ArrayList<>(Arrays.asList(new int[] {num(w[2]), num(w[3]), num(w[4])})));
					break;
				case "box":
					int[] box = new int[9];
					for (int k = 0; k < 9; k++)
						box[k] = k < 3 ? (int) Long.parseLong(w[k + 1], 16) : num(w[k + 1]);
					layouts.get(layouts.size() - 1).add(box);
					break;
				case "screen":
					screen = num(w[1]);
					int[] head = new int[10];
					for (int k = 0; k < 10; k++)
						head[k] = num(w[k + 2]);
					heads.put(screen, head);
					entries.put(screen, new ArrayList<>());
					items.put(screen, new ArrayList<>());
					break;
				case "e":
					// e, i, rows and squad lines need a screen line before them, or
					// entries.get(-1) is null.
					entries.get(screen).add(new int[] {num(w[1]), num(w[2]), num(w[3]), num(w[4]), num(w[5])});
					break;
				case "i":
					items.get(screen).add(new int[] {num(w[1]), num(w[2]), num(w[3]), num(w[4])});
					break;
				case "rows":
					// "rows N" adds N blank entries in box 0.
					for (int k = num(w[1]); k > 0; k--)
						entries.get(screen).add(new int[] {0, 64, 0, 0, 0});
					break;
				case "squad":
					for (int k = 57; k <= 71; k++)
						items.get(screen).add(new int[] {64, 0, 0, k});
					break;
				default:
					break;
			}
		}
		// At least 128 text slots. lastKey throws NoSuchElementException when a map is empty.
		int textCount = Math.max(128, byId.lastKey() + 1);
		int setCount = sets.lastKey() + 1;
		int screenCount = heads.lastKey() + 1;
		Blob m = new Blob();
		// The header is a 4-byte section count and four 8-byte pairs of id and table offset, 36
		// bytes. Each table holds a count and 4 bytes per item. Counts 128, 10, 40 and 5 give
		// tables at 36, 552, 596 and 760, and data from 784.
		int tables = 4 + 4 * 8;
		int[] sectionIds = {0, 1, 2, 4};
		int[] counts = {textCount, setCount, screenCount, layouts.size()};
		int[] sectionAt = new int[4];
		m.i32(4);
		int p = tables;
		for (int s = 0; s < 4; s++) {
			sectionAt[s] = p;
			m.i32(sectionIds[s]);
			m.i32(p);
			p += 4 + 4 * counts[s];
		}
		// placeholder tables, patched below
		for (int s = 0; s < 4; s++) {
			m.i32(counts[s]);
			for (int k = 0; k < counts[s]; k++)
				m.i32(0);
		}
		int[][] offsets = new int[4][];
		offsets[0] = new int[textCount];
		// One shared empty string serves every missing text id.
		int empty = m.pos();
		m.text("");
		for (int id = 0; id < textCount; id++) {
			offsets[0][id] = empty;
			if (byId.containsKey(id)) {
				offsets[0][id] = m.pos();
				m.text(byId.get(id));
			}
		}
		offsets[1] = new int[setCount];
		// A set's strings come first, then its count and string offsets; the set's offset points
		// at that table. Missing ids get an empty table.
		for (int id = 0; id < setCount; id++) {
			String[] set = sets.getOrDefault(id, new String[0]);
			int[] at = new int[set.length];
			for (int k = 0; k < set.length; k++) {
				at[k] = m.pos();
				m.text(set[k]);
			}
			offsets[1][id] = m.pos();
			m.i32(set.length);
			for (int a : at)
				m.i32(a);
		}
		// The layouts use table slot 3, whose section id is 4.
		offsets[3] = new int[layouts.size()];
		for (int id = 0; id < layouts.size(); id++) {
			List<int[]> l = layouts.get(id);
			offsets[3][id] = m.pos();
			// The count leaves out the header triple, which is padded to 4 bytes; each box then
			// takes 12 + 6 = 18 bytes.
			m.i32(l.size() - 1);
			m.bytes(l.get(0)[0], l.get(0)[1], l.get(0)[2], 0);
			for (int[] box : l.subList(1, l.size())) {
				m.i32(box[0]);
				m.i32(box[1]);
				m.i32(box[2]);
				m.bytes(box[3], box[4], box[5], box[6], box[7], box[8]);
			}
		}
		offsets[2] = new int[screenCount];
		// 18 zero bytes, the size of a screen header, stand in for every missing screen id.
		int unused = m.pos();
		m.bytes(new int[18]);
		for (int id = 0; id < screenCount; id++) {
			offsets[2][id] = unused;
			int[] head = heads.get(id);
			if (head == null)
				continue;
			offsets[2][id] = m.pos();
			List<int[]> es = entries.get(id);
			List<int[]> is = items.get(id);
			// List.sort is stable, so entries of the same box keep their source order. A box index
			// outside 0..3 makes perBox throw.
			es.sort((a, b) -> a[0] - b[0]);
			int[] perBox = new int[4];
			for (int[] e : es)
				perBox[e[0]]++;
			// The header is 10 bytes here plus 8 from head[2..9], 18 in all. Counts are single
			// bytes and wrap above 255. Entries drop their box field.
			m.bytes(es.size(), is.size(), head[0], head[1], 0, 0, perBox[0], perBox[1], perBox[2], perBox[3]);
			for (int k = 2; k < 10; k++)
				m.bytes(head[k] & 0xFF);
			for (int[] e : es)
				m.bytes(e[1], e[2], e[3], e[4]);
			for (int[] i : is)
				m.bytes(i[0], i[1], i[2], i[3]);
		}
		byte[] bytes = m.b.toByteArray();
		// Offsets are patched into the placeholder tables only now, when every position is known.
		for (int s = 0; s < 4; s++)
			for (int k = 0; k < offsets[s].length; k++)
				System.arraycopy(int32(offsets[s][k], false), 0, bytes, sectionAt[s] + 4 + 4 * k, 4);
		return bytes;
	}

	static int num(String s) {
		return Integer.parseInt(s);
	}

	/**
	 * League layout: name at 1, team count at 17, 3 objectives from 24, 360-byte
	 * teams from 42 with 15 invented players each. The team names of every line go to names.
	 */
	static byte[] league(List<String> src, List<String[]> names) {
		List<String[]> objectives = new ArrayList<>();
		List<String[]> teams = new ArrayList<>();
		String[][] syllables = null;
		for (String line : src) {
			// Splits only the keyword off, so the rest of the line keeps its spaces.
			String[] w = line.split(" ", 2);
			if (w[0].equals("league"))
				names.add(w[1].split(" \\| "));
			else if (w[0].equals("objective"))
				objectives.add(w[1].split(" "));
			else if (w[0].equals("names"))
				syllables = new String[][] {w[1].split(" \\| ")[0].split(" "), w[1].split(" \\| ")[1].split(" ")};
			else if (w[0].equals("team"))
				teams.add(w[1].split(" \\| "));
		}
		// 42 header bytes plus 360 per team; the team count byte wraps above 255.
		byte[] d = new byte[42 + 360 * teams.size()];
		d[0] = ' ';
		System.arraycopy(fixed(names.get(0)[0], 16), 0, d, 1, 16);
		d[17] = (byte) teams.size();
		d[19] = (byte) objectives.size();
		// Objective k takes 6 bytes from 24 + 6k with its first byte zero, so three fit before the
		// teams at 42.
		for (int k = 0; k < objectives.size(); k++)
			for (int f = 0; f < 5; f++)
				d[24 + 6 * k + 1 + f] = (byte) num(objectives.get(k)[f]);
		// Seeding from the league name's hash makes the invented players the same on every build
		// of that league.
		Random rnd = new Random(names.get(0)[0].hashCode());
		for (int t = 0; t < teams.size(); t++) {
			String[] team = teams.get(t);
			// Team lines are "CODE r1 r2 r3 r4 r5 | name | name ...".
			String[] head = team[0].split(" ");
			String[] row = new String[team.length];
			row[0] = head[0];
			System.arraycopy(team, 1, row, 1, team.length - 1);
			names.add(row);
			int p = 42 + 360 * t;
			System.arraycopy(fixed(team[1], 16), 0, d, p, 16);
			int sum = 0;
			for (int r = 0; r < 5; r++) {
				d[p + 22 + r] = (byte) num(head[r + 1]);
				sum += num(head[r + 1]);
			}
			System.arraycopy(fixed(head[0], 3), 0, d, p + 27, 3);
			for (int k = 0; k < 15; k++) {
				// 15 records of 22 bytes after 30 team bytes give 30 + 330 = 360, the team size.
				int q = p + 30 + 22 * k;
				String name = (char) ('A' + rnd.nextInt(26)) + ". " + syllables[0][rnd.nextInt(syllables[0].length)]
						+ syllables[1][rnd.nextInt(syllables[1].length)];
				System.arraycopy(fixed(name, 15), 0, d, q, 15);
				// Bytes 15 and 16 of the record stay zero.
				d[q + 17] = (byte) POSITIONS[k];
				for (int r = 0; r < 3; r++) {
					// Each byte holds two 4-bit ratings near the team's average, within ±2 and
					// clamped to 1..15. Ratings summing to 50 give 10, so values from 8 to 12.
					int hi = Math.max(1, Math.min(15, sum / 5 + rnd.nextInt(5) - 2));
					int lo = Math.max(1, Math.min(15, sum / 5 + rnd.nextInt(5) - 2));
					d[q + 18 + r] = (byte) (hi << 4 | lo);
				}
			}
		}
		return d;
	}

	/** Plain one-colour placeholders sized to where the code draws them, and silent MIDI files. */
	static void art() throws IOException {
		Object[][] images = {{"bg.png", 128, 113, 0x1E4A2E}, {"ml.png", 16, 10, 0x3A3A3A}, {"fade.png", 16, 10, 0x8C2414},
				{"divider.png", 108, 1, 0x6C7C90}, {"frame.png", 32, 4, 0xC0C8D0}, {"arrows.png", 22, 7, 0xFFFFFF},
				{"sp.png", 44, 80, 0x2E8B3A}, {"small_injury.png", 5, 5, 0xFFFFFF}, {"user.png", 60, 28, 0x4060C0},
				{"celebrate.png", 40, 30, 0xFFD24A}, {"defeat.png", 40, 30, 0x606060}};
		for (Object[] i : images) {
			int w = (Integer) i[1];
			int h = (Integer) i[2];
			int[] pixels = new int[w * h];
			// Every pixel uses index 1; palette entry 0 stays black, and the colour goes into
			// entry 1.
			Arrays.fill(pixels, 1);
			byte[] palette = new byte[6];
			System.arraycopy(rgb((Integer) i[3]), 0, palette, 3, 3);
			write((String) i[0], png(w, h, pixels, palette, 2, 1));
		}
		// sprite frames: width, height, x, y
		write("frame.bin", frames(8, 4, 4, 4, 0));
		write("arrows.bin", new byte[] {4, 7, 0, 0, 4, 7, 4, 0, 7, 4, 8, 0, 7, 4, 15, 0});
		// Three 20 × 28 frames at x 0, 20 and 40 span the 60-pixel width of user.png.
		write("user.bin", frames(3, 20, 28, 20, 0));
		byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
		write("sound0.mid", midi);
		write("sound1.mid", midi);
	}

	/**
	 * n equal frames side by side, frame k at x = dx × k; x is a byte, so it must stay under 256.
	 */
	static byte[] frames(int n, int w, int h, int dx, int y) {
		byte[] b = new byte[n * 4];
		for (int k = 0; k < n; k++) {
			b[4 * k] = (byte) w;
			b[4 * k + 1] = (byte) h;
			b[4 * k + 2] = (byte) (dx * k);
			b[4 * k + 3] = (byte) y;
		}
		return b;
	}
}
