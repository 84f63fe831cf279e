/**
 * Background thread that polls every 30 ms for a queued command, a pending sound and a death
 * vibration.
 */
public class GameLoop implements Runnable {
	private GameScreen game;

	static boolean running   = false;
	static boolean looping   = false;
	static volatile boolean busy = false;
	static volatile int pendingCommand = 0;

	Thread loopThread;

	public GameLoop(GameScreen game) {
		this.game = game;
		loopThread = new Thread(this);
		looping = true;
		loopThread.start();
	}

	public GameLoop() {
	}

	private final void runPendingCommand() {
		switch (pendingCommand) {
			case 1:
				Board.save();
				break;
		}
	}

	public final void run() {
		running = true;
		// a command requested before the stop still runs, so shutdown's wait on busy ends
		while (looping || busy) {
			try {
				Thread.sleep(30L);
			} catch (Exception ex) {
			}

			if (pendingCommand > 0) {
				busy = true;
				runPendingCommand();
				pendingCommand = 0;
				busy = false;
			}

			// -1 marks that no sound is pending.
			if (game.lastEvent >= 0) {
				game.playSound(game.lastEvent);
				game.lastEvent = -1;
			}

			if (game.playerDied) {
				game.vibrate();
				game.playerDied = false;
			}
		}
		running = false;
	}

	/**
	 * busy stays true from here until the loop finishes the command, so only one command is queued
	 * at a time. Codes of zero or less are ignored.
	 */
	static final synchronized void requestCommand(int code) {
		if (code <= 0)
			return;
		// wait until the loop thread has taken the previous command
		while (busy) {
		}
		busy = true;
		pendingCommand = code;
	}
}
