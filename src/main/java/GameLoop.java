public class GameLoop implements Runnable {
	private GameScreen game;

	static boolean running   = false;
	static boolean looping   = false;
	static volatile boolean busy = false;
	static int commandQueue  = 0;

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
		switch (commandQueue) {
			case 1:
				Board.save();
				break;
		}
	}

	public final void run() {
		running = true;
		while (looping) {
			try {
				Thread.sleep(30L);
			} catch (Exception ex) {
			}

			if (commandQueue > 0) {
				busy = true;
				runPendingCommand();
				busy = false;
				commandQueue = 0;
			}

			if (game.lastEvent >= 0) {
				game.playSound(game.lastEvent);
				game.lastEvent = -1;
			}

			if (game.playerDied) {
				game.hookDraw();
				game.playerDied = false;
			}
		}
		running = false;
	}

	static final void requestCommand(int code) {
		if (code <= 0)
			return;
		// wait until the loop thread has taken the previous command
		while (busy) {
		}
		busy = true;
		commandQueue = code;
	}
}
