/*
 * Tests the menu's own jobs from a fresh game each time: first-start language, saved options, the
 * boot tune, a forced language and the help pages. Tests using "file" storage clear the store
 * first, so the first start is a real one and settings saved by one Game.start are read back by
 * the next.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The menu's own jobs: first-start language, options, help and exit. */
public class MenuJobsTest {
	@After
	public void tearDown() throws Exception {
		Game.stop();
	}

	@Test
	public void firstStartAsksForTheLanguageAndExitKeepsIt() throws Exception {
		Game.clearFileStore();
		Game.start("file");
		// An empty store gives the language screen 37 instead of the main menu.
		assertEquals(37, Game.screen());
		Game.choose(2);
		Game.waitForScreen(0);
		assertEquals(2, MenuScreen.language);
		assertEquals("Hauptmenü", Game.text(8));
		// Item 3 of the main menu exits; the test waits for the MIDlet to be gone before
		// restarting.
		Game.choose(3);
		Game.waitFor(() -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof FootballMIDlet));
		Game.start("file");
		assertEquals(0, Game.screen());
		assertEquals(2, MenuScreen.language);
	}

	@Test
	public void optionsAreSavedByOkAndRestoredByBack() throws Exception {
		Game.clearFileStore();
		Game.start("file");
		Game.choose(0);
		Game.waitForScreen(0);
		Game.choose(1);
		assertEquals(4, Game.screen());
		Game.press(Game.LEFT, Game.DOWN, Game.DOWN, Game.RIGHT, Game.DOWN, Game.RIGHT, Game.DOWN, Game.RIGHT);
		assertEquals(0, Game.value(0));
		// SOFT_RIGHT discards the edits, so the defaults remain: sound 1, difficulty 0, language
		// 0.
		Game.press(Game.SOFT_RIGHT);
		assertEquals(0, Game.screen());
		assertEquals(1, MenuScreen.sound);
		assertEquals(0, MenuScreen.difficulty);
		assertEquals(0, MenuScreen.language);
		Game.choose(1);
		// These edits are saved by SOFT_LEFT, and the restart below shows they persisted in the
		// file store.
		Game.press(Game.DOWN, Game.DOWN, Game.RIGHT, Game.DOWN, Game.DOWN, Game.RIGHT, Game.SOFT_LEFT);
		Game.waitForScreen(0);
		assertEquals("Menu principal", Game.text(8));
		Game.start("file");
		assertEquals(1, MenuScreen.difficulty);
		assertEquals(1, MenuScreen.language);
		// The bonus is expected to follow from difficulty 1.
		assertEquals(10, MenuScreen.difficultyBonus);
	}

	@Test
	public void bootLoadsTheMenuTuneOnlyWithSoundOn() throws Exception {
		Game.start("memory");
		assertTrue(Sound.isLoaded());
		Game.start("memory", "Sound-Default: Off");
		assertFalse(Sound.isLoaded());
	}

	@Test
	public void languagePropertyForcesFrenchAndHidesTheLanguageItem() throws Exception {
		Game.start("memory", "Language: FR");
		assertEquals(0, Game.screen());
		assertEquals("Menu principal", Game.text(8));
		Game.choose(1);
		assertEquals(4, Game.get("itemCount"));
	}

	@Test
	public void helpPagesWithAndWithoutDownloads() throws Exception {
		Game.start("memory");
		Game.choose(0);
		Game.waitForScreen(0);
		Game.choose(2);
		assertEquals(11, Game.get("itemCount"));
		Game.choose(2);
		assertEquals(29, Game.screen());
		assertTrue(Game.text(34).endsWith("Downloads: get new leagues to play."));
		int lines = (Integer) Game.get("textLineCount");
		Game.press(Game.DOWN);
		// One DOWN scrolls the text by 6 lines, and UP scrolls back to 0.
		assertEquals(6, Game.get("textLine"));
		Game.press(Game.UP);
		assertEquals(0, Game.get("textLine"));
		Game.press(Game.SOFT_RIGHT);
		assertEquals(28, Game.screen());

		// An empty value removes UNITYDEPLOYED, which drops one help item and the downloads text.
		Game.start("memory", "UNITYDEPLOYED:");
		Game.choose(0);
		Game.waitForScreen(0);
		Game.choose(2);
		assertEquals(10, Game.get("itemCount"));
		Game.choose(2);
		assertFalse(Game.text(34).contains("Downloads"));
		assertTrue((Integer) Game.get("textLineCount") < lines);
	}
}
