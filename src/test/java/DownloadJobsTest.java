/*
 * Exercises league downloads against ContentServer.java, which runs as a separate JVM process for
 * the whole class and serves target/leagues on a loopback port. Each test starts the game through
 * play, which points the Content-URL property at a port. It then walks the menus with Game.choose
 * and Game.press, and checks screen ids and MenuScreen state. tearDown stops the game after every
 * test, so the next Game.start begins from fresh statics. failureCancelAndTimeOut does not use the
 * shared server: it points play at a socket that never answers, and then at a closed port.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** League downloads with the content server stand-in on a free loopback port. */
public class DownloadJobsTest {
	static Process server;
	static int port;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the OS pick a loopback port, which freePort releases so the server process
		// can bind it.
		port = freePort();
		// The source launcher of the running JDK runs the script without a compile step. Merging
		// stderr into stdout means a startup error becomes the line read below.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ContentServer.java", "" + port,
				"target/leagues").redirectErrorStream(true).start();
		// Blocks until the server prints its first line, which comes after server.start(), so no
		// test runs before the port accepts connections. If the process exits silently, readLine
		// gives null and the call throws.
		assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().contains("listening"));
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	@After
	public void tearDown() throws Exception {
		// Game.stop ends the MIDlet through its exit state even when a test failed halfway.
		Game.stop();
	}

	// English, then Play > mode, with the content server at port
	static void play(int port, int mode, String... properties) throws Exception {
		// Content-URL goes first so a caller's properties are applied after it. For example,
		// play(port, 3, "UNITYDEPLOYED:") builds two entries, and the second, having an empty
		// value, removes that property.
		String[] all = new String[properties.length + 1];
		all[0] = "Content-URL: http://localhost:" + port + "/";
		System.arraycopy(properties, 0, all, 1, properties.length);
		Game.start("memory", all);
		Game.choose(0);
		Game.waitForScreen(0);
		Game.choose(0);
		Game.choose(mode);
	}

	// Downloads > Get new leagues > league n > Download > Yes, up to screen 31
	static void download(int n) throws Exception {
		// Mode 6 is expected to land on screen 30.
		play(port, 6);
		assertEquals(30, Game.screen());
		Game.choose(0);
		// The list arrives over the network, so the test waits for screen 32 instead of asserting
		// it at once.
		Game.waitForScreen(32);
		// Two titles, one per .bin file the server lists in target/leagues.
		assertEquals(2, MenuScreen.content.getTitles().length);
		// Each RIGHT moves one league on, so n = 1 picks the second.
		for (int i = 0; i < n; i++) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.SOFT_LEFT);
		assertEquals(36, Game.screen());
		Game.choose(0);
		// Waits for the download to finish on screen 31 before confirming.
		Game.waitForScreen(31);
		Game.press(Game.SOFT_LEFT);
		assertEquals(3, Game.screen());
	}

	@Test
	public void downloadedLeagueIsPlayedInAFriendly() throws Exception {
		download(1);
		assertEquals("Northern Cup", ((String[]) Game.get("leagueNames"))[1].trim());
		Game.choose(2);
		Game.press(Game.RIGHT, Game.FIRE, Game.FIRE, Game.SOFT_LEFT);
		assertEquals(8, Game.screen());
		assertEquals(1, MenuScreen.league);
		// Byte 17 is the byte ContentServer reads as a league file's team count, so 20 means the
		// downloaded league is loaded.
		assertEquals(20, MenuScreen.leagueData[17]);
		Game.choose(0);
		Game.waitFor(() -> !ResourceLoader.menuActive);
		// No goals, just both halves on a fast clock, after which the game returns to the main
		// menu.
		Game.finishMatch(0);
		assertEquals(0, Game.screen());
	}

	@Test
	public void smallDownloadedLeagueGivesCupByes() throws Exception {
		download(0);
		Game.choose(3);
		Game.press(Game.RIGHT, Game.FIRE);
		assertEquals(7, Game.screen());
		// The first league has 12 teams, fewer than the 20 of the other.
		assertEquals(12, MenuScreen.leagueData[17]);
		Game.choose(0);
		assertEquals(9, Game.screen());
		// Both drawn teams must be indices of this 12-team league.
		assertTrue(MenuScreen.homeTeam < 12 && MenuScreen.awayTeam < 12);
		// the first team's squad draws its invented names
		Game.press(Game.SOFT_LEFT);
		Game.choose(1);
		assertEquals(18, Game.screen());
		Game.press(Game.SOFT_RIGHT);
		assertEquals(8, Game.screen());
	}

	@Test
	public void goEntryOpensTheDownloadsScreen() throws Exception {
		play(port, 3);
		Game.press(Game.LEFT);
		assertEquals(2, Game.value(0));
		Game.press(Game.FIRE);
		assertEquals(30, Game.screen());
	}

	@Test
	public void failureCancelAndTimeOut() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			play(silent.getLocalPort(), 6);
			Game.choose(0);
			assertEquals(35, Game.screen());
			// Accepting and holding the game's connection keeps its request waiting, so the only
			// way out is the cancel key.
			Socket held = silent.accept();
			Game.press(Game.SOFT_RIGHT);
			assertEquals(30, Game.screen());
			Game.choose(0);
			java.lang.reflect.Field start = ContentStore.class.getDeclaredField("startTime");
			start.setAccessible(true);
			// Backdates the request start by 30001 ms, just past 30 s, so the time-out path is
			// reached without a real 30 s wait.
			start.set(MenuScreen.content, System.currentTimeMillis() - 30001);
			Game.waitForScreen(33);
			assertEquals(0, MenuScreen.content.getMessageIndex());
			held.close();
		}
		// A port freed at once refuses the connection, which must also end on screen 33.
		play(freePort(), 6);
		Game.choose(0);
		Game.waitForScreen(33);
		Game.press(Game.SOFT_LEFT);
		assertEquals(30, Game.screen());
	}

	@Test
	public void withoutDownloadsThereIsNoDownloadsItemNorLeagueChoice() throws Exception {
		play(port, 3, "UNITYDEPLOYED:");
		Game.press(Game.SOFT_RIGHT);
		assertEquals(6, Game.get("itemCount"));
		Game.choose(3);
		Game.press(Game.LEFT);
		assertEquals(0, Game.value(0));
	}
}
