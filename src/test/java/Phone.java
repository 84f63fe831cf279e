import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Test helper: starts the real AppHost in MicroEmulator's headless mode (fresh in-memory
// RecordStore each time) and presses the phone's keys as a user would.
final class Phone {
	static GameScreen game;

	static GameCanvas start() {
		AppHost before = AppHost.midlet;
		if (game != null) {
			// the emulator does not stop a game's own threads when it starts the MIDlet again
			game.stopped = true;
			game.running = false;
			GameLoop.looping = false;
			game = null;
		}
		// as in a new process: no names or saves left over from an earlier start
		Board.table = new byte[Board.recordSize];
		Board.saveBuffer = new byte[Board.recordSize];
		Board.selected = 0;
		GameCanvas.autoContinue = false;
		GameCanvas.showRecords = false;
		// With the system class loader the MIDlet shares its static fields (Board, GameScreen)
		// with the tests.
		Headless.main(new String[] {"--logCallLocation", "false", "--appclassloader", "system", "AppHost"});
		// The check on AppHost.midlet keeps the previous start's screen from being taken for the
		// new one.
		waitFor(() -> AppHost.midlet != before && screen() instanceof GameCanvas && ((GameCanvas) screen()).running);
		return (GameCanvas) screen();
	}

	static DisplayAccess display() {
		MIDletAccess access = MIDletBridge.getMIDletAccess();
		return access == null ? null : access.getDisplayAccess();
	}

	static Displayable screen() {
		DisplayAccess display = display();
		return display == null ? null : display.getCurrent();
	}

	static void press(int... keys) {
		// Each key is held for 100 ms.
		for (int key : keys)
			hold(key, 100);
	}

	// NEW GAME, "Are you sure?", the introduction, then level 1
	static GameScreen newGame() {
		GameCanvas canvas = start();
		press(54, 53, 53);
		finishText(canvas);
		press(53);
		return playing();
	}

	// a text that scrolls in (INTRODUCTION, RECORDS) takes no key until it is written out
	static void finishText(GameCanvas canvas) {
		waitFor(() -> !canvas.inputBusy);
	}

	// the GameScreen now showing, once its level is loaded
	static GameScreen playing() {
		// The check against game keeps an earlier GameScreen from matching, and a set gameLoop
		// means the level is loaded.
		waitFor(() -> screen() instanceof GameScreen && screen() != game && ((GameScreen) screen()).gameLoop != null);
		game = (GameScreen) screen();
		return game;
	}

	static void hold(int key, long ms) {
		display().keyPressed(key);
		sleep(ms);
		display().keyReleased(key);
		// The pause after release keeps consecutive keys arriving as separate presses.
		sleep(150);
	}

	static byte[] record(String store) throws Exception {
		// With false the store is not created, so a store that was never written throws instead of
		// giving a record.
		RecordStore records = RecordStore.openRecordStore(store, false);
		byte[] data = records.getRecord(1);
		records.closeRecordStore();
		return data;
	}

	static String[] lines(GameCanvas canvas) throws Exception {
		java.lang.reflect.Field field = GameCanvas.class.getDeclaredField("lines");
		field.setAccessible(true);
		return (String[]) field.get(canvas);
	}

	static void waitFor(BooleanSupplier condition) {
		// Any wait fails after 30 seconds instead of hanging the test run.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
