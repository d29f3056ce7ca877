/*
 * Tests matches started from the first screen: friendly, quick match, exhibition, penalties,
 * squad, formation and strategy, the pause menu and cheat codes. Every test starts a game with
 * in-memory storage through play and walks the menus with Game. kickOff hands control to the match
 * loop. Lowering ResourceLoader.gameTime speeds up the match clock so halves end within
 * Game.waitFor's 20 s limit.
 */
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Matches from the game's start: friendly, quick match, penalties, squad, formation, pause and cheats. */
public class MatchJobsTest {
	@After
	public void tearDown() throws Exception {
		Game.stop();
	}

	// Play > mode, in English
	static void play(int mode) throws Exception {
		// In-memory storage starts each game with no saved options.
		Game.start("memory");
		Game.choose(0);
		Game.waitForScreen(0);
		Game.choose(0);
		Game.choose(mode);
	}

	// a friendly of teams 2 and 1 up to the team screen 8
	static void friendly() throws Exception {
		play(2);
		assertEquals(12, Game.screen());
		// DOWN then RIGHT sets item 1 to 2; the two FIREs and SOFT_LEFT confirm the choices up to
		// screen 8.
		Game.press(Game.DOWN, Game.RIGHT);
		assertEquals(2, Game.value(1));
		Game.press(Game.FIRE, Game.FIRE, Game.SOFT_LEFT);
		assertEquals(8, Game.screen());
	}

	static void kickOff() throws Exception {
		Game.choose(0);
		// menuActive turning false means the match loop, not the menu, owns the frames.
		Game.waitFor(() -> !ResourceLoader.menuActive);
	}

	@Test
	public void friendlyHasHalfTimeAndFullTimeWithTheGoal() throws Exception {
		friendly();
		assertEquals(2, MenuScreen.homeTeam);
		assertEquals(1, MenuScreen.awayTeam);
		kickOff();
		Game.press(Game.FIRE);
		// Set after the goal so that the FIRE lands before the clock races.
		ResourceLoader.gameTime = 20;
		assertEquals(1, ResourceLoader.teamData[0][8]);
		assertEquals(1, MenuScreen.matchStats[0]);
		Game.waitForScreen(22);
		assertEquals(6, ResourceLoader.gameState);
		assertEquals(45, Match.minute);
		Game.press(Game.SOFT_LEFT);
		Game.waitFor(() -> !ResourceLoader.menuActive);
		// After the resume the minute carries on from 45 instead of restarting.
		assertTrue(Match.minute >= 45 && Match.minute < 90);
		Game.waitForScreen(22);
		assertEquals(7, ResourceLoader.gameState);
		assertEquals(1, ResourceLoader.score[0]);
		assertEquals(0, ResourceLoader.score[1]);
		Game.press(Game.SOFT_LEFT);
		assertEquals(0, Game.screen());
	}

	@Test
	public void quickMatchAndExhibitionDrawTwoTeamsAndEndAtTheMainMenu() throws Exception {
		// Modes 0 and 1 share one path: screen 9 with two different teams, the player at home.
		for (int mode = 0; mode < 2; mode++) {
			play(mode);
			assertEquals(9, Game.screen());
			assertNotEquals(MenuScreen.homeTeam, MenuScreen.awayTeam);
			assertEquals(MenuScreen.homeTeam, MenuScreen.playerTeam);
			Game.press(Game.SOFT_LEFT);
			kickOff();
			ResourceLoader.gameTime = 5;
			// No key is pressed here, so these modes are expected to return to the main menu on
			// their own.
			Game.waitForScreen(0);
			assertEquals(7, ResourceLoader.gameState);
		}
	}

	@Test
	public void penaltiesWithBothSidesShowTheResult() throws Exception {
		play(5);
		// FIRE, then RIGHT twice moves item 0 to value 2, which the test expects to become
		// ResourceLoader.playerSide.
		Game.press(Game.FIRE, Game.RIGHT, Game.RIGHT);
		assertEquals(2, Game.value(0));
		Game.press(Game.FIRE);
		assertEquals(40, Game.screen());
		assertEquals(2, ResourceLoader.playerSide);
		kickOff();
		Game.press(Game.FIRE);
		ResourceLoader.gameTime = 20;
		Game.waitForScreen(27);
		assertEquals(1, MenuScreen.matchStats[0]);
		assertEquals(7, ResourceLoader.gameState);
	}

	@Test
	public void squadSwapsAndBlocksSuspendedPlayers() throws Exception {
		friendly();
		Game.choose(1);
		assertEquals(18, Game.screen());
		// the squad screen is black behind its rows
		Game.waitFor(() -> MenuScreen.repaint <= 5);
		int[] pixel = new int[1];
		((javax.microedition.lcdui.Image) Game.field(Game.canvas, "screen")).getRGB(pixel, 0, 1, 120, 2, 1, 1);
		assertEquals(0, pixel[0] & 0xFFFFFF);
		// The array is read before the presses, so the asserts see the live lineup the game
		// changed.
		byte[] lineup = (byte[]) Game.get("lineup");
		// Selecting slot 0 and then slot 1 swaps them, so 0, 1 becomes 1, 0.
		Game.press(Game.FIRE, Game.DOWN, Game.FIRE);
		assertEquals(1, lineup[0]);
		assertEquals(0, lineup[1]);
		// Marks the player in slot 2 with status 2; selecting him must leave nothing selected.
		MenuScreen.playerStatus[lineup[2]] = 2;
		Game.press(Game.DOWN, Game.FIRE);
		assertEquals(-1, Game.get("selectedPlayer"));
		assertEquals(64, MenuScreen.menuData[MenuScreen.getEntry(18, 2) + 10]);
		Game.press(Game.RIGHT);
		// One RIGHT scrolls by 32.
		assertEquals(32, Game.get("scrollOffset"));
	}

	@Test
	public void formationAndStrategyKeepOkAndDiscardCancel() throws Exception {
		friendly();
		Game.choose(2);
		Game.press(Game.RIGHT);
		Game.waitFor(() -> ResourceLoader.teamData[2][9 + 2 * 5] >> 16 == 20);
		Game.press(Game.SOFT_LEFT);
		// OK keeps the new formation 1. The second change, from RIGHT, is dropped by SOFT_RIGHT.
		assertEquals(1, Game.get("formation"));
		Game.choose(2);
		Game.press(Game.RIGHT, Game.SOFT_RIGHT);
		assertEquals(1, Game.get("formation"));
		Game.choose(3);
		Game.press(Game.RIGHT, Game.RIGHT, Game.SOFT_LEFT);
		assertEquals(2, Game.get("strategy"));
	}

	@Test
	public void pauseResumesSubstitutesAndQuits() throws Exception {
		friendly();
		kickOff();
		Game.press(Game.FIRE, Game.SOFT_RIGHT);
		assertEquals(23, Game.screen());
		int minute = Match.minute;
		Game.choose(0);
		Game.waitFor(() -> !ResourceLoader.menuActive);
		// The minute must not advance while paused.
		assertEquals(minute, Match.minute);
		assertEquals(1, ResourceLoader.teamData[0][8]);
		Game.press(Game.SOFT_RIGHT);
		Game.choose(1);
		assertEquals(19, Game.screen());
		byte[] lineup = (byte[]) Game.get("lineup");
		// bench slot 11 twice, a deselect, two more, then a fourth substitution
		for (int slot : new int[] {0, 11, 1, 11, 1, 1, 12, 2, 13, 3, 14}) {
			Game.choose(slot);
		}
		assertEquals(3, Game.get("substitutions"));
		assertEquals(11, lineup[0]);
		assertEquals(12, lineup[1]);
		assertEquals(13, lineup[2]);
		assertEquals(3, lineup[3]);
		Game.press(Game.SOFT_RIGHT);
		assertEquals(23, Game.screen());
		// Item 4 of the pause menu quits to the main menu.
		Game.choose(4);
		Game.waitForScreen(0);
	}

	// a cheat code typed on the pause menu, after a key that no code uses
	static void type(int... keys) throws Exception {
		Game.press(Game.SOFT_RIGHT);
		Game.press(keys);
	}

	@Test
	public void cheatCodesOnThePauseMenu() throws Exception {
		friendly();
		kickOff();
		int normal = ResourceLoader.gameTime;
		// The same code twice: first gameTime becomes 10, then the earlier value returns.
		type(Game.UP, Game.UP, Game.LEFT, Game.RIGHT, Game.DOWN, Game.UP);
		assertEquals(10, ResourceLoader.gameTime);
		type(Game.UP, Game.UP, Game.LEFT, Game.RIGHT, Game.DOWN, Game.UP);
		assertEquals(normal, ResourceLoader.gameTime);
		type(Game.UP, Game.UP, Game.UP, Game.UP, Game.DOWN, Game.UP);
		Game.choose(0);
		Game.waitFor(() -> !ResourceLoader.menuActive);
		for (int i = 0; i < 11; i++) {
			// Byte 34 of each of the eleven players in team slot 1 is expected to read 1.
			assertEquals(1, ResourceLoader.players[1][i][34] & 0xFF);
		}
		type(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.LEFT, Game.DOWN);
		// No FIRE is pressed in this test, so these goal counts come from the two codes alone.
		assertEquals(1, MenuScreen.matchStats[1]);
		type(Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.RIGHT, Game.UP);
		assertEquals(2, MenuScreen.matchStats[0]);
		assertEquals(10, ResourceLoader.gameTime);
		Game.choose(0);
		Game.waitForScreen(22);
		// Resumes from half time and waits for full time, where the scores 2 and 1 must stand.
		Game.press(Game.SOFT_LEFT);
		Game.waitForScreen(22);
		assertEquals(2, ResourceLoader.score[0]);
		assertEquals(1, ResourceLoader.score[1]);
	}
}
