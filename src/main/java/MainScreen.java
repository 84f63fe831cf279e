/*
 * Shows a blank full-screen canvas as a short pause between screens. startGame or showMenu makes
 * it current and starts the worker thread, which sleeps and then builds either a new GameScreen or
 * a GameCanvas, depending on newGame.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class MainScreen extends FullCn implements Runnable {
	boolean newGame;
	boolean afterLevel = false;
	Thread worker;

	public MainScreen() {
		newGame = false;
		worker = new Thread(this);
	}

	final void startGame() {
		newGame = true;
		Display.getDisplay(AppHost.midlet).setCurrent(this);
		worker.start();
	}

	final void showMenu() {
		newGame = false;
		Display.getDisplay(AppHost.midlet).setCurrent(this);
		worker.start();
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Fills the whole screen with the graphics context's current color.
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	public final void run() {
		System.gc();
		long delay = 33L;
		// afterLevel stretches the pause from 33 ms to 777 ms.
		if (afterLevel)
			delay = 777L;
		try {
			Thread.sleep(delay);
		} catch (Exception ex) {
		}
		if (newGame) {
			new GameScreen().start();
		} else {
			new GameCanvas().showGame();
		}
		worker = null;
	}
}
