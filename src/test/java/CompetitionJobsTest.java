import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Cup and league from the game's start, a saved competition after a restart, and cheat 4. */
public class CompetitionJobsTest {
	@After
	public void tearDown() throws Exception {
		Game.stop();
	}

	// Play > mode > team 1 of the built-in league, up to screen 7 (the league through objective 0)
	static void compete(String rms, int mode) throws Exception {
		Game.start(rms);
		Game.choose(0);
		Game.waitForScreen(0);
		Game.choose(0);
		Game.choose(mode);
		assertEquals(11, Game.screen());
		Game.press(Game.DOWN, Game.RIGHT, Game.FIRE);
		if (mode == 4) {
			assertEquals(16, Game.screen());
			Game.press(Game.SOFT_LEFT);
		}
		assertEquals(7, Game.screen());
		assertEquals(1, MenuScreen.playerTeam);
	}

	// Next match on 7, then a whole match with the given goals for the player
	static void playMatch(int goals) throws Exception {
		Game.choose(0);
		assertEquals(9, Game.screen());
		assertTrue(MenuScreen.homeTeam == 1 || MenuScreen.awayTeam == 1);
		Game.press(Game.SOFT_LEFT);
		Game.choose(0);
		Game.waitFor(() -> !ResourceLoader.menuActive);
		Game.finishMatch(goals);
	}

	@Test
	public void cupRoundsLeadToTheWinnersScreen() throws Exception {
		compete("memory", 3);
		Game.choose(2);
		assertEquals(17, Game.screen());
		Game.press(Game.RIGHT, Game.DOWN);
		assertEquals(140, Game.get("scrollOffset"));
		assertEquals(1, Game.get("lineScroll"));
		Game.press(Game.SOFT_RIGHT);
		for (int round = 0; round < 4; round++) {
			assertEquals(7, Game.screen());
			assertEquals(round, (byte) Game.get("cupRoundIndex"));
			playMatch(1);
		}
		assertEquals(14, Game.screen());
	}

	@Test
	public void leagueSeasonEndsWithTheTableAndTheResult() throws Exception {
		compete("memory", 4);
		short[][] table = (short[][]) Game.get("leagueTable");
		// 62 rounds of 32 teams, all but the last 5 simulated
		assertEquals(57, table[5][0]);
		for (int round = 0; round < 5; round++) {
			assertEquals(round, (byte) Game.get("leagueRound"));
			playMatch(round);
		}
		assertEquals(17, Game.screen());
		int[] order = (int[]) Game.get("tableOrder");
		for (int i = 2; i <= 32; i++) {
			assertTrue(table[order[i - 1]][4] <= table[order[i]][4]);
		}
		Game.press(Game.DOWN);
		assertEquals(1, Game.get("lineScroll"));
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.screen() == 14 || Game.screen() == 15);
	}

	@Test
	public void savedCupContinuesAfterARestartOrStartsAgain() throws Exception {
		Game.clearFileStore();
		compete("file", 3);
		playMatch(1);
		assertEquals(7, Game.screen());
		Game.start("file");
		Game.choose(0);
		Game.choose(3);
		assertEquals(1, Game.screen());
		Game.choose(0);
		assertEquals(7, Game.screen());
		assertEquals(1, MenuScreen.playerTeam);
		assertEquals(1, (byte) Game.get("cupRoundIndex"));
		Game.choose(1);
		Game.choose(0);
		Game.choose(3);
		Game.choose(1);
		assertEquals(2, Game.screen());
		Game.choose(0);
		assertEquals(11, Game.screen());
		assertEquals(0, (byte) Game.get("cupRoundIndex"));
	}

	// a mode's first match, paused for cheat 4: down down down down up right
	static void cheatFour(int mode) throws Exception {
		compete("memory", mode);
		Game.choose(0);
		Game.press(Game.SOFT_LEFT);
		Game.choose(0);
		Game.waitFor(() -> !ResourceLoader.menuActive);
		Game.press(Game.SOFT_RIGHT, Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.UP, Game.RIGHT);
	}

	@Test
	public void cheatFourWinsTheCupRoundsAndEndsTheLeague() throws Exception {
		cheatFour(3);
		assertEquals(3, (byte) Game.get("cupRoundIndex"));
		Game.choose(0);
		// a level final, which the player wins as the away side
		Game.finishMatch(0);
		assertEquals(14, Game.screen());

		cheatFour(4);
		assertEquals(4, (byte) Game.get("leagueRound"));
		Game.choose(0);
		Game.finishMatch(0);
		assertEquals(17, Game.screen());
	}
}
