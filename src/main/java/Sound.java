import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound 0 is the menu tune and 1 the cheat jingle, MIDI resources played through MMAPI. Any
 * failure, such as a missing audio device, leaves the game silent.
 */
class Sound {
	private static boolean enabled;
	private static Player[] players = new Player[2];

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	// loads sound i if needed, then plays it when enabled
	public static void play(int i, boolean loop) {
		load(i);
		playLoaded(i, loop);
	}

	public static void load(int i) {
		if (players[i] == null) {
			try {
				players[i] = Manager.createPlayer(Sound.class.getResourceAsStream("/sound" + i + ".mid"), "audio/midi");
				players[i].realize();
			} catch (Throwable ex) {
				players[i] = null;
			}
		}
	}

	public static void playLoaded(int i, boolean loop) {
		if (enabled && players[i] != null) {
			try {
				players[i].setLoopCount(loop ? -1 : 1);
				players[i].start();
			} catch (Throwable ex) {
			}
		}
	}

	public static void stop() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				try {
					players[i].stop();
				} catch (Throwable ex) {
				}
			}
		}
	}

	public static boolean isLoaded() {
		return players[0] != null;
	}
}
