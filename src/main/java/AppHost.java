/*
 * MIDlet entry point: the first startApp shows a new GameCanvas, pauseApp sets its static paused
 * flag, and quit ends the app through the stored instance.
 */
import javax.microedition.midlet.MIDlet;

public class AppHost extends MIDlet {
	static AppHost midlet;
	private boolean started = false;

	public AppHost() {
		midlet = this;
	}

	protected final void startApp() {
		// startApp runs again on each resume, so this guard keeps a second canvas from being
		// created.
		if (started)
			return;
		started = true;
		new GameCanvas().showGame();
	}

	protected final void pauseApp() {
		GameCanvas.paused = true;
	}

	protected final void destroyApp(boolean unconditional) {
	}

	static final void quit() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
