import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless host in this JVM, presses keys on
 * its canvas one frame at a time and reads the menu's state.
 */
class Game {
	static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static ResourceLoader canvas;
	private static Map<Field, Object> initial = new HashMap<>();

	/**
	 * Starts the game with football.jad, where each "Name: value" replaces a property and "Name:"
	 * removes it. rms is "memory" (empty each start) or "file" (kept in user.home across starts).
	 */
	static void start(String rms, String... properties) throws Exception {
		stop();
		Map<String, String> jad = new LinkedHashMap<>();
		for (String line : Files.readAllLines(Paths.get("football.jad"))) {
			jad.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
		}
		for (String p : properties) {
			String value = p.substring(p.indexOf(':') + 1).trim();
			if (value.isEmpty()) {
				jad.remove(p.substring(0, p.indexOf(':')));
			} else {
				jad.put(p.substring(0, p.indexOf(':')), value);
			}
		}
		File file = File.createTempFile("game", ".jad");
		try (PrintWriter w = new PrintWriter(file)) {
			jad.forEach((k, v) -> w.println(k + ": " + v));
		}
		// a new start in the same JVM begins from the static state of a new VM
		for (Class<?> c : new Class<?>[] {MenuScreen.class, ResourceLoader.class, Match.class, Sound.class}) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					if (initial.containsKey(f)) {
						f.set(null, copy(initial.get(f)));
					} else {
						initial.put(f, copy(f.get(null)));
					}
				}
			}
		}
		Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "FootballMIDlet", "--propertiesjad", file.getPath()});
		waitFor(() -> ResourceLoader.menuActive && MenuScreen.repaint <= 5);
		canvas = (ResourceLoader) Display.getDisplay(ResourceLoader.midlet).getCurrent();
	}

	// ends the running game through its exit state
	static void stop() throws Exception {
		if (canvas != null && MIDletBridge.getCurrentMIDlet() instanceof FootballMIDlet) {
			ResourceLoader.setState(10);
			waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof FootballMIDlet));
		}
		canvas = null;
	}

	static void clearFileStore() throws Exception {
		File dir = new File(System.getProperty("user.home"), ".microemulator");
		if (dir.exists()) {
			Files.walk(dir.toPath()).sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
		}
	}

	/** Presses each key in its own frame, once the screen's opening frames are over. */
	static void press(int... codes) throws Exception {
		for (int code : codes) {
			waitFor(() -> !ResourceLoader.menuActive || MenuScreen.repaint <= 5);
			canvas.keyPressed(code);
			waitFor(() -> ResourceLoader.keys == 0);
		}
	}

	// moves the cursor to item and selects it
	static void choose(int item) throws Exception {
		while ((Integer) get("cur_item") != item) {
			press((Integer) get("cur_item") < item ? DOWN : UP);
		}
		press(FIRE);
	}

	// the rest of a running match: the goals for the player, then a fast clock through both halves
	static void finishMatch(int goals) throws Exception {
		for (int i = 0; i < goals; i++) {
			press(FIRE);
		}
		ResourceLoader.gameTime = 5;
		for (int half = 0; half < 2; half++) {
			waitForScreen(22);
			press(SOFT_LEFT);
		}
	}

	static int screen() throws Exception {
		return (Integer) get("screen_id");
	}

	static int value(int item) throws Exception {
		return ((int[]) get("itemValues"))[item];
	}

	static String text(int id) {
		int p = MenuScreen.getEntry(id, 0);
		return new String(MenuScreen.menuData, p + 2, (MenuScreen.menuData[p] & 0xFF) | (MenuScreen.menuData[p + 1] & 0xFF) << 8,
				java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	static Object get(String name) throws Exception {
		return field(null, name);
	}

	// a field of MenuScreen, or of object
	static Object field(Object object, String name) throws Exception {
		Field f = (object == null ? MenuScreen.class : object.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(object);
	}

	static void set(String name, Object value) throws Exception {
		Field f = MenuScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	static Object call(String name, Object... args) throws Exception {
		for (Method m : MenuScreen.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static Object copy(Object value) {
		if (value == null || !value.getClass().isArray()) {
			return value;
		}
		Object copy = Array.newInstance(value.getClass().getComponentType(), Array.getLength(value));
		for (int i = 0; i < Array.getLength(value); i++) {
			Array.set(copy, i, copy(Array.get(value, i)));
		}
		return copy;
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	static void waitForScreen(int id) throws Exception {
		waitFor(() -> {
			try {
				return ResourceLoader.menuActive && screen() == id;
			} catch (Exception ex) {
				return false;
			}
		});
	}
}
