/*
 * Runs GameScreen's private rule methods by reflection on real levels, covering ground height and
 * slopes, walls, contact damage and stomping, shots, springs, teleports and how a level ends.
 * level() builds a fresh GameScreen, runs initLevel and attaches a GameLoop. call() then invokes a
 * declared method on that screen. In entityData, row 1 holds an entity's x and row 2 its y, and
 * column 0 is the player.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The rules the levels rest on, on a level loaded from ll.png as the game loads it.
class GameRulesTest {
	GameScreen game;

	@BeforeAll
	static void phone() {
		Phone.start();
	}

	/**
	 * GameLoop.looping is static, so it is cleared after every test and not left for the next one.
	 */
	@AfterEach
	void stopLoop() {
		GameLoop.looping = false;
	}

	GameScreen level(int level) throws Exception {
		Board.level = level;
		game = new GameScreen();
		call("initLevel");
		// initLevel reads the player's record back, which an earlier test may have left at another level
		Board.level = level;
		game.gameLoop = new GameLoop(game);
		return game;
	}

	Object call(String name, Object... args) throws Exception {
		// Methods are matched by name and argument count only, and invoke unboxes the int and
		// boolean arguments.
		for (Method method : GameScreen.class.getDeclaredMethods())
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(game, args);
			}
		throw new NoSuchMethodException(name);
	}

	void place(int entity, int x, int y) {
		game.entityData[1][entity] = x;
		game.entityData[2][entity] = y;
	}

	@Test
	void groundWallsAndSlopes() throws Exception {
		level(1);
		// groundAt returns a pair. At x=40 on level 1 both entries are 140, while at x=0 they
		// differ, which the test treats as a pit.
		assertArrayEquals(new int[] {140, 140}, (int[]) call("groundAt", 40, 140));
		int[] pit = (int[]) call("groundAt", 0, 140);
		assertNotEquals(pit[0], pit[1]);
		level(4);
		place(0, 80, 140);
		// On level 4 the player at x=80 may step to 81 but not to 90.
		assertTrue((Boolean) call("canMoveTo", 0, 81, 140));
		assertFalse((Boolean) call("canMoveTo", 0, 90, 140));

		level(5);
		// On level 5 the second entry falls from 140 at x=110 to 131 at x=119 and to 129 at x=219,
		// a slope.
		assertEquals(140, ((int[]) call("groundAt", 110, 120))[1]);
		assertEquals(131, ((int[]) call("groundAt", 119, 120))[1]);
		assertEquals(129, ((int[]) call("groundAt", 219, 120))[1]);
		place(0, 100, 140);
		// Moving onto the slope succeeds and lifts the player from y=140 to 135.
		assertTrue((Boolean) call("canMoveTo", 0, 115, 140));
		assertEquals(135, game.entityData[2][0]);
	}

	@Test
	void enemiesHurtOnContactAndDieWhenStompedOn() throws Exception {
		level(1);
		place(1, 40, 140);
		// Enemy 1 placed on the player leaves the player's row 12 at 60 and sets event 2. An
		// immediate second contact takes nothing more.
		call("checkContacts", 1, false);
		assertEquals(60, game.entityData[12][0]);
		assertEquals(2, game.lastEvent);
		call("checkContacts", 1, false);
		assertEquals(60, game.entityData[12][0]);

		place(0, 40, 130);
		// With the player 10 pixels higher, the contact is a stomp: the enemy enters dyingState,
		// collectedCounts[1] becomes 1 and event 6 is set.
		call("checkContacts", 0, true);
		assertEquals(game.dyingState, game.entityData[5][1]);
		assertEquals(1, game.collectedCounts[1]);
		assertEquals(6, game.lastEvent);

		level(1);
		place(1, 40, 140);
		// At 30 in row 12, the same contact kills the player and sets event 5.
		game.entityData[12][0] = 30;
		call("checkContacts", 1, false);
		assertEquals(game.dyingState, game.entityData[5][0]);
		assertTrue(game.playerDied);
		assertEquals(5, game.lastEvent);
	}

	@Test
	void shotsFlyTheWayThePlayerFacesAndKill() throws Exception {
		level(1);
		place(1, 120, 140);
		// The shot starts at x=70, to the right of the player at 40, and five moveShots steps
		// reach the enemy at 120.
		call("fire", 0);
		assertEquals(70, game.particleData[1][0]);
		for (int i = 0; i < 5; i++)
			call("moveShots");
		assertEquals(game.dyingState, game.entityData[5][1]);
		call("removeExpiredShots");
		assertEquals(0, game.particleData[0][0]);

		// Setting row 4 to 1 turns the player around, so the next shot moves at -10 and starts
		// left of x=40.
		game.entityData[4][0] = 1;
		call("fire", 0);
		assertEquals(-10, game.particleData[3][0]);
		assertTrue(game.particleData[1][0] < 40);
	}

	/**
	 * Returns the smallest y over ten jump updates, which is the top of the jump.
	 */
	int highestJump() throws Exception {
		int top = game.entityData[2][0];
		for (int i = 0; i < 10; i++) {
			call("updateJumps");
			top = Math.min(top, game.entityData[2][0]);
		}
		return top;
	}

	@Test
	void springsThrowTwiceAsHighAndTeleportsNeedEight() throws Exception {
		level(2);
		place(0, 40, 140);
		// Key 50 is the 2 key, which starts a jump; the normal peak is 64 pixels above y=140.
		game.currentKey = 50;
		call("jumpStep", 0);
		assertEquals(140 - 64, highestJump());
		place(0, 200, 140);
		// The spring at x=200 sets row 16 to 1, and the next jump peaks 128 pixels up.
		call("checkSpecialTile", 0);
		assertEquals(1, game.entityData[16][0]);
		assertEquals(140 - 128, highestJump());

		level(3);
		place(0, 140, 140);
		// The teleport at x=140 does nothing on its own. The 8 key triggers it with event 1, and
		// the animations then carry the player to x=340 at the same height.
		call("checkSpecialTile", 0);
		assertEquals(0, game.entityData[5][0]);
		game.currentKey = 56;
		call("checkSpecialTile", 0);
		assertEquals(1, game.lastEvent);
		for (int i = 0; i < 20 && game.entityData[1][0] == 140; i++)
			call("updateAnimations");
		assertEquals(340, game.entityData[1][0]);
		assertEquals(140, game.entityData[2][0]);
	}

	void end() throws Exception {
		// nextCheckTime is zeroed so that checkLevelEnd evaluates at once.
		game.nextCheckTime = 0;
		call("checkLevelEnd");
	}

	@Test
	void aLevelIsWonAtTheExitOrWithNoEnemyLeftAndLostWithThePlayer() throws Exception {
		level(1);
		end();
		assertFalse(game.levelEnded);
		game.reachedExit = true;
		end();
		assertTrue(game.levelWon);
		assertEquals(2, Board.level);

		level(4);
		end();
		assertFalse(game.levelEnded);
		// On level 4 the exit is not reached, so the win comes only after every entity but the
		// player is cleared from row 0.
		for (int i = 1; i < game.maxEntities; i++)
			game.entityData[0][i] = 0;
		end();
		assertTrue(game.levelWon);
		assertEquals(5, Board.level);

		level(3);
		// Clearing the player's row 0 ends level 3 as lost and keeps Board.level at 3.
		game.entityData[0][0] = 0;
		end();
		assertTrue(game.levelEnded);
		assertFalse(game.levelWon);
		assertEquals(3, Board.level);
	}

	@Test
	void theNinthLevelWrapsToAHarderRoundTwice() throws Exception {
		GameScreen.difficulty = 0;
		level(9);
		// Each win of level 9 returns to level 1 with records shown. Difficulty steps 1, 2, then
		// back to 0 (round % 3), and autoContinue is set in the first two rounds only.
		for (int round = 1; round <= 3; round++) {
			Board.level = 9;
			Board.highestLevel = 9;
			game.levelEnded = false;
			game.reachedExit = true;
			end();
			assertTrue(game.allLevelsDone);
			assertTrue(GameCanvas.showRecords);
			assertEquals(1, Board.level);
			assertEquals(round % 3, GameScreen.difficulty);
			assertEquals(round < 3, GameCanvas.autoContinue);
			if (round == 1) {
				call("restartLevel", true);
				assertEquals(60, game.entityData[12][0]);
			}
		}
	}
}
