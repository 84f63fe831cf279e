/*
 * Checks that Board.save and Board.load carry the settings, level, difficulty, score and save
 * state through the selected player's record store, and that Board.readText needs its header and
 * stops at a zero byte.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The rules the menu screens rest on: the save record and the text resources.
class BoardTest {
	@BeforeAll
	static void phone() {
		Phone.start();
	}

	@Test
	void saveRecordPacksAndRestoresTheState() throws Exception {
		Board.selected = 3;
		Board.highestLevel = 6;
		Board.soundOn = false;
		Board.vibroOn = true;
		Board.lightOn = false;
		Board.level = 5;
		GameScreen.difficulty = 2;
		GameScreen.score = -300;
		Board.saveState = 1;
		Board.savedLevel = 5;
		Board.save();
		// Most fields are reset before loading, so each assertion below can pass only if load read
		// the value back from the store.
		Board.highestLevel = Board.level = Board.saveState = Board.savedLevel = GameScreen.score = 0;
		Board.soundOn = true;
		Board.vibroOn = false;
		GameScreen.difficulty = 0;
		Board.load();
		assertEquals(6, Board.highestLevel);
		assertFalse(Board.soundOn);
		assertTrue(Board.vibroOn);
		assertFalse(Board.lightOn);
		assertEquals(5, Board.level);
		assertEquals(2, GameScreen.difficulty);
		assertEquals(-300, GameScreen.score);
		assertEquals(1, Board.saveState);
		assertEquals(5, Board.savedLevel);
		// Player 3's store is named BB3, and its first byte holds the highest level.
		assertEquals(6, Phone.record("BB3")[0]);

		// a player with no record yet starts from the defaults, and gets a record
		Board.selected = 4;
		// Player 4 has no store yet, so load falls back to level 1, score 0 and sound on, and
		// creates BB4 with the level in its fifth byte.
		Board.load();
		assertEquals(1, Board.level);
		assertEquals(0, GameScreen.score);
		assertTrue(Board.soundOn);
		assertEquals(1, Phone.record("BB4")[4]);
	}

	@Test
	void readTextNeedsItsHeaderAndEndsAtTheZeroByte() {
		Board board = new Board();
		assertEquals("A\u0410", board.readText("amp"));
		// A resource without the expected header reads as empty, and so does one that does not
		// exist.
		assertEquals("", board.readText("badhead"));
		assertEquals("", board.readText("missing"));
		assertTrue(board.readText("CREDITS").startsWith("CREDITS{"));
	}
}
