/*
 * Tests the competition rules by calling MenuScreen's methods directly, often through Game.call
 * reflection, on one game started for the whole class. Each test holds ResourceLoader.host's
 * monitor while it sets shared statics such as gameMode, teamCount, score and leagueData. The game
 * is not restarted between tests, so each one sets every value it reads.
 */
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The competition rules the jobs rest on, called on a started game while its loop waits. */
public class RulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start("memory");
	}

	@AfterClass
	public static void stop() throws Exception {
		Game.stop();
	}

	@Test
	public void cupLevelScoreGoesToTheAwayTeamAndByesLose() throws Exception {
		synchronized (ResourceLoader.host) {
			MenuScreen.gameMode = 3;
			MenuScreen.playerTeam = 1;
			Game.set("teamCount", 12);
			ResourceLoader.score = new int[] {1, 1};
			// In mode 3 a 1-1 draw gives 2, the away side, while 2-1 gives 1, the home side.
			assertEquals((byte) 2, Game.call("matchResult", (byte) 1, (byte) 2));
			ResourceLoader.score = new int[] {2, 1};
			assertEquals((byte) 1, Game.call("matchResult", (byte) 1, (byte) 2));
			// With teamCount 12 the teams are 0 to 11, so 12 and 13 are byes that lose to team 3
			// home or away.
			assertEquals((byte) 1, Game.call("matchResult", (byte) 3, (byte) 12));
			assertEquals((byte) 2, Game.call("matchResult", (byte) 13, (byte) 3));
		}
	}

	@Test
	public void simulatedMatchesFavourTheStrongerTeamHomeOrAway() throws Exception {
		synchronized (ResourceLoader.host) {
			// A 42-byte header and two 360-byte teams, the same layout ContentServer reads. Team 0
			// gets 15 in bytes 22 to 26 of its block.
			byte[] league = new byte[42 + 360 * 2];
			league[19] = 3;
			for (int i = 0; i < 5; i++) {
				league[42 + 22 + i] = 15;
			}
			MenuScreen.leagueData = league;
			// the stronger team wins about 57% at home and 62% away; a coin would give 50%
			int home = 0;
			int away = 0;
			for (int i = 0; i < 4000; i++) {
				home += (Integer) Game.call("simulateMatch", 0, 1) == 0 ? 1 : 0;
				away += (Integer) Game.call("simulateMatch", 1, 0) == 0 ? 1 : 0;
			}
			// 2100 of 4000 is 52.5%, about three standard deviations (about 32) above the 2000 a
			// coin would give.
			assertTrue(home > 2100);
			assertTrue(away > 2100);
		}
	}

	@Test
	public void leagueTablePointsOrderAndObjective() throws Exception {
		synchronized (ResourceLoader.host) {
			MenuScreen.gameMode = 4;
			Game.set("teamCount", 4);
			short[][] table = (short[][]) Game.get("leagueTable");
			for (short[] row : table) {
				java.util.Arrays.fill(row, (short) 0);
			}
			MenuScreen.recordResult((byte) 0, (byte) 0, (byte) 1);
			MenuScreen.recordResult((byte) 1, (byte) 2, (byte) 3);
			MenuScreen.recordResult((byte) 2, (byte) 3, (byte) 1);
			// Team 1 appears in two of the three results; its row is expected to read {2, 1, 1, 0,
			// 4, 0}.
			assertArrayEquals(new short[] {2, 1, 1, 0, 4, 0}, table[1]);
			Game.call("sortTable");
			int[] order = (int[]) Game.get("tableOrder");
			// Index 0 of tableOrder is skipped, so places 1 to 4 hold teams 3, 0, 2, 1.
			assertArrayEquals(new int[] {3, 0, 2, 1}, java.util.Arrays.copyOfRange(order, 1, 5));
			// team 2 is second: a target of the top two is met, first place is not
			MenuScreen.playerTeam = 2;
			MenuScreen.objective = 0;
			byte[] rank = (byte[]) Game.get("objectiveRank");
			rank[0] = 2;
			assertEquals(1, Game.call("hasWon"));
			rank[0] = 1;
			assertEquals(-1, Game.call("hasWon"));
		}
	}

	@Test
	public void builtInLeagueObjectivesAreDecodedFromItsHeader() throws Exception {
		synchronized (ResourceLoader.host) {
			// Built-in league 0 is loaded from the game's own data.
			MenuScreen.loadLeague(0);
			assertArrayEquals(new byte[] {30, 14, 4}, (byte[]) Game.get("objectiveStart"));
			assertArrayEquals(new byte[] {28, 6, 1}, (byte[]) Game.get("objectiveRank"));
			assertEquals(5, Game.get("leagueRounds"));
		}
	}
}
