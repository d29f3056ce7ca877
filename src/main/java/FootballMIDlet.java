import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the game canvas and runs its thread, once.
 */
public class FootballMIDlet extends MIDlet {
	private boolean started;

	protected void startApp() {
		if (!started) {
			started = true;
			ResourceLoader.midlet = this;
			ResourceLoader canvas = new ResourceLoader();
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
