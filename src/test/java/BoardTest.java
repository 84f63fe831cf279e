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
		Board.phase = 6;
		Board.showGrid = false;
		Board.autoPlay = true;
		Board.hasLoaded = false;
		Board.turn = 5;
		GameScreen.upgradeLevel = 2;
		GameScreen.score = -300;
		Board.moveCount = 1;
		Board.score = 5;
		Board.save();
		Board.phase = Board.turn = Board.moveCount = Board.score = GameScreen.score = 0;
		Board.showGrid = true;
		Board.autoPlay = false;
		GameScreen.upgradeLevel = 0;
		Board.load();
		assertEquals(6, Board.phase);
		assertFalse(Board.showGrid);
		assertTrue(Board.autoPlay);
		assertFalse(Board.hasLoaded);
		assertEquals(5, Board.turn);
		assertEquals(2, GameScreen.upgradeLevel);
		assertEquals(-300, GameScreen.score);
		assertEquals(1, Board.moveCount);
		assertEquals(5, Board.score);
		assertEquals(6, Phone.record("BB3")[0]);

		// a player with no record yet starts from the defaults, and gets a record
		Board.selected = 4;
		Board.load();
		assertEquals(1, Board.turn);
		assertEquals(0, GameScreen.score);
		assertTrue(Board.showGrid);
		assertEquals(1, Phone.record("BB4")[4]);
	}

	@Test
	void readTextNeedsItsHeaderAndEndsAtTheZeroByte() {
		Board board = new Board();
		assertEquals("A\u0410", board.readText("amp"));
		assertEquals("", board.readText("badhead"));
		assertEquals("", board.readText("missing"));
		assertTrue(board.readText("CREDITS").startsWith("CREDITS{"));
	}
}
