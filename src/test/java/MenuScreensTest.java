/*
 * Drives the title menu's other screens by keypad, covering option toggles and their store, help
 * scrolling and word wrap, the credits code that opens every level, naming a player, and the
 * records table. The helpers at the end write names straight into Board.table and scores through
 * Board.storeScore, then read a row back as its name followed by a four-digit score.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

// Options, help, credits, select player and records, driven from the title menu.
class MenuScreensTest {
	@Test
	void optionsToggleAreSavedAndReadBackAtTheNextStart() throws Exception {
		GameCanvas canvas = Phone.start();
		assertNotNull(GameScreen.musicPlayer);
		// 6 three times and 5 open OPTIONS on SOUND ON, and turning sound off also drops the music
		// player.
		Phone.press(54, 54, 54, 53);
		assertEquals("SOUND ON", Phone.lines(canvas)[canvas.menuIndex]);
		Phone.press(53);
		assertEquals("SOUND OFF", Phone.lines(canvas)[canvas.menuIndex]);
		assertNull(GameScreen.musicPlayer);
		// Vibration and light toggle the same way. While light shows OFF, bytes 1 to 3 of BB0 are
		// all 0, and one more 5 turns light on.
		Phone.press(54, 53, 54, 53);
		assertEquals("LIGHT OFF", Phone.lines(canvas)[canvas.menuIndex]);
		byte[] saved = Phone.record("BB0");
		assertArrayEquals(new byte[] {0, 0, 0}, new byte[] {saved[1], saved[2], saved[3]});
		Phone.press(53);
		assertTrue(Board.lightOn);

		Board.soundOn = true;
		Board.vibroOn = true;
		// A new canvas reads the store back, so the stored sound-off and vibration-off override
		// the fields set just above.
		new GameCanvas().showGame();
		assertFalse(Board.soundOn);
		assertFalse(Board.vibroOn);
		assertTrue(Board.lightOn);
	}

	@Test
	void helpShowsItsTextScrollsAndLeavesWithFive() throws Exception {
		GameCanvas canvas = Phone.start();
		// 6 four times and 5 open HELP. 8 scrolls down a line, 2 scrolls up one, and 5 returns to
		// the menu at index 3.
		Phone.press(54, 54, 54, 54, 53);
		assertTrue(canvas.inTransition);
		assertEquals("KEYS", Phone.lines(canvas)[0]);
		Phone.press(56, 56);
		assertEquals(2, canvas.scrollOffset);
		Phone.press(50);
		assertEquals(1, canvas.scrollOffset);
		Phone.press(53);
		assertFalse(canvas.inTransition);
		assertEquals(3, canvas.menuIndex);
	}

	@Test
	void longTextIsWrappedAtWordsToTheScreenAndBrokenAtBraces() throws Exception {
		GameCanvas canvas = Phone.start();
		Phone.press(54, 54, 54, 54, 53);
		String text = new Board().readText("HELP");
		String[] lines = Phone.lines(canvas);
		StringBuffer joined = new StringBuffer();
		// Every line fits within the screen width less 5 and holds no brace. A line followed by
		// another non-empty line must end in a space or stand before a brace in the source.
		for (int i = 0; i < canvas.lineCount; i++) {
			assertTrue(GameCanvas.textWidth(lines[i]) < GameCanvas.screenWidth - 5, lines[i]);
			assertFalse(lines[i].indexOf('{') >= 0, lines[i]);
			if (i + 1 < canvas.lineCount && lines[i].length() > 0 && lines[i + 1].length() > 0)
				assertTrue(lines[i].endsWith(" ") || text.indexOf(lines[i] + "{") >= 0, lines[i]);
			// Rejoining the lines with their braces reproduces the text up to its last 5
			// characters.
			joined.append(lines[i]).append(text.indexOf(lines[i] + "{") >= 0 ? "{" : "");
		}
		assertTrue(text.startsWith(joined.toString().substring(0, text.length() - 5)));
		assertEquals("", lines[10]);
		assertEquals("RULES", lines[11]);
	}

	@Test
	void creditsHashTwoOpensEveryLevelForNewGame() throws Exception {
		GameCanvas canvas = Phone.start();
		// From index 7, 4 three times reaches CREDITS. There # then 2 raise highestLevel to
		// maxLevel, and 5 returns to index 4.
		Phone.press(52, 52, 52, 53);
		assertTrue(Phone.lines(canvas)[0].startsWith("CREDITS"));
		Phone.press(35, 50, 53);
		assertEquals(GameScreen.maxLevel, Board.highestLevel);
		assertEquals(4, canvas.menuIndex);
		// With every level open, NEW GAME offers a level choice from Level 1, and 4 wraps it to
		// Level 9 and sets Board.level.
		Phone.press(52, 52, 52, 52, 53);
		assertEquals("Level 1", Phone.lines(canvas)[0]);
		Phone.press(52);
		assertEquals("Level 9", Phone.lines(canvas)[0]);
		assertEquals(9, Board.level);
	}

	@Test
	void selectPlayerSpellsANameIntoTheStore() throws Exception {
		GameCanvas canvas = Phone.start();
		// 5 opens SELECT PLAYER, and 6 moves to the second, unnamed slot.
		Phone.press(53, 54);
		assertEquals("2. -------", Phone.lines(canvas)[0]);
		// 5 takes a letter and 8 steps to the next one. The name is stored as 1 for A and 2 for B,
		// with 27 filling the rest. Player 1 gets its own store BB1, and byte 10 of BB becomes 1.
		Phone.press(53, 56, 53, 56, 56, 53, 53, 53, 53, 53, 53);
		assertEquals(0, canvas.menuMode);
		byte[] names = Phone.record("BB");
		assertEquals(1, names[10]);
		assertArrayEquals(new byte[] {1, 2, 27, 27, 27, 27, 27}, java.util.Arrays.copyOfRange(names, 19, 26));
		assertNotNull(Phone.record("BB1"));
		Phone.press(52, 53);
		assertEquals("2. AB     ", Phone.lines(canvas)[0]);
	}

	static void name(int player, String name) {
		// Writes a name as letter codes (A=65-64=1) after the table header, padding with 0.
		for (int i = 0; i < Board.nameLength; i++)
			Board.table[Board.headerSize + Board.nameLength * player + i] = (byte) (i < name.length() ? name.charAt(i) - 64 : 0);
	}

	static void win(int player, int points) {
		Board.selected = (byte) player;
		GameScreen.score = points;
		Board.storeScore();
	}

	static String row(int row) {
		return new StringBuffer().append(Board.playerName((byte) row, true)).append(Board.formatNumber(Board.getRow(row))).toString();
	}

	@Test
	void recordsKeepOrderDropTheSamePlayersLowerEntryAndNameTheTenthRow() throws Exception {
		GameCanvas canvas = Phone.start();
		name(0, "ANN");
		name(1, "BOB");
		// ANN's 60 replaces her lower 50, so one row is kept per player, and rows stay in
		// descending order.
		win(0, 50);
		win(1, 80);
		win(0, 60);
		assertEquals("BOB----0080", row(1));
		assertEquals("ANN----0060", row(2));
		win(0, 90);
		assertEquals("ANN----0090", row(1));
		assertEquals("BOB----0080", row(2));
		assertEquals("-------0000", row(3));

		for (int i = 1; i <= Board.rowCount; i++) {
			byte[] data = new byte[Board.nameLength + 2];
			data[1] = (byte) (110 - 10 * i);
			data[2] = (byte) i;
			Board.setRow(i, data);
		}
		// 15 beats only the 10 in row 10 and takes that row. In BB it lies 9 rows of 10 bytes past
		// dataOffset, plus 1.
		win(1, 15);
		assertEquals("BOB----0015", row(10));
		assertEquals("I------0020", row(9));
		assertEquals(15, Phone.record("BB")[Board.dataOffset + 9 * 10 + 1]);

		// 4 4 5 opens RECORDS, screen type 3, whose tenth line shows BOB's 15.
		Phone.press(52, 52, 53);
		assertEquals(3, canvas.screenType);
		assertTrue(Phone.lines(canvas)[9].indexOf("BOB----") > 0);
		assertTrue(Phone.lines(canvas)[9].endsWith("0015"));
	}
}
