/*
 * Runs one level of a side-scrolling platform game on a full-screen canvas. start() shows the
 * canvas and starts a thread. Its run() first builds the level (map bytes, object templates,
 * ground heights, entities, then tile and sprite images cut from sheets) and then loops: it
 * applies pending key input, checks for the end of the level and calls tick(). tick() moves
 * enemies, the camera, gravity, jumps, shots and animations, repaints, and paces each frame to
 * about 99 ms. All actors share the column-per-entity table entityData, where column 0 is the
 * player, and shots live in particleData. When a level ends, a sliding banner and a result panel
 * are painted; a key press then restarts the level or shuts the screen down and hands over to a
 * new MainScreen, and progress is written to and read from Board.saveBuffer in a fixed byte
 * layout.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen extends FullCn implements Runnable {
	int screenHeight;
	/**
	 * Key code that opens and closes the pause menu; keyPressed maps Board.keyMenu onto it, so
	 * both keys act the same.
	 */
	int menuKey;
	int screenWidth;
	/**
	 * Set by checkExit when an exit tile lies within one cell of the player; checkLevelEnd then
	 * ends the level as won while the player lives.
	 */
	boolean reachedExit;
	/**
	 * True until findTeleports sees an exit tile (code 71 or 72) on the map; while true, killing
	 * every enemy also ends the level.
	 */
	boolean clearToWin;
	/**
	 * When true, paintGame draws the world into bufferImage first and copies it to the screen; the
	 * buffer is made on first use because needBuffer starts true.
	 */
	boolean useBuffer;
	boolean skipDiagonalOutline;
	boolean menuBox;
	int bonusAnimDelay;
	boolean hasSkyFill;
	boolean outlineOn;
	// rows: source x, source y, width, height, draw offset x, draw offset y
	byte[][] tileInfo;
	boolean running;
	int menuCount;
	int randomCounter;
	int menuSelected;
	boolean menuOpen;
	boolean menuDirty;
	/**
	 * Same six-row layout as tileInfo, one column per sprite frame: frame f of type t facing right
	 * is column t * framesPerSprite + f, and its left-facing copy is mirroredOffset further on.
	 */
	byte[][] spriteInfo;
	int menuWidth;
	int damage;
	/**
	 * Each step lowers the player's starting health by damage in spawn (100, 60, 20);
	 * checkLevelEnd cycles it 0, 1, 2 each time the last level is beaten.
	 */
	static byte difficulty;
	int scrollExtra;
	boolean limitY;
	Image bannerImage;
	int colorBlue;
	int colorGreen;
	int colorRed;
	boolean stopped;
	boolean levelEnded = false;
	boolean bannerShown = false;
	boolean canContinue = false;
	/**
	 * Animation frame (1 to 3) of the kill icons on the result panel; bonusAnimDelay advances it
	 * every second paint.
	 */
	int bonusFrame;
	boolean hideResults;
	String[] resultTexts;
	int bannerX;
	int bannerY;
	/**
	 * Time of the last health change; without a HUD the hearts stay visible for 3 s after it and
	 * slide away during the last second.
	 */
	long healthChangeTime;
	int lastHealth;
	Image hudImage;
	int skyBlue;
	int skyGreen;
	int skyRed;
	Font font;
	boolean allLevelsDone;
	int viewHeight;
	boolean tickEnabled;
	GameLoop gameLoop;
	/**
	 * Lets the player move up and down freely in handleKey and keeps gravity off slot 0 in
	 * applyGravity.
	 */
	static boolean flyMode = false;
	/**
	 * When set, collide returns at once, so contact with enemies costs no health.
	 */
	static boolean godMode = false;
	static boolean debugFlag = false;
	/**
	 * Four bytes per sound, filled by loadSoundIndex: start offset and length in soundData, each a
	 * big-endian unsigned 16-bit value.
	 */
	byte[] soundIndex;
	boolean actionKeyPending;
	boolean moveKeyPending;
	int currentKey;
	int dyingState;
	/**
	 * Kill counts per entity type, indexed by type minus one; kill increments them, checkLevelEnd
	 * adds entries 1 and up to the score, and saveGame stores all of them.
	 */
	byte[] collectedCounts;
	int framesPerSprite;
	int spriteTypes;
	int spriteSlots;
	/**
	 * Offset from a right-facing sprite frame index to its left-facing copy: spriteTypes *
	 * framesPerSprite, 75 with the constructor's values.
	 */
	int mirroredOffset;
	/**
	 * False from a key press until handleKey runs; a release arriving in between sets
	 * releasePending instead of clearing currentKey, so a short tap is still acted on once.
	 */
	boolean keyHandled;
	boolean releasePending;
	int entityRecords;
	int objectRecords;
	int tileCount;
	int teleportCount;
	/**
	 * Number of 5 x 3 object templates read by placeTemplate; the resource size requested is
	 * templateCount * 15 bytes.
	 */
	byte templateCount;
	static int spareCount;
	int secondSheetStart;
	int loadProgress;
	int loadTotal;
	int barB;
	int barG;
	int barR;
	int barX;
	int barY;
	int barW;
	int barH;
	int fillX;
	int fillY;
	int fillW;
	int fillH;
	/**
	 * Highest level number; beating it wraps play back to level 1 at the next difficulty.
	 */
	static int maxLevel;
	int bufferSize;
	Image sheetImage;
	int animTileA;
	int animTileAAlt;
	int animTileB;
	int animTileBAlt;
	byte[] soundData;
	/**
	 * Tile codes indexed [column][row]; a code at or above tileOffset names image code -
	 * tileOffset, and 0 is an empty cell.
	 */
	byte[][] mapTiles;
	/**
	 * Parallax strip of stripCount rows in a single column, filled by fillBackground and scrolled
	 * at a third of the camera speed.
	 */
	byte[][] backgroundTiles;
	/**
	 * Ground height per map cell, copied by buildGround from a table keyed on the cell's tile
	 * code; 0 or less means no floor in that cell.
	 */
	byte[][] groundTiles;
	/**
	 * The 500-byte record of the current level: bytes 0 and 1 are the last column and row, then 30
	 * entity triples from byte 3, then object triples.
	 */
	byte[] levelData;
	/**
	 * Scratch copy of the last resource read by loadResource; each loader copies out what it needs
	 * before the next load overwrites it.
	 */
	byte[] readBuffer;
	// rows: type, x, y, jump step, facing left, state, dx, dy, previous x, previous y,
	// width, height, health, speed x, speed y, state counter, mode, teleport target, visible ticks
	int[][] entityData;
	// rows: frame + 1, x, y, dx, dy, width, height
	int[][] particleData;
	/**
	 * Row 0 holds the column and row 1 the row of each teleport pad, in row-major scan order;
	 * entity row 17 indexes into it.
	 */
	int[][] teleports;
	int[] jumpPattern;
	String[] menuLabels;
	/**
	 * Image code drawn under map cells whose code lies between overlayMin and overlayMax, before
	 * the cell's own tile.
	 */
	int overlayTile;
	int overlayMax;
	int overlayMin;
	MainScreen scene;
	byte[] objectTemplates;
	int tileInfoCount;
	int jumpPatternLength;
	private Random random;
	int backgroundTileStart;
	int teleportTile;
	int maxEntities;
	Image[] tileImages;
	int templateWidth;
	int templateHeight;
	static Player musicPlayer;
	static int score;
	int scrollMargin;
	int shotFrame;
	int maxShots;
	boolean exitApp;
	int hudHeight;
	boolean hudVisible;
	boolean hudOnTop;
	boolean nextLevel;
	/**
	 * Paint redraws the world only while this is true; paintGame clears it while the menu is open,
	 * so the menu stays over a still frame.
	 */
	boolean dirty;
	boolean showProgressBar;
	boolean drawHud;
	Graphics bufferGraphics;
	boolean saveSettingsPending;
	boolean lookMode;
	Image bufferImage;
	boolean[] tileUsed;
	/**
	 * Code of the last game event, set by handleKey, checkContacts, kill and checkSpecialTile.
	 */
	int lastEvent;
	boolean altLayout;
	int layerCellHeight;
	int halfLayerCellHeight;
	int layerCellWidth;
	int halfLayerCellWidth;
	/**
	 * Map code of the spring tile that starts a bounce in checkSpecialTile.
	 */
	int springTile;
	int cellHeight;
	int halfCellH;
	/**
	 * Map codes below this are used as image indexes directly; codes at or above it have it
	 * subtracted first (see drawTile).
	 */
	int tileOffset;
	int cellWidth;
	int halfCellW;
	boolean needBuffer;
	long lastHitTime;
	boolean firstPaint;
	Thread gameThread;
	long bannerTime;
	Image spriteSheet;
	boolean blinkPhase;
	boolean[] spriteUsed;
	Board data;
	Image[] spriteImages;
	boolean playerDied;
	long nextCheckTime;
	/**
	 * Thresholds in entity state row 5: below attackState are standing, walking and jumping
	 * frames, attackState to attackState + 2 are attack frames, and dyingState to dyingState + 2
	 * are dying or teleport frames.
	 */
	int attackState;
	boolean blinkState;
	boolean levelWon = false;
	long lastBlinkTime;
	int scrollStep;
	int layerCols;
	int layerColsFit;
	int viewCols;
	int viewColsFit;
	/**
	 * Last map column and row as indexes, not counts; loops run to them inclusive.
	 */
	int lastCol;
	int lastLayerCol;
	int mapPixelWidth;
	/**
	 * World pixel at the left edge of the view; tick clamps it to the map each frame.
	 */
	int scrollX;
	/**
	 * Background scroll, set each tick to a third of scrollX and scrollY for the parallax effect.
	 */
	int layerScrollX;
	int maxScrollX;
	int layerRows;
	int layerRowsFit;
	int viewTop;
	int viewRows;
	int viewRowsFit;
	int lastRow;
	int lastLayerRow;
	int mapPixelHeight;
	int hudTop;
	int scrollY;
	int layerScrollY;
	int maxScrollY;
	int stripCount;
	boolean drawLayer;
	boolean invulnerable;

	static {
		difficulty = 0;
		score = 0;
		maxLevel = 9;
		spareCount = 7;
	}

	/**
	 * Sets geometry for 20-pixel cells from the current canvas size; view and level values are
	 * recomputed in initLevel, and the game thread is created here but only started by start().
	 */
	public GameScreen() {
		this.allLevelsDone = false;
		this.colorRed = 250;
		this.colorGreen = 180;
		this.colorBlue = 10;
		this.tileOffset = 32;
		this.stripCount = 5;
		this.bufferSize = Board.resourceSize;
		this.readBuffer = new byte[bufferSize + 2];
		this.stopped = false;
		this.font = GameCanvas.font;
		this.lastCol = 10;
		this.lastRow = 10;
		this.mapPixelWidth = 0;
		this.mapPixelHeight = 0;
		this.lastLayerCol = lastCol;
		this.lastLayerRow = lastRow;
		this.menuOpen = false;
		this.outlineOn = true;
		this.skipDiagonalOutline = true;
		this.menuBox = true;
		this.lookMode = false;
		this.hudVisible = false;
		this.drawHud = true;
		this.hudTop = 0;
		this.viewTop = 0;
		this.hudOnTop = true;
		this.screenWidth = getWidth();
		this.screenHeight = getHeight();
		this.viewHeight = screenHeight;
		this.hudHeight = 20;
		this.cellWidth = 20;
		this.cellHeight = 20;
		this.halfCellW = cellWidth / 2;
		this.halfCellH = cellHeight / 2;
		// Cells that fit fully, plus one for a partly shown cell: on a 176-pixel-wide screen 176 /
		// 20 = 8, so 9 columns are drawn.
		this.viewColsFit = screenWidth / cellWidth;
		this.viewRowsFit = viewHeight / cellHeight;
		this.viewCols = viewColsFit + 1;
		this.viewRows = viewRowsFit + 1;
		this.scrollX = 0;
		this.scrollY = 0;
		this.layerScrollX = scrollX;
		this.layerScrollY = scrollY;
		this.maxScrollX = mapPixelWidth;
		this.maxScrollY = mapPixelHeight;
		this.altLayout = false;
		this.layerCellWidth = cellWidth;
		this.layerCellHeight = cellHeight * 2;
		this.halfLayerCellWidth = layerCellWidth / 2;
		this.halfLayerCellHeight = layerCellHeight / 2;
		this.layerColsFit = screenWidth / layerCellWidth;
		this.layerRowsFit = viewHeight / layerCellHeight;
		this.layerCols = layerColsFit + 1;
		this.layerRows = layerRowsFit + 1;
		this.drawLayer = true;
		this.hasSkyFill = false;
		this.skyRed = 0;
		this.skyGreen = 100;
		this.skyBlue = 255;
		this.maxEntities = 30;
		// 19 data rows (see the row list above) by maxEntities + 1 columns; loops in this class
		// walk columns 0 to maxEntities - 1.
		this.entityData = new int[19][maxEntities + 1];
		this.maxShots = 7;
		this.particleData = new int[7][maxShots + 1];
		this.random = new Random();
		this.loadProgress = 0;
		this.loadTotal = 100;
		this.spriteTypes = 5;
		// Two facings per sprite type, so 10 sheets and 10 * 15 = 150 frame images.
		this.spriteSlots = spriteTypes * 2;
		this.framesPerSprite = 15;
		this.mirroredOffset = spriteTypes * framesPerSprite;
		this.collectedCounts = new byte[spriteTypes];
		this.backgroundTileStart = 78;
		// 78 + 5 + 2 = 85 tile images; images 78 and up come from the background sheet.
		this.tileCount = backgroundTileStart + stripCount + 2;
		this.tileInfoCount = 10;
		this.secondSheetStart = 41;
		// Map codes: teleport pad 24 + 32 = 56; further down, overlay image 18 and overlay range
		// 82 to 84.
		this.teleportTile = tileOffset + 24;
		this.teleportCount = 0;
		this.blinkPhase = false;
		this.blinkState = false;
		this.lastBlinkTime = 0L;
		this.animTileA = 39;
		this.animTileAAlt = 44;
		this.animTileB = 41;
		this.animTileBAlt = 43;
		this.overlayTile = 18 + tileOffset;
		this.overlayMin = 50 + tileOffset;
		this.overlayMax = 52 + tileOffset;
		this.useBuffer = false;
		this.needBuffer = true;
		this.lastHealth = 0;
		this.healthChangeTime = 0L;
		// Seven labels for six menu rows: the last label replaces row 1 while sound is off (see
		// paintMenu).
		this.menuLabels = new String[]{"Resume", "Sound On", "Save", "Restart", "Menu", "Exit", "Sound Off"};
		this.menuSelected = 0;
		this.menuCount = 6;
		this.menuWidth = 0;
		this.menuDirty = true;
		this.resultTexts = new String[]{"Level Failed", " Level Completed", "CONGRATULATION!"};
		this.bannerTime = 0L;
		this.bannerX = 0;
		this.bannerY = 0;
		this.bonusAnimDelay = 2;
		this.bonusFrame = 1;
		this.hideResults = false;
		this.firstPaint = true;
		this.showProgressBar = false;
		this.dirty = false;
		this.limitY = true;
		this.nextCheckTime = 0L;
		this.tickEnabled = false;
		this.running = false;
		this.templateWidth = 5;
		this.templateHeight = 3;
		this.templateCount = 74;
		this.objectRecords = 200;
		this.entityRecords = 30;
		this.clearToWin = true;
		this.reachedExit = false;
		this.springTile = tileOffset + 16;
		this.attackState = 7;
		this.dyingState = 10;
		this.shotFrame = 13;
		this.lastHitTime = 0L;
		this.invulnerable = false;
		this.damage = 40;
		this.scrollMargin = cellWidth;
		this.scrollStep = 2;
		// Extra camera steps allowed per tick in centerOnPlayer: 176 / 2 / 20 = 4 on a 176-pixel
		// screen.
		this.scrollExtra = screenWidth / 2 / 20;
		this.menuKey = KEY_POUND;
		this.moveKeyPending = false;
		this.actionKeyPending = false;
		this.currentKey = 0;
		this.keyHandled = true;
		this.releasePending = false;
		this.lastEvent = -1;
		this.playerDied = false;
		this.nextLevel = false;
		this.exitApp = false;
		this.saveSettingsPending = true;
		this.randomCounter = 0;
		GameCanvas.screenWidth = screenWidth;
		GameCanvas.screenHeight = screenHeight;
		this.gameThread = new Thread(this);
	}

	/**
	 * One frame: game logic, camera clamping, a synchronous repaint, then shot, jump and animation
	 * updates, padded with sleep to about 99 ms. Logic is skipped while tickEnabled is false
	 * (menu, look mode, result panel), but clamping and repainting still run.
	 */
	private final void tick() {
		long start = System.currentTimeMillis();
		if (tickEnabled) {
			checkExit();
			moveEnemies();
			followPlayer();
			keepPlayerInView();
			applyGravity();
			updateIdle();
		}
		// Clamp the camera to the map after the logic or look-mode keys have moved it.
		if (scrollX < 0) {
			scrollX = 0;
		}
		if (scrollX > maxScrollX) {
			scrollX = maxScrollX;
		}
		if (scrollY < 0) {
			scrollY = 0;
		}
		// The lower bound is dropped once the player falls off the map (fall clears limitY), so
		// the camera can follow it down.
		if (limitY && scrollY > maxScrollY) {
			scrollY = maxScrollY;
		}
		layerScrollX = scrollX / 3;
		layerScrollY = scrollY / 3;
		// serviceRepaints blocks until paint has run, so the frame shows the state just computed,
		// before the later updates.
		repaint();
		serviceRepaints();
		updateBlink();
		// blinkPhase flips every frame and hides the invulnerable player on alternate frames;
		// blinkState flips every 333 ms and swaps the animated tiles.
		blinkPhase = !blinkPhase;
		if (tickEnabled) {
			removeExpiredShots();
			moveShots();
			updateJumps();
			updateAnimations();
		}
		// Example: logic and paint took 30 ms, so the thread sleeps 69 ms.
		long elapsed = System.currentTimeMillis() - start;
		long frameTime = 99L;
		if (elapsed < frameTime) {
			try {
				Thread.sleep(frameTime - elapsed);
			} catch (Exception ex) {}
		}
	}

	/**
	 * Reads a byte as 0..255: -1 becomes 255, 100 stays 100.
	 */
	static final int unsigned(byte value) {
		int result = value;
		if (value < 0) {
			result = 256 + value;
		}
		return result;
	}

	/**
	 * Repeatable sequence for the current level: each call feeds the next counter value into
	 * pseudoRandom and gets 0 to 100.
	 */
	final byte nextRandomByte() {
		randomCounter++;
		return pseudoRandom(randomCounter, 1);
	}

	/**
	 * Eases the camera toward a rest position for the player, scrollStep pixels per step.
	 * Horizontally the player rests a quarter of the screen from the left, or from the right when
	 * facing left, so more is visible ahead. Steps per tick are capped at speed / scrollStep + 1 +
	 * scrollExtra, e.g. 6 / 2 + 1 + 4 = 8 steps, 16 pixels.
	 */
	private final void centerOnPlayer(boolean stillX, boolean stillY) {
		int tolerance = scrollStep + 1;
		int targetX = screenWidth / 4;
		if (entityData[4][0] > 0) {
			targetX = screenWidth - targetX - cellWidth;
		}
		int screenX = entityData[1][0] - scrollX;
		int maxStepsX = entityData[13][0] / scrollStep + 1 + scrollExtra;
		int stepsX = 0;
		// Stops once within scrollStep + 1 pixels, so 2-pixel steps cannot swing back and forth
		// around the target.
		for (; (Math.abs(screenX - targetX) > tolerance) & (stepsX < maxStepsX); screenX = entityData[1][0] - scrollX, stepsX++) {
			if (screenX < targetX) {
				scrollLeft();
			} else {
				scrollRight();
			}
		}
		// Vertical rest is a quarter of the view above the bottom, or a quarter from the top while
		// the down key is held; only two steps per tick, so vertical easing is slow.
		int targetY = viewHeight - viewHeight / 4 - cellHeight;
		if (currentKey == KEY_NUM8) {
			targetY = viewHeight / 4;
		}
		int screenY = entityData[2][0] - scrollY;
		int maxStepsY = 2;
		int stepsY = 0;
		for (; (Math.abs(screenY - targetY) > tolerance) & (stepsY < maxStepsY); screenY = entityData[2][0] - scrollY, stepsY++) {
			if (screenY < targetY) {
				scrollUp();
			} else {
				scrollDown();
			}
		}
	}

	/**
	 * Rows 8 and 9 hold the position updateIdle recorded last tick, so the camera eases toward the
	 * player only once the player has stopped on at least one axis; -1 in row 8, set by the down
	 * and fire keys, also counts as still.
	 */
	private final void followPlayer() {
		boolean stillX = entityData[1][0] == entityData[8][0];
		boolean stillY = entityData[2][0] == entityData[9][0];
		if (entityData[8][0] == -1) {
			stillX = true;
		}
		if (stillX || stillY) {
			centerOnPlayer(stillX, stillY);
		}
	}

	/**
	 * Draws the pause menu centred in the view. The grey box and the outline around each label are
	 * drawn only when menuDirty is set (paintGame sets it after redrawing the world); later paints
	 * only redraw the labels in their selected or normal colours over the box already on screen.
	 */
	private final void paintMenu(Graphics graphics) {
		if (menuLabels == null) {
			return;
		}
		int labelCount = menuLabels.length;
		// Measured once over every label, the sound-off one included, and cached.
		if (this.menuWidth <= 0) {
			for (int i = 0; i < labelCount; i++) {
				int width = GameCanvas.textWidth(menuLabels[i]);
				if (width > this.menuWidth) {
					this.menuWidth = width;
				}
			}
		}
		int lineHeight = font.getHeight() + 3;
		int boxHeight = lineHeight * menuCount;
		int boxWidth = this.menuWidth;
		int left = (screenWidth - boxWidth) / 2;
		// Spacing drops to font height + 2 whenever one line fits in the view, the normal case;
		// the box then holds six rows of that.
		if (lineHeight <= viewHeight) {
			lineHeight = font.getHeight() + 2;
			boxHeight = lineHeight * menuCount;
		}
		int top = viewTop + (viewHeight - boxHeight) / 2;
		graphics.setFont(font);
		graphics.setClip(0, viewTop, screenWidth, viewHeight);
		int oldColor = graphics.getColor();
		if (menuDirty & menuBox) {
			int padding = 7;
			graphics.setColor(100, 100, 100);
			graphics.fillRect(left - padding, top - padding, boxWidth + padding + padding, boxHeight + padding + padding);
			graphics.setColor(0);
			graphics.drawRect(left - padding, top - padding, boxWidth + padding + padding - 1, boxHeight + padding + padding - 1);
		}
		for (int row = 0; row < menuCount; row++) {
			int labelIndex = row;
			String suffix = "";
			// Row 1 shows the last label instead of the sound-on label while Board.soundOn is
			// false.
			switch (row) {
				case 1:
					if (!Board.soundOn) {
						labelIndex = labelCount - 1;
					}
					break;
				default:
					break;
			}
			graphics.setColor(0);
			String label = new StringBuffer().append(menuLabels[labelIndex]).append(suffix).toString();
			if (menuDirty & outlineOn) {
				for (int dy = -1; dy <= 1; dy++) {
					for (int dx = -1; dx <= 1; dx++) {
						// Draws the label shifted by one pixel around its spot: eight copies, or
						// only the four straight neighbours when skipDiagonalOutline is set.
						if (!((dx == 0) & (dy == 0)) && !(skipDiagonalOutline & dx != 0 & dy != 0)) {
							// Anchor 20 is Graphics.TOP | Graphics.LEFT, used for every drawString
							// and drawImage here.
							graphics.drawString(label, left + dx, top + dy, 20);
						}
					}
				}
			}
			if (row == menuSelected) {
				graphics.setColor(255, 177, 50);
			} else {
				graphics.setColor(10, 10, 255);
			}
			graphics.drawString(label, left, top, 20);
			top += lineHeight;
		}
		graphics.setColor(oldColor);
		menuDirty = false;
	}

	/**
	 * Reads six bytes per tile, one tile after another, into the six rows of tileInfo: tileCount +
	 * 2 = 87 tiles, 522 bytes. Runs once, since tileInfo stays loaded.
	 */
	private final void loadTileInfo() {
		if (tileInfo != null) {
			return;
		}
		loadResource("cc");
		tileInfoCount = tileCount + 2;
		tileInfo = new byte[6][tileInfoCount + 2];
		int index = 0;
		for (int tile = 0; tile < tileInfoCount; tile++) {
			for (int field = 0; field < 6; field++) {
				tileInfo[field][tile] = readBuffer[index];
				index++;
			}
		}
	}

	/**
	 * Same layout for 150 sprite frames, 900 bytes: right-facing frames of all types first, then
	 * the left-facing ones.
	 */
	private final void loadSpriteInfo() {
		if (spriteInfo != null) {
			return;
		}
		int count = spriteSlots * framesPerSprite;
		spriteInfo = new byte[6][count];
		loadResource("cu");
		int index = 0;
		for (int frame = 0; frame < count; frame++) {
			for (int field = 0; field < 6; field++) {
				spriteInfo[field][frame] = readBuffer[index];
				index++;
			}
		}
	}

	/**
	 * Sets the bar total to the stepProgress calls still to come: one per object record, plus one
	 * per tile and per sprite frame if those images are not yet loaded, e.g. 135 + 85 + 150 = 370.
	 */
	private final void initProgress() {
		loadProgress = 0;
		loadTotal = objectRecords;
		if (tileImages == null) {
			loadTotal += tileCount;
		}
		if (spriteImages == null) {
			loadTotal += spriteSlots * framesPerSprite;
		}
	}

	/**
	 * Cuts each tile image out of a sheet using tileInfo while holding one sheet at a time: images
	 * 0 to 40 come from l1.png, 41 to 77 from l2.png and 78 on from wp.png. Each sheet is released
	 * and collected before the next is loaded, as the loop reaches that sheet's first index.
	 */
	private final void loadTiles() {
		loadTileInfo();
		if (tileImages != null) {
			return;
		}
		int count = this.tileCount;
		int backgroundStart = this.backgroundTileStart;
		sheetImage = null;
		spriteSheet = null;
		System.gc();
		tileImages = new Image[count];
		try {
			sheetImage = Image.createImage("/l1.png");
		} catch (Exception ex) {}
		for (int i = 0; i < count; i++) {
			try {
				int x = unsigned(tileInfo[0][i]);
				int y = unsigned(tileInfo[1][i]);
				byte width = tileInfo[2][i];
				byte height = tileInfo[3][i];
				if (i == secondSheetStart) {
					sheetImage = null;
					System.gc();
					sheetImage = Image.createImage("/l2.png");
				}
				if (i == backgroundStart) {
					sheetImage = null;
					System.gc();
					sheetImage = Image.createImage("/wp.png");
				}
				// Zero-size entries, tiles the level does not use, image 0 and any load failure
				// all leave a null image, which drawTile skips.
				if ((width > 0) & (height > 0)) {
					tileImages[i] = Image.createImage(sheetImage, x, y, width, height, 0);
				} else {
					tileImages[i] = null;
				}
				if (tileUsed != null && !tileUsed[i]) {
					tileImages[i] = null;
				}
				if (i == 0) {
					tileImages[i] = null;
				}
			} catch (Exception ex) {
				tileImages[i] = null;
			}
			stepProgress();
		}
		sheetImage = null;
		System.gc();
	}

	/**
	 * Marks which tile images the level needs so loadTiles can skip the rest. An empty cell gives
	 * a negative index (0 - tileOffset), and the caught exception turns that into no mark.
	 */
	private final void markUsedTiles() {
		int count = this.tileCount;
		tileUsed = new boolean[count];
		for (int row = 0; row <= lastRow; row++) {
			for (int col = 0; col <= lastCol; col++) {
				int tile = mapTiles[col][row] - tileOffset;
				try {
					tileUsed[tile] = true;
				} catch (Exception ex) {}
			}
		}
		for (int row = 0; row <= lastLayerRow; row++) {
			for (int col = 0; col <= lastLayerCol; col++) {
				int tile = backgroundTiles[col][row] - tileOffset;
				try {
					tileUsed[tile] = true;
				} catch (Exception ex) {}
			}
		}
		int usedCount = 0;
		for (int i = 0; i < count; i++) {
			if (tileUsed[i]) {
				usedCount++;
			}
		}
		// Blinking tiles swap to their alternates in paintMap, so an alternate is kept whenever
		// its base tile is used.
		if (tileUsed[animTileA - tileOffset]) {
			tileUsed[animTileAAlt - tileOffset] = true;
		}
		if (tileUsed[animTileB - tileOffset]) {
			tileUsed[animTileBAlt - tileOffset] = true;
		}
		// Background images (78 and up) are always kept: the sky strip and the health frame (83)
		// and heart (84) are drawn from them.
		for (int i = 0; i < this.tileCount - backgroundTileStart; i++) {
			tileUsed[i + backgroundTileStart] = true;
		}
	}

	/**
	 * Counts and then records every teleport pad in row-major order, so pad i is the i-th met
	 * reading rows top to bottom. The counting pass also turns off clearToWin when an exit tile is
	 * present. Once pads are found, later calls skip both scans.
	 */
	private final void findTeleports() {
		if (teleportCount > 0) {
			return;
		}
		for (int row = 0; row <= lastRow; row++) {
			for (int col = 0; col <= lastCol; col++) {
				byte tile = mapTiles[col][row];
				if (tile == teleportTile) {
					teleportCount++;
				}
				if (tile == 71 || tile == 72) {
					clearToWin = false;
				}
			}
		}
		if (teleportCount <= 0) {
			return;
		}
		this.teleports = new int[2][teleportCount];
		int index = 0;
		for (int row = 0; row <= lastRow; row++) {
			for (int col = 0; col <= lastCol; col++) {
				if (mapTiles[col][row] == teleportTile) {
					this.teleports[0][index] = col;
					this.teleports[1][index] = row;
					index++;
				}
			}
		}
	}

	/**
	 * Loads one sheet per type and facing (u0.png to u4.png right-facing, z0.png to z4.png
	 * left-facing) and cuts its 15 frames with spriteInfo. Types no entity uses get null frames.
	 * Example: side 1, type 2, frame 3 lands at 75 + 30 + 3 = 108.
	 */
	private final void loadSprites() {
		loadSpriteInfo();
		if (spriteImages != null) {
			return;
		}
		spriteImages = new Image[spriteSlots * framesPerSprite];
		for (int side = 0; side < 2; side++) {
			String prefix = "u";
			if (side > 0) {
				prefix = "z";
			}
			for (int type = 0; type < spriteTypes; type++) {
				spriteSheet = null;
				sheetImage = null;
				System.gc();
				try {
					spriteSheet = Image.createImage(new StringBuffer().append("/").append(prefix).append(type).append(".png").toString());
				} catch (Exception ex) {}
				for (int frame = 0; frame < framesPerSprite; frame++) {
					int index = mirroredOffset * side + type * framesPerSprite + frame;
					try {
						int x = unsigned(spriteInfo[0][index]);
						int y = unsigned(spriteInfo[1][index]);
						byte width = spriteInfo[2][index];
						byte height = spriteInfo[3][index];
						if ((width > 0) & (height > 0)) {
							spriteImages[index] = Image.createImage(spriteSheet, x, y, width, height, 0);
						} else {
							spriteImages[index] = null;
						}
						if (spriteUsed != null && !spriteUsed[type]) {
							spriteImages[index] = null;
						}
					} catch (Exception ex) {
						spriteImages[index] = null;
					}
					stepProgress();
				}
			}
		}
		spriteSheet = null;
		System.gc();
	}

	/**
	 * Sprite type t is needed when any slot holds entity type t + 1, so this must run after
	 * entities are spawned or loaded.
	 */
	private final void markUsedSprites() {
		spriteUsed = new boolean[spriteTypes];
		for (int type = 0; type < spriteTypes; type++) {
			for (int entity = 0; entity < maxEntities; entity++) {
				if (entityData[0][entity] == type + 1) {
					spriteUsed[type] = true;
				}
			}
		}
	}

	/**
	 * Draws the result panel once the banner has arrived: a 65-pixel band with the score and, for
	 * each enemy kind killed, an animated icon and its count. If band and banner do not fit
	 * together the band goes to the top and the banner is drawn again on it; otherwise the band
	 * moves down below the banner when needed.
	 */
	private final void paintResults(Graphics graphics) {
		if (hideResults) {
			return;
		}
		graphics.setClip(0, viewTop, this.screenWidth, viewHeight);
		try {
			int areaWidth = this.screenWidth;
			int panelHeight = 65;
			int left = 0;
			int top = (viewHeight - panelHeight) / 2 + viewTop;
			int bannerHeight = bannerImage.getHeight();
			boolean tooTall = panelHeight + bannerHeight > viewHeight;
			if (tooTall) {
				top = 0;
			} else if (top < bannerHeight + bannerY) {
				top = bannerHeight + bannerY;
			}
			graphics.setColor(colorRed, colorGreen, colorBlue);
			graphics.fillRect(left, top, areaWidth, panelHeight);
			if (tooTall) {
				graphics.drawImage(bannerImage, bannerX, bannerY, 20);
			}
			int textY = top + 2;
			if (tooTall) {
				textY = bannerY + bannerImage.getHeight();
			}
			graphics.setColor(0);
			GameCanvas.drawTextLine(graphics, new StringBuffer().append("Your points ").append(score).toString(), textY);
			int kinds = 0;
			// Index 0 counts kills of entity type 1 and is left out, so only entries 1 to 4 are
			// shown.
			for (int type = 1; type < spriteTypes; type++) {
				if (collectedCounts[type] > 0) {
					kinds++;
				}
			}
			if (kinds <= 0) {
				return;
			}
			// Each kind gets at least 30 pixels; with more room the slots spread evenly, e.g. 2
			// kinds on a 166-pixel area get 83 pixels each.
			int slotWidth = cellWidth + halfCellW;
			// Screens wider than 80 pixels keep a margin of width / 32 on both sides: 5 pixels at
			// 176.
			if (areaWidth > 80) {
				int margin = areaWidth / 32;
				areaWidth -= 2 * margin;
				left += margin;
			}
			int neededWidth = kinds * slotWidth;
			if (neededWidth < areaWidth) {
				slotWidth = areaWidth / kinds;
			}
			int rowWidth = kinds * slotWidth;
			int fontHeight = font.getHeight();
			int iconHeight = cellHeight + halfCellH;
			int x = left + (areaWidth - rowWidth) / 2;
			int iconY = top + panelHeight - fontHeight - iconHeight - 5;
			int countY = top + panelHeight - fontHeight - 2;
			int minIconY = textY + fontHeight + 1;
			if (iconY < minIconY) {
				iconY = minIconY;
			}
			int frame = this.bonusFrame;
			bonusAnimDelay--;
			if (bonusAnimDelay <= 0) {
				bonusAnimDelay = 2;
				this.bonusFrame++;
				if (this.bonusFrame > 3) {
					this.bonusFrame = 1;
				}
			}
			graphics.setFont(font);
			for (int type = 1; type < spriteTypes; type++) {
				if (collectedCounts[type] > 0) {
					// Count index k belongs to entity type k + 1, whose frames start at k *
					// framesPerSprite.
					int index = type * framesPerSprite + frame;
					try {
						graphics.drawImage(spriteImages[index], x + (slotWidth - spriteInfo[2][index]) / 2, iconY, 20);
					} catch (Exception ex) {}
					String count = String.valueOf(collectedCounts[type]);
					graphics.drawString(count, x + (slotWidth - GameCanvas.stringWidth(font, count)) / 2, countY, 20);
					x += slotWidth;
				}
			}
			return;
		} catch (Exception ex) {}
	}

	/**
	 * Builds the banner once (failed, completed, or completed with all levels done) and slides it
	 * in from beyond the left edge by up to halfCellW pixels per paint. On reaching the centred x
	 * it notes the time and sets bannerShown; after that this method draws nothing and
	 * paintResults takes over.
	 */
	private final void paintBanner(Graphics graphics) {
		graphics.setClip(0, viewTop, screenWidth, viewHeight);
		try {
			if (bannerImage == null) {
				int textIndex = 0;
				if (levelWon) {
					textIndex = 1;
					if (allLevelsDone) {
						textIndex++;
					}
				}
				String text = resultTexts[textIndex];
				int height = font.getHeight() + 5;
				int width = 4 + GameCanvas.textWidth(text);
				bannerImage = Image.createImage(width, height);
				Graphics bannerGraphics = bannerImage.getGraphics();
				bannerGraphics.setColor(colorRed, colorGreen, colorBlue);
				bannerGraphics.fillRect(0, 0, width, height);
				bannerGraphics.setColor(0);
				bannerGraphics.setFont(font);
				bannerGraphics.drawString(text, 2, 2, 20);
				bannerY = viewTop + 3;
				bannerX = -width;
			}
			if (!bannerShown) {
				int targetX = (screenWidth - bannerImage.getWidth()) / 2;
				for (int step = 0; step < halfCellW; step++) {
					if (bannerX >= targetX) {
						bannerTime = System.currentTimeMillis();
						bannerShown = true;
						break;
					}
					bannerX++;
				}
				graphics.drawImage(bannerImage, bannerX, bannerY, 20);
				return;
			}
		} catch (Exception ex) {}
	}

	/**
	 * Ends this screen: setting stopped makes paint draw nothing and run leave its loop. It saves
	 * pending settings, stops GameLoop and spins until its busy flag drops, stops music and drops
	 * every reference. Unless exitApp is set, it then opens a new MainScreen that starts the next
	 * level when nextLevel is set, or shows its menu otherwise.
	 */
	private final void shutdown() {
		stopped = true;
		running = false;
		if (saveSettingsPending) {
			saveSettings();
		}
		GameLoop.looping = false;
		while (GameLoop.busy) {}
		stopMusic();
		musicPlayer = null;
		hudImage = null;
		resultTexts = null;
		bannerImage = null;
		soundData = null;
		soundIndex = null;
		gameLoop = null;
		tileUsed = null;
		spriteUsed = null;
		levelData = null;
		objectTemplates = null;
		entityData = null;
		particleData = null;
		tileImages = null;
		spriteImages = null;
		collectedCounts = null;
		groundTiles = null;
		mapTiles = null;
		backgroundTiles = null;
		teleports = null;
		bufferImage = null;
		bufferGraphics = null;
		sheetImage = null;
		spriteSheet = null;
		random = null;
		menuLabels = null;
		data = null;
		gameLoop = null;
		scene = null;
		if (exitApp) {
			return;
		}
		if (nextLevel) {
			scene = new MainScreen();
			scene.afterLevel = true;
			scene.startGame();
			scene = null;
			return;
		}
		scene = new MainScreen();
		scene.showMenu();
		scene = null;
	}

	/**
	 * Called once to show the canvas; the thread then runs run(), which loads the level.
	 */
	final void start() {
		Display.getDisplay(AppHost.midlet).setCurrent(this);
		running = true;
		gameThread.start();
	}

	/**
	 * Inverse of unsigned for 0..255: 200 becomes -56.
	 */
	static final byte toByte(int value) {
		int result = value;
		if (value > 127) {
			result = value - 256;
		}
		return (byte) result;
	}

	/**
	 * Runs on the UI thread and only records the key; processKey acts on it from the game thread.
	 * Device keys from Board are first mapped to keypad codes, so later code tests only KEY_NUM
	 * codes and menuKey.
	 */
	protected final void keyPressed(int keyCode) {
		if (keyCode == Board.keyUp) {
			keyCode = KEY_NUM2;
		}
		if (keyCode == Board.keyDown) {
			keyCode = KEY_NUM8;
		}
		if (keyCode == Board.keyLeft) {
			keyCode = KEY_NUM4;
		}
		if (keyCode == Board.keyRight) {
			keyCode = KEY_NUM6;
		}
		if (keyCode == Board.keyFire || keyCode == Board.keySelect) {
			keyCode = KEY_NUM5;
		}
		if (keyCode == Board.keyMenu) {
			keyCode = menuKey;
		}
		// Fire, star and menu keys, and any key while the menu is open, count as action keys; the
		// rest are movement.
		if (keyCode != KEY_NUM5 && keyCode != KEY_STAR && keyCode != menuKey && !menuOpen) {
			moveKeyPending = true;
			actionKeyPending = false;
		} else {
			actionKeyPending = true;
			moveKeyPending = false;
		}
		keyHandled = false;
		this.currentKey = keyCode;
	}

	/**
	 * If the game thread has not yet handled the press, the release is deferred; processKey clears
	 * the key after the press has acted.
	 */
	protected final void keyReleased(int keyCode) {
		if (keyHandled) {
			currentKey = 0;
		} else {
			releasePending = true;
		}
	}

	/**
	 * Keys 2 and 8 move the selection with wrap-around (up from row 0 goes to row 5), and 5 runs
	 * the selected entry. Any selection marks settings for saving; Menu and Exit save the game and
	 * shut down at once, returning before dirty is set because the screen is gone.
	 */
	private final void handleMenuKey() {
		tickEnabled = false;
		switch (currentKey) {
			case KEY_NUM2:
				menuSelected--;
				if (menuSelected < 0) {
					menuSelected = menuCount - 1;
				}
				break;
			case KEY_NUM5:
				saveSettingsPending = true;
				switch (menuSelected) {
					case 0:
						menuOpen = false;
						break;
					case 1:
						Board.soundOn = !Board.soundOn;
						break;
					case 2:
						saveGame();
						menuOpen = false;
						break;
					case 3:
						// Restart clears the save state, so restartLevel(true) spawns from the
						// level data.
						Board.saveState = 0;
						saveSettings();
						restartLevel(true);
						menuOpen = false;
						break;
					case 4:
						saveGame();
						exitApp = false;
						nextLevel = false;
						shutdown();
						return;
					case 5:
						saveGame();
						exitApp = true;
						shutdown();
						AppHost.quit();
						return;
					default:
						break;
				}
				dirty = true;
				break;
			case KEY_NUM8:
				menuSelected++;
				if (menuSelected >= menuCount) {
					menuSelected = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Applies currentKey once. After the level ends, only fire or menu counts, and only once
	 * canContinue is set: a win shuts down (checkLevelEnd has already set nextLevel), a loss
	 * restarts from this level's save if there is one. Otherwise star toggles look mode, the menu
	 * key leaves look mode or toggles the menu, and the other keys steer the player.
	 */
	private final void handleKey() {
		keyHandled = true;
		if (levelEnded) {
			if (canContinue && (currentKey == KEY_NUM5 || currentKey == menuKey)) {
				if (levelWon) {
					exitApp = false;
					shutdown();
				} else {
					restartLevel(false);
				}
			}
			return;
		}
		if (currentKey == KEY_STAR) {
			lookMode = !lookMode;
		}
		if (currentKey == menuKey) {
			if (lookMode) {
				lookMode = false;
				return;
			}
			menuOpen = !menuOpen;
		}
		if (menuOpen) {
			handleMenuKey();
			return;
		}
		dirty = true;
		boolean left = false;
		boolean right = false;
		boolean up = false;
		boolean down = false;
		boolean fire = false;
		// Keypad layout: 2, 4, 6 and 8 are the four directions, 1, 3, 7 and 9 the diagonals, 5 is
		// fire.
		switch (currentKey) {
			case KEY_NUM1:
				left = true;
				up = true;
				break;
			case KEY_NUM2:
				up = true;
				break;
			case KEY_NUM3:
				right = true;
				up = true;
				break;
			case KEY_NUM4:
				left = true;
				break;
			case KEY_NUM5:
				fire = true;
				break;
			case KEY_NUM6:
				right = true;
				break;
			case KEY_NUM7:
				left = true;
				down = true;
				break;
			case KEY_NUM8:
				down = true;
				break;
			case KEY_NUM9:
				right = true;
				down = true;
				break;
			default:
				break;
		}
		// Look mode moves the camera by half a cell per press instead of the player; tick logic is
		// off meanwhile, so nothing else moves.
		if (lookMode) {
			if (left) {
				scrollX -= halfCellW;
			}
			if (right) {
				scrollX += halfCellW;
			}
			if (up) {
				scrollY -= halfCellH;
			}
			if (down) {
				scrollY += halfCellH;
			}
			return;
		}
		// The player is steered only while alive and not attacking, dying or teleporting.
		if ((entityData[0][0] > 0) & (entityData[5][0] < attackState)) {
			if (left) {
				moveLeft(0);
			}
			if (right) {
				moveRight(0);
			}
			if (flyMode) {
				if (up) {
					entityData[2][0] = entityData[2][0] - entityData[13][0];
				}
				if (down) {
					entityData[8][0] = -1;
					entityData[5][0] = 4;
					entityData[2][0] = entityData[2][0] + entityData[13][0];
				}
			} else {
				if (onGround(0) && up) {
					jumpStep(0);
				}
				// Row 8 = -1 lets the camera recentre (see followPlayer), state 4 is the jump
				// pattern's first frame, and checkSpecialTile runs because a teleport pad takes
				// the player only while key 8 is held.
				if (down) {
					entityData[8][0] = -1;
					entityData[5][0] = 4;
					checkSpecialTile(0);
				}
			}
			// Fire only starts the attack; updateAnimations advances the state and calls fire() on
			// the third tick.
			if (fire) {
				entityData[8][0] = -1;
				entityData[5][0] = attackState;
				lastEvent = 0;
			}
		}
	}

	/**
	 * A release that came before handling is applied now, after the press has acted once.
	 */
	private final void processKey() {
		handleKey();
		if (releasePending) {
			currentKey = 0;
			releasePending = false;
		}
	}

	/**
	 * Hard limit after centerOnPlayer's easing: scrolls until the player's cell lies at least one
	 * cell inside every edge of the view, at most one cell's worth of steps (20 steps of 2 pixels)
	 * per axis per tick.
	 */
	private final void keepPlayerInView() {
		int minX = this.scrollMargin;
		int maxX = screenWidth - this.scrollMargin;
		int left = entityData[1][0] - scrollX;
		int right = left + this.cellWidth;
		int maxStepsX = this.cellWidth;
		int stepsX = 0;
		while (!(left >= minX && right <= maxX) & (stepsX < maxStepsX)) {
			if (left < minX) {
				scrollLeft();
			}
			if (right > maxX) {
				scrollRight();
			}
			left = entityData[1][0] - scrollX;
			right = left + this.cellWidth;
			stepsX++;
		}
		int minY = this.cellHeight;
		int maxY = viewHeight - this.cellHeight;
		int top = entityData[2][0] - scrollY;
		int bottom = top + this.cellHeight;
		int maxStepsY = this.cellHeight;
		int stepsY = 0;
		while (!(top >= minY && bottom <= maxY) & (stepsY < maxStepsY)) {
			if (top < minY) {
				scrollUp();
			}
			if (bottom > maxY) {
				scrollDown();
			}
			top = entityData[2][0] - scrollY;
			bottom = top + this.cellHeight;
			stepsY++;
		}
	}

	final void checkSuspended() {
		if (GameCanvas.paused) {}
	}

	// after the player's death: vibrate when VIBRO is on
	final void vibrate() {
		if (!Board.vibroOn) {
			return;
		}
		try {
			Display.getDisplay(AppHost.midlet).vibrate(500);
		} catch (Exception ex) {}
	}

	/**
	 * Loads a named resource through a new Board and copies its first bufferSize bytes into
	 * readBuffer, which callers then read; the Board is dropped and memory collected right away.
	 */
	private final void loadResource(String name) {
		if (readBuffer == null) {
			readBuffer = new byte[bufferSize + 2];
		}
		data = new Board();
		data.loadResource(name);
		for (int i = 0; i < bufferSize; i++) {
			readBuffer[i] = data.resourceData[i];
		}
		data = null;
		System.gc();
	}

	/**
	 * Reads 160 bytes, 40 four-byte entries, on the first call only.
	 */
	final void loadSoundIndex() {
		if (soundIndex == null) {
			int size = 160;
			soundIndex = new byte[size];
			loadResource("hd");
			for (int i = 0; i < size; i++) {
				soundIndex[i] = readBuffer[i];
			}
			return;
		}
	}

	// returns true when there is no saved game for the current level
	final boolean loadSavedGame() {
		Board.load();
		byte[] saveData = Board.saveBuffer;
		// Byte 8 nonzero marks a save and byte 9 its level. From byte 10: 18 fields of each of 30
		// entities as signed big-endian pairs (1080 bytes), then scrollX, scrollY and the five
		// kill counts; the order must match saveGame, and row 18 is not stored.
		if (saveData[9] == Board.level && saveData[8] != 0) {
			int index = 10;
			for (int entity = 0; entity < maxEntities; entity++) {
				for (int field = 0; field < 18; field++) {
					byte high = saveData[index];
					index++;
					byte low = saveData[index];
					index++;
					this.entityData[field][entity] = toShort(high, low);
				}
			}
			byte xHigh = saveData[index];
			index++;
			byte xLow = saveData[index];
			index++;
			scrollX = toShort(xHigh, xLow);
			byte yHigh = saveData[index];
			index++;
			byte yLow = saveData[index];
			index++;
			scrollY = toShort(yHigh, yLow);
			for (int type = 0; type < spriteTypes; type++) {
				collectedCounts[type] = saveData[index];
				index++;
			}
			saveData = null;
			return false;
		}
		saveData = null;
		return true;
	}

	/**
	 * Builds everything the level needs, in an order that matters: objects are placed before
	 * ground heights are read from the map, entities exist before used sprites are marked, and
	 * images are loaded before the second spawn reads their sizes.
	 */
	private final void initLevel() {
		dirty = false;
		if (!drawLayer) {
			hasSkyFill = true;
		}
		// Only screens taller than 120 pixels get the 20-pixel HUD band, taken from the view at
		// the top or the bottom.
		if (screenHeight > 120) {
			viewHeight = screenHeight - hudHeight;
			hudVisible = true;
			if (hudOnTop) {
				hudTop = 0;
				viewTop = hudHeight;
			} else {
				hudTop = viewHeight;
				viewTop = 0;
			}
		}
		viewColsFit = screenWidth / cellWidth;
		viewRowsFit = viewHeight / cellHeight;
		viewCols = viewColsFit;
		viewRows = viewRowsFit;
		// Add a column or row when a partial cell shows, e.g. a 156-pixel view holds 7 full rows
		// (140 pixels) plus part of an eighth.
		if (viewColsFit * cellWidth < screenWidth) {
			viewCols = viewColsFit + 1;
		}
		if (viewRowsFit * cellHeight < viewHeight) {
			viewRows = viewRowsFit + 1;
		}
		layerColsFit = screenWidth / layerCellWidth;
		layerRowsFit = viewHeight / layerCellHeight;
		layerCols = layerColsFit;
		layerRows = layerRowsFit;
		if (layerColsFit * layerCellWidth < screenWidth) {
			layerCols = layerColsFit + 1;
		}
		if (layerRowsFit * layerCellHeight < viewHeight) {
			layerRows = layerRowsFit + 1;
		}
		// The level resource holds maxLevel + 1 = 10 records of 500 bytes; level n starts at (n -
		// 1) * 500.
		int levelSlots = maxLevel + 1;
		int levelSize = 500;
		// Object triples fill the rest of a record: 500 / 3 - 30 - 1 = 135 triples, ending at byte
		// 93 + 405 = 498.
		objectRecords = levelSize / 3 - entityRecords - 1;
		data = new Board();
		byte[] levels = data.readResource("ll", levelSize * levelSlots);
		data = null;
		levelData = new byte[levelSize];
		int offset = levelSize * (Board.level - 1);
		for (int i = 0; i < levelSize; i++) {
			levelData[i] = levels[offset];
			offset++;
		}
		levels = null;
		lastCol = levelData[0];
		lastRow = levelData[1];
		lastLayerCol = 0;
		lastLayerRow = stripCount - 1;
		// E.g. lastCol 49 gives a 1000-pixel-wide map and maxScrollX 824 on a 176-pixel screen.
		mapPixelWidth = (lastCol + 1) * cellWidth;
		mapPixelHeight = (lastRow + 1) * cellHeight;
		maxScrollX = mapPixelWidth - screenWidth;
		maxScrollY = mapPixelHeight - viewHeight;
		groundTiles = new byte[lastCol + 1][lastRow + 1];
		mapTiles = new byte[lastCol + 1][lastRow + 1];
		backgroundTiles = new byte[lastLayerCol + 1][lastLayerRow + 1];
		initProgress();
		fillBackground();
		buildGround();
		boolean fresh = loadSavedGame();
		if (fresh) {
			// Spawning here, from the level data, tells markUsedSprites which entity types exist
			// before any sprite is loaded.
			spawnEntities();
		}
		scrollX = entityData[1][0];
		scrollY = entityData[2][0];
		objectTemplates = null;
		findTeleports();
		markUsedTiles();
		loadTiles();
		tileUsed = null;
		markUsedSprites();
		loadSprites();
		spriteUsed = null;
		if (fresh) {
			// spawn again now that the sprites give the entities their sizes
			spawnEntities();
		}
		// The first end-of-level check comes 999 + 777 ms from now (see checkLevelEnd).
		nextCheckTime = System.currentTimeMillis() + 999L;
		dirty = true;
	}

	/**
	 * Flips blinkState at most every 333 ms, however often tick calls it.
	 */
	private final void updateBlink() {
		long now = System.currentTimeMillis();
		if (now < lastBlinkTime + 333L) {
			return;
		}
		lastBlinkTime = now;
		blinkState = !blinkState;
	}

	/**
	 * Walking cycles state 1, 2, 3, 1; any other state below attackState, such as standing 0 or a
	 * jump frame, restarts at 1. Attack and dying states are left alone.
	 */
	private final void advanceWalkFrame(int entity) {
		int nextFrame;
		switch (entityData[5][entity]) {
			case 1:
				nextFrame = 2;
				break;
			case 2:
				nextFrame = 3;
				break;
			default:
				nextFrame = 1;
				break;
		}
		if (entityData[5][entity] < attackState) {
			entityData[5][entity] = nextFrame;
		}
	}

	/**
	 * For entities in a moving state: back to standing (0) once not jumping and not moved since
	 * last tick; otherwise the current position is stored in rows 8 and 9, which followPlayer and
	 * moveEnemies compare against on the next tick.
	 */
	private final void updateIdle() {
		for (int i = 0; i < maxEntities; i++) {
			if ((entityData[0][i] > 0) & (entityData[5][i] > 0) & (entityData[5][i] < attackState)) {
				if (entityData[3][i] <= 0 && entityData[1][i] == entityData[8][i] && entityData[2][i] == entityData[9][i]) {
					entityData[5][i] = 0;
				} else {
					entityData[8][i] = entityData[1][i];
					entityData[9][i] = entityData[2][i];
				}
			}
		}
	}

	/**
	 * Moves one pixel at a time up to the entity's speed, so canMoveTo stops it at the exact pixel
	 * of a wall or lifts it onto a small step. Row 4 becomes 1 (facing left) and row 6 the signed
	 * speed, which fall uses as momentum.
	 */
	private final void moveLeft(int entity) {
		int speed = entityData[13][entity];
		for (int step = 0; step < speed; step++) {
			if (canMoveTo(entity, entityData[1][entity] - 1, entityData[2][entity])) {
				entityData[1][entity]--;
			}
		}
		entityData[4][entity] = 1;
		entityData[6][entity] = -speed;
		advanceWalkFrame(entity);
	}

	private final void moveRight(int entity) {
		int speed = entityData[13][entity];
		for (int step = 0; step < speed; step++) {
			if (canMoveTo(entity, entityData[1][entity] + 1, entityData[2][entity])) {
				entityData[1][entity]++;
			}
		}
		entityData[4][entity] = 0;
		entityData[6][entity] = speed;
		advanceWalkFrame(entity);
	}

	/**
	 * Slot 0 is the player and is skipped. Each live enemy walks in its facing direction; if it
	 * has not moved since the position recorded last tick and stands on ground, it was blocked and
	 * turns round (row 4 flips between 0 and 1). It then checks contact with the player.
	 */
	private final void moveEnemies() {
		for (int i = 1; i < maxEntities; i++) {
			if ((entityData[0][i] > 0) & (entityData[5][i] < attackState)) {
				if (entityData[4][i] > 0) {
					moveLeft(i);
				} else {
					moveRight(i);
				}
				if ((entityData[8][i] == entityData[1][i]) & (entityData[9][i] == entityData[2][i]) && onGround(i)) {
					entityData[4][i]++;
					if (entityData[4][i] > 1) {
						entityData[4][i] = 0;
					}
				}
				checkContacts(i, false);
			}
		}
	}

	/**
	 * Moves the entity to the pad after the one it entered (row 17), wrapping to pad 0, one row
	 * above the pad's cell; with 3 pads, entering pad 2 leads to pad 0. Fewer than two pads leave
	 * it in place.
	 */
	private final void teleport(int entity) {
		if (teleportCount < 2) {
			return;
		}
		int target = entityData[17][entity];
		target++;
		if (target >= teleportCount) {
			target = 0;
		}
		int col = this.teleports[0][target];
		int row = this.teleports[1][target];
		int x = col * cellWidth;
		int y = (row - 1) * cellHeight;
		entityData[1][entity] = x;
		entityData[2][entity] = y;
		if (entity == 0) {
			keepPlayerInView();
		}
	}

	/**
	 * Object triples (column, row, template + 1) start after the 30 entity triples, at byte 3 + 90
	 * = 93; template 0 is an empty record. An exception stops placement at that record.
	 */
	private final void placeObjects() {
		int index = 3 + entityRecords * 3;
		try {
			for (int i = 0; i < objectRecords; i++) {
				byte col = levelData[index];
				index++;
				byte row = levelData[index];
				index++;
				byte template = levelData[index];
				index++;
				if (template > 0) {
					placeTemplate(template - 1, col, row);
				}
				stepProgress();
			}
			return;
		} catch (Exception ex) {}
	}

	/**
	 * Mixes level, value and factor into a byte, xors in a term for each i from 0 to |value +
	 * factor|, and takes the absolute byte value (0 to 128). Results 101 to 128 are rescaled by 11
	 * * (p - 100) / 3, e.g. 110 becomes 36, and anything still over 100 is capped, so the result
	 * is 0 to 100 and repeats for the same inputs and level.
	 */
	final byte pseudoRandom(int value, int factor) {
		int start = 0;
		int mask = 1365;
		int hash = (byte) ((Board.level ^ mask) * Board.level + (value ^ mask) * factor + (factor ^ mask) * value);
		int rounds = Math.abs(value + factor);
		for (int i = 0; i <= rounds; i++) {
			hash ^= i ^ mask;
		}
		int percent = Math.abs((byte) hash);
		if (percent > 100) {
			percent = 11 * (percent - 100) / 3;
		}
		int clamped = Math.abs(percent);
		if (clamped > 100) {
			clamped = 100;
		}
		return (byte) clamped;
	}

	/**
	 * Called through repaint and serviceRepaints from tick and stepProgress. The first paint shows
	 * the loading screen; after that, layers are added in order: progress bar, world (only when
	 * dirty), menu, banner, result panel and continue arrow.
	 */
	public final void paint(Graphics graphics) {
		if (firstPaint) {
			GameCanvas.drawLoading(graphics);
			firstPaint = false;
		}
		if (stopped) {
			return;
		}
		if (showProgressBar) {
			graphics.setColor(barR, barG, barB);
			graphics.drawRect(barX, barY, barW, barH);
			graphics.fillRect(fillX, fillY, fillW, fillH);
		}
		if (dirty) {
			paintGame(graphics);
		}
		if (menuOpen) {
			paintMenu(graphics);
		}
		if (levelEnded) {
			paintBanner(graphics);
		}
		if (bannerShown) {
			paintResults(graphics);
		}
		if (canContinue) {
			paintContinueArrow(graphics);
		}
	}

	// returns {y, ground y below the point}; equal values mean standing on ground
	private final int[] groundAt(int x, int y) {
		int[] result = new int[2];
		// An exception, such as a column outside the map, leaves {0, 1}, which reads as not
		// standing.
		result[1] = 1;
		try {
			// The column is taken at the entity's centre. The entity's own row and up to two rows
			// below are searched for a cell with a height; each row moved down lowers rowShift by
			// one cell.
			int col = (x + halfCellW) / cellWidth;
			int row = y / this.cellHeight;
			int offsetInCell = x + halfCellW - col * cellWidth;
			int tile = 0;
			int rowShift = this.cellHeight;
			int checkRow = row;
			if (checkRow <= lastRow && groundTiles[col][checkRow] <= 0) {
				checkRow++;
				rowShift -= this.cellHeight;
			}
			if (checkRow <= lastRow && groundTiles[col][checkRow] <= 0) {
				checkRow++;
				rowShift -= this.cellHeight;
			}
			byte height = 0;
			if (checkRow <= lastRow) {
				height = groundTiles[col][checkRow];
				tile = mapTiles[col][checkRow] - tileOffset;
			}
			// Height h puts the surface h - 1 pixels into the cell; no floor in reach puts it two
			// cells deep, so the entity keeps falling.
			int surface = height - 1;
			if (height <= 0) {
				surface = this.cellHeight + this.cellHeight;
			}
			// Image 32 slopes: its surface lies cellWidth pixels lower at the cell's left edge and
			// rises to the base height at the right; image 33 runs the other way.
			if (tile == 32) {
				surface = surface + cellWidth - offsetInCell;
			}
			if (tile == 33) {
				surface += offsetInCell;
			}
			// Result is the top y at which the entity's feet meet the surface. Example: y = 45
			// (row 2), row 2 empty, row 3 height 6: surface 5, rowShift 0, groundY = 40 + 5 = 45,
			// so the entity stands.
			int groundY = row * this.cellHeight + surface - rowShift;
			result[0] = y;
			result[1] = groundY;
		} catch (Exception ex) {}
		return result;
	}

	private final int[] groundUnder(int entity) {
		return groundAt(entityData[1][entity], entityData[2][entity]);
	}

	/**
	 * Row 0 holds image index + 1; an odd image index is a flying shot and the next, even index
	 * its hit frame. Expiring moves an odd index on by one, e.g. 13 to 14, so the hit frame is
	 * drawn once before removeExpiredShots frees the slot on the next tick.
	 */
	private final void expireShot(int shot) {
		int state = particleData[0][shot] - 1;
		if (state / 2 * 2 != state) {
			particleData[0][shot]++;
		}
	}

	/**
	 * Frees every slot whose image index is even; this runs after the repaint, so an expired shot
	 * shows its hit frame for one frame.
	 */
	private final void removeExpiredShots() {
		for (int shot = 0; shot < maxShots; shot++) {
			if (particleData[0][shot] > 0) {
				int state = particleData[0][shot] - 1;
				if (state / 2 * 2 == state) {
					particleData[0][shot] = 0;
				}
			}
		}
	}

	/**
	 * Shots fly until they leave the map horizontally, from -cellWidth to mapPixelWidth; they pass
	 * walls and only test entities.
	 */
	private final void moveShot(int shot) {
		int x = particleData[1][shot];
		int y = particleData[2][shot];
		int newX = x + particleData[3][shot];
		int newY = y + particleData[4][shot];
		particleData[1][shot] = newX;
		particleData[2][shot] = newY;
		if (newX >= -cellWidth && newX <= mapPixelWidth) {
			checkShotCollision(shot);
		} else {
			expireShot(shot);
		}
	}

	private final void moveShots() {
		for (int shot = 0; shot < maxShots; shot++) {
			if (particleData[0][shot] > 0) {
				moveShot(shot);
			}
		}
	}

	/**
	 * Each hit takes 30 health, so enemies with 10 or 7 die at once and a player starting at 100
	 * survives three hits.
	 */
	private final void shotHit(int shot, int entity) {
		expireShot(shot);
		entityData[12][entity] = entityData[12][entity] - 30;
		if (entityData[12][entity] <= 0) {
			kill(entity);
		}
	}

	/**
	 * Clears every end-of-level flag and the banner so the level plays again in this screen. fresh
	 * spawns from the level data; otherwise this level's save is loaded, with the level data as
	 * fallback when there is none. The camera starts on the player and the end check is delayed
	 * again.
	 */
	private final void restartLevel(boolean fresh) {
		nextLevel = false;
		exitApp = false;
		saveSettingsPending = true;
		levelEnded = false;
		bannerShown = false;
		canContinue = false;
		levelWon = false;
		allLevelsDone = false;
		hideResults = false;
		bannerX = 0;
		bannerY = 0;
		bannerTime = 0L;
		bannerImage = null;
		limitY = true;
		reachedExit = false;
		if (fresh) {
			spawnEntities();
		} else if (loadSavedGame()) {
			spawnEntities();
		}
		scrollX = entityData[1][0];
		scrollY = entityData[2][0];
		nextCheckTime = System.currentTimeMillis() + 999L;
	}

	/**
	 * Draws HUD, sky, background layer, map, entities, shots, look-mode frame and health, into the
	 * offscreen buffer when useBuffer is set. Returns at once while the result panel is up, so the
	 * last frame stays behind it.
	 */
	private final void paintGame(Graphics graphics) {
		if (bannerShown) {
			return;
		}
		// The menu must be fully redrawn over a freshly drawn world.
		menuDirty = true;
		if (menuOpen) {
			// With the menu open only this one frame is drawn; later paints skip the world until a
			// menu action sets dirty again.
			dirty = false;
		}
		Graphics target = graphics;
		if (useBuffer) {
			if (needBuffer) {
				bufferImage = Image.createImage(screenWidth, viewHeight);
				bufferGraphics = bufferImage.getGraphics();
				needBuffer = false;
			}
			target = bufferGraphics;
		}
		if (hudVisible && drawHud) {
			// The HUD goes straight to the screen graphics, outside the buffer.
			paintHud(graphics);
		}
		target.setClip(0, viewTop, screenWidth, viewHeight);
		if (hasSkyFill) {
			target.setColor(skyRed, skyGreen, skyBlue);
			target.fillRect(0, viewTop, screenWidth, viewHeight);
		}
		target.setColor(0, 150, 255);
		if (drawLayer) {
			paintMap(target, true);
		}
		target.setColor(0);
		paintMap(target, false);
		paintEntities(target);
		paintShots(target);
		if (lookMode) {
			target.setColor(255, 255, 10);
			target.drawRect(0, viewTop, screenWidth - 1, viewHeight - 1);
		}
		paintHealth(target);
		if (useBuffer) {
			graphics.setClip(0, 0, screenWidth, viewHeight);
			graphics.drawImage(bufferImage, 0, 0, 20);
		}
	}

	/**
	 * Draws either the parallax strip or the map for the cells in view. Loops start at -1 and run
	 * to cols and rows inclusive, so partly visible cells at every edge are covered. Example:
	 * scrollX 45 gives firstCol 2 and offsetX 5, so loop column -1 draws map column 1 at x = -25.
	 */
	private final void paintMap(Graphics graphics, boolean background) {
		int oldColor = graphics.getColor();
		int startCol = -1;
		int startRow = -1;
		int cols = this.viewCols;
		int rows = this.viewRows;
		int firstCol = scrollX / cellWidth;
		int firstRow = scrollY / cellHeight;
		int offsetX = scrollX - firstCol * cellWidth;
		int offsetY = scrollY - firstRow * cellHeight;
		int firstLayerCol = layerScrollX / layerCellWidth;
		int firstLayerRow = layerScrollY / layerCellHeight;
		int layerOffsetX = layerScrollX - firstLayerCol * layerCellWidth;
		int layerOffsetY = layerScrollY - firstLayerRow * layerCellHeight;
		if (background) {
			cols = layerCols;
			rows = layerRows;
		}
		int lastMapCol = this.lastCol;
		int lastMapRow = this.lastRow;
		int layerWidth = lastLayerCol + 1;
		int layerHeight = lastLayerRow + 1;
		int originCol = startCol;
		int originRow = startRow;
		int startX = originCol * cellWidth - offsetX;
		int y = originRow * cellHeight - offsetY + viewTop;
		int rowStartX = startX;
		int layerStartX = originCol * layerCellWidth - layerOffsetX;
		int layerY = originRow * layerCellHeight - layerOffsetY + viewTop;
		int layerRowStartX = layerStartX;
		for (int row = startRow; row <= rows; row++) {
			int x = rowStartX;
			int layerX = layerRowStartX;
			for (int col = startCol; col <= cols; col++) {
				if (background) {
					int layerCol = col + firstLayerCol;
					int layerRow = row + firstLayerRow;
					// Every background column reads strip column 0, so each strip row is one tile
					// repeated across; rows above the strip are filled with the sky colour and
					// rows below with black.
					int stripCol = 0;
					if ((stripCol >= 0) & (stripCol <= lastLayerCol) & (layerRow >= 0) & (layerRow <= lastLayerRow)) {
						byte tile = backgroundTiles[stripCol][layerRow];
						if (tile != 0) {
							drawTile(graphics, tile, layerX, layerY);
						}
					} else {
						if (layerRow < 0) {
							graphics.setColor(skyRed, skyGreen, skyBlue);
						} else {
							graphics.setColor(0);
						}
						graphics.fillRect(layerX, layerY, layerCellWidth, layerCellHeight);
					}
				} else {
					int mapCol = col + firstCol;
					int mapRow = row + firstRow;
					if ((mapCol >= 0) & (mapCol <= lastMapCol) & (mapRow >= 0) & (mapRow <= lastMapRow)) {
						int tile = mapTiles[mapCol][mapRow];
						// Codes in the overlay range get the overlay image drawn first as a
						// backing.
						if ((tile >= overlayMin) & (tile <= overlayMax)) {
							drawTile(graphics, this.overlayTile, x, y);
						}
						// Every 333 ms the two animated tiles switch to their alternates.
						if (blinkState) {
							if (tile == animTileA) {
								tile = animTileAAlt;
							}
							if (tile == animTileB) {
								tile = animTileBAlt;
							}
						}
						if (tile != 0) {
							drawTile(graphics, tile, x, y);
						}
					}
				}
				x += cellWidth;
				layerX += layerCellWidth;
			}
			y += cellHeight;
			layerY += layerCellHeight;
		}
		graphics.setColor(oldColor);
	}

	/**
	 * Runs at most every 777 ms. The level ends when the player slot is empty (death animation
	 * finished), when the exit was reached, or when no enemies are left and clearToWin holds. A
	 * win adds the enemy kill counts to the score and advances Board.level; past maxLevel it wraps
	 * to level 1 and raises difficulty (0, 1, 2, back to 0). A loss only plays a sound.
	 */
	private final void checkLevelEnd() {
		long now = System.currentTimeMillis();
		if (now - nextCheckTime >= 777L && !menuOpen && !levelEnded && !stopped) {
			nextCheckTime = now;
			int players = 0;
			int enemies = 0;
			for (int i = 0; i < maxEntities; i++) {
				if (entityData[0][i] > 0) {
					if (i == 0) {
						players++;
					} else {
						enemies++;
					}
				}
			}
			if ((players > 0) & !reachedExit & !(enemies <= 0 && clearToWin)) {
				return;
			}
			menuOpen = false;
			levelEnded = true;
			levelWon = players > 0;
			GameCanvas.showRecords = false;
			GameCanvas.autoContinue = false;
			if (levelWon) {
				// E.g. counts 2 and 3 for two enemy kinds add 5 points.
				int bonus = 0;
				for (int type = 1; type < spriteTypes; type++) {
					if (collectedCounts[type] > 0) {
						bonus += collectedCounts[type];
					}
				}
				score += bonus;
				Board.storeScore();
				playSound(3);
				Board.level++;
				if (Board.level > Board.highestLevel) {
					Board.highestLevel = Board.level;
				}
				if (Board.highestLevel > maxLevel) {
					GameCanvas.autoContinue = false;
					Board.highestLevel = maxLevel;
					Board.level = Board.highestLevel;
					Board.saveState = 0;
					Board.level = 1;
					Board.savedLevel = 0;
					// After the last level autoContinue is set only when difficulty went up rather
					// than wrapping to 0; showRecords is set either way.
					difficulty++;
					if (difficulty > 2) {
						difficulty = 0;
					} else {
						GameCanvas.autoContinue = true;
					}
					allLevelsDone = true;
					nextLevel = false;
					GameCanvas.showRecords = true;
				} else {
					allLevelsDone = false;
					nextLevel = true;
				}
			} else {
				playSound(4);
				nextLevel = true;
			}
			saveSettingsPending = true;
			saveSettings();
			return;
		}
	}

	/**
	 * Draws health as up to three hearts from the right edge: slots = 1 + 100 / 40 = 3 and filled
	 * = 1 + health / 40, so 100 shows 3, 60 shows 2, 20 shows 1 and 0 or dead shows none. With the
	 * HUD it redraws only on a change or after paintHud resets lastHealth; without it, hearts show
	 * for 3 s after a change and slide up one pixel per 50 ms in the last second.
	 */
	private final void paintHealth(Graphics graphics) {
		int health = this.entityData[12][0];
		if (health < 0) {
			health = 0;
		}
		if (health > 100) {
			health = 100;
		}
		if (this.entityData[0][0] <= 0) {
			health = 0;
		}
		long now = System.currentTimeMillis();
		if (health == lastHealth) {
			if (hudVisible) {
				return;
			}
			if (now > healthChangeTime + 3000L) {
				return;
			}
		} else {
			healthChangeTime = now;
		}
		int sinceChange = (int) (now - healthChangeTime);
		lastHealth = health;
		int frameTile = 83;
		// Tiles 83 (frame) and 84 (heart) index tileImages directly; markUsedTiles always keeps
		// them.
		byte frameWidth = tileInfo[2][frameTile];
		byte frameHeight = tileInfo[3][frameTile];
		int heartTile = 84;
		byte heartWidth = tileInfo[2][heartTile];
		byte heartHeight = tileInfo[3][heartTile];
		int top;
		if (hudVisible) {
			top = this.hudTop;
			graphics.setClip(0, this.hudTop, screenWidth, hudHeight);
		} else {
			top = viewTop;
			graphics.setClip(0, viewTop, screenWidth, viewHeight);
		}
		int margin = 3;
		int y;
		if (hudVisible) {
			y = top + (hudHeight - frameHeight) / 2;
		} else {
			y = top + 3;
			if (sinceChange > 2000) {
				y -= (sinceChange - 2000) / 50;
			}
		}
		int filled = 1 + health / damage;
		int slots = 1 + 100 / damage;
		if (health <= 0) {
			filled = 0;
		}
		try {
			int textX = margin + frameWidth + screenWidth / 16;
			int step = heartWidth + 3;
			int x = screenWidth - step;
			int heartY = y + (frameHeight - heartHeight) / 2;
			graphics.setColor(0, 85, 0);
			for (int i = 0; i < slots; i++) {
				if (hudVisible) {
					graphics.drawImage(tileImages[frameTile], x, heartY, 20);
				}
				if (i < filled) {
					graphics.drawImage(tileImages[heartTile], x, heartY, 20);
				}
				x -= step;
			}
			return;
		} catch (Exception ex) {}
	}

	/**
	 * Advances the loading bar by one item and forces a paint with showProgressBar set, pausing 3
	 * ms. Fill width is loadProgress * (screenWidth - 23) / (loadTotal - 1): 185 of 370 on a
	 * 176-pixel screen gives 185 * 153 / 369 = 76 pixels. Screens under 81 pixels tall get a
	 * thinner bar nearer the bottom.
	 */
	private final void stepProgress() {
		int barOffset = 17;
		int shrink = 0;
		if (screenHeight < 81) {
			barOffset = 8;
			shrink = 6;
		}
		barR = 31;
		barG = 227;
		barB = 49;
		barX = 10;
		barY = screenHeight - barOffset - 2;
		barW = screenWidth - 20;
		barH = 10 - shrink;
		fillX = 12;
		fillY = screenHeight - barOffset;
		fillW = loadProgress * (screenWidth - 23) / (loadTotal - 1);
		fillH = 7 - shrink;
		showProgressBar = true;
		repaint();
		serviceRepaints();
		try {
			Thread.sleep(3L);
		} catch (Exception ex) {}
		showProgressBar = false;
		loadProgress++;
	}

	/**
	 * Takes either a map code or an image index; tileInfo rows 4 and 5 offset images smaller than
	 * a cell. Missing images and out-of-range indexes are skipped without drawing.
	 */
	private final void drawTile(Graphics graphics, int tile, int x, int y) {
		int index = tile;
		if (tile >= tileOffset) {
			index = tile - tileOffset;
		}
		try {
			int drawX = x + tileInfo[4][index];
			int drawY = y + tileInfo[5][index];
			graphics.drawImage(tileImages[index], drawX, drawY, 20);
		} catch (Exception ex) {}
	}

	/**
	 * Fills the HUD band and draws f.png, loaded on first use. Resetting lastHealth makes
	 * paintHealth draw the hearts again over the fresh band.
	 */
	private final void paintHud(Graphics graphics) {
		graphics.setClip(0, hudTop, screenWidth, hudHeight);
		graphics.setColor(30, 200, 200);
		graphics.fillRect(0, hudTop, screenWidth, hudHeight);
		try {
			if (hudImage == null) {
				hudImage = Image.createImage("/f.png");
			}
			graphics.drawImage(hudImage, 0, hudTop, 20);
			lastHealth = -1;
		} catch (Exception ex) {}
	}

	/**
	 * Frame index is (type - 1) * 15 + state; an enemy without an image for its state falls back
	 * to frame 1. The sprite is centred horizontally in the cell with its bottom on the cell's
	 * bottom. While invulnerable the player is skipped on alternate frames, except in attack
	 * states, and left-facing entities use the mirrored set.
	 */
	private final void drawEntity(Graphics graphics, int entity, int x, int y) {
		try {
			int type = entityData[0][entity];
			if (type <= 0) {
				return;
			}
			int state = entityData[5][entity];
			int index = (type - 1) * framesPerSprite + state;
			if (entity > 0 && spriteImages[index] == null) {
				index = (type - 1) * framesPerSprite + 1;
			}
			int drawX = x + (cellWidth - spriteInfo[2][index]) / 2;
			int drawY = y + (cellHeight - spriteInfo[3][index]);
			if (entity == 0 && invulnerable & blinkPhase && entityData[5][entity] < attackState) {
				return;
			}
			if (entityData[4][entity] > 0) {
				index += mirroredOffset;
			}
			graphics.drawImage(spriteImages[index], drawX, drawY, 20);
		} catch (Exception ex) {}
	}

	/**
	 * 0 to 99 from the shared Random.
	 */
	final int randomPercent() {
		return Math.abs(random.nextInt() % 100);
	}

	/**
	 * Splits a value into high and low bytes: 300 becomes {1, 44}.
	 */
	final byte[] toBytes(int value) {
		byte[] bytes = new byte[2];
		int high = value / 256;
		int low = value - 256 * high;
		bytes[0] = toByte(high);
		bytes[1] = toByte(low);
		return bytes;
	}

	/**
	 * {1, 44} gives 300; the range is 0 to 65535.
	 */
	final int toUnsignedShort(byte high, byte low) {
		return 256 * unsigned(high) + unsigned(low);
	}

	/**
	 * Two's-complement 16-bit form: -1 becomes 65535, stored as {-1, -1}; toShort reverses it.
	 */
	static final byte[] toSignedBytes(int value) {
		if (value < 0) {
			value = 65536 + value;
		}
		byte[] bytes = new byte[2];
		int high = value / 256;
		int low = value - 256 * high;
		bytes[0] = toByte(high);
		bytes[1] = toByte(low);
		return bytes;
	}

	/**
	 * Values above 32767 wrap negative, so {-1, -1} gives -1; the range is -32768 to 32767.
	 */
	static final int toShort(byte high, byte low) {
		int value = 256 * unsigned(high) + unsigned(low);
		if (value > 32767) {
			value -= 65536;
		}
		return value;
	}

	/**
	 * Game thread body. Level loading happens here, off the UI thread, with stepProgress painting
	 * the bar. Each pass sleeps 7 ms, applies a pending key, checks for the level end, decides
	 * whether logic runs, then calls tick, which paces the frame.
	 */
	public final void run() {
		initLevel();
		gameLoop = new GameLoop(this);
		while (running) {
			try {
				Thread.sleep(7L);
			} catch (Exception ex) {}
			if (currentKey != 0 && (actionKeyPending || moveKeyPending)) {
				processKey();
				actionKeyPending = false;
			}
			checkLevelEnd();
			tickEnabled = !(menuOpen || lookMode);
			// While the result panel is up the world stays frozen, and keys are accepted only 777
			// ms after the banner arrived.
			if (bannerShown) {
				tickEnabled = false;
				if (!canContinue && System.currentTimeMillis() > bannerTime + 777L) {
					canContinue = true;
				}
			}
			if (stopped) {
				break;
			}
			tick();
			checkSuspended();
		}
	}

	/**
	 * Writes the layout loadSavedGame reads: zeroes the whole buffer, sets byte 8 to 1 and byte 9
	 * to the level, then entity fields, camera and kill counts. Negative values such as -1 in row
	 * 8 survive through toSignedBytes. The write itself is left to GameLoop through command 1.
	 */
	final void saveGame() {
		saveSettingsPending = false;
		byte[] saveData = Board.saveBuffer;
		for (int i = 0; i < saveData.length; i++) {
			saveData[i] = 0;
		}
		saveData[8] = 1;
		saveData[9] = (byte) Board.level;
		int index = 10;
		for (int entity = 0; entity < maxEntities; entity++) {
			for (int field = 0; field < 18; field++) {
				byte[] bytes = toSignedBytes(entityData[field][entity]);
				saveData[index] = bytes[0];
				index++;
				saveData[index] = bytes[1];
				index++;
			}
		}
		byte[] xBytes = toSignedBytes(scrollX);
		saveData[index] = xBytes[0];
		index++;
		saveData[index] = xBytes[1];
		index++;
		byte[] yBytes = toSignedBytes(scrollY);
		saveData[index] = yBytes[0];
		index++;
		saveData[index] = yBytes[1];
		index++;
		for (int type = 0; type < spriteTypes; type++) {
			saveData[index] = collectedCounts[type];
			index++;
		}
		Board.savedLevel = Board.level;
		Board.saveState = 1;
		Board.saveBuffer = saveData;
		saveData = null;
		GameLoop.requestCommand(1);
	}

	/**
	 * Only asks GameLoop for command 1; clearing the pending flag keeps shutdown from asking
	 * again.
	 */
	final void saveSettings() {
		saveSettingsPending = false;
		GameLoop.requestCommand(1);
		System.gc();
	}

	/**
	 * Strip row r gets code backgroundTileStart + tileOffset + r, i.e. images 78 to 82 from top to
	 * bottom.
	 */
	private final void fillBackground() {
		for (int row = 0; row <= lastLayerRow; row++) {
			for (int col = 0; col <= lastLayerCol; col++) {
				backgroundTiles[col][row] = (byte) (backgroundTileStart + tileOffset + row);
			}
		}
	}

	/**
	 * Objects are placed first so the map is complete. Then a 37-entry height table is applied:
	 * each map cell with code 48 + i gets entry i as its ground height, e.g. code 50 takes entry
	 * 2. Codes outside 48 to 84 keep height 0 and have no floor.
	 */
	private final void buildGround() {
		placeObjects();
		loadResource("pl");
		int heightCount = 37;
		int firstTile = 16 + tileOffset;
		for (int i = 0; i < heightCount; i++) {
			for (int row = 0; row <= lastRow; row++) {
				for (int col = 0; col <= lastCol; col++) {
					if (mapTiles[col][row] == firstTile + i) {
						groundTiles[col][row] = readBuffer[i];
					}
				}
			}
		}
	}

	/**
	 * Empties all slots and kill counts, then spawns from the 30 entity triples (column, row,
	 * type) from byte 3, turning cells into pixels; type 0 is an empty record.
	 */
	private final void spawnEntities() {
		int index = 3;
		for (int type = 0; type < spriteTypes; type++) {
			collectedCounts[type] = 0;
		}
		for (int i = 0; i < maxEntities; i++) {
			this.entityData[0][i] = 0;
		}
		try {
			for (int i = 0; i < entityRecords; i++) {
				byte col = levelData[index];
				index++;
				byte row = levelData[index];
				index++;
				byte type = levelData[index];
				index++;
				if (type > 0) {
					spawn(type, col * cellWidth, row * cellHeight);
				}
			}
			return;
		} catch (Exception ex) {}
	}

	/**
	 * Stamps a 5-column by 3-row template onto mapTiles with its top-left at the given cell.
	 * Template bytes are loaded once for all placements; zero bytes leave the map cell as it was,
	 * and cells outside the map are skipped by the inner catch.
	 */
	private final void placeTemplate(int template, int startCol, int startRow) {
		int templateSize = templateWidth * templateHeight;
		try {
			if (objectTemplates == null) {
				data = new Board();
				objectTemplates = data.readResource("obg", templateCount * templateSize);
				data = null;
			}
			int index = template * templateSize;
			for (int row = startRow; row < startRow + templateHeight; row++) {
				for (int col = startCol; col < startCol + templateWidth; col++) {
					byte tile = objectTemplates[index];
					try {
						if (tile > 0) {
							mapTiles[col][row] = tile;
						}
					} catch (Exception ex) {}
					index++;
				}
			}
			return;
		} catch (Exception ex) {}
	}

	/**
	 * Plays a byte array as MIDI through MMAPI, first stopping and closing whatever was playing,
	 * so one static player exists at a time.
	 */
	public static final void playMusic(byte[] midi) {
		try {
			stopMusic();
			musicPlayer = Manager.createPlayer(new ByteArrayInputStream(midi), "audio/midi");
			midi = null;
			musicPlayer.realize();
			musicPlayer.prefetch();
			musicPlayer.start();
		} catch (Exception ex) {}
	}

	/**
	 * Looks up entry sound in soundIndex (offset and length), copies that range out of the sound
	 * bank, loaded once, and plays it; sound 3 reads index bytes 12 to 15. Nothing happens with
	 * sound off, and errors are swallowed.
	 */
	final void playSound(int sound) {
		if (!Board.soundOn) {
			return;
		}
		if (soundData == null) {
			data = new Board();
			soundData = data.readResource("snd", 3167);
			data = null;
		}
		loadSoundIndex();
		try {
			int index = sound * 4;
			byte offsetHigh = soundIndex[index];
			index++;
			byte offsetLow = soundIndex[index];
			index++;
			int offset = toUnsignedShort(offsetHigh, offsetLow);
			byte lengthHigh = soundIndex[index];
			index++;
			int length = toUnsignedShort(lengthHigh, soundIndex[index]);
			playMusic(slice(soundData, offset, length));
		} catch (Exception ex) {}
	}

	public static final void stopMusic() {
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer = null;
			}
		} catch (Exception ex) {}
	}

	/**
	 * Tests the shot's box against each live entity's box, centred horizontally in its cell and
	 * bottom-aligned, with strict overlap; every entity overlapped takes a hit.
	 */
	private final void checkShotCollision(int shot) {
		int left = particleData[1][shot];
		int top = particleData[2][shot];
		int right = left + particleData[5][shot];
		int bottom = top + particleData[6][shot];
		for (int entity = 0; entity < maxEntities; entity++) {
			if (entityData[0][entity] > 0) {
				int entityX = entityData[1][entity] + (cellWidth - entityData[10][entity]) / 2;
				int entityY = entityData[2][entity] + cellHeight - entityData[11][entity];
				if ((left < entityX + entityData[10][entity]) & (right > entityX) & (top < entityY + entityData[11][entity])
						& (bottom > entityY)) {
					shotHit(shot, entity);
				}
			}
		}
	}

	/**
	 * Called for each enemy by moveEnemies and for the player by fall with stomp set. Without
	 * stomp, an enemy is tested only against the player (the loop returns at the first other enemy
	 * slot); contact deals damage through collide and starts a 1.7 s period in which later
	 * contacts are ignored. With stomp, every live, non-dying entity the falling player overlaps
	 * is killed, regardless of that period.
	 */
	private final void checkContacts(int entity, boolean stomp) {
		if (invulnerable & !stomp) {
			if (System.currentTimeMillis() < lastHitTime + 1700L) {
				return;
			}
			invulnerable = false;
		}
		boolean isEnemy = entity > 0;
		int left = entityData[1][entity];
		int top = entityData[2][entity] + cellHeight - entityData[11][entity];
		int right = left + entityData[10][entity];
		int bottom = top + entityData[11][entity];
		for (int other = 0; other < maxEntities; other++) {
			if (other != entity) {
				if (isEnemy & (other > 0)) {
					return;
				}
				if ((entityData[0][other] > 0) & (entityData[5][other] < dyingState)) {
					int otherX = entityData[1][other];
					int otherY = entityData[2][other] + cellHeight - entityData[11][other];
					if ((left < otherX + entityData[10][other]) & (right > otherX) & (top < otherY + entityData[11][other])
							& (bottom > otherY)) {
						if (stomp) {
							kill(other);
						} else {
							lastEvent = 2;
							collide(entity, other);
							lastHitTime = System.currentTimeMillis();
							invulnerable = true;
						}
					}
				}
			}
		}
	}

	/**
	 * Draws a red downward triangle, 14 pixels wide and 7 tall, in the bottom-left corner as a fan
	 * of lines to its tip at (7, bottom), then outlines it in black.
	 */
	private final void paintContinueArrow(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(255, 20, 20);
		int size = 7;
		int bottom = screenHeight - 1;
		int top = bottom - size;
		int x;
		for (x = 0; x < size * 2; x++) {
			graphics.drawLine(x, top, size, bottom);
		}
		graphics.setColor(0, 0, 0);
		graphics.drawLine(x, top, size, bottom);
		graphics.drawLine(0, top, size, bottom);
		graphics.drawLine(0, top, x, top);
	}

	/**
	 * Starts the dying animation once; calls on an entity already dying do nothing. The kill count
	 * of the entity's type goes up, and slot 0 also sets playerDied.
	 */
	private final void kill(int entity) {
		if (entityData[5][entity] < dyingState) {
			entityData[5][entity] = dyingState;
			try {
				collectedCounts[entityData[0][entity] - 1]++;
			} catch (Exception ex) {}
			if (entity == 0) {
				lastEvent = 5;
				playerDied = true;
			} else {
				lastEvent = 6;
			}
		}
	}

	/**
	 * Advances attack and dying states. Attack states step every tick (counter + 3), dying states
	 * every third tick. Mode 3, the return from a teleport, steps the state back down instead (for
	 * the player only after 3 frames on screen) and ends in standing with mode cleared; an enemy
	 * then starts a jump. Past dyingState + 2, mode 0 or 1 removes the entity, while mode 2
	 * (entering a pad) teleports it and starts mode 3.
	 */
	private final void updateAnimations() {
		for (int i = 0; i < maxEntities; i++) {
			if (entityData[0][i] > 0) {
				if ((entityData[5][i] >= attackState) & (entityData[5][i] <= dyingState + 2)) {
					entityData[15][i]++;
					if (entityData[5][i] < dyingState) {
						entityData[15][i] = entityData[15][i] + 2;
					}
					if (entityData[15][i] <= 2) {
						continue;
					}
					entityData[15][i] = 0;
					if (entityData[16][i] != 3) {
						entityData[5][i]++;
					} else if (entityData[18][i] > 2 || i > 0) {
						entityData[5][i]--;
						if (entityData[5][i] < dyingState) {
							entityData[5][i] = 0;
							entityData[16][i] = 0;
							if (i > 0) {
								jumpStep(i);
								entityData[16][i] = 0;
							}
						}
					}
				}
				// An attack runs 7, 8, 9 and, on the tick it reaches 10, fires and stands up; a
				// kill sets 10 directly, but this pass either skipped on or already moved it to
				// 11.
				if ((entityData[5][i] == attackState + 3) & (entityData[16][i] != 3)) {
					entityData[5][i] = 0;
					fire(i);
				}
				if (entityData[5][i] > dyingState + 2) {
					if (entityData[16][i] < 2) {
						entityData[0][i] = 0;
					} else {
						teleport(i);
						entityData[5][i] = dyingState + 2;
						entityData[16][i] = 3;
					}
				}
			}
		}
	}

	/**
	 * Fills the first free slot, searching from 0 for type 1 (the player) and from 1 for other
	 * types, so enemies never take slot 0; with every slot full nothing happens. Type 1 gets
	 * health 100 - 40 * difficulty and speed 6; other types 10 health and speed 5, type 3 7 health
	 * and speed 2. Size comes from the first frame image, or a full cell before images exist.
	 */
	private final void spawn(int type, int x, int y) {
		int firstFrame = (type - 1) * framesPerSprite;
		int width = this.cellWidth;
		int height = this.cellHeight;
		int health = 100 - damage * difficulty;
		int speedX = this.cellWidth / 3;
		int speedY = this.cellHeight / 3;
		if (type > 1) {
			health = 10;
			speedX = this.cellWidth / 4;
			speedY = this.cellHeight / 4;
		}
		if (type == 3) {
			health = 7;
			speedX /= 2;
			speedY /= 2;
		}
		try {
			width = spriteImages[firstFrame].getWidth();
			height = spriteImages[firstFrame].getHeight();
		} catch (Exception ex) {}
		int first = 0;
		if (type > 1) {
			first = 1;
		}
		for (int i = first; i < maxEntities; i++) {
			if (entityData[0][i] <= 0) {
				entityData[0][i] = type;
				entityData[1][i] = x;
				entityData[2][i] = y;
				for (int field = 3; field <= 9; field++) {
					entityData[field][i] = 0;
				}
				entityData[10][i] = width;
				entityData[11][i] = height;
				entityData[12][i] = health;
				entityData[13][i] = speedX;
				entityData[14][i] = speedY;
				return;
			}
		}
	}

	/**
	 * Only slot 0 loses health, damage (40) per contact, so a full-health player dies on the third
	 * hit.
	 */
	private final void collide(int first, int second) {
		if (godMode) {
			return;
		}
		int hit = this.damage;
		if (first == 0) {
			entityData[12][first] = entityData[12][first] - hit;
		}
		if (second == 0) {
			entityData[12][second] = entityData[12][second] - hit;
		}
		if (entityData[12][first] <= 0) {
			kill(first);
		}
		if (entityData[12][second] <= 0) {
			kill(second);
		}
	}

	// jump pattern entries are triples: dx, dy, animation state
	private final void jumpStep(int entity) {
		// Built once from the cell size: with 20-pixel cells dx is 6 and the rises are 18, 12, 12,
		// 12, 6, 3 and 1 pixels, 64 in all, after a first triple that only sets frame 4.
		if (jumpPattern == null) {
			int dx = cellWidth / 3;
			int dy = -cellHeight / 3;
			jumpPattern = new int[]{0, 0, 4, dx, 3 * dy, 5, dx, 2 * dy, 5, dx, 2 * dy, 5, dx, 2 * dy, 5, dx, dy, 5, dx, dy / 2,
					5, dx, dy / 4, 6};
			jumpPatternLength = jumpPattern.length;
		}
		// Row 3 is the position in the pattern; 0 means not jumping, which updateJumps and
		// applyGravity test.
		int step = entityData[3][entity];
		boolean bouncing = entityData[16][entity] > 0;
		// Releasing all keys during the climb (positions 6 to 18) skips to the last triple, so a
		// tap gives a short hop.
		if ((entity == 0) & (currentKey == 0) && (step > 5) & (step < jumpPatternLength - 3) & !bouncing) {
			step = jumpPatternLength - 3;
		}
		try {
			int moveX = jumpPattern[step];
			if (entityData[4][entity] > 0) {
				moveX = -moveX;
			}
			// A spring bounce (mode above 0) goes straight up at twice the rise.
			if (bouncing) {
				moveX = 0;
			}
			if (canMoveTo(entity, entityData[1][entity] + moveX, entityData[2][entity])) {
				entityData[1][entity] = entityData[1][entity] + moveX;
			}
			entityData[6][entity] = moveX;
			step++;
			int moveY = jumpPattern[step];
			if (bouncing) {
				moveY *= 2;
			}
			entityData[2][entity] = entityData[2][entity] + moveY;
			entityData[7][entity] = jumpPattern[step];
			step++;
			if (entityData[5][entity] < attackState) {
				entityData[5][entity] = jumpPattern[step];
			}
			step++;
		} catch (Exception ex) {}
		// After the last triple the jump ends, mode is cleared and gravity takes over.
		if (step >= jumpPatternLength) {
			step = 0;
			entityData[16][entity] = 0;
		}
		entityData[3][entity] = step;
	}

	private final void updateJumps() {
		for (int i = 0; i < maxEntities; i++) {
			if ((entityData[0][i] > 0) & (entityData[3][i] > 0)) {
				jumpStep(i);
			}
		}
	}

	/**
	 * Moves an airborne entity down pixel by pixel until it lands, speeding up by 2 each tick:
	 * from row 7 = 0 it falls 1, 3, 5 pixels and so on, never more than a cell per tick.
	 * Horizontal speed from row 6 carries on where the way is clear. A falling player kills what
	 * it lands on, and falling below the map kills the entity.
	 */
	private final void fall(int entity) {
		if (onGround(entity)) {
			return;
		}
		int speed = Math.abs(entityData[7][entity]);
		if (speed <= 0) {
			speed = 1;
		}
		entityData[7][entity] = speed + 2;
		if (speed > cellHeight) {
			speed = cellHeight;
		}
		for (int step = 0; step < speed; step++) {
			if (!onGround(entity)) {
				entityData[2][entity]++;
			}
		}
		int moveX = entityData[6][entity];
		if (moveX != 0 && canMoveTo(entity, entityData[1][entity] + moveX, entityData[2][entity])) {
			entityData[1][entity] = entityData[1][entity] + moveX;
		}
		if (entity == 0) {
			checkContacts(entity, true);
		}
		if (entityData[2][entity] > mapPixelHeight) {
			kill(entity);
			if (entity == 0) {
				limitY = false;
			}
		}
	}

	/**
	 * Only entities not in a jump fall; each is then checked for a spring or teleport under it.
	 * Fly mode leaves the player out.
	 */
	private final void applyGravity() {
		int first = 0;
		if (flyMode) {
			first = 1;
		}
		for (int i = first; i < maxEntities; i++) {
			if ((entityData[0][i] > 0) & (entityData[3][i] <= 0)) {
				fall(i);
				checkSpecialTile(i);
			}
		}
	}

	/**
	 * Looks at the cell under the entity's centre, or the one below if that cell has no floor. A
	 * spring starts a bounce. A pad takes an enemy whenever it stands on it and the player only
	 * while key 8 is held: the entity enters dying state with mode 2, and row 17 records which pad
	 * it stands on so teleport can pick the next one.
	 */
	private final void checkSpecialTile(int entity) {
		int x = this.entityData[1][entity];
		int y = this.entityData[2][entity];
		int col = (x + halfCellW) / cellWidth;
		int row = y / cellHeight;
		try {
			byte tile = mapTiles[col][row];
			byte height = groundTiles[col][row];
			if ((height <= 0) & (row <= lastRow)) {
				row++;
				tile = mapTiles[col][row];
				height = groundTiles[col][row];
			}
			if (height > 0) {
				if (tile == springTile && onGround(entity)) {
					this.entityData[16][entity] = 1;
					jumpStep(entity);
				}
				if ((tile == teleportTile) & (teleportCount > 0) && onGround(entity) && (entity > 0 || currentKey == KEY_NUM8)
						&& this.entityData[5][entity] < dyingState) {
					this.entityData[16][entity] = 2;
					this.entityData[5][entity] = dyingState;
					int target = 0;
					int i = 0;
					while (i < teleportCount) {
						if (!((this.teleports[0][i] == col) & (this.teleports[1][i] == row))) {
							i++;
							continue;
						}
						target = i;
						if (entity == 0) {
							lastEvent = 1;
						}
						break;
					}
					this.entityData[17][entity] = target;
					return;
				}
			}
		} catch (Exception ex) {}
	}

	/**
	 * Scans the 3 x 3 cells around the player's cell for exit codes 71 or 72; cells outside the
	 * map are ignored.
	 */
	private final void checkExit() {
		int col = (entityData[1][0] + halfCellW) / cellWidth;
		int row = entityData[2][0] / cellHeight;
		for (int checkRow = row - 1; checkRow <= row + 1; checkRow++) {
			for (int checkCol = col - 1; checkCol <= col + 1; checkCol++) {
				try {
					byte tile = mapTiles[checkCol][checkRow];
					if (tile == 71 || tile == 72) {
						reachedExit = true;
					}
				} catch (Exception ex) {}
			}
		}
	}

	/**
	 * True when the entity's y equals the ground y under it.
	 */
	private final boolean onGround(int entity) {
		int[] ground = groundUnder(entity);
		return ground[0] == ground[1];
	}

	/**
	 * Allows x only if the whole cell stays inside the map. Ground above the entity's feet within
	 * halfCellH (10 pixels) is climbed by changing the entity's y right here, as a side effect; a
	 * larger rise blocks the move. For enemies a difference below their feet is tested the same
	 * way, so a deep drop blocks them too.
	 */
	private final boolean canMoveTo(int entity, int x, int y) {
		boolean allowed = false;
		boolean isEnemy = entity > 0;
		if ((x >= 0) & (x + cellWidth <= mapPixelWidth)) {
			allowed = true;
			int currentY = entityData[2][entity];
			int[] ground = groundAt(x, y);
			if (ground[1] < currentY || (isEnemy & (ground[1] > currentY))) {
				int climb = Math.abs(currentY - ground[1]);
				if (climb <= halfCellH) {
					entityData[2][entity] = entityData[2][entity] - climb;
				} else {
					allowed = false;
				}
			}
		}
		return allowed;
	}

	final void checkResumed() {
		if (GameCanvas.showRecords) {}
	}

	/**
	 * Copies length bytes from offset; if the range runs past the source, the rest of the result
	 * stays zero.
	 */
	private final byte[] slice(byte[] source, int offset, int length) {
		byte[] result = new byte[length];
		try {
			for (int i = 0; i < length; i++) {
				result[i] = source[i + offset];
			}
			return result;
		} catch (Exception ex) {}
		return result;
	}

	/**
	 * Launches a shot with the shooter type's frame shotFrame, stored as index + 1. It starts a
	 * cell ahead of the entity's centre, level with the top of its cell, and flies halfCellW
	 * pixels per tick; e.g. facing right at x 100 it starts at x 130. Facing left it starts
	 * cellWidth plus its own width to the left and flies left. With all seven slots busy no shot
	 * is made.
	 */
	private final void fire(int entity) {
		int frame = (entityData[0][entity] - 1) * framesPerSprite + shotFrame + 1;
		int startX = entityData[1][entity] + this.halfCellW;
		int startY = entityData[2][entity] + this.halfCellH;
		int offsetX = this.cellWidth;
		int offsetY = -this.halfCellH;
		int speedX = this.halfCellW;
		int speedY = 0;
		int width = this.halfCellW;
		int height = this.halfCellH;
		try {
			width = spriteImages[frame - 1].getWidth();
			height = spriteImages[frame - 1].getHeight();
		} catch (Exception ex) {}
		if (entityData[4][entity] > 0) {
			offsetX = -offsetX - width;
			speedX = -speedX;
		}
		int shot = 0;
		while (shot < maxShots) {
			if (particleData[0][shot] > 0) {
				shot++;
				continue;
			}
			particleData[0][shot] = frame;
			particleData[1][shot] = startX + offsetX;
			particleData[2][shot] = startY + offsetY;
			particleData[3][shot] = speedX;
			particleData[4][shot] = speedY;
			particleData[5][shot] = width;
			particleData[6][shot] = height;
			break;
		}
	}

	/**
	 * Draws shots that are roughly inside the view, turning world into screen coordinates by
	 * subtracting the scroll and adding viewTop.
	 */
	private final void paintShots(Graphics graphics) {
		for (int shot = 0; shot < maxShots; shot++) {
			int frame = particleData[0][shot];
			if (frame > 0) {
				int x = particleData[1][shot] - scrollX;
				int y = particleData[2][shot] - scrollY + viewTop;
				if ((x >= -cellWidth) & (x <= screenWidth) & (y >= -cellHeight) & (y <= viewHeight + viewTop)) {
					try {
						graphics.drawImage(spriteImages[frame - 1], x, y, 20);
					} catch (Exception ex) {}
				}
			}
		}
	}

	/**
	 * Draws from the last slot down so the player, slot 0, ends on top. Row 18 counts frames on
	 * screen up to 100 and resets off screen; updateAnimations uses it to hold a teleporting
	 * player until it has been seen.
	 */
	private final void paintEntities(Graphics graphics) {
		for (int i = maxEntities - 1; i >= 0; i--) {
			if (entityData[0][i] > 0) {
				int x = entityData[1][i] - scrollX;
				int y = entityData[2][i] - scrollY + viewTop;
				if ((x >= -cellWidth) & (x <= screenWidth) & (y >= -cellHeight) & (y <= viewHeight + viewTop)) {
					drawEntity(graphics, i, x, y);
					if (entityData[18][i] < 100) {
						entityData[18][i]++;
					}
				} else {
					entityData[18][i] = 0;
				}
			}
		}
	}

	/**
	 * The camera routines move in scrollStep (2-pixel) steps; tick clamps the result to the map.
	 */
	private final void scrollDown() {
		scrollY += scrollStep;
	}

	private final void scrollLeft() {
		scrollX -= scrollStep;
	}

	private final void scrollRight() {
		scrollX += scrollStep;
	}

	private final void scrollUp() {
		scrollY -= scrollStep;
	}
}
