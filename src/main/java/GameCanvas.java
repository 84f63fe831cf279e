/*
 * Runs the title front end on a full-screen canvas. A background thread shows two splash images,
 * then polls the key state that keyPressed and keyReleased record and passes it to handleKey.
 * handleKey runs processInput and copies the off-screen image to the display. processInput maps
 * device keys to keypad digits, walks the main, confirm, options, player and name-edit menus, and
 * draws the selected label in a footer band. Text screens are word-wrapped into the shared lines
 * array and drawn with a scroll bar. Board and GameScreen static fields carry settings, levels and
 * player names; starting a game frees buffers and hands control to MainScreen.
 */
import com.hellomoto.fullscreen.FullCn;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// GameCanvas is the game's main front-end screen: splash, title menu, options,
// help text, player selection, input handling, and the off-screen buffer
// presentation.
public class GameCanvas
extends FullCn
implements Runnable {
    /**
     * Default size, replaced by the real canvas size in the constructor; static so the static
     * drawing helpers can read it.
     */
    static int screenWidth = 132;
    static int screenHeight = 176;
    /**
     * Only written here: handleKey clears it just before launching the game.
     */
    static boolean paused = false;
    /**
     * While set, processInput turns any input into select if the main menu has CONTINUE
     * highlighted, and clears the flag otherwise; handleKey also clears it when the game launches.
     */
    static boolean autoContinue = false;
    /**
     * True until run finishes the splash images; handleKey and processInput ignore input while it
     * is set, and the constructor measures name columns only then.
     */
    static boolean splashActive = true;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * processInput consumes this once, opening the records screen instead of the menu.
     */
    static boolean showRecords = false;
    /**
     * Indexed by screenType (0 help, 1 credits, 2 introduction, 3 records); its entries also
     * supply three main-menu labels and the title-bar text.
     */
    private String[] titles;
    /**
     * Graphics of frameBuffer; every drawing step targets it, and paint only copies frameBuffer to
     * the screen.
     */
    Graphics backBuffer;
    Graphics overlayGraphics;
    Image frameBuffer;
    Image titleImage;
    Image footerImage;
    Image menuBarImage;
    Image splashImage;
    byte[][] cells;
    int pendingLevel;
    /**
     * Nonzero makes drawText paint the background, title bar and exit box before the text rows.
     */
    byte drawBackground;
    /**
     * Chooses the text source, scroll style and draw style of the current text screen.
     */
    byte screenType;
    /**
     * Text origin in character cells and rows; offsetY of 1 leaves the first row for the title
     * bar.
     */
    byte offsetX;
    byte offsetY;
    /**
     * Set last by releaseResources; handleKey checks it after each input and launches the game
     * when it is true.
     */
    boolean exiting;
    /**
     * Blocks handleKey until run ends the splash, and again once resources are released.
     */
    boolean initializing = true;
    /**
     * paint or showGame call refreshState the first time only, then this stays false.
     */
    boolean needsUpdate;
    boolean needsClear;
    /**
     * When set, drawFooter repaints the whole title background; otherwise only the footer band is
     * redrawn.
     */
    boolean backgroundDirty;
    /**
     * drawScreen loads and wraps the text once per visit to a text screen, then clears this.
     */
    boolean needsText;
    /**
     * Highlighted row; in the main menu 0 to 6 follow the label order and 7 is SELECT PLAYER,
     * while -1 is set after the introduction to start a new game.
     */
    int menuIndex;
    /**
     * 0 main menu, 1 new-game confirm or level choice, 2 options, 7 player choice, 8 name editing.
     */
    int menuMode;
    /**
     * Last valid menuIndex, taken from buildMenu's row count minus one.
     */
    int maxIndex;
    private String currentItem;
    private String helpText;
    /**
     * Shared by menu labels and wrapped text rows; two slots beyond maxLines.
     */
    private String[] lines;
    int maxLines;
    int lineCount;
    int savedIndex;
    int spareCounter;
    int visibleLines;
    /**
     * First wrapped row drawn on a text screen.
     */
    int scrollOffset;
    int charWidth;
    int lineHeight;
    int wrapWidth;
    int textLimit;
    String currentLine;
    Thread thread;
    Runtime runtime;
    int keyCode;
    /**
     * Scroll position from 0 to 100; 100 means the last page is shown or all rows fit, which
     * drawScreen uses to stop auto-scrolling.
     */
    int scrollPercent;
    /**
     * True while a text screen is open; processInput then sends keys to drawScreen instead of the
     * menu.
     */
    boolean inTransition;
    /**
     * Set by # on the credits screen so the next digit counts as part of a key sequence.
     */
    boolean hashHeld;
    /**
     * These three are copied into GameScreen flags when the game launches.
     */
    boolean flyPending;
    boolean godPending;
    boolean debugPending;

    /**
     * Counted in 7 ms sleeps: the first repeat of a held key waits longDelay (70 steps, about 490
     * ms), later repeats shortDelay (20 steps, about 140 ms).
     */
    long currentDelay;
    long longDelay;
    long shortDelay;

    /**
     * drawFooter sets a deadline 333 ms ahead after a left or right press; the run loop then
     * redraws through handleKey(0).
     */
    long messageUntil;
    boolean messageActive;
    boolean running;

    /**
     * Replaced by the menu bar image height once that image loads.
     */
    int footerHeight;

    /**
     * True for introduction and records (screenType 2 and above), which page forward by
     * themselves; false for help and credits, which scroll by key.
     */
    boolean scrollMode;
    /**
     * Counts drawScreen calls in auto-scroll mode; a call that finds the end after the first one
     * leaves the screen.
     */
    int scrollTicks;
    /**
     * Unlocked by a credits key sequence; the confirm menu then becomes a level chooser.
     */
    boolean levelSelect;

    /**
     * Guards handleKey against running inside itself.
     */
    boolean inputBusy;
    /**
     * Last pressed key for the run loop to process; 0 means none.
     */
    int pendingKey;
    /**
     * Set once the run loop has handled the pending key at least once; keyReleased uses it to
     * decide who drops the key.
     */
    boolean keyHeld;
    boolean keyReleasedFlag;

    public GameCanvas() {
        this.exiting = false;
        this.drawBackground = 1;
        this.needsUpdate = true;
        this.savedIndex = -1;
        this.textLimit = 512;
        this.cells = new byte[4][16];
        this.needsClear = true;
        this.maxLines = 100;
        this.lines = new String[this.maxLines + 2];
        this.menuIndex = 1;
        this.menuMode = 0;
        this.pendingLevel = -1;
        this.maxIndex = 6;
        this.backgroundDirty = true;
        this.charWidth = 6;
        this.lineHeight = 10;
        // Column count from the default 6 px cell: 132 / 6 - 1 = 21.
        this.wrapWidth = screenWidth / this.charWidth - 1;
        this.offsetX = 0;
        this.offsetY = 1;
        this.visibleLines = 10;
        this.scrollOffset = 0;
        this.lineCount = 1;
        this.scrollPercent = 100;
        this.currentLine = null;
        this.currentItem = null;
        this.titles = new String[]{"HELP", "CREDITS", "INTRODUCTION", "RECORDS"};
        this.screenType = 0;
        this.needsText = true;
        this.inTransition = false;
        this.runtime = Runtime.getRuntime();
        this.spareCounter = 0;
        this.flyPending = false;
        this.godPending = false;
        this.debugPending = false;
        this.hashHeld = false;
        this.keyCode = 0;
        this.currentDelay = 7L;
        this.longDelay = 70L;
        this.shortDelay = 20L;
        this.messageUntil = 0L;
        this.messageActive = false;
        this.running = false;
        this.footerHeight = 20;
        this.scrollMode = true;
        this.scrollTicks = 0;
        this.levelSelect = false;
        this.inputBusy = false;
        this.pendingKey = 0;
        this.keyHeld = false;
        this.keyReleasedFlag = false;
        // Real canvas size replaces the defaults before the frame buffer is sized from it.
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        this.frameBuffer = Image.createImage(screenWidth, screenHeight);
        this.backBuffer = this.frameBuffer.getGraphics();
        // Measuring during the splash may shrink Board.nameLength on narrow screens before any
        // names are shown.
        if (splashActive) {
            this.computeCharColumns();
        }
        // Created here but only started by showGame.
        this.thread = new Thread(this);
    }

    /**
     * Clears to black, puts a logo near the top and centres the message with "Level N" one line
     * gap below it. Screens under 81 px tall centre the text and raise the logo 8 px. The gap is
     * at least font height plus 2: with height 176 the text starts at 68 with gap 15, and a 14 px
     * font forces the gap to 16.
     */
    public static final void drawSplash(Graphics g, String message) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 0);

        String text = message;
        int y;
        int lineGap;
        int centerShift = 0;
        if (screenHeight < 81) {
            y = screenHeight / 2;
            lineGap = 10;
            centerShift = 8;
        } else {
            y = screenHeight / 2 - 20;
            lineGap = 15;
        }

        int minimumGap = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() + 1;
        if (lineGap <= minimumGap) {
            lineGap = minimumGap + 1;
        }

        // A logo that cannot load is skipped so the text is still drawn.
        try {
            Image logo = Image.createImage("/or_f.png");
            g.drawImage(logo, (screenWidth - logo.getWidth()) / 2, 8 - centerShift, 20);
            logo = null;
        } catch (Exception e) {}

        // First pass draws the message; the second moves down one gap and draws the current level.
        for (int i = 0; i < 2; ++i) {
            if (i == 1) {
                y += lineGap;
                text = new StringBuffer().append("Level ").append(String.valueOf(Board.level)).toString();
            }
            GameCanvas.drawTextLine(g, text, y);
        }
    }

    public static final void drawLoading(Graphics g) {
        GameCanvas.drawSplash(g, "LOADING");
    }

    /**
     * Does nothing with sound off; otherwise reads the title song bytes through Board.readResource
     * and hands them to GameScreen.playMusic.
     */
    private final void playTitleMusic() {
        if (!Board.soundOn) {
            return;
        }

        byte[] songData = new Board().readResource("mm", 7774);
        GameScreen.playMusic(songData);
        songData = null;
    }

    /**
     * Handles one key on a text screen, then draws it. In auto-scroll mode each call moves a full
     * page until scrollPercent reaches 100; a later call at the end acts as the menu key and
     * leaves. In manual mode 2 and 8 move one row (8 only before the end) and 5 leaves.
     */
    private final void drawScreen(Graphics g, int key) {
        if (this.scrollMode) {
            // scrollPercent starts at 100 from resetLayout, so the first call draws the first page
            // without advancing, and scrollTicks becomes 1.
            if (this.scrollPercent < 100) {
                this.scrollOffset += this.visibleLines;
            } else if (this.scrollTicks > 0) {
                key = Board.keyMenu;
            }
            this.scrollTicks++;
        } else {
            switch (key) {
                case KEY_NUM2: {
                    if (this.scrollOffset > 0) {
                        this.scrollOffset--;
                    }
                    break;
                }
                case KEY_NUM8: {
                    if (this.scrollPercent < 100) {
                        this.scrollOffset++;
                    }
                    break;
                }
                case KEY_NUM5: {
                    key = Board.keyMenu;
                    break;
                }
            }
        }

        // The menu key closes the screen through enterScreen and skips drawing.
        if (key == Board.keyMenu) {
            this.enterScreen();
            return;
        }

        // Credits key sequences: # then 2 unlocks level choice up to GameScreen.maxLevel and
        // leaves # armed; # then 7, 8 or 9 arms fly, god or debug for the next game. Any other key
        // clears the # prefix and the fly flag.
        if (this.screenType == 1) {
            switch (key) {
                case KEY_POUND: {
                    this.hashHeld = true;
                    break;
                }
                case KEY_NUM2: {
                    if (this.hashHeld) {
                        Board.highestLevel = GameScreen.maxLevel;
                        this.levelSelect = true;
                    }
                    break;
                }
                case KEY_NUM7: {
                    if (this.hashHeld) {
                        this.flyPending = true;
                    }
                    this.hashHeld = false;
                    break;
                }
                case KEY_NUM8: {
                    if (this.hashHeld) {
                        this.godPending = true;
                    }
                    this.hashHeld = false;
                    break;
                }
                case KEY_NUM9: {
                    if (this.hashHeld) {
                        this.debugPending = true;
                    }
                    this.hashHeld = false;
                    break;
                }
                default: {
                    this.hashHeld = false;
                    this.flyPending = false;
                    break;
                }
            }
        }

        // Blanks the buffer in white once when the screen opens.
        if (this.needsClear) {
            g.setColor(255, 255, 255);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            this.needsClear = false;
        }

        this.currentItem = this.titles[this.screenType];
        // Records are built from Board.buildListing; other screens read the text named by their
        // title.
        if (this.needsText) {
            Board board = new Board();
            if (this.screenType != 3) {
                this.helpText = board.readText(this.currentItem);
            } else {
                this.helpText = board.buildListing();
            }
            // Returns without drawing and leaves needsText set, so the next call tries again.
            if (this.helpText == null) {
                screenWidth = this.getWidth();
                return;
            }
            this.wrapText(this.helpText, this.wrapWidth, this.offsetX, this.offsetY);
            this.needsText = false;
        }

        this.drawText(g, this.drawBackground, this.currentItem, this.charWidth, this.lineHeight, this.offsetX, this.offsetY);
    }

    /**
     * Fills lines with the labels for a menu mode and returns how many rows it has. The main menu
     * copies labels 0 to 7, options copies 8 to 11, and modes 1, 7 and 8 show one prepared line.
     * The loop copies nothing for those single-line modes, so lines[0] keeps the prepared text.
     */
    private final byte buildMenu(int mode) {
        String[] labels = new String[]{"NEW GAME", "CONTINUE", "OPTIONS", this.titles[0], this.titles[1], this.titles[3], "EXIT", "SELECT PLAYER", "SOUND OFF", "VIBRO OFF", "LIGHT OFF", "BACK", "SOUND ON", "VIBRO ON", "LIGHT ON"};
        // Screens narrower than 120 px get a shorter label for SELECT PLAYER.
        if (screenWidth < 120) {
            labels[7] = "SEL. PLAYER";
        }
        int start = 0;
        int end = 8;
        int visibleCount = 8;
        switch (mode) {
            case 1: {
                start = 0;
                end = 0;
                visibleCount = 1;
                if (levelSelect) {
                    this.lines[0] = new StringBuffer().append("Level ").append(Board.level).toString();
                    break;
                }
                this.lines[0] = "Are you sure?";
                break;
            }
            // One line with the 1-based player number and that player's name.
            case 7: 
            case 8: {
                start = 0;
                end = 0;
                visibleCount = 1;
                this.lines[0] = new StringBuffer().append("").append(Board.selected + 1).append(". ").append(Board.playerName(Board.selected, false)).toString();
                break;
            }
            case 2: {
                start = 8;
                end = 12;
                visibleCount = 4;
                break;
            }
        }
        // Option labels show the current state: with sound on, the first options row reads SOUND
        // ON instead of SOUND OFF.
        if (Board.soundOn) {
            labels[8] = labels[12];
        }
        if (Board.vibroOn) {
            labels[9] = labels[13];
        }
        if (Board.lightOn) {
            labels[10] = labels[14];
        }
        int lineIndex = 0;
        for (int i = start; i < end; ++i) {
            this.lines[lineIndex] = labels[i];
            ++lineIndex;
        }
        return (byte)visibleCount;
    }

    /**
     * CONTINUE is available when the player is past level 1, has a save state or has a nonzero
     * difficulty.
     */
    private final boolean hasProgress() {
        return Board.level > 1 || Board.saveState != 0 || GameScreen.difficulty != 0;
    }

    /**
     * Loads the menu bar image once and takes footerHeight from it. On a dirty background it
     * paints the fill, the title image at the top and, on screens taller than 80 px, a second
     * image just above the bar. It then repaints only the footer band, whose height is the larger
     * of font height plus 4 and footerHeight.
     */
    private final void drawFooter(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        try {
            if (this.menuBarImage == null) {
                this.menuBarImage = Image.createImage("/or_m.png");
                this.footerHeight = this.menuBarImage.getHeight();
            }
            if (this.backgroundDirty) {
                this.backgroundDirty = false;
                g.setColor(190, 190, 0);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (this.titleImage == null) {
                    this.titleImage = Image.createImage("/or.png");
                }
                g.drawImage(this.titleImage, (screenWidth - this.titleImage.getWidth()) / 2, 0, 20);
                if (screenHeight > 80) {
                    if (this.footerImage == null) {
                        this.footerImage = Image.createImage("/or_f.png");
                    }
                    int imageY = this.footerImage.getHeight() + this.footerHeight;
                    g.drawImage(this.footerImage, (screenWidth - this.footerImage.getWidth()) / 2, screenHeight - imageY, 20);
                }
            }

            int footerBand = font.getHeight() + 4;
            if (footerBand < this.footerHeight) {
                footerBand = this.footerHeight;
            }
            g.setColor(8388479);
            g.fillRect(0, screenHeight - footerBand, screenWidth, footerBand);

            int imageWidth = this.menuBarImage.getWidth();
            int imageX = (screenWidth - imageWidth) / 2;
            int imageY = screenHeight - this.footerHeight;
            g.drawImage(this.menuBarImage, imageX, imageY, 20);

            // A left or right press starts the 333 ms redraw timer checked by the run loop.
            int footerSelection = 0;
            if (this.keyCode == KEY_NUM4) {
                footerSelection = 1;
            }
            if (this.keyCode == KEY_NUM6) {
                footerSelection = 1;
            }
            if (footerSelection != 0) {
                this.messageUntil = System.currentTimeMillis() + 333L;
                this.messageActive = true;
            }
        } catch (Exception e) {}
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Loads the name table and saved state, then picks the first highlighted row. CONTINUE is
     * chosen when there is progress, otherwise NEW GAME, and SELECT PLAYER wins if the selected
     * player's name bytes are all zero. Example: nameLength 7 and selected 2 checks the seven
     * bytes starting at headerSize + 14.
     */
    final void refreshState() {
        this.needsUpdate = false;
        Board.loadTable();
        Board.load();
        this.menuIndex = 0;
        if (this.hasProgress()) {
            this.menuIndex = 1;
        }
        boolean cellEmpty = true;
        for (int col = 0; col < Board.nameLength; ++col) {
            if (Board.table[Board.nameLength * Board.selected + Board.headerSize + col] == 0) continue;
            cellEmpty = false;
        }
        if (cellEmpty) {
            this.menuIndex = 7;
        }
    }

    /**
     * Returns to level 1 with no score, difficulty or save state; saveBuffer bytes from index 10
     * up to recordSize are zeroed and the first ten are kept.
     */
    static final void resetProgress() {
        Board.level = 1;
        Board.saveState = 0;
        Board.savedLevel = 0;
        GameScreen.score = 0;
        GameScreen.difficulty = 0;
        for (int i = 10; i < Board.recordSize; ++i) {
            Board.saveBuffer[i] = 0;
        }
    }

    /**
     * After name editing, trailing zero bytes become blankCode, scanning back from the end and
     * stopping at the first nonzero byte or at the second position. A name whose first byte is
     * zero is left as it is, so refreshState still reads it as empty.
     */
    private final void fillBlanks() {
        int index = Board.nameLength * Board.selected + Board.headerSize;
        if (Board.table[index] == 0) {
            return;
        }

        for (int i = Board.nameLength - 1; i > 0 && Board.table[index + i] == 0; --i) {
            Board.table[index + i] = Board.blankCode;
        }
    }

    /**
     * Handles a move back: in level choice the level drops and wraps from 1 to highestLevel; in
     * player choice the index stops at 0; in name editing, 2 lowers the character code at the
     * cursor, wrapping below 0 to blankCode, and 4 moves the cursor left.
     */
    private final void movePrev() {
        if (this.menuMode == 1 & this.levelSelect) {
            Board.level--;
            if (Board.level < 1) {
                Board.level = Board.highestLevel;
            }
        }

        if (this.menuMode == 7 && Board.selected > 0) {
            --Board.selected;
        }

        if (this.menuMode == 8) {
            if (this.keyCode == KEY_NUM2) {
                int i = Board.nameLength * Board.selected + Board.headerSize + Board.highlightIndex;
                Board.table[i]--;
                if (Board.table[i] < 0) {
                    Board.table[i] = Board.blankCode;
                }
            }
            if (this.keyCode == KEY_NUM4 && Board.highlightIndex > 0) {
                --Board.highlightIndex;
            }
        }
    }

    /**
     * Handles a move forward: the level wraps past highestLevel to 1, the player index stops at
     * the last player, 8 raises the character code and wraps past blankCode to 0, and 6 moves the
     * cursor right up to the last name position.
     */
    private final void moveNext() {
        if (this.menuMode == 1 & this.levelSelect) {
            Board.level++;
            if (Board.level > Board.highestLevel) {
                Board.level = 1;
            }
        }

        if (this.menuMode == 7 && Board.selected < Board.playerCount - 1) {
            ++Board.selected;
        }

        if (this.menuMode == 8) {
            if (this.keyCode == KEY_NUM8) {
                int i = Board.nameLength * Board.selected + Board.headerSize + Board.highlightIndex;
                Board.table[i]++;
                if (Board.table[i] > Board.blankCode) {
                    Board.table[i] = 0;
                }
            }
            if (this.keyCode == KEY_NUM6 && Board.highlightIndex < Board.nameLength - 1) {
                ++Board.highlightIndex;
            }
        }
    }

    /**
     * Restores the default text layout before a text screen opens; wrapText later recalculates the
     * metrics from the font. Setting inTransition makes processInput route later keys to
     * drawScreen.
     */
    private final void resetLayout() {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.charWidth = 6;
        this.lineHeight = 10;
        this.wrapWidth = screenWidth / this.charWidth - 1;
        this.offsetX = 0;
        this.offsetY = 1;
        this.visibleLines = 10;
        this.scrollOffset = 0;
        this.lineCount = 1;
        this.scrollPercent = 100;
        this.currentLine = null;
        this.drawBackground = 1;
        this.needsText = true;
        this.inTransition = true;
        this.scrollMode = this.screenType >= 2;
        this.scrollTicks = 0;
    }

    /**
     * Closes a text screen. Help, credits and records go back to the main menu with HELP, CREDITS
     * or CONTINUE highlighted, and keyCode 0 makes processInput only redraw. The introduction
     * instead sets menuIndex -1 and keyCode 5, so processInput goes on to release resources and
     * start the new game.
     */
    private final void enterScreen() {
        this.backgroundDirty = true;
        this.menuMode = 0;
        this.pendingLevel = 0;
        this.inTransition = false;
        if (this.screenType != 2) {
            this.menuIndex = 1;
            if (this.screenType == 0) {
                this.menuIndex = 3;
            }
            if (this.screenType == 1) {
                this.menuIndex = 4;
            }
            this.menuMode = 0;
            this.pendingLevel = -1;
            this.inTransition = false;
            this.needsClear = true;
            this.keyCode = 0;
            return;
        }
        this.menuIndex = -1;
        this.keyCode = KEY_NUM5;
    }

    /**
     * Shows and flushes a LOADING frame before the buffers go, stops the run loop, blocks input
     * and saves Board. It then drops every image and array so garbage collection can reclaim them
     * before the game loads. exiting is set last, and handleKey reacts to it.
     */
    private final void releaseResources() {
        this.pendingKey = 0;
        this.messageActive = false;
        this.running = false;
        GameCanvas.drawLoading(this.backBuffer);
        this.repaint();
        this.serviceRepaints();
        this.initializing = true;
        Board.save();
        this.frameBuffer = null;
        this.backBuffer = null;
        this.titleImage = null;
        this.footerImage = null;
        this.menuBarImage = null;
        this.splashImage = null;
        this.helpText = null;
        this.currentItem = null;
        this.currentLine = null;
        this.titles = null;
        this.lines = null;
        this.cells = null;
        this.runtime = null;
        System.gc();
        this.exiting = true;
    }

    /**
     * Only records the key for the run loop; clearing keyHeld and using the long delay make the
     * first repeat wait longer.
     */
    protected final void keyPressed(int key) {
        this.keyHeld = false;
        this.pendingKey = key;
        this.currentDelay = this.longDelay;
    }

    /**
     * If the run loop has already handled the key, it stops repeating now. Otherwise the flag lets
     * the run loop process it once and then drop it, so a quick tap is not lost.
     */
    protected final void keyReleased(int key) {
        this.keyCode = 0;
        if (this.keyHeld) {
            this.pendingKey = 0;
        } else {
            this.keyReleasedFlag = true;
        }
    }

    /**
     * Ignores input during the splash, initialisation or a call already in progress. After
     * processing and flushing, it launches the game if processInput released resources, copying
     * the armed flags into GameScreen first.
     */
    protected final void handleKey(int key) {
        if (splashActive || this.initializing || this.inputBusy) {
            return;
        }

        this.inputBusy = true;
        this.keyCode = key;
        this.processInput();
        this.repaint();
        this.serviceRepaints();
        this.inputBusy = false;

        if (this.exiting) {
            paused = false;
            if (this.flyPending) {
                GameScreen.flyMode = true;
            }
            if (this.godPending) {
                GameScreen.godMode = true;
            }
            if (this.debugPending) {
                GameScreen.debugFlag = true;
            }
            autoContinue = false;
            showRecords = false;
            MainScreen launcher = new MainScreen();
            launcher.startGame();
            launcher = null;
        }
    }

    /**
     * Copies the finished frame buffer; any exception from drawing is swallowed so paint returns
     * quietly.
     */
    @Override
    public void paint(Graphics g) {
        if (this.needsUpdate) {
            this.refreshState();
        }
        try {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(this.frameBuffer, 0, 0, 20);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the visible wrapped rows on the text background with a black title bar and a black
     * "exit" box. Help and credits draw whole lines and a scroll bar. Introduction and records
     * draw each line in chunks, flushing and sleeping 7 ms per chunk, so the text appears a piece
     * at a time.
     */
    private final void drawText(Graphics g, byte drawBg, String text, int cw, int ch, byte ox, byte oy) {
        int bgR = 206;
        int bgG = 165;
        int bgB = 12;
        boolean clipDraw = !this.scrollMode;
        if (this.screenType == 3) {
            clipDraw = false;
        }
        g.setFont(font);
        int lineH = font.getHeight();
        String footer = "exit";
        int footerW = GameCanvas.stringWidth(font, footer);
        int visibleRows = 0;
        int y = oy * ch;
        if (drawBg != 0) {
            try {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(bgR, bgG, bgB);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, lineH + 2);
                g.fillRect(screenWidth - (footerW + 2), screenHeight - (lineH + 2), footerW + 2, lineH + 2);
                g.setColor(255, 255, 255);
                g.drawString(text, 4, 2, 20);
                g.drawString(footer, screenWidth - (footerW + 1), screenHeight - (lineH + 2) + 2, 20);
            } catch (Exception e) {}
        }

        g.setColor(0);
        int rowIndex = 0;
        // Stops at the page end or at the last wrapped row, whichever comes first.
        for (int i = this.scrollOffset; i < this.scrollOffset + this.visibleLines & i < this.lineCount; ++i) {
            this.currentLine = this.lines[i];
            try {
                if (!clipDraw) {
                    // Draw the line in small chunks; the records screen jumps
                    // the numeric column to the right half of the screen.
                    int charIndex;
                    int drawCount = 1;
                    int limit = this.currentLine.length();
                    int x = cw * ox + 1;
                    // Row tops advance by ch from oy * ch; the font is centred about 9 px below
                    // each row top.
                    int textY = y + 9 - lineH / 2;
                    int centerX = screenWidth / 2;
                    boolean leftSide = false;
                    int rightChars = 2;
                    // Records lines start with a chunk of up to 8 characters, then go one
                    // character at a time until one is a digit at or past mid-screen. That column
                    // jumps to centreX + 7 and later chunks are up to 8 characters, lining up the
                    // numbers.
                    if (this.screenType == 3) {
                        leftSide = true;
                        rightChars = 7;
                    }
                    for (charIndex = 0; charIndex < limit; charIndex += drawCount) {
                        drawCount = 1;
                        if (leftSide && rightChars > 0 && charIndex > 0) {
                            rightChars = 0;
                        }
                        // Grows the chunk by up to rightChars characters without passing the line
                        // end; with rightChars 2, "HELLO" draws as "HEL" then "LO".
                        for (int j = 0; j < rightChars && charIndex + drawCount < limit; ++j) {
                            ++drawCount;
                        }
                        String segment = this.currentLine.substring(charIndex, charIndex + drawCount);
                        if (leftSide && x >= centerX) {
                            char first = segment.charAt(0);
                            if (first >= '0' & first <= '9') {
                                x = centerX + 7;
                                leftSide = false;
                                rightChars = 7;
                            }
                        }
                        g.drawString(segment, x, textY, 20);
                        x += GameCanvas.stringWidth(font, segment);
                        if (this.scrollMode) {
                            this.repaint();
                            this.serviceRepaints();
                            Thread.sleep(7L);
                        }
                    }
                } else {
                    g.drawString(this.currentLine, cw * ox + 1, y + 9 - lineH / 2, 20);
                }
            } catch (Exception e) {}
            y += ch;
            ++rowIndex;
            if (rowIndex - this.scrollOffset < this.visibleLines) {
                ++visibleRows;
            }
        }

        // Thumb size follows visible over total rows: 10 of 25 rows gives 40%, and on a 176 px
        // screen the 145 px rail gets a 58 px thumb. Scrolled to offset 15, scrollPercent is 15 *
        // 100 / 15 = 100 and the thumb moves the full 87 px.
        int totalRows = this.lineCount;
        int scrollPct = this.visibleLines * 100 / totalRows;
        if (scrollPct > 100) {
            scrollPct = 100;
        }
        int railHeight = screenHeight - 30 - 1;
        int thumbSize = scrollPct * railHeight / 100;
        int thumbBase = screenHeight - 30 - 1 - thumbSize;
        if (totalRows > this.visibleLines) {
            this.scrollPercent = this.scrollOffset * 100 / (totalRows - this.visibleLines);
        } else {
            this.scrollPercent = 100;
        }
        if (this.scrollPercent < 0) {
            this.scrollPercent = 0;
        }
        if (this.scrollPercent > 100) {
            this.scrollPercent = 100;
        }
        int thumbOffset = this.scrollPercent * thumbBase / 100;
        // The scroll bar appears only on manually scrolled screens.
        if (!this.scrollMode) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            g.drawRect(screenWidth - 5, 15, 3, screenHeight - 30);
            g.fillRect(screenWidth - 5, 16 + thumbOffset, 3, thumbSize);
        }
    }

    /**
     * Centres by the summed character widths; offset moves the text right, which the menu uses for
     * a shadow.
     */
    public static void drawCenteredText(Graphics g, String text, int y, int offset) {
        g.setFont(font);
        int textW = GameCanvas.stringWidth(font, text);
        g.drawString(text, (screenWidth - textW) / 2 + offset, y, 20);
    }

    public static void drawTextLine(Graphics g, String text, int y) {
        GameCanvas.drawCenteredText(g, text, y, 0);
    }

    /**
     * Adds up each character's width; an empty string gives 0.
     */
    static final int stringWidth(Font font, String text) {
        int width = 0;
        int len = text.length();
        for (int i = 0; i < len; ++i) {
            width += font.charWidth(text.charAt(i));
        }
        return width;
    }

    /**
     * Must be called only once, because starting the same Thread a second time throws
     * IllegalThreadStateException.
     */
    final void showGame() {
        Display.getDisplay(AppHost.midlet).setCurrent(this);
        if (this.needsUpdate) {
            this.refreshState();
        }
        this.repaint();
        this.serviceRepaints();
        this.thread.start();
    }

    /**
     * Counts how many 'A' characters fit in half the screen width, minus 4. Under 7 becomes
     * Board.nameLength, with 5 as the floor, and reaching the floor turns off the spaced listing.
     * Example: a 7 px 'A' on a 96 px screen stops at 7 letters (49 px); 7 - 4 = 3 is raised to 5.
     */
    final void computeCharColumns() {
        int width = 0;
        String test = "";

        while (GameCanvas.textWidth(test) < screenWidth / 2) {
            test = new StringBuffer().append(test).append("A").toString();
            ++width;
        }

        width -= 4;
        if (width < 7) {
            if (width < 5) {
                width = 5;
                Board.spacedListing = false;
            }
            Board.nameLength = (byte)width;
        }
    }

    static final int textWidth(String s) {
        return GameCanvas.stringWidth(font, s);
    }

    /**
     * Splits text into rows in lines and sets lineCount, with metrics taken from the font: rows
     * are font height plus 1 and columns are the width of 'W'. Characters are counted one by one,
     * and a row is cut when the count reaches wrapWidth. At each new row a look-ahead sets
     * wrapWidth to the last space or punctuation that still fits in columnLimit pixels. With no
     * break it stays maxCol, and '{' or CR-LF forces an earlier break.
     */
    private final void wrapText(String text, int wrapWidth, byte startCol, byte startY) {
        int currentRow = -1;
        int visibleRows = 0;
        int visibleBreaks = 0;
        int extraBreak = 0;
        int textLength = text.length();
        this.lineHeight = 1 + font.getHeight();
        this.charWidth = font.charWidth('W');
        this.visibleLines = screenHeight / this.lineHeight - startY - 1;
        // With an 8 px 'W' on a 132 px screen this is 15 columns, so columnLimit is 120 px.
        int maxCol = screenWidth / this.charWidth - startCol - 1;

        int wrapAdvance = 0;
        int columnLimit = this.charWidth * maxCol;
        int charColumn = startCol;
        int cursorY = startY * this.lineHeight;
        int firstRowY = cursorY;
        int currentLineCount = 0;
        this.lineCount = 0;
        byte rowIndex = 0;

        for (int i = 0; i < textLength; ++i) {
            if (rowIndex >= this.scrollOffset & rowIndex - this.scrollOffset < this.visibleLines) {
                ++visibleRows;
            }
            ++charColumn;
            if (charColumn >= wrapWidth) {
                charColumn = 0;
                cursorY += this.lineHeight;
                wrapWidth = maxCol;
                // A row cut at a space or punctuation keeps that character; with wrapAdvance -1
                // the '{' or CR at the cut is left out and the next row starts just after it.
                this.currentLine = text.substring(currentLineCount + extraBreak, i + 1 + extraBreak + wrapAdvance);
                this.lines[rowIndex] = this.currentLine;
                wrapAdvance = 0;
                ++rowIndex;
                ++this.lineCount;
                currentLineCount = i + 1;
                if (rowIndex - this.scrollOffset < this.visibleLines) {
                    ++visibleBreaks;
                }
                // Text past maxLines rows is dropped.
                if (this.lineCount >= this.maxLines) {
                    break;
                }
            }
            // At the start of each row, look ahead for the next break position.
            if (currentRow != cursorY) {
                currentRow = cursorY;
                wrapWidth = maxCol;
                int measuredWidth = 0;
                for (int j = i + 1; j < textLength; ++j) {
                    String nextChar = text.substring(j, j + 1);
                    int charWidth = font.charWidth(nextChar.charAt(0));
                    char ch = nextChar.charAt(0);
                    // '{' is a break marker and adds no width.
                    if (ch != '{') {
                        measuredWidth += charWidth;
                    }

                    if ((ch == ' ' || ch == '\r' || ch == '\n' || ch == '!' || ch == ')' || ch == '?' || ch == '.' || ch == ',' || ch == ':' || ch == ';') && measuredWidth < columnLimit) {
                        wrapWidth = j - i;
                        if (cursorY == firstRowY) {
                            ++wrapWidth;
                        }
                    }

                    if (ch == '\r') {
                        if (j < textLength - 1 && text.charAt(j + 1) == '\n') {
                            wrapWidth = j - i;
                            wrapAdvance = -1;
                            ++j;
                            if (cursorY == firstRowY) {
                                ++wrapWidth;
                            }
                            break;
                        }
                        ch = '{';
                    }
                    if (ch == '{') {
                        wrapWidth = j - i;
                        wrapAdvance = -1;
                        if (cursorY == firstRowY) {
                            ++wrapWidth;
                        }
                        break;
                    }
                    if (measuredWidth > columnLimit) {
                        break;
                    }
                }
            }
        }

        int scrollPct = this.visibleLines * 100 / rowIndex;
        if (scrollPct > 100) {
            scrollPct = 100;
        }
        // Same position formula as drawText, clamped to 0 through 100.
        if (rowIndex > this.visibleLines) {
            this.scrollPercent = this.scrollOffset * 100 / (rowIndex - this.visibleLines);
        } else {
            this.scrollPercent = 100;
        }
        if (this.scrollPercent < 0) {
            this.scrollPercent = 0;
        }
        if (this.scrollPercent > 100) {
            this.scrollPercent = 100;
        }
    }

    /**
     * Plays the title music, then shows the splash: an image from Board.readXorResource with a
     * line of text at the bottom when it fits, then the logo on black, each for three seconds. A
     * failure there quits the app. Afterwards it enables input, draws the first menu and polls
     * keys until releaseResources stops the loop.
     */
    public final void run() {
        this.playTitleMusic();
        try {
            // Splash: publisher logo, then the game logo, three seconds each.
            if (splashActive) {
                Board splashBoard = new Board();
                this.backBuffer.setClip(0, 0, screenWidth, screenHeight);
                byte[] splashData = splashBoard.readXorResource("lz", 759, 42);
                Image logo = Image.createImage(splashData, 0, splashData.length);
                int imgHeight = logo.getHeight();
                this.backBuffer.drawImage(logo, (screenWidth - logo.getWidth() + 10) / 2, (screenHeight - imgHeight) / 2, 20);
                logo = null;
                this.backBuffer.setFont(font);
                int fontHeight = font.getHeight();
                if (imgHeight + fontHeight < screenHeight) {
                    GameCanvas.drawTextLine(this.backBuffer, "www.gamestudio.example", screenHeight - fontHeight - 1);
                }
                this.repaint();
                this.serviceRepaints();
                Thread.sleep(3000L);
                this.backBuffer.setClip(0, 0, screenWidth, screenHeight);
                this.backBuffer.setColor(0, 0, 0);
                this.backBuffer.fillRect(0, 0, screenWidth, screenHeight);
                logo = Image.createImage("/or_f.png");
                this.backBuffer.drawImage(logo, (screenWidth - logo.getWidth()) / 2, (screenHeight - logo.getHeight()) / 2, 20);
                this.repaint();
                this.serviceRepaints();
                Thread.sleep(3000L);
            }
        } catch (Exception e) {
            AppHost.quit();
        }
        splashActive = false;
        this.initializing = false;

        this.handleKey(0);
        this.running = true;
        while (this.running) {
            try {
                // Redraws after the 333 ms footer timer expires.
                if (this.messageActive && System.currentTimeMillis() >= this.messageUntil) {
                    this.handleKey(0);
                    this.messageActive = false;
                }

                // Processes the held key, then waits up to currentDelay steps of 7 ms, cutting the
                // wait short on release. The first repeat uses longDelay and later ones
                // shortDelay.
                if (this.pendingKey != 0) {
                    this.keyHeld = true;
                    this.handleKey(this.pendingKey);
                    if (this.keyReleasedFlag) {
                        this.pendingKey = 0;
                        this.keyReleasedFlag = false;
                    }
                    int delay = 0;
                    while (delay < this.currentDelay) {
                        Thread.sleep(7L);
                        if (this.pendingKey == 0) break;
                        ++delay;
                    }
                    this.currentDelay = this.shortDelay;
                }

                Thread.sleep(3L);
            } catch (Exception e) {}
        }
    }

    /**
     * Maps the device's direction and fire keys to keypad 2, 8, 4, 6 and 5. It hands keys to an
     * open text screen or runs one menu step, then redraws the footer with the highlighted label
     * unless the game is launching.
     */
    final void processInput() {
        int i;
        if (splashActive) {
            return;
        }
        if (this.keyCode == Board.keyUp) {
            this.keyCode = KEY_NUM2;
        }
        if (this.keyCode == Board.keyDown) {
            this.keyCode = KEY_NUM8;
        }
        if (this.keyCode == Board.keyLeft) {
            this.keyCode = KEY_NUM4;
        }
        if (this.keyCode == Board.keyRight) {
            this.keyCode = KEY_NUM6;
        }
        if (this.keyCode == Board.keyFire || this.keyCode == Board.keySelect) {
            this.keyCode = KEY_NUM5;
        }
        // # acts as the menu key everywhere except an open credits screen, where it starts a key
        // sequence.
        if (!(this.inTransition && this.screenType == 1) && this.keyCode == KEY_POUND) {
            this.keyCode = Board.keyMenu;
        }
        // Menu and select never auto-repeat while held.
        if (this.keyCode == Board.keyMenu || this.keyCode == KEY_NUM5) {
            this.pendingKey = 0;
        }

        if (this.inTransition) {
            this.drawScreen(this.backBuffer, this.keyCode);
            // Still on a text screen: stop here. If enterScreen closed it, processing goes on with
            // the key it set.
            if (this.inTransition) {
                return;
            }
        }
        if (showRecords) {
            showRecords = false;
            this.screenType = 3;
            this.resetLayout();
            this.drawScreen(this.backBuffer, 0);
            return;
        }

        if (autoContinue) {
            if (this.menuMode == 0 & this.menuIndex == 1) {
                this.keyCode = KEY_NUM5;
            } else {
                autoContinue = false;
            }
        }

        this.maxIndex = this.buildMenu(this.menuMode) - 1;
        boolean escapePressed = false;
        // Menu key per mode: in level choice it starts the game at the chosen level, in the
        // confirm step it returns to NEW GAME, in options it acts as BACK, and in the main menu it
        // quits. In player choice it saves and returns to the main menu.
        if (this.keyCode == Board.keyMenu) {
            switch (this.menuMode) {
                case 1: {
                    if (this.levelSelect) {
                        this.menuIndex = 3;
                        this.keyCode = KEY_NUM5;
                        break;
                    }
                    this.menuMode = 0;
                    this.menuIndex = 0;
                    break;
                }
                case 2: {
                    this.menuIndex = 3;
                    this.keyCode = KEY_NUM5;
                    break;
                }
                case 0: {
                    GameScreen.stopMusic();
                    AppHost.quit();
                    break;
                }
                case 7: {
                    escapePressed = true;
                    this.keyCode = KEY_NUM5;
                }
            }
        }
        // Screens under 80 px tall also move the highlight with up and down; on taller ones only
        // left and right move it, while up and down still reach moveNext and movePrev for level,
        // player and letter changes.
        boolean compactMenu = screenHeight < 80;
        switch (this.keyCode) {
            case KEY_NUM8: {
                if (compactMenu) {
                    ++this.menuIndex;
                }
                if (this.menuIndex > this.maxIndex) {
                    this.menuIndex = 0;
                }
                this.moveNext();
                break;
            }
            case KEY_NUM6: {
                ++this.menuIndex;
                if (this.menuIndex > this.maxIndex) {
                    this.menuIndex = 0;
                }
                this.moveNext();
                break;
            }
            case KEY_NUM2: {
                if (compactMenu) {
                    --this.menuIndex;
                }
                if (this.menuIndex < 0) {
                    this.menuIndex = this.maxIndex;
                }
                this.movePrev();
                break;
            }
            case KEY_NUM4: {
                --this.menuIndex;
                if (this.menuIndex < 0) {
                    this.menuIndex = this.maxIndex;
                }
                this.movePrev();
                break;
            }
            case KEY_NUM5: {
                switch (this.menuMode) {
                    // Confirming a new game resets progress and opens the introduction, whose end
                    // starts the game; in level choice select starts the game at Board.level.
                    case 1: {
                        if (!this.levelSelect) {
                            GameCanvas.resetProgress();
                            this.screenType = 2;
                            this.resetLayout();
                            this.drawScreen(this.backBuffer, 0);
                            return;
                        }
                        this.releaseResources();
                        break;
                    }
                    case 8: {
                        // Select moves the name cursor right; on the last position it fills
                        // blanks, saves and reloads the table, then returns to the main menu on
                        // NEW GAME.
                        if (Board.highlightIndex >= Board.nameLength - 1) {
                            this.fillBlanks();
                            Board.saveTable();
                            Board.load();
                            Board.highlightIndex = -1;
                            this.menuMode = 0;
                            this.menuIndex = 0;
                            break;
                        }
                        ++Board.highlightIndex;
                        break;
                    }
                    case 2: {
                        // Each toggle saves at once; turning sound off stops the music and turning
                        // it on restarts the title song. Row 3 is BACK, returning to the main menu
                        // on OPTIONS.
                        switch (this.menuIndex) {
                            case 0: {
                                Board.soundOn = !Board.soundOn;
                                this.pendingLevel = -1;
                                Board.save();
                                if (!Board.soundOn) {
                                    GameScreen.stopMusic();
                                    break;
                                }
                                this.playTitleMusic();
                                break;
                            }
                            case 1: {
                                Board.vibroOn = !Board.vibroOn;
                                this.pendingLevel = -1;
                                Board.save();
                                break;
                            }
                            case 2: {
                                Board.lightOn = !Board.lightOn;
                                this.pendingLevel = -1;
                                Board.save();
                                break;
                            }
                            case 3: {
                                this.menuMode = 0;
                                this.menuIndex = 2;
                            }
                        }
                        break;
                    }
                    case 7: {
                        // Saves the table and reloads before either going back to the main menu or
                        // editing the chosen player's name from its first letter.
                        Board.saveTable();
                        Board.load();
                        if (escapePressed) {
                            this.menuMode = 0;
                            this.menuIndex = 7;
                            break;
                        }
                        this.menuMode = 8;
                        this.menuIndex = 0;
                        Board.highlightIndex = 0;
                        break;
                    }
                    case 0: {
                        switch (this.menuIndex) {
                            case 6: {
                                GameScreen.stopMusic();
                                AppHost.quit();
                                break;
                            }
                            // Reached after the introduction ends through enterScreen.
                            case -1: {
                                this.releaseResources();
                                break;
                            }
                            // With level choice unlocked, progress is reset before the level
                            // chooser opens.
                            case 0: {
                                if (this.levelSelect) {
                                    GameCanvas.resetProgress();
                                }
                                this.menuMode = 1;
                                this.menuIndex = 0;
                                break;
                            }
                            case 1: {
                                // Ignored when there is nothing to continue.
                                if (!this.hasProgress()) break;
                                Board.saveState = 1;
                                this.releaseResources();
                                break;
                            }
                            case 2: {
                                this.menuMode = 2;
                                this.menuIndex = 0;
                                break;
                            }
                            case 7: {
                                this.menuMode = 7;
                                this.menuIndex = Board.selected;
                                break;
                            }
                            case 3: {
                                this.screenType = 0;
                                this.resetLayout();
                                this.drawScreen(this.backBuffer, 0);
                                return;
                            }
                            case 4: {
                                this.screenType = 1;
                                this.resetLayout();
                                this.drawScreen(this.backBuffer, 0);
                                return;
                            }
                            case 5: {
                                this.screenType = 3;
                                this.resetLayout();
                                this.drawScreen(this.backBuffer, 0);
                                return;
                            }
                        }
                    }
                }
            }
        }
        // Buffers were released for the game, so nothing more is drawn.
        if (this.exiting) {
            return;
        }
        this.drawFooter(this.backBuffer);
        // Rebuilt because the step above may have changed the menu mode; the highlight then wraps
        // into the new range.
        this.maxIndex = this.buildMenu(this.menuMode) - 1;
        if (this.menuIndex < 0) {
            this.menuIndex = this.maxIndex;
        }
        if (this.menuIndex > this.maxIndex) {
            this.menuIndex = 0;
        }
        String label = this.lines[this.menuIndex];
        int labelHeight = font.getHeight();
        // The label sits font height plus 3 px above the bottom, or is centred in the menu bar
        // when the bar is at least that tall. Example: a 12 px font and a 20 px bar give 176 - 20
        // + (20 - 12 + 2) / 2 = 161 on a 176 px screen.
        int y = labelHeight + 3;
        i = screenHeight - y;
        if (y <= this.footerHeight) {
            i = screenHeight - this.footerHeight + (this.footerHeight - font.getHeight() + 2) / 2;
        }
        // A black copy 2 px right and down forms the shadow; the label is then drawn yellow, or
        // grey when CONTINUE is highlighted but unavailable.
        this.backBuffer.setColor(0);
        GameCanvas.drawCenteredText(this.backBuffer, label, i + 2, 2);
        this.backBuffer.setColor(255, 255, 5);
        if (1 == this.menuIndex & this.menuMode == 0 && !this.hasProgress()) {
            this.backBuffer.setColor(170, 170, 170);
        }
        GameCanvas.drawTextLine(this.backBuffer, label, i);
    }
}
