/*
 * Plays the game through the emulated keypad: a new game, winning and losing level 1, the in-game
 * menu's save, restart and quit, and the sound and vibration of events. Key codes are the
 * character codes of the keypad keys, so 54 is 6, 53 is 5, 52 is 4, 56 is 8 and 35 is #. The
 * screens are reached through Phone.start or Phone.newGame.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.jupiter.api.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

// The game's jobs, played with the keypad from the title menu.
class GameTest {
	@Test
	void newGameConfirmsShowsTheIntroductionAndLoadsLevelOne() throws Exception {
		GameCanvas canvas = Phone.start();
		// From the first menu entry, 6 steps to NEW GAME and 5 picks it, which asks for
		// confirmation.
		Phone.press(54, 53);
		assertEquals("Are you sure?", Phone.lines(canvas)[0]);
		Phone.press(53);
		assertEquals(2, canvas.screenType);
		assertTrue(Phone.lines(canvas)[0].startsWith("Nine lands"));
		Phone.finishText(canvas);
		Phone.press(53);
		GameScreen game = Phone.playing();
		assertEquals(1, Board.level);
		assertEquals(1, game.entityData[0][0]);
		assertEquals(40, game.entityData[1][0]);
		// After half a second the player stands at y=140.
		Phone.sleep(500);
		assertEquals(140, game.entityData[2][0]);
	}

	static void walkToTheEnd(GameScreen game, int key) {
		// Holds the key for up to 100 steps of 300 ms until the level ends, then waits until a key
		// may continue.
		for (int i = 0; i < 100 && !game.levelEnded; i++)
			Phone.hold(key, 300);
		Phone.waitFor(() -> game.canContinue);
	}

	@Test
	void aWonLevelGoesOnToTheNextAndALostOneIsPlayedAgain() throws Exception {
		GameScreen game = Phone.newGame();
		// Holding 6 wins level 1. Once the loop is no longer busy, BB0 holds level 2 in its fifth
		// byte.
		walkToTheEnd(game, 54);
		assertTrue(game.levelWon);
		assertEquals(2, Board.level);
		Phone.waitFor(() -> !GameLoop.busy);
		assertEquals(2, Phone.record("BB0")[4]);
		Phone.press(53);
		game = Phone.playing();
		assertEquals(2, Board.level);

		game = Phone.newGame();
		// Holding 4 loses instead, and 5 replays the level on the same screen with the player back
		// at x=40.
		walkToTheEnd(game, 52);
		assertFalse(game.levelWon);
		Phone.press(53);
		assertFalse(game.levelEnded);
		assertSame(game, Phone.screen());
		assertEquals(1, Board.level);
		assertEquals(40, game.entityData[1][0]);
	}

	@Test
	void theInGameMenuSavesRestartsAndGoesBackToTheTitleMenuWhereContinueRestores() throws Exception {
		// the menu keeps its selection: Save is two down from Resume, then each next entry one down
		GameScreen game = Phone.newGame();
		Phone.hold(54, 500);
		int x = game.entityData[1][0];
		assertTrue(x > 40);
		// # opens the menu, 8 8 reaches Save and 5 saves. BB0's bytes 8 and 9 become 1, and bytes
		// 12 and 13 hold the player's x as a short.
		Phone.press(35, 56, 56, 53);
		assertFalse(game.menuOpen);
		Phone.waitFor(() -> !GameLoop.busy);
		byte[] saved = Phone.record("BB0");
		assertEquals(1, saved[8]);
		assertEquals(1, saved[9]);
		assertEquals(x, GameScreen.toShort(saved[12], saved[13]));

		Phone.hold(54, 500);
		// One entry below Save restarts the level, putting the player back at x=40.
		Phone.press(35, 56, 53);
		assertEquals(40, game.entityData[1][0]);

		Phone.hold(54, 500);
		// The entry below that returns to the title, where 6 6 reaches CONTINUE. CONTINUE restores
		// the saved x, which is not 40.
		Phone.press(35, 56, 53);
		Phone.waitFor(() -> Phone.screen() instanceof GameCanvas);
		GameCanvas canvas = (GameCanvas) Phone.screen();
		Phone.waitFor(() -> canvas.running);
		Phone.press(54, 54);
		assertEquals("CONTINUE", Phone.lines(canvas)[canvas.menuIndex]);
		Phone.press(53);
		GameScreen resumed = Phone.playing();
		assertNotEquals(40, resumed.entityData[1][0]);
		assertEquals(resumed.entityData[1][0], GameScreen.toShort(Board.saveBuffer[12], Board.saveBuffer[13]));
	}

	// the length of the MIDI sequence a player is playing; -1 while there is none
	static long ticks(Object player) {
		try {
			// Any failure, including a null sequence, is caught and gives -1.
			Field field = player.getClass().getDeclaredField("sequence");
			field.setAccessible(true);
			return ((Sequence) field.get(player)).getTickLength();
		} catch (Exception e) {
			return -1;
		}
	}

	@Test
	void eventsPlayTheirClipsAndDeathVibrates() throws Exception {
		GameScreen game = Phone.newGame();
		// The 28-byte hd resource indexes clips inside snd: bytes 0 and 1 give the fire clip's
		// offset and bytes 2 and 3 its length.
		byte[] index = new Board().readResource("hd", 28);
		byte[] clip = new byte[GameScreen.toShort(index[2], index[3])];
		System.arraycopy(new Board().readResource("snd", 3167), GameScreen.toShort(index[0], index[1]), clip, 0, clip.length);
		long fireTicks = MidiSystem.getSequence(new ByteArrayInputStream(clip)).getTickLength();
		Phone.press(53);
		// Pressing 5 fires, and the test waits until the music player holds a sequence with that
		// clip's tick length.
		Phone.waitFor(() -> ticks(GameScreen.musicPlayer) == fireTicks);

		Device device = DeviceFactory.getDevice();
		List<Object> vibrations = new ArrayList<Object>();
		// A proxy around the device records each vibrate argument and forwards every call to the
		// real device.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
				(proxy, method, args) -> {
					if (method.getName().equals("vibrate"))
						vibrations.add(args[0]);
					return method.invoke(device, args);
				}));
		try {
			walkToTheEnd(game, 52);
			// One death vibrates once. With vibroOn off, a second death adds no vibration.
			Phone.waitFor(() -> vibrations.size() == 1);
			Phone.press(53);
			Board.vibroOn = false;
			walkToTheEnd(game, 52);
			Phone.sleep(300);
			assertEquals(1, vibrations.size());
		} finally {
			DeviceFactory.setDevice(device);
		}
	}
}
