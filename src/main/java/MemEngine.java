/*
 * Runs a memory card-matching game as a MIDlet. A screen id in state selects one of several views:
 * splash screens, a loading screen, menu screens described by the packed menuData table, or the
 * card board. The public entry points updateFrame, paint, handleKey and handleKeyRepeat advance
 * timers and animations, draw the current state, and route keys to the menu or game handlers.
 * Screen changes go through enterState or startState, which tear down the old screen and build the
 * new one in startLoader; when a load is requested, the work runs on a separate thread while the
 * progress screen shows. Within a game, setSubState drives a chain of sub-states that pick two
 * cards, flip them, compare them and end the game. Settings, best results and saved games live in
 * record stores named "BS" plus ids 1 to 4, and texts, colours and fonts come from resources read
 * by the constructor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Screen state, timers, settings and loaded resources are static, while board and game fields
 * belong to the instance. Both kinds are touched by the loader thread that startLoader creates.
 */
public final class MemEngine extends MIDlet implements CommandListener {
    /**
     * Set in the constructor. On screen 33, updateFrame, paint and handleKey hand their work to it
     * instead of to the menu code.
     */
    public static MoreGamesMenu moreGames = null;
    // Scroll state of each scrolling text drawn in the current frame.
    private static int[][] marquees = new int[10][7];
    /**
     * Slot used by the next drawScrollingText call. paint resets it to 0, so the n-th scrolling
     * text of each frame reuses slot n and keeps its scroll position from frame to frame.
     */
    private static int drawCount = 0;
    // Menu definitions: pairs of packed words (kind, text, target, flags / screen, key bits).
    private int[] menuData = {49152032, 1025, 49152048, 1026, 49152064, 1027, 49152080, 1028, 49152096, 1029, 0, 14,
            18, 6, -16399116, 1030, -16662172, 1030, -16465036, 6, -16629420, 1030, -16613372, 1030, -16760588, 6,
            41746451, 6, 354, 7, 16875555, 1031, 41746451, 7, 353, 30, 16891939, 1054, 33751091, 1054, 353, 31,
            16891939, 1055, 33751091, 1055, 353, 32, 16891939, 1056, 33751091, 1056, 81, 12, -16776844, 12, 114707,
            12, 50905091, 12, 885, 8, 33703092, 8, 6534, 8, 3078, 8, 518, 8, 196627, 8, 50544643, 8, 306, 23, 328548,
            23, 345380, 23, 16875555, 1047, 41746451, 23, 866, 24, 361236, 24, 17154083, 1048, 41746451, 24, 1314, 25,
            361236, 25, 17154083, 1049, 41746451, 25, 865, 26, 900, 26, 17170435, 1050, 34013203, 1050, 1313, 27, 900,
            27, 17186819, 1051, 34013203, 1051, 1314, 28, 17334307, 28, 41746451, 28, 338, 9, -16481900, 1033,
            -16465644, 1033, -16449404, 1033, 16875555, 1033, 41746451, 9, 401, 18, 16924707, 1042, 273, 19,
            16924707, 1043, 129, 20, 16924707, 1044, 1, 10, 16875555, 1034};
    /**
     * Current screen id: -1 before startApp, 1 to 5 the splash screens, 6 the screen reached after
     * the splashes and on leaving a game, 13 the board, 14 the in-game menu, 15 the loading screen
     * and 33 the screen run by moreGames.
     */
    public static int state;
    /**
     * Screen the loader thread enters when it finishes; set by startState.
     */
    public static int pendingScreen;
    /**
     * Kind word of the current menu screen. Its low four bits are 0 when no menu is shown, 1 for a
     * text screen, 2 for a list and 5 for an option list; paintScreen and handleMenuKey switch on
     * them.
     */
    private static int screenKind;
    /**
     * When set, startLoader shows screen 15 and does the work for pendingScreen on a new thread.
     * The thread clears it before its own enterState call, so that call builds the screen
     * normally.
     */
    public static boolean loadRequested;
    /**
     * Game phase inside state 13. 200 means no game has started, and updateState runs the entry
     * actions of each value.
     */
    public int subState;
    /**
     * Horizontal shift of the bouncing arrows on a selected list row. bounceStep moves it by one
     * per drawn frame, between -1 and 1.
     */
    public static int bounceOffset = 0;
    public static int bounceStep = 1;
    /**
     * While true, the board is replaced by message 29, the clock is stopped, and the next game key
     * resumes play.
     */
    public static boolean paused;
    private static GameCanvas canvas;
    /**
     * One packed Integer per visited list screen: screen id in bits 0-9, cursor in bits 10-17 and
     * scroll top from bit 18, so returning to a screen restores its selection.
     */
    private static Vector screenPositions;
    private static Image splashImage = null;
    /**
     * Indexes into softKeys of the left and right soft-key entries, or -1 when the screen has
     * none.
     */
    private static int leftIndex;
    private static int rightIndex;
    /**
     * False while buildMenu rebuilds the lists and true once startLoader has finished; paintScreen
     * draws no rows while it is false.
     */
    private static boolean ready = false;
    /**
     * Number of selectable items on a list screen, or of wrapped lines on a text screen.
     */
    private static int itemTotal = 0;
    /**
     * Rows that fit the content area, computed at the end of buildMenu.
     */
    private static int visibleRows = 0;
    /**
     * Distinct strings of the current screen. labels and itemTexts hold indexes into it rather
     * than the strings themselves.
     */
    private static Vector stringTable;
    /**
     * Distinct texts of kind-0 options; the bytes in optionEntries index into it.
     */
    private static Vector optionTexts;
    /**
     * On list screens the selected item; on text screens the first line shown.
     */
    private static int cursor = 0;
    /**
     * Index of the first drawn row. handleMenuKey keeps cursor within scrollTop .. scrollTop +
     * visibleRows - 1.
     */
    private static int scrollTop = 0;
    private static Random random = new Random();
    /**
     * Colours as 0xRRGGBB, read from resource /c by loadPalette; code refers to them only by
     * index.
     */
    private static int[] palette = null;
    /**
     * Fonts built from resource /f by loadFonts and referred to by index.
     */
    public static Font[] fonts = null;
    /**
     * Time the current splash image appeared; updateTimer moves on 3000 ms later.
     */
    private static long splashTime = 0L;
    /**
     * Age passed to expireCells on the next paint, after which it is set back to -1. 0 resets
     * every scroll slot; 1 and 2 reset only slots created with a greater or equal age, which are
     * the menu rows drawn with age 2.
     */
    private static int expireLimit = 0;
    /**
     * Total steps and completed steps of the current load; drawMessage turns them into the width
     * of the progress bar.
     */
    private static int loadStep = 0;
    private static int loadProgress = 0;
    /**
     * Stats slot (0 to 2) shown by screens 30 to 32 and cleared by command 7. selectedSize uses
     * the same numbering when results are recorded.
     */
    private static int slot = 0;
    /**
     * One packed Integer per list item: command in bits 0-9, key bits in 10-13 and option group
     * from bit 14. handleMenuKey hands the low 14 bits to handleCommand.
     */
    private Vector valueIds;
    /**
     * Soft-key entries packed as command in bits 0-9, key bits in 10-13 and the text id from bit
     * 14. paintScreen uses that text id as the frame of the soft-key label strip.
     */
    private Vector softKeys;
    /**
     * Element 0 is the title and item i sits at i + 1. valueIds has no title entry, so the same
     * item sits at i there.
     */
    private Vector itemTexts;
    /**
     * Element 0 is the title and each further element is one wrapped line of text.
     */
    private Vector labels;

    // Localization.
    public static byte[] langData;
    /**
     * How the language file is chosen, read from /ldf: 0 none, 1 always the default, 2 the locale
     * string used as the file name, 3 a lookup in langTable.
     */
    public static byte langMode = 0;
    /**
     * Name of the language file used when no other is chosen or found.
     */
    public static String defaultLang = "";
    /**
     * For mode 3, rows of {locale code, file name} read from /ldf.
     */
    public static String[][] langTable = null;

    /**
     * Screen ids pushed when a command with bit 0x400 opens a screen and popped by command 6 to go
     * back. Entering screen 6 empties it.
     */
    public static Vector valueStack;
    /**
     * Eight option values stored as record 1 of store BS1. Option groups index it directly, and
     * index 2 is the sound mode (see the constructor).
     */
    public static byte[] settings;
    /**
     * Copy made on entering screen 8 so that command 13 can undo the changes made there.
     */
    public static byte[] savedSettings;
    /**
     * Option descriptors per group, rebuilt by kind-5 screens (see buildMenu).
     */
    public static byte[][] optionEntries;
    /**
     * Outcome of the last record-store call: 0 for success, -1 for a failure, and -2 when
     * writeRecord found too little space or no store.
     */
    public int storeStatus = 0;
    public static SoundPlayer sound = new SoundPlayer();

    /**
     * wrapText may end a line after any of these characters. The separator stays at the end of the
     * word before it, and '\n' also forces a new line.
     */
    private static char[] separators = {'\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'};
    private static int hintDelay = 888;
    private static boolean hintShown = false;
    /**
     * While true, menu keys and game actions are ignored. It is set during loads by setLoading and
     * around card picks and board setup.
     */
    private static boolean busy = false;

    /**
     * Generator behind randomBelow and randomRange, used for dealing, the card back, the
     * background and the music track.
     */
    public static Random r = new Random();

    /**
     * Size pairs {width, height}. Entry 0 is one cell frame, and entries 3 to 18 are miscImages[0]
     * to [15], with strip images divided down to one frame by loadImages. Created by the loader
     * for screen 6.
     */
    public short[][] gridSizes;
    // Board size possibilities.
    public short[] gridCandidates = {18, 10, 6, 4};
    /**
     * Number of consecutive cell_ images found; backIndex is drawn below it.
     */
    public int cellTypes;
    /**
     * Number of distinct card faces. A board value v in 0..pairCount-1 is a face-down card, v +
     * pairCount is the same card face up, and -1 is a removed cell.
     */
    public short pairCount;
    /**
     * Read from resource /m. Also the number of small card images and of kinds shuffleCards can
     * choose from.
     */
    public short pairTypes;
    // Number of backgrounds.
    public short bgCount;
    /**
     * Number of cells on the board, set from the chosen size option and then from the grid
     * actually fitted.
     */
    public short cellCount;
    /**
     * Even cell count that fits the screen, capped at two per card face; computeSizeOptions splits
     * it into choices.
     */
    public short maxPairs;
    /**
     * Cell size plus a one-pixel gap, i.e. the step between neighbouring cells.
     */
    public short cellWidthPad;
    public short cellHeightPad;
    /**
     * Width and height of one frame of the card-back strip cell_00.
     */
    public short cellWidth;
    public short cellHeight;
    /**
     * Added to the cell pitch by centerBoard, which first sets both to 0.
     */
    public short extraPadY;
    public short extraPadX;
    /**
     * Top-left corner of the card grid on screen.
     */
    public short boardX;
    public short boardY;
    /**
     * board[row][col] holds values coded as described for pairCount.
     */
    private int[][] board;
    private int rows;
    private int cols;
    /**
     * Card-back strip: frame 0 is face down, frames 1 to 3 are the flip phases, and frame 4 is the
     * piece stacked by drawStars.
     */
    private Image cellBack;
    /**
     * Large image of the card under the cursor, shown once a flip is complete.
     */
    private Image preview;
    /**
     * Background image repeated over the screen by drawBackground.
     */
    private Image bgTile;
    private Image[] cellImages;
    private Image[] cardImages;
    private Image[] smallCards;
    private Image[] bgImages;
    private Image[] miscImages;
    /**
     * Cell counts offered on screen 28, from computeSizeOptions; the chosen index becomes
     * selectedSize.
     */
    private int[] sizeOptions;
    /**
     * Index into sizeOptions of the current game, and also the slot its best result is stored in.
     */
    private int selectedSize;
    private int backIndex;
    private int previewIndex;
    private int bgIndex;
    /**
     * Cells of the first and second pick, or -1 when no card is picked.
     */
    private int pickRow = -1;
    private int pickCol = -1;
    private int pick2Row = -1;
    private int pick2Col = -1;
    /**
     * Background tile size and how many tiles cover the screen each way. tileWidth 0 means a plain
     * fill instead.
     */
    private int tileWidth;
    private int tileHeight;
    private int tilesDown;
    private int tilesAcross;
    /**
     * Board cell the selection frame is on.
     */
    private int cursorRow;
    private int cursorCol;
    /**
     * Moves of player 1 (or of the single player) and of player 2.
     */
    private int moveCount;
    private int moveCountP2;
    /**
     * Pairs found by each player; single-player games count in matchesP1.
     */
    private int matchesP1;
    private int matchesP2;
    /**
     * Player whose turn it is, 1 or 2.
     */
    private int currentPlayer;
    /**
     * True when the game is over; the board is hidden and the result is drawn instead.
     */
    private boolean boardDone;
    /**
     * Frame 1 to 3 of the card-back strip used during a flip.
     */
    private int animPhase;
    /**
     * 1 while the picked card turns face up, -1 while both picked cards turn back down, 0
     * otherwise.
     */
    private byte animMode;
    /**
     * Set to 1 at each animation step and drained to 0 at the start of the next frame; drawPreview
     * waits until it is below 1.
     */
    private int animTimer;
    /**
     * Result of the last checkMatch: 1 for a match, -1 otherwise or before any comparison.
     */
    private int pickState;
    /**
     * Height kept at the bottom for the score panel: the panel image height plus 2.
     */
    private short topBarHeight = 0;
    private short offsetX = 0;
    /**
     * Counter that runs 4, 3, 2, 1, 0 and wraps to 4 while blinking; the highlighted face frame
     * shows while it is 2 or more.
     */
    private short blinkTicks = 4;
    /**
     * Number of stars shown so far while flashing; it grows by one each frame until all are shown.
     */
    private int flashCount = 1;
    private boolean flashing = false;
    /**
     * Y of the result panel image: 5 percent of the height above the score panel.
     */
    private int panelY = 0;
    /**
     * Largest star stack; calcSlider scales both players' stacks to it.
     */
    private int sliderRange = 0;
    /**
     * Y of the bottom star of each stack.
     */
    private int rowY = 0;
    /**
     * X offset that centres a stack inside a counter block.
     */
    private int sliderX = 0;
    /**
     * Text id of the two-player result title, chosen in updateState.
     */
    private int resultKind = 0;
    /**
     * Counter from 6 to 0 while a found pair is shown; drawCellFrame picks one colour above 3 and
     * another at 3 or below.
     */
    private int blinkTimer = 6;
    /**
     * Best results per size slot: time in ms, moves, and {day, month, year}. Stored in record
     * store 2.
     */
    private long[] scores = null;
    private int[] moves = null;
    private int[][] dates = null;
    /**
     * True once the picked card is face up. While set, the preview is drawn and only the select
     * key is accepted.
     */
    public boolean cardsRevealed = false;
    /**
     * Chosen by commands 20 and 21. It selects the scoring rules, saving to store 4 instead of 3,
     * and the two-counter panel.
     */
    public boolean twoPlayer = false;
    /**
     * Set after the first loadImages so that later loads reuse the images.
     */
    public boolean gfxLoaded = false;
    /**
     * Sub-state restored from a saved game; 200 means there is none. The first sub-state entered
     * after loading resets it to 200.
     */
    public int savedSubState = 200;
    /**
     * Set when the turn passes to the other player, and on a two-player win, so the active face
     * blinks.
     */
    public boolean turnChanged = false;
    /**
     * Banked play time in ms. sessionTime is the time since startTime while timerRunning, and the
     * shown clock is the sum of the two.
     */
    public static long elapsedTime;
    public static long startTime;
    public static long sessionTime;
    public static boolean timerRunning = true;
    /**
     * Loader thread from the last startLoader call with a load request, or null.
     */
    public Thread loadThread;

    /**
     * Draws text inside a clip box. When scroll is set and the text is wider than the box, it
     * slides back and forth: one 4-pixel step every third call, with a 5-call pause at each end,
     * using marquee slot drawCount. For a 300-pixel text in a 200-pixel box, the shift goes 0, 4,
     * ... up to 100, then back to 0. The slot takes its width and age on first use; expireLimit
     * and expireCells reset slots when rows change.
     */
    private static final void drawScrollingText(Graphics graphics, String text, Font font, int x, int y,
            int anchor, int color, int clipX, int clipY, int clipWidth, int clipHeight, boolean scroll,
            int age, int unused) {
        // Calls beyond the tenth in a frame draw nothing.
        if (drawCount < 10) {
            int[] cell;
            // A slot not yet set up is initialized instead of stepped. It starts with a 5-call
            // pause and its shift unchanged, which is 0 after a reset.
            if ((cell = marquees[drawCount])[0] == 1) {
                if (scroll && cell[4] > clipWidth) {
                    // The pause countdown in cell[1] runs first, then the step delay in cell[2];
                    // at each end the direction flips and the pause restarts.
                    if (cell[1] == 0) {
                        if (cell[2] == 0) {
                            if (cell[6] == 0) {
                                cell[3] += 4;
                                if (cell[3] >= cell[4] - clipWidth) {
                                    cell[6] = 1;
                                    cell[1] = 5;
                                }
                            } else {
                                cell[3] -= 4;
                                if (cell[3] <= 0) {
                                    cell[6] = 0;
                                    cell[1] = 5;
                                }
                            }
                            cell[2] = 2;
                        } else {
                            cell[2]--;
                        }
                    } else {
                        cell[1]--;
                    }
                }
            } else {
                cell[0] = 1;
                cell[1] = 5;
                cell[4] = font.stringWidth(text);
                cell[5] = age;
                cell[6] = 0;
            }
            // Anchors are converted to a top-left position by hand, because the text is drawn
            // shifted by cell[3] with TOP|LEFT.
            if ((anchor & Graphics.HCENTER) != 0)
                x -= font.stringWidth(text) / 2;
            if ((anchor & Graphics.RIGHT) != 0)
                x -= font.stringWidth(text);
            if ((anchor & Graphics.VCENTER) != 0)
                y -= font.getBaselinePosition() / 2;
            if ((anchor & Graphics.BOTTOM) != 0)
                y -= font.getBaselinePosition();
            // Centring or right-aligning an overflowing text would start it left of the box, so it
            // starts at the box edge and scrolls from there.
            if (cell[4] > clipWidth && ((anchor & Graphics.HCENTER) != 0 || (anchor & Graphics.RIGHT) != 0)) {
                x = clipX;
            }
            graphics.setFont(font);
            graphics.setColor(color);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.drawString(text, x - cell[3], y, Graphics.TOP | Graphics.LEFT);
            // Clip goes back to the full 352 x 416 screen for later drawing.
            graphics.setClip(0, 0, 352, 416);
            drawCount++;
        }
    }

    /**
     * Resets to empty every slot whose age is at least age, so those texts start again with no
     * shift; age 0 resets all ten.
     */
    private static final void expireCells(int age) {
        for (int i = 0; i < marquees.length; i++) {
            if (marquees[i][5] >= age)
                marquees[i] = new int[7];
        }
    }

    /**
     * Draws a black frame of width x h and fills value/max of its width from the left. Value 40 of
     * 100 over width 112 fills 44 pixels. max must not be 0.
     */
    private static final void drawProgressBar(Graphics graphics, int x, int y, int width, int h, int value,
            int max) {
        graphics.setClip(0, 0, 352, 416);
        graphics.setColor(0);
        graphics.drawRect(x, y, width - 1, h - 1);
        graphics.fillRect(x, y, width * value / max, h);
        graphics.setClip(x + width * value / max, y, width - width * value / max, h);
        graphics.setColor(0xFFFFFF);
        graphics.setClip(x, y, width * value / max, h);
    }

    /**
     * Inserts a kind-4 entry (a menu item) before entry index. The array grows by one two-int
     * pair. Indexes outside 0..menuData.length-1 are ignored.
     */
    public final void insertMenuItem(int index, int screenId, int textId, int targetId, int keyBits, int group) {
        if (index >= 0 && index < menuData.length) {
            // Each entry is two ints, so entry index maps to array position index * 2. For index
            // 3, the first six ints stay, the rest move up by two, and the new pair fills
            // positions 6 and 7.
            int pos = index * 2;
            int[] copy = new int[menuData.length + 2];
            if (index == 0) {
                System.arraycopy(menuData, 0, copy, 2, menuData.length);
            } else if (pos == menuData.length - 1) {
                System.arraycopy(menuData, 0, copy, 0, menuData.length);
            } else {
                System.arraycopy(menuData, 0, copy, 0, pos);
                System.arraycopy(menuData, pos, copy, pos + 2, menuData.length - pos);
            }
            // Packed in the layout buildMenu decodes: kind 4, text id from bit 4, target from bit
            // 14, option group from bit 24.
            copy[pos] = 4 | textId << 4 | targetId << 14 | group << 24;
            copy[pos + 1] = screenId | keyBits << 10;
            menuData = copy;
        }
    }

    /**
     * Pushes onto the stack of screen ids; handleCommand pushes the current state before opening a
     * screen with bit 0x400.
     */
    public final void pushValue(int value) {
        valueStack.addElement(new Integer(value));
    }

    /**
     * Takes the most recent screen id for a back command. On an empty stack, lastElement throws
     * NoSuchElementException.
     */
    private final int popValue() {
        int value = ((Integer) valueStack.lastElement()).intValue();
        valueStack.removeElement(valueStack.lastElement());
        return value;
    }

    /**
     * Reads record 1 of store BS1 into settings. On failure, settings becomes null and storeStatus
     * is -1, which the constructor answers by storing defaults.
     */
    public final int loadSettings() {
        settings = readRecord(1);
        return storeStatus;
    }

    /**
     * Writes settings to store BS1 and returns writeRecord's status.
     */
    public final int saveSettings() {
        writeRecord(1, settings);
        return storeStatus;
    }

    /**
     * Opens store "BS" + id without creating it; any failure counts as absent. Ids in use: 1
     * settings, 2 best results, 3 single-player save, 4 two-player save.
     */
    private final boolean hasRecordStore(int storeId) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(new StringBuffer().append("BS").append(storeId).toString(), false);
        } catch (Exception e) {
            return false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Removes record 1 when it is the only record, closes the store and deletes it by name. An
     * absent store and any failure are ignored.
     */
    private final void deleteRecordStore(int storeId) {
        if (!hasRecordStore(storeId))
            return;
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(new StringBuffer().append("BS").append(storeId).toString(),
                    false)).getNumRecords() == 1)
                store.deleteRecord(1);
            store.closeRecordStore();
            RecordStore.deleteRecordStore(new StringBuffer().append("BS").append(storeId).toString());
        } catch (Exception e) {
        }
    }

    /**
     * Returns record 1 of store "BS" + id, or null with storeStatus -1 when the store or record
     * cannot be read. The store is closed in both cases.
     */
    private final byte[] readRecord(int storeId) {
        storeStatus = -1;
        RecordStore store = null;
        byte[] data;
        try {
            data = (store = RecordStore.openRecordStore(
                    new StringBuffer().append("BS").append(storeId).toString(), false)).getRecord(1);
            storeStatus = 0;
        } catch (Exception e) {
            data = null;
            storeStatus = -1;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * Stores data as record 1 of store "BS" + id, creating the store when needed. data must hold
     * at least one byte, because a new store first gets a one-byte record so that setRecord(1) has
     * a target.
     */
    private final int writeRecord(int storeId, byte[] data) {
        storeStatus = 0;
        RecordStore store = null;
        boolean added = false;
        try {
            if ((store = RecordStore.openRecordStore(new StringBuffer().append("BS").append(storeId).toString(),
                    true)).getNumRecords() < 1) {
                store.addRecord(data, 0, 1);
                added = true;
            }
            // The write needs free space of at least twice the data length. A 120-byte record
            // needs 240 bytes available; otherwise the status becomes -2 and nothing is written.
            if (store.getSizeAvailable() < data.length * 2) {
                storeStatus = -2;
            } else {
                store.setRecord(1, data, 0, data.length);
                // The new store now holds the real record, so it is kept.
                added = false;
            }
        } catch (RecordStoreNotFoundException e) {
            storeStatus = -2;
        } catch (Exception e) {
            storeStatus = -1;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
                // A store created only for a failed write is removed again.
                if (added)
                    deleteRecordStore(storeId);
            } catch (Exception e) {
            }
        }
        return storeStatus;
    }

    /**
     * Splits str into lines no wider than width pixels in font, breaking after separator
     * characters and at '\n'; words wider than a line are cut between characters. Lines are first
     * collected in joined with '\n' between them, then split into an array of lineCount + 1
     * trimmed entries. A positive indent shrinks width by that many spaces and prefixes each line
     * with them. The last entry is never null.
     */
    public static final String[] wrapText(String str, Font font, int width, int indent) {
        int lineWidth = 0;
        int lineCount = 0;
        String line = "";
        String joined = "";
        if (indent > 0) {
            // Example: width 200, indent 1 and a 6-pixel space leave 194 pixels for text.
            width -= indent * font.charWidth(' ');
        }
        // Each pass takes one word: the text up to and including the earliest separator found.
        while (str.length() > 0) {
            int cut = str.length();
            for (int i = 0; i < separators.length; i++) {
                int found;
                if ((found = str.indexOf(separators[i])) < cut && found != -1) {
                    cut = found;
                }
            }
            String word;
            // No separator is left, so the rest is the last word.
            if (cut == str.length()) {
                word = str.substring(0, cut);
                str = "";
            } else {
                word = str.substring(0, cut + 1);
                str = str.substring(cut + 1, str.length());
            }
            int wordWidth;
            // A one-character word such as " " or "\n" is measured as is; longer words are
            // measured without their surrounding spaces.
            if (word.length() <= 1) {
                wordWidth = font.charsWidth(word.toCharArray(), 0, word.length());
            } else {
                wordWidth = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
            }
            int spaceWidth = 0;
            // A trailing space is added to the line width after the fit test, but not to the word
            // width.
            if (word.trim().length() != word.length()) {
                spaceWidth = font.charWidth(' ');
            }
            // A line that already holds a '\n' counts as full even when the word would fit.
            if (lineWidth + wordWidth < width && line.indexOf('\n') == -1) {
                line = new StringBuffer().append(line).append(word).toString();
                lineWidth += wordWidth + spaceWidth;
            } else {
                int fit = 0;
                // The word alone exceeds the width, so it is cut into pieces that fill the current
                // line and further lines.
                if (wordWidth > width) {
                    // The word alone is too wide: split it over several lines.
                    while (true) {
                        if (fit >= word.length()) {
                            break;
                        }
                        // Counts how many characters still fit on the current line.
                        if (lineWidth + font.charWidth(word.charAt(fit)) < width) {
                            lineWidth += font.charWidth(word.charAt(fit));
                            fit++;
                            continue;
                        }
                        // The first fit - 1 characters finish the current line, and the remainder
                        // is measured again.
                        if (fit > 1) {
                            line = new StringBuffer().append(line).append(word.substring(0, fit - 1)).toString();
                            word = word.substring(fit - 1, word.length());
                            wordWidth = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
                        }
                        // The remainder fits on a line of its own: flush the current line and
                        // continue with the remainder.
                        if (wordWidth < width) {
                            if (line.indexOf('\n') == 0)
                                lineCount++;
                            joined = new StringBuffer().append(joined).append(line).toString();
                            if (line.indexOf('\n') == -1 || line.indexOf('\n') == 0)
                                joined = new StringBuffer().append(joined).append('\n').toString();
                            line = word;
                            lineWidth = wordWidth + spaceWidth;
                            lineCount++;
                            break;
                        }
                        // The remainder is still too wide: flush the line and retry the cut on an
                        // empty line.
                        if (line.indexOf('\n') == 0)
                            lineCount++;
                        joined = new StringBuffer().append(joined).append(line).toString();
                        if (line.indexOf("\n") == -1 || line.indexOf('\n') == 0)
                            joined = new StringBuffer().append(joined).append('\n').toString();
                        line = "";
                        lineCount++;
                        lineWidth = 0;
                        fit = 0;
                    }
                } else {
                    // Normal break: flush the current line into joined, adding '\n' unless one is
                    // already there, then start a new line with the word.
                    if (line.length() > 0) {
                        joined = new StringBuffer().append(joined).append(line).toString();
                        if (line.indexOf('\n') == -1 && word.indexOf('\n') != 0) {
                            joined = new StringBuffer().append(joined).append('\n').toString();
                        }
                        if (word.indexOf('\n') != 0 || str.indexOf('\n') == 0 && word.indexOf('\n') == 0
                                || line.indexOf('\n') != -1) {
                            lineCount++;
                        }
                    }
                    line = word;
                    lineWidth = wordWidth + spaceWidth;
                }
            }
            // After the last word, the pending line is appended to joined.
            if (str.length() == 0 && word.length() > 0)
                joined = new StringBuffer().append(joined).append(line).toString();
        }
        // lineCount counts the breaks, so there is one more line than breaks.
        String[] lines = new String[lineCount + 1];
        String pad = "";
        if (indent > 0) {
            for (int i = 0; i < indent; i++) {
                pad = new StringBuffer().append(pad).append(' ').toString();
            }
        }
        int d = 0;
        int i;
        // Cuts joined at each '\n' into trimmed, indented lines, stopping after the last piece or
        // when the array is full.
        for (i = 0; d != -1 && lineCount + 1 != i; i++) {
            String part;
            if ((d = joined.indexOf("\n")) == -1) {
                part = joined.substring(0, joined.length());
            } else {
                part = joined.substring(0, d);
            }
            lines[i] = part.trim();
            if (indent > 0) {
                lines[i] = new StringBuffer().append(pad).append(lines[i]).toString();
            }
            if (d >= joined.length() || d == -1) {
                joined = "";
                break;
            }
            joined = joined.substring(d + 1, joined.length());
        }
        // Text left over once the array is full goes into the last slot, untrimmed.
        if (lineCount > 0 && joined.length() > 0) {
            if (indent > 0) {
                lines[i] = new StringBuffer().append(pad).append(joined).toString();
            } else {
                lines[i] = joined;
            }
        }
        if (lines[lines.length - 1] == null) {
            lines[lines.length - 1] = "";
        }
        return lines;
    }

    /**
     * Reads resource /ldf: one skipped byte, the mode byte, the length-prefixed default language
     * name and, for mode 3, a count followed by length-prefixed {code, file name} pairs. Each
     * count and length is one byte read as signed, so values above 127 make it return -1. Returns
     * 0, or -1 when the resource is missing or any read fails.
     */
    public final int loadLanguageHeader() {
        InputStream stream;
        try {
            stream = getClass().getResourceAsStream("/ldf");
        } catch (Exception e) {
            return -1;
        }
        if (stream == null) {
            return -1;
        }
        try {
            stream.read();
            langMode = (byte) stream.read();
            byte[] defLang = new byte[(byte) stream.read()];
            stream.read(defLang);
            defaultLang = new String(defLang);
            if (langMode == 3) {
                byte count;
                langTable = new String[count = (byte) stream.read()][2];
                for (int i = 0; i < count; i++) {
                    byte[] code = new byte[(byte) stream.read()];
                    stream.read(code);
                    langTable[i][0] = new String(code);
                    byte[] table = new byte[(byte) stream.read()];
                    stream.read(table);
                    langTable[i][1] = new String(table);
                }
            }
        } catch (Exception e) {
            return -1;
        }
        try {
            stream.close();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Chooses a file name by langMode and loads "/<name>.lng" into langData, falling back to the
     * default file when the chosen one is missing. Mode 0 returns -1, on which the constructor
     * exits. In mode 2 a null code, and in mode 3 a code not in langTable, leave the default name.
     */
    private final int loadLanguage(String langCode) {
        int result = 0;
        try {
            String langName = null;
            switch (langMode) {
            case 0:
                result = -1;
                break;
            case 1:
                langName = defaultLang;
                break;
            case 2:
                langName = langCode;
                break;
            case 3:
                boolean searching = true;
                for (int i = 0; i < langTable.length && searching; i++) {
                    if (langTable[i][0].compareTo(langCode) == 0) {
                        langName = langTable[i][1];
                        searching = false;
                    }
                }
                break;
            default:
                break;
            }
            if (result == -1) {
                return result;
            }
            if (langName == null) {
                langName = defaultLang;
            }
            InputStream stream;
            if ((stream = getClass().getResourceAsStream(
                    new StringBuffer().append("/").append(langName).append(".").append("lng").toString())) == null
                    && langName.compareTo(defaultLang) != 0) {
                stream = getClass().getResourceAsStream(
                        new StringBuffer().append("/").append(defaultLang).append(".").append("lng").toString());
            }
            if (stream == null) {
                return -1;
            }
            byte[] lengthBuffer = new byte[2];
            stream.read(lengthBuffer, 0, 2);
            int length;
            // The first two bytes are a little-endian total length that counts themselves: bytes
            // 0x10 0x02 give 0x0210 = 528, so 526 bytes follow.
            if ((length = ((lengthBuffer[1] & 0xff) << 8 | lengthBuffer[0] & 0xff) - 2) < 0) {
                return -1;
            }
            byte[] data = new byte[length];
            // The body may arrive in several reads, so it is read until it is whole.
            new DataInputStream(stream).readFully(data);
            langData = data;
            try {
                stream.close();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Ends the MIDlet when a loader step reports a negative result.
     */
    public final void exitOnFailure(int result) {
        if (result < 0) {
            destroyApp(true);
        }
    }

    /**
     * Returns text textId from langData. The entry at (textId + 1) * 2 holds two little-endian
     * offsets: start at bytes +1..+2 and end at +3..+4, so each string ends where the next one
     * starts. For textId 0, the start comes from bytes 3-4 and the end from bytes 5-6. langData[0]
     * picks the decoding: 0 platform default bytes, 1 little-endian UTF-16, 2 modified UTF-8
     * through readUTF. Carriage returns become '\n', and an entry outside langData gives "".
     */
    public static final String getText(int textId) {
        String string = "";
        if (langMode == 0)
            return "BAADFOOD";
        textId++;
        int entry;
        if ((entry = textId * 2) >= 0 && entry < langData.length) {
            int end = (langData[entry + 4] & 0xff) << 8 | langData[entry + 3] & 0xff;
            int start = (langData[entry + 2] & 0xff) << 8 | langData[entry + 1] & 0xff;
            byte[] buffer = new byte[end - start];
            System.arraycopy(langData, start, buffer, 0, buffer.length);
            switch (langData[0]) {
            case 0:
                string = new String(buffer, 0, buffer.length).replace('\r', '\n');
                break;
            case 1: {
                StringBuffer strBuf = new StringBuffer(buffer.length / 2);
                for (int i = 0; i < buffer.length - 1; i += 2) {
                    strBuf.append((char) ((buffer[i + 1] & 0xff) << 8 | buffer[i] & 0xff));
                }
                string = strBuf.toString().replace('\r', '\n');
                break;
            }
            case 2: {
                byte[] buf2 = new byte[buffer.length + 2];
                // readUTF expects a two-byte big-endian length before the bytes, so one is
                // prepended.
                buf2[0] = (byte) (buffer.length >>> 8);
                buf2[1] = (byte) buffer.length;
                System.arraycopy(buffer, 0, buf2, 2, buffer.length);
                try {
                    string = new DataInputStream(new ByteArrayInputStream(buf2)).readUTF().replace('\r', '\n');
                    break;
                } catch (Exception e) {
                    break;
                }
            }
            default:
                break;
            }
            return string;
        }
        return "";
    }

    /**
     * Does its work only on the first start, while state is -1: creates the canvas, enters splash
     * screen 1 and starts the canvas thread. A resume after pauseApp changes nothing here.
     */
    public final void startApp() {
        if (state == -1) {
            canvas = new GameCanvas(this);
            enterState(1);
            if (canvas != null) {
                Display.getDisplay(this).setCurrent(canvas);
                GameCanvas.gameThread = new Thread(canvas);
                GameCanvas.gameThread.start();
            }
        }
    }

    /**
     * Only the sound is stopped; the game clock is left as it is.
     */
    public final void pauseApp() {
        sound.stopAll();
    }

    /**
     * Clears the canvas reference and GameCanvas.running before notifying the platform that the
     * MIDlet has ended.
     */
    public final void destroyApp(boolean unconditional) {
        canvas = null;
        GameCanvas.running = false;
        notifyDestroyed();
    }

    /**
     * Commands carry a packed menu command in their priority. Its low 14 bits go to handleCommand
     * in the same form as a soft-key entry, and BACK-type commands are flagged.
     */
    public final void commandAction(Command command, Displayable disp) {
        handleCommand(command.getPriority() & 0x3fff, command.getCommandType() == Command.BACK);
    }

    /**
     * Rebuilds the current screen from the menuData entries for screenId and resets cursor and
     * string table. visibleRows is then computed from the free height. It always returns null; the
     * screen is drawn by paintScreen.
     */
    private final Displayable buildMenu(int screenId) {
        // Hidden from paintScreen until startLoader finishes the screen.
        ready = false;
        // The string table and soft keys are rebuilt here. labels, itemTexts and valueIds were
        // already cleared by clearScreenState, so a kind-4 entry only joins a list created by its
        // own screen's kind-1, 2 or 5 entry.
        stringTable = new Vector();
        cursor = 0;
        itemTotal = 0;
        leftIndex = -1;
        rightIndex = -1;
        softKeys = new Vector();
        // Starts beyond the eight option groups, so kind-6 entries before any item are dropped.
        int group = 255;
        for (int i = 0; i < menuData.length; i += 2) {
            int word = menuData[i];
            int extra = menuData[i + 1];
            // Only entries whose second word names this screen are used.
            if (screenId == (extra & 0x3ff)) {
                switch (word & 0xf) {
                case 0:
                    screenKind = word;
                    break;
                case 1:
                    labels = new Vector();
                    labels.insertElementAt(new Integer(indexOfString(getText(word >> 4 & 0x3ff), stringTable)), 0);
                    screenKind = word;
                    break;
                case 2:
                    itemTexts = new Vector();
                    itemTexts.insertElementAt(new Integer(indexOfString(getText(word >> 4 & 0x3ff), stringTable)),
                            0);
                    valueIds = new Vector();
                    screenKind = word;
                    break;
                case 3:
                    // Packed as command | key bits | text id << 14: the same layout as valueIds,
                    // but with the text id in the high part.
                    softKeys.addElement(new Integer(word >> 14 & 0x3ff | extra & 0x3c00 | (word >> 4 & 0x3ff) << 14));
                    // Bit 24 clear makes it the left soft key; set makes it the right one.
                    if ((word >> 24 & 1) == 0) {
                        leftIndex = softKeys.size() - 1;
                        break;
                    }
                    if ((word >> 24 & 1) == 1) {
                        rightIndex = softKeys.size() - 1;
                    }
                    break;
                case 4:
                    // On a text screen the item's text becomes wrapped lines; on a list screen it
                    // becomes a row with its command and group.
                    if (labels != null) {
                        addWrappedLines(getText(word >> 4 & 0x3ff), -1, 0);
                    }
                    if (itemTexts != null) {
                        group = word >> 24 & 0xff;
                        itemTexts.addElement(new Integer(indexOfString(getText(word >> 4 & 0x3ff), stringTable)));
                        valueIds.addElement(new Integer(word >> 14 & 0x3ff | extra & 0x3c00 | group << 14));
                        itemTotal++;
                    }
                    break;
                case 5:
                    optionTexts = new Vector();
                    itemTexts = new Vector();
                    itemTexts.insertElementAt(new Integer(indexOfString(getText(word >> 4 & 0x3ff), stringTable)),
                            0);
                    valueIds = new Vector();
                    // Eight groups, one per settings byte.
                    optionEntries = new byte[8][];
                    screenKind = word;
                    break;
                // Kind 6 adds one option to the group of the last item. optionEntries[group][0] is
                // the option type (0 list of texts, 1 percentage), and the rest are the option
                // entries. The first option makes a 2-byte array; each further one grows it by
                // one.
                case 6:
                    if (itemTotal > 0 && group < optionEntries.length) {
                        byte[] old;
                        byte[] dest;
                        if ((old = optionEntries[group]) == null) {
                            dest = new byte[2];
                        } else {
                            dest = new byte[old.length + 1];
                            System.arraycopy(old, 0, dest, 0, old.length);
                        }
                        // Bits 4-6 give the option type. Type 0 adds a text to optionTexts and
                        // stores its index; type 1 stores the number from bit 7 as is.
                        if ((word >> 4 & 7) == 0) {
                            dest[0] = 0;
                            dest[dest.length - 1] = (byte) indexOfString(getText(word >> 7 & 0x3ff), optionTexts);
                            optionEntries[group] = dest;
                            break;
                        }
                        if ((word >> 4 & 7) == 1) {
                            dest[0] = 1;
                            dest[dest.length - 1] = (byte) (word >> 7 & 0x3ff);
                            optionEntries[group] = dest;
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        }
        // Counts the rows that fit between the title and the soft-key bar. On list screens each
        // row needs its height plus a 5-pixel gap, except the last. With 300 free pixels and
        // 30-pixel rows, rows start at 0, 35, ... 245, so 8 fit.
        visibleRows = 0;
        switch (screenKind & 0xf) {
        case 1:
            if (labels != null) {
                // Free height: the screen minus the soft-key bar, 12 pixels of frame, the title
                // image with 4 pixels, and about half the corner image. Text and option screens
                // take another 20.
                int rowsHeight = 416 - (gridSizes[12][1] + 8) - 12 - (gridSizes[11][1] + 4)
                        - (gridSizes[15][1] / 2 + 2 - 6) - 20;
                int itemHeight = fonts[5].getBaselinePosition() + 8;
                int used = 0;
                while (used + itemHeight <= rowsHeight) {
                    used += itemHeight;
                    visibleRows++;
                }
            }
            break;
        case 2:
            if (itemTexts != null) {
                int rowsHeight = 416 - (gridSizes[12][1] + 8) - 12 - (gridSizes[11][1] + 4)
                        - (gridSizes[15][1] / 2 + 2 - 6);
                int itemHeight = fonts[1].getHeight() + 2 + 4 + 3 + 5;
                int used = 0;
                while (used + itemHeight <= rowsHeight) {
                    used += itemHeight + 5;
                    visibleRows++;
                }
            }
            break;
        case 5:
            if (itemTexts != null) {
                int rowsHeight = 416 - (gridSizes[12][1] + 8) - 12 - (gridSizes[11][1] + 4)
                        - (gridSizes[15][1] / 2 + 2 - 6) - 20;
                int itemHeight = fonts[5].getBaselinePosition() + 8 + (fonts[1].getHeight() + 2 + 4 + 3 + 5) + 16;
                int used = 0;
                while (used + itemHeight <= rowsHeight) {
                    used += itemHeight;
                    visibleRows++;
                }
            }
            break;
        default:
            break;
        }
        // Always null; nothing is shown through Display.
        return null;
    }

    /**
     * Linear search by the screen id in bits 0-9; returns -1 when the screen has no saved
     * position.
     */
    private final int findScreenPosition(int screenId) {
        for (int i = 0; i < screenPositions.size(); i++)
            if ((((Integer) screenPositions.elementAt(i)).intValue() & 0x3ff) == screenId)
                return i;
        return -1;
    }

    /**
     * Packs screen id, cursor and scroll top into one int, replacing any older entry. Screen 24
     * with cursor 2 and top 1 gives 24 + (2 << 10) + (1 << 18) = 264216. savedCursor reads back 8
     * bits, so cursors above 255 are not restored intact.
     */
    private final void saveScreenPosition(int screenId, int cursorPos, int top) {
        int stateData = screenId | cursorPos << 10 | top << 18;
        int idx;
        if ((idx = findScreenPosition(screenId)) == -1) {
            screenPositions.addElement(new Integer(stateData));
            return;
        }
        screenPositions.setElementAt(new Integer(stateData), idx);
    }

    /**
     * Saved cursor of the screen, or 0 if none is saved.
     */
    private final int savedCursor(int screenId) {
        int idx;
        if ((idx = findScreenPosition(screenId)) == -1)
            return 0;
        return ((Integer) screenPositions.elementAt(idx)).intValue() >> 10 & 0xff;
    }

    /**
     * Saved scroll top of the screen, or 0 if none is saved.
     */
    private final int savedScrollTop(int screenId) {
        int idx;
        if ((idx = findScreenPosition(screenId)) == -1)
            return 0;
        return ((Integer) screenPositions.elementAt(idx)).intValue() >> 18;
    }

    /**
     * Leaves the current screen and builds nextScreen at once, without the loading screen.
     */
    public final void enterState(int nextScreen) {
        clearScreenState();
        screenKind = 0;
        state = nextScreen;
        startLoader();
    }

    /**
     * Like enterState, but load decides whether startLoader first shows screen 15 and runs the
     * loader thread for nextScreen.
     */
    public final void startState(int nextScreen, boolean load) {
        clearScreenState();
        screenKind = 0;
        loadRequested = load;
        pendingScreen = nextScreen;
        state = nextScreen;
        startLoader();
    }

    /**
     * Wraps str to the content width of a text screen and adds each line to labels, counting it in
     * itemTotal. An index below 0 appends; otherwise each line is inserted at index.
     */
    private final void addWrappedLines(String str, int index, int spaces) {
        if (labels == null)
            return;
        String[] lines = wrapText(str, fonts[5], 340 - (gridSizes[15][0] / 2 + 2 - 6) - 2 - 3 - 3, spaces);
        int i = -1;
        if (index < 0) {
            while (true) {
                i++;
                if (i >= lines.length)
                    return;
                labels.addElement(new Integer(indexOfString(lines[i], stringTable)));
                itemTotal++;
            }
        }
        while (true) {
            i++;
            if (i >= lines.length)
                break;
            labels.insertElementAt(new Integer(indexOfString(lines[i], stringTable)), index);
            itemTotal++;
        }
    }

    /**
     * Sets the game sub-state and runs its entry actions in updateState at once. Callers therefore
     * see those effects, including any further setSubState calls, before it returns.
     */
    public final void setSubState(int subStateId) {
        subState = subStateId;
        updateState();
    }

    /**
     * Splash screens 1 to 5 stay 3000 ms each. Screens 1-4 pass to the next one, and screen 5
     * starts the load of screen 6.
     */
    private final void updateTimer() {
        switch (state) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            if (System.currentTimeMillis() - splashTime > 3000L) {
                if (state == 5) {
                    startState(6, true);
                    return;
                }
                enterState(state + 1);
            }
            break;
        default:
            break;
        }
    }

    /**
     * Draws a menu screen from the lists buildMenu made, with a frame, title image, scroll arrows
     * and soft-key labels. When screenKind has kind 0, it draws a splash image or message 14 or 15
     * instead.
     */
    private final void paintScreen(Graphics graphics) {
        if ((screenKind & 0xf) != 0) {
            boolean moreBelow = false;
            boolean moreAbove = false;
            graphics.setClip(0, 0, 352, 416);
            graphics.setColor(palette[2]);
            graphics.fillRect(0, 0, 352, 416);
            graphics.setColor(palette[4]);
            // Soft-key bar along the bottom, gridSizes[12][1] + 8 pixels tall.
            graphics.fillRect(0, 416 - (gridSizes[12][1] + 8), 352, gridSizes[12][1] + 8);
            if (miscImages[8] != null) {
                // Title image centred at the top.
                drawClippedImage(graphics, miscImages[8], 0, gridSizes[11][0], gridSizes[11][1],
                        176 - gridSizes[11][0] / 2, 6 + (gridSizes[11][1] + 4) / 2 - gridSizes[11][1] / 2,
                        Graphics.TOP | Graphics.LEFT);
            }
            switch (screenKind & 0xf) {
            case 1:
                try {
                    if (ready && labels != null) {
                        // Text screen: shadow, border and panel, then the lines from scrollTop
                        // onward.
                        int y = 6 + (gridSizes[11][1] + 4) + 10;
                        graphics.setClip(0, 0, 352, 416);
                        graphics.setColor(palette[16]);
                        graphics.fillRect(6, 6 + (gridSizes[11][1] + 4) + 3,
                                340 - (gridSizes[15][0] / 2 + 2 - 6) + 3,
                                416 - (gridSizes[12][1] + 8) - 12 - (gridSizes[11][1] + 4)
                                        - (gridSizes[15][1] / 2 + 2 - 6));
                        graphics.setColor(palette[11]);
                        graphics.fillRect(6, 6 + (gridSizes[11][1] + 4), 340 - (gridSizes[15][0] / 2 + 2 - 6),
                                416 - (gridSizes[12][1] + 8) - 12 - (gridSizes[11][1] + 4)
                                        - (gridSizes[15][1] / 2 + 2 - 6));
                        graphics.setColor(palette[13]);
                        graphics.fillRect(7, 6 + (gridSizes[11][1] + 4) + 1,
                                340 - (gridSizes[15][0] / 2 + 2 - 6) - 2,
                                416 - (gridSizes[12][1] + 8) - 12 - (gridSizes[11][1] + 4)
                                        - (gridSizes[15][1] / 2 + 2 - 6) - 2);
                        graphics.setFont(fonts[5]);
                        graphics.setColor(palette[19]);
                        // labels element 0 is the title, so line i sits at i + 1.
                        int i = scrollTop - 1;
                        int rowNumber = 0;
                        while (true) {
                            i++;
                            if (i + 1 >= labels.size() || rowNumber >= visibleRows) {
                                break;
                            }
                            graphics.drawString(labels != null && i + 1 < labels.size()
                                    ? (String) stringTable.elementAt(((Integer) labels.elementAt(i + 1)).intValue())
                                    : "null", 9, y + 1, Graphics.TOP | Graphics.LEFT);
                            y += fonts[5].getBaselinePosition() + 8;
                            rowNumber++;
                        }
                        // Arrows show when lines remain below or when the view is scrolled.
                        if (i < labels.size() - 1) {
                            moreBelow = true;
                        }
                        if (cursor > 0) {
                            moreAbove = true;
                        }
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            case 2:
                try {
                    if (!ready || itemTexts == null) {
                        break;
                    }
                    graphics.setColor(palette[3]);
                    graphics.fillRect(6, 6 + (gridSizes[11][1] + 4), 30,
                            416 - (gridSizes[12][1] + 8) - 12 - (gridSizes[11][1] + 4));
                    int y = 6 + (gridSizes[11][1] + 4);
                    // Items whose command is 33 get their own colours, but only on screen 6.
                    boolean onMainMenu = state == 6;
                    int i = scrollTop - 1;
                    if (itemTexts != null) {
                        for (int row = 0; row < visibleRows; row++) {
                            i++;
                            if (i + 1 >= itemTexts.size()) {
                                break;
                            }
                            graphics.setColor(palette[16]);
                            graphics.fillRect(36, y + 3, 340 - (gridSizes[15][0] / 2 + 2) - 6 + 3 - 30,
                                    fonts[1].getHeight() + 2 + 4 + 3 + 5);
                            graphics.setColor(palette[17]);
                            graphics.fillRect(6, y + 3, 30, fonts[1].getHeight() + 2 + 4 + 3 + 5);
                            // The selected row gets a border, an inner fill and bouncing arrows,
                            // and its text may scroll.
                            if (i == cursor) {
                                int target;
                                // menuData[8*(i+1)] reads the first word of an entry, assuming
                                // menu item i lies at entry 4*(i+1) of the table. Target 33 on
                                // screen 6 gets its own colours.
                                if ((target = menuData[8 * (i + 1)] >> 14 & 0x3ff) == 33 && onMainMenu) {
                                    graphics.setColor(palette[58]);
                                } else {
                                    graphics.setColor(palette[11]);
                                }
                                graphics.fillRect(6, y, 340 - (gridSizes[15][0] / 2 + 2) - 6,
                                        fonts[1].getHeight() + 2 + 4 + 3 + 5);
                                if (target == 33 && onMainMenu) {
                                    graphics.setColor(palette[59]);
                                } else {
                                    graphics.setColor(palette[12]);
                                }
                                graphics.fillRect(6, y + 1, 340 - (gridSizes[15][0] / 2 + 2) - 6 - 1,
                                        fonts[1].getHeight() + 2 + 4 + 3 + 5 - 2);
                                if (target == 33 && onMainMenu) {
                                    graphics.setColor(palette[56]);
                                } else {
                                    graphics.setColor(palette[9]);
                                }
                                graphics.fillRect(8, y + 1 + 2, 340 - (gridSizes[15][0] / 2 + 2) - 6 - 1 - 4,
                                        fonts[1].getHeight() + 2 + 4 + 3 + 5 - 2 - 4);
                                if (miscImages[11] != null) {
                                    // Three bouncing arrows on the selected item.
                                    Image image = miscImages[11];
                                    int arrowX = 6 + (340 - (gridSizes[15][0] / 2 + 2) - 6)
                                            - gridSizes[14][0] * 3 / 4;
                                    int arrowY = y + (fonts[1].getHeight() + 2 + 4 + 3 + 5) / 2
                                            - gridSizes[14][1] / 2;
                                    // Each further arrow sits half an arrow width on, minus
                                    // another bounceOffset, so the three arrows shift by one, two
                                    // and three times the offset.
                                    int originX = arrowX - bounceOffset;
                                    drawClippedImage(graphics, image, 0, gridSizes[14][0], gridSizes[14][1], originX,
                                            arrowY, Graphics.TOP | Graphics.LEFT);
                                    originX += gridSizes[14][0] / 2 - bounceOffset;
                                    drawClippedImage(graphics, image, 0, gridSizes[14][0], gridSizes[14][1], originX,
                                            arrowY, Graphics.TOP | Graphics.LEFT);
                                    originX += gridSizes[14][0] / 2 - bounceOffset;
                                    drawClippedImage(graphics, image, 0, gridSizes[14][0], gridSizes[14][1], originX,
                                            arrowY, Graphics.TOP | Graphics.LEFT);
                                    // One step per drawn frame, turning around at -1 and 1.
                                    bounceOffset += bounceStep;
                                    if (bounceOffset > 1) {
                                        bounceOffset = 1;
                                        bounceStep *= -1;
                                    } else if (bounceOffset < -1) {
                                        bounceOffset = -1;
                                        bounceStep *= -1;
                                    }
                                }
                                int textColor;
                                if (target == 33 && onMainMenu) {
                                    textColor = palette[57];
                                } else {
                                    textColor = palette[10];
                                }
                                // The clip width reduces to W - 27, where W = 340 - (corner width
                                // / 2 + 2) - 6 is the row width. Text therefore runs from x 27 to
                                // 6 pixels before the row's right end.
                                drawScrollingText(graphics,
                                        itemTexts != null && i + 1 < itemTexts.size()
                                                ? (String) stringTable.elementAt(
                                                        ((Integer) itemTexts.elementAt(i + 1)).intValue())
                                                : "null",
                                        fonts[1], 27,
                                        y + 1 + (fonts[1].getHeight() + 2 + 4 + 3 + 5 - fonts[1].getBaselinePosition())
                                                / 2,
                                        Graphics.TOP | Graphics.LEFT, textColor, 27, y,
                                        340 - (gridSizes[15][0] / 2 + 2) - 6 - 6
                                                - (27 + (340 - (gridSizes[15][0] / 2 + 2) - 6)
                                                        - (6 + (340 - (gridSizes[15][0] / 2 + 2) - 6))),
                                        fonts[1].getHeight() + 2 + 4 + 3 + 5, true, 2, 0);
                            } else {
                                int target;
                                if ((target = menuData[8 * (i + 1)] >> 14 & 0x3ff) == 33 && onMainMenu) {
                                    graphics.setColor(palette[62]);
                                } else {
                                    graphics.setColor(palette[15]);
                                }
                                graphics.fillRect(6, y, 340 - (gridSizes[15][0] / 2 + 2) - 6,
                                        fonts[1].getHeight() + 2 + 4 + 3 + 5);
                                if (target == 33 && onMainMenu) {
                                    graphics.setColor(palette[60]);
                                } else {
                                    graphics.setColor(palette[13]);
                                }
                                graphics.fillRect(6, y + 1, 340 - (gridSizes[15][0] / 2 + 2) - 6 - 1,
                                        fonts[1].getHeight() + 2 + 4 + 3 + 5 - 2);
                                int textColor;
                                if (target == 33 && onMainMenu) {
                                    textColor = palette[61];
                                } else {
                                    textColor = palette[14];
                                }
                                drawScrollingText(graphics,
                                        itemTexts != null && i + 1 < itemTexts.size()
                                                ? (String) stringTable.elementAt(
                                                        ((Integer) itemTexts.elementAt(i + 1)).intValue())
                                                : "null",
                                        fonts[1], 27,
                                        y + 1 + (fonts[1].getHeight() + 2 + 4 + 3 + 5 - fonts[1].getBaselinePosition())
                                                / 2,
                                        Graphics.TOP | Graphics.LEFT, textColor, 27, y,
                                        340 - (gridSizes[15][0] / 2 + 2) - 6 - 6
                                                - (27 + (340 - (gridSizes[15][0] / 2 + 2) - 6)
                                                        - (6 + (340 - (gridSizes[15][0] / 2 + 2) - 6))),
                                        fonts[1].getHeight() + 2 + 4 + 3 + 5, false, 2, 0);
                            }
                            // The next row starts after the row height and a 5-pixel gap.
                            y += fonts[1].getHeight() + 2 + 4 + 3 + 5 + 5;
                        }
                        // The last item is at itemTexts.size() - 2 because of the title entry.
                        if (cursor < itemTexts.size() - 2) {
                            moreBelow = true;
                        }
                        if (cursor > 0) {
                            moreAbove = true;
                        }
                        break;
                    }
                    return;
                } catch (Exception e) {
                    break;
                }
            case 5:
                try {
                    // Option screen: each item takes a text line and, below it, a value box or a
                    // percentage bar.
                    if (ready && itemTexts != null && optionTexts != null) {
                        graphics.setClip(0, 0, 352, 416);
                        graphics.setColor(palette[16]);
                        graphics.fillRect(6, 6 + (gridSizes[11][1] + 4) + 3, 340 - (gridSizes[15][0] / 2 + 2) - 6 + 3,
                                416 - (gridSizes[12][1] + 8) - 12 - (gridSizes[11][1] + 4)
                                        - (gridSizes[15][1] / 2 + 2 - 6));
                        graphics.setColor(palette[11]);
                        graphics.fillRect(6, 6 + (gridSizes[11][1] + 4), 340 - (gridSizes[15][0] / 2 + 2) - 6,
                                416 - (gridSizes[12][1] + 8) - 12 - (gridSizes[11][1] + 4)
                                        - (gridSizes[15][1] / 2 + 2 - 6));
                        graphics.setColor(palette[13]);
                        graphics.fillRect(7, 6 + (gridSizes[11][1] + 4) + 1, 340 - (gridSizes[15][0] / 2 + 2) - 6 - 2,
                                416 - (gridSizes[12][1] + 8) - 12 - (gridSizes[11][1] + 4)
                                        - (gridSizes[15][1] / 2 + 2 - 6) - 2);
                        int y = 6 + (gridSizes[11][1] + 4) + 10;
                        int i = scrollTop - 1;
                        int rowNumber = 0;
                        while (true) {
                            i++;
                            if (i + 1 >= itemTexts.size() || rowNumber >= visibleRows) {
                                break;
                            }
                            // valueIds has no title entry, so it is indexed by i while itemTexts
                            // uses i + 1.
                            int group = ((Integer) valueIds.elementAt(i)).intValue() >> 14 & 0xff;
                            String text = itemTexts != null && i + 1 < itemTexts.size()
                                    ? (String) stringTable.elementAt(((Integer) itemTexts.elementAt(i + 1)).intValue())
                                    : "null";
                            drawScrollingText(graphics, text, fonts[1], 27,
                                    y + (fonts[5].getBaselinePosition() + 8 - fonts[1].getBaselinePosition()) / 2,
                                    Graphics.TOP | Graphics.LEFT, palette[20], 27, y,
                                    340 - (gridSizes[15][0] / 2 + 2) - 6 - 6
                                            - (27 + (340 - (gridSizes[15][0] / 2 + 2) - 6)
                                                    - (6 + (340 - (gridSizes[15][0] / 2 + 2) - 6))),
                                    fonts[1].getHeight() + 2 + 4 + 3 + 5, true, 2, 0);
                            y += fonts[1].getBaselinePosition() + 8;
                            rowNumber++;
                            if (i == cursor) {
                                if (optionEntries[group][0] == 0) {
                                    graphics.setColor(palette[23]);
                                    graphics.fillRect(6, y, 340 - (gridSizes[15][0] / 2 + 2) - 6 - 6,
                                            fonts[1].getHeight() + 2 + 4 + 3 + 5);
                                    graphics.setColor(palette[21]);
                                    graphics.fillRect(7, y + 1, 340 - (gridSizes[15][0] / 2 + 2) - 6 - 6 - 2,
                                            fonts[1].getHeight() + 2 + 4 + 3 + 5 - 2);
                                } else if (optionEntries[group][0] == 1) {
                                    // A percentage option draws settings[group] out of 100 as a
                                    // 112-pixel bar.
                                    drawProgressBar(graphics, 42, y - 1, 112, graphics.getFont().getHeight(),
                                            settings[group], 100);
                                }
                            } else if (optionEntries[group][0] == 0) {
                                graphics.setColor(palette[26]);
                                graphics.fillRect(6, y, 340 - (gridSizes[15][0] / 2 + 2) - 6 - 6,
                                        fonts[1].getHeight() + 2 + 4 + 3 + 5);
                                graphics.setColor(palette[24]);
                                graphics.fillRect(7, y + 1, 340 - (gridSizes[15][0] / 2 + 2) - 6 - 6 - 2,
                                        fonts[1].getHeight() + 2 + 4 + 3 + 5 - 2);
                            } else if (optionEntries[group][0] == 1) {
                                drawProgressBar(graphics, 42, y - 1, 112, graphics.getFont().getHeight(),
                                        settings[group], 100);
                            }
                            // Only kind-0 options show a text label; the selected option index is
                            // settings[group]+1 within optionEntries[group].
                            if (settings[group] + 1 >= optionEntries[group].length) {
                                continue;
                            }
                            if (optionEntries[group][0] == 0) {
                                // Shown as "<text>", where the text is option entry
                                // settings[group] + 1 of the group.
                                String itemLabel = new StringBuffer().append("<")
                                        .append((String) optionTexts
                                                .elementAt(optionEntries[group][1 + settings[group]]))
                                        .append(">").toString();
                                if (i == cursor) {
                                    drawScrollingText(graphics, itemLabel, fonts[2], 27,
                                            y + (fonts[1].getHeight() + 2 + 4 + 3 + 5 - fonts[1].getBaselinePosition())
                                                    / 2,
                                            Graphics.TOP | Graphics.LEFT, palette[22], 27, y,
                                            340 - (gridSizes[15][0] / 2 + 2) - 6 - 6
                                                    - (27 + (340 - (gridSizes[15][0] / 2 + 2) - 6)
                                                            - (6 + (340 - (gridSizes[15][0] / 2 + 2) - 6))),
                                            fonts[1].getHeight() + 2 + 4 + 3 + 5, true, 2, 0);
                                } else {
                                    drawScrollingText(graphics, itemLabel, fonts[2], 27,
                                            y + (fonts[1].getHeight() + 2 + 4 + 3 + 5 - fonts[1].getBaselinePosition())
                                                    / 2,
                                            Graphics.TOP | Graphics.LEFT, palette[25], 27, y,
                                            340 - (gridSizes[15][0] / 2 + 2) - 6 - 6
                                                    - (27 + (340 - (gridSizes[15][0] / 2 + 2) - 6)
                                                            - (6 + (340 - (gridSizes[15][0] / 2 + 2) - 6))),
                                            fonts[1].getHeight() + 2 + 4 + 3 + 5, false, 2, 0);
                                }
                            }
                            y += fonts[1].getHeight() + 2 + 4 + 3 + 5 + 5;
                        }
                        if (cursor < itemTexts.size() - 2) {
                            moreBelow = true;
                        }
                        if (cursor > 0) {
                            moreAbove = true;
                        }
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            default:
                break;
            }
            // The border is drawn last so it covers anything drawn past the content area.
            graphics.setColor(palette[5]);
            graphics.fillRect(0, 0, 352, 6);
            graphics.fillRect(0, 416 - (gridSizes[12][1] + 8) - 6, 352, 6);
            graphics.fillRect(0, 0, 6, 416 - (gridSizes[12][1] + 8));
            graphics.fillRect(346, 0, 6, 416 - (gridSizes[12][1] + 8));
            graphics.setColor(palette[6]);
            graphics.fillRect(2, 2, 348, 1);
            graphics.fillRect(2, 416 - (gridSizes[12][1] + 8) - 3, 348, 1);
            graphics.fillRect(2, 2, 1, 416 - (gridSizes[12][1] + 8) - 4);
            graphics.fillRect(349, 2, 1, 416 - (gridSizes[12][1] + 8) - 4);
            if (miscImages[12] != null) {
                drawClippedImage(graphics, miscImages[12], 0, gridSizes[15][0], gridSizes[15][1],
                        352 - gridSizes[15][0], 416 - (gridSizes[12][1] + 8) - gridSizes[15][1],
                        Graphics.TOP | Graphics.LEFT);
            }
            if (miscImages[10] != null) {
                Image image = miscImages[10];
                if (moreBelow) {
                    // The down arrow (frame 0) sits left of centre, the up arrow (frame 1) right
                    // of it.
                    int ox = 6 + (170 - gridSizes[13][0]);
                    int oy = 6 + (416 - (gridSizes[12][1] + 8) - 12) - gridSizes[13][1] / 2 - 6 - 10;
                    drawClippedImage(graphics, image, 0, gridSizes[13][0], gridSizes[13][1], ox, oy,
                            Graphics.TOP | Graphics.LEFT);
                }
                if (moreAbove) {
                    int oy = 6 + (416 - (gridSizes[12][1] + 8) - 12) - gridSizes[13][1] / 2 - 6 - 10;
                    drawClippedImage(graphics, image, 1, gridSizes[13][0], gridSizes[13][1], 176, oy,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            if (softKeys != null && miscImages[9] != null) {
                Image image = miscImages[9];
                if (leftIndex > -1) {
                    // The label image frame is the text id kept from bit 14 of the soft-key entry.
                    drawClippedImage(graphics, image, ((Integer) softKeys.elementAt(leftIndex)).intValue() >> 14,
                            gridSizes[12][0], gridSizes[12][1], 6,
                            416 - (gridSizes[12][1] + 8) + (gridSizes[12][1] + 8) / 2 - gridSizes[12][1] / 2,
                            Graphics.TOP | Graphics.LEFT);
                }
                if (rightIndex > -1) {
                    drawClippedImage(graphics, image, ((Integer) softKeys.elementAt(rightIndex)).intValue() >> 14,
                            gridSizes[12][0], gridSizes[12][1], 352 - gridSizes[12][0] - 6,
                            416 - (gridSizes[12][1] + 8) + (gridSizes[12][1] + 8) / 2 - gridSizes[12][1] / 2,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            switch (state) {
            case -1:
                return;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                graphics.setColor(palette[0]);
                graphics.fillRect(0, 0, 352, 416);
                if (splashImage != null) {
                    // The splash image is centred; with no image, only the colour fill shows.
                    graphics.drawImage(splashImage, 176, 208, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;
            case 14:
            case 15:
                drawMessage(graphics, state);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Only state 13 draws here. Sub-states not listed, such as 200 before a game starts and the
     * transient 207, draw nothing.
     */
    private final void paintMain(Graphics graphics) {
        switch (state) {
        case 13:
            switch (subState) {
            case 200:
                return;
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 208:
            case 209:
            case 212:
            case 214:
                drawGame(graphics);
                return;
            default:
                return;
            }
        default:
            break;
        }
    }

    /**
     * Routes a key to the game, to moreGames on screen 33, or to the menu handler.
     */
    public final void handleKey(int key) {
        if (state == 13) {
            handleGameKey(key);
            return;
        }
        if (state == 33 && moreGames != null) {
            moreGames.keyPressed(key);
            return;
        }
        handleMenuKey(key);
    }

    /**
     * Held keys repeat only on menu screens; the board needs separate presses.
     */
    public final void handleKeyRepeat(int key) {
        if (state != 13) {
            handleMenuKey(key);
        }
    }

    /**
     * Handles keys on menu screens and on message screen 14. Negative codes are paired with number
     * keys: -1 with 2, -2 with 8, -3 with 4, -4 with 6 and -5 with 5; -6 and -7 trigger the left
     * and right soft keys.
     */
    private final void handleMenuKey(int key) {
        if (busy) {
            return;
        }
        switch (state) {
        // Splash screens ignore keys.
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            return;
        case 14:
            switch (key) {
            // -7 resumes the game; the clock restarts unless the game is over.
            case -7:
                expireLimit = 0;
                if (subState != 205) {
                    resetTimer();
                }
                enterState(13);
                // Sound mode 2 restarts a random track numbered 1 to 3.
                if (settings[2] == 2 && !paused) {
                    sound.stopAll();
                    sound.play(randomRange(1, 3));
                }
                return;
            case -6:
                // -6 leaves for screen 6. It first saves the game, or deletes the save when the
                // game has finished with a winner; a two-player draw is still saved.
                if (twoPlayer) {
                    if (subState == 205 && matchesP1 != matchesP2) {
                        deleteRecordStore(4);
                    } else {
                        saveGame(4);
                    }
                } else if (subState == 205) {
                    deleteRecordStore(3);
                } else {
                    elapsedTime += sessionTime;
                    saveGame(3);
                }
                enterState(6);
                return;
            default:
                break;
            }
            break;
        default:
            break;
        }
        switch (key) {
        case -7:
            // A soft key whose command is 100 does nothing here.
            if (rightIndex > -1 && softKeys != null
                    && (((Integer) softKeys.elementAt(rightIndex)).intValue() & 0x3ff) != 100) {
                handleCommand(((Integer) softKeys.elementAt(rightIndex)).intValue() & 0x3fff, false);
                return;
            }
            break;
        case -6:
            if (leftIndex > -1 && softKeys != null
                    && (((Integer) softKeys.elementAt(leftIndex)).intValue() & 0x3ff) != 100) {
                handleCommand(((Integer) softKeys.elementAt(leftIndex)).intValue() & 0x3fff, false);
                return;
            }
            break;
        default:
            break;
        }
        switch (screenKind & 0xf) {
        case 1:
            switch (key) {
            case -2:
            case Canvas.KEY_NUM8:
                // On text screens the cursor is the first shown line, limited so the last page
                // stays full: 20 lines with 8 visible allow 0 to 12.
                if (cursor < itemTotal - visibleRows) {
                    cursor++;
                    scrollTop = cursor;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (cursor > 0) {
                    cursor--;
                    scrollTop = cursor;
                }
                break;
            default:
                break;
            }
            return;
        case 2:
            switch (key) {
            case -5:
            case Canvas.KEY_NUM5:
                if (valueIds != null) {
                    // Select runs the highlighted item's command.
                    handleCommand(((Integer) valueIds.elementAt(cursor)).intValue() & 0x3fff, false);
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if (cursor < itemTotal - 1) {
                    cursor++;
                    expireLimit = 2;
                    // Keeps the cursor on screen: with 5 visible rows and top 0, moving to item 5
                    // sets the top to 1.
                    if (cursor - scrollTop >= visibleRows) {
                        scrollTop = cursor - visibleRows + 1;
                    }
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (cursor > 0) {
                    cursor--;
                    expireLimit = 2;
                    if (cursor < scrollTop) {
                        scrollTop = cursor;
                    }
                }
                break;
            default:
                break;
            }
            return;
        case 5:
            switch (key) {
            case -5:
            case -4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6: {
                // Option group of the highlighted item.
                int group = ((Integer) valueIds.elementAt(cursor)).intValue() >> 14 & 0xff;
                if (optionEntries != null && group < optionEntries.length && optionEntries[group] != null) {
                    expireLimit = 2;
                    // Kind-0 options cycle through their entries and wrap at both ends. With 3
                    // entries the length is 4, so settings runs 0, 1, 2 and then back to 0.
                    if (optionEntries[group][0] == 0) {
                        if (settings[group] + 1 + 1 >= optionEntries[group].length) {
                            settings[group] = 0;
                            return;
                        }
                        settings[group]++;
                        return;
                    }
                    if (optionEntries[group][0] == 1) {
                        // Percentages move in steps of 10 and stop at 100: 90 goes to 100, and so
                        // would 95.
                        if (settings[group] + 10 < 100) {
                            settings[group] = (byte) (settings[group] + 10);
                            return;
                        }
                        settings[group] = 100;
                        return;
                    }
                }
                break;
            }
            case -3:
            case Canvas.KEY_NUM4: {
                int group = ((Integer) valueIds.elementAt(cursor)).intValue() >> 14 & 0xff;
                if (optionEntries != null && group < optionEntries.length && optionEntries[group] != null) {
                    expireLimit = 2;
                    if (optionEntries[group][0] == 0) {
                        if (settings[group] - 1 < 0) {
                            // Stepping back from the first entry wraps to the last, index length -
                            // 2.
                            settings[group] = (byte) (optionEntries[group].length - 1 - 1);
                            return;
                        }
                        settings[group]--;
                        return;
                    }
                    if (optionEntries[group][0] == 1) {
                        // Going down stops at 0: 10 becomes 0, as would 5.
                        if (settings[group] - 10 > 0) {
                            settings[group] = (byte) (settings[group] - 10);
                            return;
                        }
                        settings[group] = 0;
                        return;
                    }
                }
                break;
            }
            case -2:
            case Canvas.KEY_NUM8:
                if (cursor < itemTotal - 1) {
                    expireLimit = 1;
                    cursor++;
                    if (cursor - scrollTop >= visibleRows) {
                        scrollTop = cursor - visibleRows + 1;
                    }
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (cursor > 0) {
                    expireLimit = 1;
                    cursor--;
                    if (cursor < scrollTop) {
                        scrollTop = cursor;
                        return;
                    }
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Handles keys during a game. -7 opens screen 14 and 0 pauses. Other keys act only while not
     * busy and either no flip is running or the picked card is fully shown.
     */
    private final void handleGameKey(int key) {
        switch (key) {
        case -7:
            if (!twoPlayer) {
                // The session time is banked into elapsedTime before the clock stops.
                elapsedTime += sessionTime;
                stopTimer();
            }
            sound.stopAll();
            expireLimit = 0;
            enterState(14);
            return;
        case Canvas.KEY_NUM0:
            if (!paused) {
                pauseGame(true);
                return;
            }
            break;
        default:
            break;
        }
        if (!busy && (animMode == 0 || cardsRevealed)) {
            // The first key while paused only resumes, restarting the clock unless the game is
            // over.
            if (state == 13 && paused) {
                paused = false;
                if (settings[2] == 2) {
                    sound.stopAll();
                    sound.play(randomRange(1, 3));
                }
                if (subState != 205) {
                    timerRunning = true;
                    startTime = System.currentTimeMillis();
                }
                expireLimit = 0;
                return;
            }
            // In sub-state 209 any key continues. A found pair is removed (set to -1): the game
            // ends when no cards remain, otherwise the next pick starts. A miss starts the
            // flip-back from phase 3, which updateFrame finishes.
            if (subState == 209 && !paused) {
                turnChanged = false;
                if (pickState == 1) {
                    board[pickRow][pickCol] = -1;
                    board[pick2Row][pick2Col] = -1;
                    int cnt = 0;
                    for (int i = 0; i < rows; i++) {
                        for (int j = 0; j < cols; j++) {
                            if (board[i][j] > -1) {
                                cnt++;
                            }
                        }
                    }
                    if (cnt == 0) {
                        boardDone = true;
                        animMode = 0;
                        elapsedTime += sessionTime;
                        stopTimer();
                        setSubState(205);
                        return;
                    }
                    setSubState(201);
                    return;
                }
                animPhase = 3;
                animMode = -1;
                setSubState(201);
                return;
            }
            if (subState == 214) {
                setSubState(209);
            }
            // After a reveal, and on the end screens, only select is accepted.
            if (cardsRevealed || subState == 212 || subState == 205) {
                switch (key) {
                case -5:
                case Canvas.KEY_NUM5:
                    break;
                default:
                    return;
                }
            }
            switch (key) {
            case -5:
            case Canvas.KEY_NUM5:
                if (subState == 201) {
                    // Only face-down cards can be picked: values 0 to pairCount - 1.
                    if (board[cursorRow][cursorCol] < pairCount && board[cursorRow][cursorCol] != -1) {
                        animMode = 1;
                        pickRow = cursorRow;
                        pickCol = cursorCol;
                        busy = true;
                        setSubState(202);
                        break;
                    }
                    return;
                }
                // Select after the first card is shown moves on to picking the second one.
                if (subState == 202) {
                    setSubState(203);
                    break;
                }
                if (subState == 203) {
                    if (board[cursorRow][cursorCol] < pairCount && board[cursorRow][cursorCol] != -1) {
                        animMode = 1;
                        pick2Row = cursorRow;
                        pick2Col = cursorCol;
                        busy = true;
                        setSubState(204);
                        break;
                    }
                    return;
                }
                // Select after the second card is shown compares the pair through sub-state 207.
                if (subState == 204) {
                    setSubState(207);
                    break;
                }
                // At the end, a two-player draw resets the scores and offers a replay in 212;
                // otherwise play returns to screen 6.
                if (subState == 205) {
                    cardsRevealed = false;
                    if (twoPlayer && matchesP1 == matchesP2) {
                        matchesP1 = 0;
                        matchesP2 = 0;
                        setSubState(212);
                        break;
                    }
                    sound.stopAll();
                    enterState(6);
                    break;
                }
                // The replay deals a new board with the size chosen by fitGridSize.
                if (subState == 212) {
                    resetBoard();
                    setSubState(201);
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                // The cursor stays inside the grid; moves past an edge are dropped.
                if (cursorCol < cols - 1)
                    cursorCol++;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (cursorCol > 0)
                    cursorCol--;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if (cursorRow < rows - 1)
                    cursorRow++;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (cursorRow > 0)
                    cursorRow--;
                break;
            default:
                break;
            }
            if (!paused) {
                hintDelay = 0;
                hintShown = false;
            }
        }
    }

    /**
     * Stops sound, banks the session time, stops the clock and sets paused.
     */
    private final void pauseGame(boolean pause) {
        sound.stopAll();
        elapsedTime += sessionTime;
        stopTimer();
        paused = true;
    }

    /**
     * Takes |nextInt()| modulo limit; limit must not be 0.
     */
    public static final int randomBelow(int limit) {
        return Math.abs(r.nextInt()) % limit;
    }

    /**
     * Inclusive range, with the bounds swapped when given in reverse: randomRange(1, 3) has span 3
     * and yields 1, 2 or 3.
     */
    public static final int randomRange(int min, int max) {
        if (max < min) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        int span;
        if ((span = Math.abs(max - min + 1)) == 0)
            return 0;
        return min + Math.abs(r.nextInt()) % span;
    }

    /**
     * Height of a player's star stack on the two-player result: two stars per pair found. When
     * both stacks fit sliderRange they are shown as is; otherwise the leader gets sliderRange and
     * the other is reduced. With sliderRange 10, player 1 at 8 pairs (16) and player 2 at 4 (8):
     * ratio = 16 / (16 - 10) = 2, so player 1 gets 10 and player 2 gets 8 - 8 / 2 = 4. A tie goes
     * to the last branch.
     */
    public final int calcSlider(int playerIndex) {
        int result;
        if (sliderRange >= matchesP1 * 2 && sliderRange >= matchesP2 * 2) {
            if (playerIndex == 1) {
                result = matchesP1 * 2;
            } else {
                result = matchesP2 * 2;
            }
        } else if (matchesP1 > matchesP2) {
            int ratio = matchesP1 * 2 / (matchesP1 * 2 - sliderRange);
            if (playerIndex == 1) {
                result = sliderRange;
            } else {
                result = matchesP2 * 2 - matchesP2 * 2 / ratio;
            }
        } else {
            int ratio = matchesP2 * 2 / (matchesP2 * 2 - sliderRange);
            if (playerIndex == 1) {
                result = matchesP1 * 2 - matchesP1 * 2 / ratio;
            } else {
                result = sliderRange;
            }
        }
        return result;
    }

    /**
     * Half of the space left after half a cell height: space 200 with 40-pixel cells gives (200 -
     * 20) / 2 = 90.
     */
    public final int calcOffset(int space) {
        return (space - cellHeight / 2) / 2;
    }

    /**
     * Starts a new session at the current time; elapsedTime is kept.
     */
    public final void resetTimer() {
        startTime = System.currentTimeMillis();
        sessionTime = 0L;
        timerRunning = true;
    }

    /**
     * Stops the clock and discards the session, so callers add sessionTime to elapsedTime first.
     */
    public final void stopTimer() {
        startTime = 0L;
        sessionTime = 0L;
        timerRunning = false;
    }

    /**
     * Places the score panel and the result stars. It needs gridSizes from loadImages and
     * cellHeight from loadCellImage. panelY divides before multiplying: with a 50-pixel panel, 366
     * / 100 = 3 and 3 * 5 = 15. space is the height not taken by the score panel, the panel offset
     * and the result image (misc_05 if loaded, else misc_08).
     */
    public final void computeLayout() {
        topBarHeight = (short) (gridSizes[5][1] + 2);
        rowY = 416 - topBarHeight - cellHeight - 5;
        panelY = (416 - topBarHeight) / 100 * 5;
        int space = 0;
        if (miscImages[5] != null) {
            space = 416 - (topBarHeight + 5 + panelY + gridSizes[8][1]);
        } else if (miscImages[8] != null) {
            space = 416 - (topBarHeight + 5 + panelY + gridSizes[11][1]);
        }
        sliderRange = calcOffset(space);
        // Centres one cell in a counter block made of face, label, two digits and their gaps.
        sliderX = (gridSizes[5][0] + 1 + gridSizes[6][0] + 2 + gridSizes[4][0] * 2 + 1 - cellWidth) / 2;
    }

    /**
     * Resumes a saved game when entered from a continue menu (24 or 25). savedSubState holds
     * the saved sub-state and decides whether the flip animation and the result display restart.
     */
    public final void loadContinuedGame() {
        turnChanged = false;
        busy = true;
        if (state == 24) {
            loadSavedGame(3);
        } else if (state == 25) {
            loadSavedGame(4);
        }
        // Unless the save was made mid-flip, the flip animation restarts from phase 1.
        if (savedSubState != 202 && savedSubState != 204) {
            animTimer = 1;
            animPhase = 1;
        }
        // Single-player games always resume unfinished. Two-player saves in 212 or 205 resume at
        // the result, with 205 flashing the stars again.
        if (!twoPlayer) {
            boardDone = false;
        } else if (savedSubState == 212) {
            boardDone = true;
        } else if (savedSubState == 205) {
            boardDone = true;
            animMode = 0;
            flashing = true;
            flashCount = 1;
        } else {
            boardDone = false;
        }
        boardX = offsetX;
        boardY = topBarHeight;
        centerBoard();
        computeLayout();
        busy = false;
    }

    /**
     * Sets up a session on the loader thread for screen 6: picks a random card back and
     * background, reads the cell size, then derives the size options and layout. loadCellImage
     * must come before maxPairs and computeLayout, which use the cell size.
     */
    public final void prepareBoard() {
        busy = true;
        animTimer = 1;
        pickState = -1;
        animMode = 0;
        animPhase = 1;
        previewIndex = 0;
        backIndex = randomBelow(cellTypes);
        if (backIndex < cellImages.length) {
            cellBack = cellImages[backIndex];
        }
        pickRow = -1;
        pickCol = -1;
        pick2Row = -1;
        pick2Col = -1;
        boardX = offsetX;
        boardY = topBarHeight;
        pickBackground();
        loadCellImage(cellTypes);
        computeSizeOptions(maxPairs());
        computeLayout();
        busy = false;
    }

    /**
     * Starts a new round. It clears picks, scores and turn, then fits a grid for cellCount (or,
     * when replaying a draw in 212, one of gridCandidates), deals the cards and centres the board.
     */
    public final void resetBoard() {
        pickState = -1;
        busy = true;
        cardsRevealed = false;
        moveCount = 0;
        moveCountP2 = 0;
        turnChanged = false;
        currentPlayer = 1;
        cursorRow = 0;
        cursorCol = 0;
        boardDone = false;
        matchesP1 = 0;
        matchesP2 = 0;
        if (subState == 212) {
            fitGridSize(cellWidthPad, cellHeightPad);
        } else {
            fitGrid(cellCount, cellWidthPad, cellHeightPad);
        }
        shuffleCards(rows, cols, pairTypes);
        centerBoard();
        busy = false;
    }

    /**
     * Turns the largest cell count into up to three even choices. total 30 gives 12, then 12 + (30
     * - 12) / 2 = 21, made even to 20, then 30: {12, 20, 30}. total 20 gives {12, 20}, and total 8
     * gives {8, 8}. Only when every choice is 0 does a single option equal to total remain.
     */
    public final void computeSizeOptions(short total) {
        short[] sizes = {0, 0, 0};
        if (total % 2 != 0)
            total--;
        if (total > 12) {
            sizes[0] = 12;
        } else {
            sizes[0] = total;
        }
        if (total > sizes[0] && total > 24) {
            short half = (short) ((total - sizes[0]) / 2);
            sizes[1] = (short) (sizes[0] + half);
            if (sizes[1] % 2 != 0) {
                sizes[1]--;
            }
            if (total > sizes[1]) {
                sizes[2] = total;
            }
        } else if (total <= 24) {
            sizes[1] = total;
        }
        int sizeCount = 0;
        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i] != 0) {
                sizeCount++;
            }
        }
        if (sizeCount == 0) {
            sizeCount = 1;
            sizes[0] = total;
        }
        sizeOptions = new int[sizeCount];
        // Copies the first sizeCount entries; zeros only ever occur at the end of sizes.
        for (int i = 0; i < sizeOptions.length; i++) {
            sizeOptions[i] = sizes[i];
        }
    }

    /**
     * Turns a face-down card face up by adding pairCount.
     */
    public final void turnFaceUp(int row, int col) {
        board[row][col] += pairCount;
    }

    /**
     * Compares the two picks by face value. On a match it credits the current player and returns
     * 1; otherwise it returns -1, and in a two-player game passes the turn and sets turnChanged.
     * The move is then counted for whoever is current at that point.
     */
    public final int checkMatch() {
        int result = -1;
        busy = true;
        // Both picks are face up here, so subtracting pairCount gives their faces.
        if (board[pickRow][pickCol] - pairCount == board[pick2Row][pick2Col] - pairCount) {
            if (twoPlayer) {
                if (currentPlayer == 1) {
                    matchesP1++;
                } else if (currentPlayer == 2) {
                    matchesP2++;
                }
            } else {
                matchesP1++;
            }
            result = 1;
        } else if (twoPlayer) {
            if (currentPlayer == 1) {
                currentPlayer = 2;
            } else if (currentPlayer == 2) {
                currentPlayer = 1;
            }
            turnChanged = true;
        }
        if (twoPlayer) {
            if (currentPlayer == 1) {
                moveCount++;
            } else if (currentPlayer == 2) {
                moveCountP2++;
            }
        } else {
            moveCount++;
        }
        int cnt = 0;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (board[i][j] > -1) {
                    cnt++;
                }
            }
        }
        if (cnt == 0) {
            boardDone = true;
        }
        busy = false;
        return result;
    }

    /**
     * Shows the large image for the face of the card under the cursor, whether that card is face
     * up or down.
     */
    public final void updatePreview() {
        previewIndex = board[cursorRow][cursorCol];
        if (previewIndex >= pairCount) {
            previewIndex -= pairCount;
        }
        preview = cardImages[previewIndex];
    }

    /**
     * Picks a background by index (random + 1) mod bgCount, then counts tiles rounding up: a
     * 60-pixel tile needs 416 / 60 = 6 rows plus one for the remaining 56 pixels, so 7.
     */
    public final void pickBackground() {
        bgIndex = (randomBelow(bgCount) + 1) % bgCount;
        bgTile = bgImages[bgIndex];
        tileWidth = 0;
        tileHeight = 0;
        if (bgTile != null) {
            tileWidth = bgTile.getWidth();
            tileHeight = bgTile.getHeight();
            tilesDown = 416 % tileHeight > 0 ? 416 / tileHeight + 1 : 416 / tileHeight;
            tilesAcross = 352 % tileWidth > 0 ? 352 / tileWidth + 1 : 352 / tileWidth;
        }
    }

    /**
     * Loads every image set once and records the misc image sizes in gridSizes[3..18]. Strips are
     * then divided by their frame counts so each width is one frame; a 200-pixel strip of ten
     * digits gives 20.
     */
    public final void loadImages() {
        if (gfxLoaded) {
            return;
        }
        cellImages = loadImageSet("cell_", cellTypes);
        cardImages = loadImageSet("b_card_", pairCount);
        smallCards = loadImageSet("s_card_", pairTypes);
        bgImages = loadImageSet("bg_", bgCount);
        // misc_00 to misc_15 map to gridSizes[3] to [18].
        miscImages = loadImageSet("misc_", 16);
        for (int i = 0; i < miscImages.length; i++) {
            if (miscImages[i] != null) {
                gridSizes[i + 3][0] = (short) miscImages[i].getWidth();
                gridSizes[i + 3][1] = (short) miscImages[i].getHeight();
            }
        }
        // Sprite strips: width of a single frame.
        gridSizes[4][0] /= 10;
        gridSizes[5][0] /= 4;
        gridSizes[10][0] /= 11;
        gridSizes[12][0] /= 5;
        gridSizes[13][0] /= 2;
        gridSizes[18][0] /= 2;
        gfxLoaded = true;
    }

    /**
     * Loads /<prefix>NN.png for i from 0 to count - 1, with a leading zero below 10 (cell_00,
     * cell_01, ...). An image that fails to load stays null.
     */
    public final Image[] loadImageSet(String prefix, int count) {
        Image[] result = new Image[count];
        for (int i = 0; i < count; i++) {
            try {
                result[i] = Image.createImage(new StringBuffer().append("/").append(prefix)
                        .append(i < 10 ? "0" : "").append(i).append(".png").toString());
            } catch (Exception exception) {
            }
        }
        return result;
    }

    /**
     * Centres the grid in the area above the score panel. The last column and row have no gap, so
     * 6 columns at a 41-pixel pitch are 245 wide and start at (352 - 245) / 2 = 53.
     */
    public final void centerBoard() {
        short boardWidth = (short) (cols * cellWidthPad - 1);
        short boardHeight = (short) (rows * cellHeightPad - 1);
        short left = (short) ((352 - boardWidth - offsetX) / 2);
        short top = (short) ((416 - boardHeight - topBarHeight) / 2);
        extraPadX = 0;
        extraPadY = 0;
        cellWidthPad += extraPadX;
        cellHeightPad += extraPadY;
        boardX = left;
        boardY = top;
    }

    /**
     * Grows a grid from 1 x 1 until it holds total cells or no room is left, then trims one
     * overshooting row or column and makes the count even. For total 12, 40-pixel cells and 364
     * pixels of height, rows x columns go 1x1, 2x1, 2x2, 3x2, 3x3, 4x3, ending at 4 rows by 3
     * columns.
     */
    public final void fitGrid(short total, short cellW, short cellH) {
        if (total < 1) {
            return;
        }
        short rowCount = 1;
        short colCount = 1;
        // Height available to the grid: the screen minus the score-panel image and 2 pixels.
        short maxHeight = (short) (416 - gridSizes[5][1] - 2);
        boolean full = false;
        short cur;
        // Grow the grid in the direction with more free room until it holds enough cells.
        for (cur = 1; cur < total && !full; cur = (short) (rowCount * colCount)) {
            short usedWidth = (short) (cellW * colCount);
            short usedHeight = (short) (cellH * rowCount);
            short freeCols = (short) ((352 - usedWidth) / cellW);
            short freeRows;
            if ((freeRows = (short) ((maxHeight - usedHeight) / cellH)) > freeCols) {
                if (maxHeight - usedHeight >= cellH) {
                    rowCount++;
                } else {
                    full = true;
                }
            } else if (352 - usedWidth >= cellW) {
                colCount++;
            } else {
                full = true;
            }
        }
        short usedWidth = (short) (cellW * colCount);
        short usedHeight = (short) (cellH * rowCount);
        short freeCols = (short) ((352 - usedWidth) / cellW);
        short freeRows = (short) ((maxHeight - usedHeight) / cellH);
        // The last step overshot, e.g. 15 cells for 14, so one row or column comes off, from the
        // side with more free room.
        if (cur > total) {
            if (freeRows > freeCols) {
                rowCount--;
            } else {
                colCount--;
            }
        }
        usedWidth = (short) (cellW * colCount);
        usedHeight = (short) (cellH * rowCount);
        freeCols = (short) ((352 - usedWidth) / cellW);
        freeRows = (short) ((maxHeight - usedHeight) / cellH);
        // An odd count cannot be dealt in pairs, so one more row or column is removed.
        if ((short) (rowCount * colCount) % 2 != 0) {
            if (freeRows >= freeCols) {
                rowCount--;
            } else {
                colCount--;
            }
        }
        rows = rowCount;
        cols = colCount;
        cellCount = (short) (rowCount * colCount);
    }

    /**
     * Used when replaying a draw. For each total in gridCandidates it tries two rows, then two
     * columns, accepting totals whose pair count is odd (total mod 4 = 2) or, as the last
     * candidate, 4. With room for 8 rows and 8 columns, 18 would need 9 and fails, while 10 fits
     * as 2 rows by 5 columns. Falls back to 2 x 2.
     */
    public final void fitGridSize(short cellw, short cellh) {
        short maxRows = (short) ((416 - gridSizes[5][1] - 2) / cellh);
        short maxColumns = (short) (352 / cellw);
        boolean found = false;
        int k = 0;
        do {
            // Only a side of 2 is tried.
            for (int j = 2; j <= 2 && !found; j++) {
                int sideA = j;
                int sideB = gridCandidates[k] / sideA;
                if (gridCandidates[0] % sideA == 0 && (sideA * sideB % 4 == 2 || k == 3)) {
                    if (sideA <= maxRows && sideB <= maxColumns) {
                        rows = sideA;
                        cols = sideB;
                        found = true;
                    } else if (sideB <= maxRows && sideA <= maxColumns) {
                        rows = sideB;
                        cols = sideA;
                        found = true;
                    }
                }
            }
            k++;
        } while (k < gridCandidates.length && !found);
        if (!found) {
            rows = 2;
            cols = 2;
        }
        cellCount = (short) (rows * cols);
    }

    /**
     * Reads cell_00 as a strip of five frames and sets the cell size, plus a pitch with a
     * one-pixel gap. If the image cannot be read, all four sizes are 1.
     */
    public final void loadCellImage(int count) {
        try {
            Image img = Image.createImage("/cell_00.png");
            cellWidth = 1;
            cellHeight = 1;
            cellWidthPad = 1;
            cellHeightPad = 1;
            if (img != null) {
                gridSizes[0][0] = (short) (img.getWidth() / 5);
                gridSizes[0][1] = (short) img.getHeight();
                cellWidth = gridSizes[0][0];
                cellHeight = gridSizes[0][1];
                cellWidthPad = (short) (cellWidth + 1);
                cellHeightPad = (short) (cellHeight + 1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Cells that fit above the score panel at the current pitch, made even and capped at two per
     * card face. 366 / 41 = 8 rows and 352 / 41 = 8 columns give 64, capped at 40 with 20 faces.
     */
    public final short maxPairs() {
        maxPairs = (short) ((short) ((416 - topBarHeight) / cellHeightPad) * (short) ((352 - offsetX) / cellWidthPad));
        if (maxPairs % 2 != 0) {
            maxPairs--;
        }
        if (maxPairs > pairCount * 2) {
            maxPairs = (short) (pairCount * 2);
        }
        return maxPairs;
    }

    /**
     * Counts consecutive images /<prefix>00.png, 01, ... up to the first missing one; the MIDlet
     * ends if the lookup itself fails. Closing a missing stream throws, and that is ignored.
     */
    public final short countImages(String prefix) {
        short count = 0;
        boolean more = true;
        try {
            while (more) {
                InputStream stream;
                if ((stream = getClass().getResourceAsStream(new StringBuffer().append("/").append(prefix)
                        .append(count < 10 ? "0" : "").append(count).append(".png").toString())) == null) {
                    more = false;
                } else {
                    count++;
                }
                try {
                    stream.close();
                } catch (Exception e) {
                }
            }
            return count;
        } catch (Exception e) {
            destroyApp(true);
            return 0;
        }
    }

    /**
     * Deals rowCount * colCount / 2 pairs, each of a different kind drawn at random, into random
     * empty cells; an odd cell count leaves one cell at -1. It needs at least that many kinds,
     * since the kind draw repeats until it finds an unused one.
     */
    private final void shuffleCards(int rowCount, int colCount, int kinds) {
        int pairs = rowCount * colCount / 2;
        board = new int[rowCount][colCount];
        boolean[] used = new boolean[kinds];
        for (int i = 0; i < colCount; i++) {
            for (int j = 0; j < rowCount; j++) {
                board[j][i] = -1;
            }
        }
        for (int i = 0; i < pairs; i++) {
            int img;
            do {
                img = randomBelow(kinds);
            } while (used[img]);
            used[img] = true;
            for (int j = 0; j < 2; j++) {
                int row;
                int col;
                do {
                    row = randomBelow(rowCount);
                    col = randomBelow(colCount);
                } while (board[row][col] != -1);
                board[row][col] = img;
            }
        }
    }

    /**
     * Double outline of a cell, in one colour while phase is above 3 and another at 3 or below, so
     * a counter running from 6 to 0 makes it blink.
     */
    private final void drawCellFrame(Graphics graphics, int phase, int x, int y) {
        int color;
        if (phase > 3) {
            color = palette[64];
        } else {
            color = palette[65];
        }
        graphics.setColor(color);
        graphics.drawRect(x, y, cellWidth - 1, cellHeight - 1);
        graphics.drawRect(x + 1, y + 1, cellWidth - 3, cellHeight - 3);
    }

    /**
     * Draws the cursor image one pixel outside the cell, or two outlines when misc_06 is missing.
     */
    private final void drawCursor(Graphics graphics) {
        if (miscImages[6] != null) {
            drawClippedImage(graphics, miscImages[6], 0, gridSizes[9][0], gridSizes[9][1],
                    boardX + cursorCol * cellWidthPad - 1, boardY + cursorRow * cellHeightPad - 1,
                    Graphics.TOP | Graphics.LEFT);
            return;
        }
        graphics.setColor(palette[63]);
        graphics.drawRect(boardX + cursorCol * cellWidthPad, boardY + cursorRow * cellHeightPad, cellWidth - 1,
                cellHeight - 1);
        graphics.setColor(palette[53]);
        graphics.drawRect(boardX + cursorCol * cellWidthPad + 1, boardY + cursorRow * cellHeightPad + 1,
                cellWidth - 3, cellHeight - 3);
    }

    /**
     * Tiles the background or fills it. After the game, the result panel image is centred at
     * panelY, misc_05 first and misc_08 if that is missing.
     */
    private final void drawBackground(Graphics graphics) {
        if (tileWidth != 0) {
            for (int i = 0; i < tilesDown; i++) {
                for (int j = 0; j < tilesAcross; j++) {
                    graphics.drawImage(bgTile, tileWidth * j, tileHeight * i, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            graphics.setColor(palette[44]);
            graphics.fillRect(0, 0, 352, 416);
        }
        if (boardDone) {
            if (miscImages[5] != null) {
                int x = (352 - gridSizes[8][0]) / 2;
                drawClippedImage(graphics, miscImages[5], 0, gridSizes[8][0], gridSizes[8][1], x, panelY,
                        Graphics.TOP | Graphics.LEFT);
                return;
            }
            if (miscImages[8] != null) {
                int x = (352 - gridSizes[11][0]) / 2;
                drawClippedImage(graphics, miscImages[8], 0, gridSizes[11][0], gridSizes[11][1], x, panelY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Centres the large card horizontally, and vertically in the area above the score panel, or 5
     * pixels from the top when it is too tall. A 300-pixel card with a 50-pixel panel starts at y
     * 33. A 5-pixel ring follows.
     */
    private final void drawPreview(Graphics graphics) {
        int width = preview.getWidth();
        int height = preview.getHeight();
        int x = (352 - width) / 2;
        int y;
        if (416 - height < topBarHeight) {
            y = 5;
        } else {
            y = (416 - height - topBarHeight) / 2;
        }
        if (y < 0) {
            y *= -1;
        }
        graphics.drawImage(preview, x, y, Graphics.TOP | Graphics.LEFT);
        drawRing(graphics, palette[42], x, y, width, height, 5);
    }

    /**
     * Draws a title. Text 12 is centred vertically on its own, texts 58 and 59 sit under a line
     * with text 87 just above the centre, and other ids go at the top.
     */
    private final void drawTitle(Graphics graphics, int textId) {
        graphics.setFont(fonts[3]);
        int y = 0;
        if (textId == 12) {
            y = (416 - fonts[3].getBaselinePosition()) / 2;
        } else if (textId == 58 || textId == 59) {
            int top = 205 - fonts[3].getBaselinePosition();
            drawShadowText(graphics, getText(87), 176, top, palette[46], palette[45], Graphics.TOP | Graphics.HCENTER);
            y = top + (fonts[3].getBaselinePosition() + 6);
        }
        drawShadowText(graphics, getText(textId), 176, y, palette[46], palette[45], Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Shows the final single-player result: a heading, the move count and the time as mm : ss from
     * elapsedTime; 125000 ms prints "02 : 05". The three lines are centred vertically as a block.
     */
    private final void drawStats(Graphics graphics) {
        int minutes = (int) (elapsedTime % 3600000L / 60000L);
        int seconds = (int) (elapsedTime % 3600000L % 60000L / 1000L);
        int[] sMinutes = splitNumber(minutes);
        String s0 = new StringBuffer().append("").append(sMinutes[0]).append(sMinutes[1]).toString();
        int[] sSeconds = splitNumber(seconds);
        String s = new StringBuffer().append(s0).append(" : ").append(sSeconds[0]).append(sSeconds[1]).toString();
        graphics.setFont(fonts[3]);
        int y0 = (416 - fonts[3].getBaselinePosition() * 3 - 12) / 2;
        drawShadowText(graphics, getText(20), 176, y0, palette[46], palette[45], Graphics.TOP | Graphics.HCENTER);
        int y1;
        drawShadowText(graphics, new StringBuffer().append(getText(81)).append(" ").append(moveCount).toString(), 176,
                y1 = y0 + (fonts[3].getBaselinePosition() + 6), palette[46], palette[45],
                Graphics.TOP | Graphics.HCENTER);
        drawShadowText(graphics, new StringBuffer().append(getText(80)).append(" ").append(s).toString(), 176,
                y1 + (fonts[3].getBaselinePosition() + 6), palette[46], palette[45],
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws message screen index: background, a centred band at least 208 pixels tall (or five
     * baselines of fonts[6]), and its texts. Screen 14 keeps clear of the soft-key bar and draws
     * both soft-key labels. Screen 15 draws a progress bar filled 172 * progress / loadStep
     * pixels, e.g. 86 for 3 of 6 steps. 29 is drawn while paused.
     */
    private final void drawMessage(Graphics graphics, int index) {
        int color1 = 0;
        int color2 = 0;
        int color3 = 0;
        int bandHeight = 208;
        int displayV = 416;
        switch (index) {
        case 14:
            color1 = palette[35];
            color2 = palette[36];
            color3 = palette[37];
            displayV = 416 - (gridSizes[12][1] + 8);
            break;
        case 15:
            color1 = palette[28];
            color2 = palette[29];
            color3 = palette[30];
            break;
        case 29:
            color1 = palette[39];
            color2 = palette[40];
            color3 = palette[41];
            break;
        default:
            break;
        }
        graphics.setColor(color1);
        graphics.fillRect(0, 0, 352, 416);
        graphics.setColor(color2);
        if (fonts[6].getBaselinePosition() * 5 > 208) {
            bandHeight = fonts[6].getBaselinePosition() * 5;
        }
        graphics.fillRect(0, (displayV - bandHeight) / 2, 352, bandHeight);
        graphics.setColor(color3);
        graphics.fillRect(0, (displayV - bandHeight) / 2, 352, 1);
        graphics.fillRect(0, (displayV + bandHeight) / 2, 352, 1);
        switch (index) {
        case 14:
            drawScrollingText(graphics, getText(68), fonts[7], 176, displayV / 2 - fonts[7].getBaselinePosition(),
                    Graphics.BOTTOM | Graphics.HCENTER, palette[34], 7, 0, 338, displayV, true, 0, 1);
            drawScrollingText(graphics, getText(2), fonts[7], 176, displayV / 2 + fonts[7].getBaselinePosition() * 2,
                    Graphics.BOTTOM | Graphics.HCENTER, palette[34], 7, 0, 338, displayV, true, 0, 1);
            graphics.setColor(palette[4]);
            graphics.fillRect(0, 416 - (gridSizes[12][1] + 8), 352, gridSizes[12][1] + 8);
            if (miscImages[9] != null) {
                Image image = miscImages[9];
                drawClippedImage(graphics, image, 1, gridSizes[12][0], gridSizes[12][1], 6,
                        416 - (gridSizes[12][1] + 8) + (gridSizes[12][1] + 8) / 2 - gridSizes[12][1] / 2,
                        Graphics.TOP | Graphics.LEFT);
                drawClippedImage(graphics, image, 0, gridSizes[12][0], gridSizes[12][1], 352 - gridSizes[12][0] - 6,
                        416 - (gridSizes[12][1] + 8) + (gridSizes[12][1] + 8) / 2 - gridSizes[12][1] / 2,
                        Graphics.TOP | Graphics.LEFT);
                return;
            }
            break;
        case 15: {
            drawScrollingText(graphics, getText(60), fonts[6], 176, 208 - fonts[6].getBaselinePosition(),
                    Graphics.BOTTOM | Graphics.HCENTER, palette[27], 7, 0, 338, 416, true, 0, 1);
            graphics.setColor(palette[31]);
            graphics.fillRect(88, 208 + fonts[6].getBaselinePosition(), 176, fonts[6].getBaselinePosition());
            graphics.setColor(palette[32]);
            graphics.fillRect(89, 208 + fonts[6].getBaselinePosition() + 1, 174, fonts[6].getBaselinePosition() - 2);
            graphics.setColor(palette[33]);
            int innerBarSize = 0;
            if (loadStep > 0) {
                int progress;
                if ((progress = loadProgress) > loadStep) {
                    progress = loadStep;
                }
                innerBarSize = 172 * progress / loadStep;
            }
            graphics.fillRect(90, 208 + fonts[6].getBaselinePosition() + 1 + 1, innerBarSize,
                    fonts[6].getBaselinePosition() - 2 - 2);
            return;
        }
        case 29:
            drawScrollingText(graphics, getText(57), fonts[8], 176, 208 - fonts[8].getBaselinePosition(),
                    Graphics.BOTTOM | Graphics.HCENTER, palette[38], 7, 0, 338, 416, true, 0, 1);
            drawScrollingText(graphics, getText(66), fonts[8], 176, 208 + fonts[8].getBaselinePosition() * 2,
                    Graphics.BOTTOM | Graphics.HCENTER, palette[38], 7, 0, 338, 416, true, 0, 1);
            break;
        default:
            break;
        }
    }

    /**
     * Tens and units of a two-digit number: 47 gives {4, 7}. Callers cap values at 99 first.
     */
    private final int[] splitNumber(int i) {
        int[] res = new int[2];
        res[0] = i / 10;
        res[1] = i % 10;
        return res;
    }

    /**
     * Draws one player's counter block in the score panel: face image, label image, two digits
     * and, in single-player games, the timer, plus the corner icon and the right soft-key label.
     * The free width is split in four, with startX one quarter and shift the remainder, so player
     * 2's block begins at three quarters plus one block width. The face shows frame 0 (player 1)
     * or 1 (player 2) during that player's turn and 2 or 3 otherwise, blinking through blinkTicks
     * after the turn passes.
     */
    private final void drawCounters(Graphics graphics, int player) {
        int startX;
        int shift;
        if (twoPlayer) {
            startX = (352 - (gridSizes[5][0] + 1 + gridSizes[6][0] + 2 + gridSizes[4][0] * 2 + 1) * 2
                    - gridSizes[3][0] - 2) / 4;
            shift = (352 - (gridSizes[5][0] + 1 + gridSizes[6][0] + 2 + gridSizes[4][0] * 2 + 1) * 2
                    - gridSizes[3][0] - 2) % 4;
        } else {
            startX = (352 - (gridSizes[5][0] + 1 + gridSizes[6][0] + 2 + gridSizes[4][0] * 2 + 1)
                    - gridSizes[10][0] * 5 - gridSizes[17][0] - 1 - gridSizes[3][0] - 2) / 4;
            shift = (352 - (gridSizes[5][0] + 1 + gridSizes[6][0] + 2 + gridSizes[4][0] * 2 + 1)
                    - gridSizes[10][0] * 5 - gridSizes[17][0] - 1 - gridSizes[3][0] - 2) % 4;
        }
        int startY = 416 - topBarHeight;
        int digitsY = 416 - gridSizes[4][1] - 2;
        int[] sMoves = {0, 0};
        if (player == 1) {
            int moves;
            if (twoPlayer) {
                // Two-player games show pairs found; single-player games show moves.
                moves = matchesP1;
            } else {
                drawTimerPanel(graphics, startX * 3 + gridSizes[5][0] + 1 + gridSizes[6][0] + gridSizes[4][0] * 2
                        + 2 + 1 + shift);
                moves = moveCount;
            }
            if (moves > 99) {
                moves = 99;
            }
            sMoves = splitNumber(moves);
            if (subState != 212) {
                if (currentPlayer == 1) {
                    if (turnChanged) {
                        if (blinkTicks / 2 > 0) {
                            drawClippedImage(graphics, miscImages[2], 0, gridSizes[5][0], gridSizes[5][1], startX,
                                    startY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawClippedImage(graphics, miscImages[2], 2, gridSizes[5][0], gridSizes[5][1], startX,
                                    startY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        drawClippedImage(graphics, miscImages[2], 0, gridSizes[5][0], gridSizes[5][1], startX,
                                startY, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (currentPlayer == 2) {
                    drawClippedImage(graphics, miscImages[2], 2, gridSizes[5][0], gridSizes[5][1], startX, startY,
                            Graphics.TOP | Graphics.LEFT);
                }
            } else {
                drawClippedImage(graphics, miscImages[2], 0, gridSizes[5][0], gridSizes[5][1], startX, startY,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else if (player == 2) {
            startX = startX * 3 + gridSizes[5][0] + 1 + gridSizes[6][0] + gridSizes[4][0] * 2 + 2 + 1 + shift;
            int moves;
            if ((moves = matchesP2) > 99) {
                moves = 99;
            }
            sMoves = splitNumber(moves);
            if (subState != 212) {
                if (currentPlayer == 1) {
                    drawClippedImage(graphics, miscImages[2], 3, gridSizes[5][0], gridSizes[5][1], startX, startY,
                            Graphics.TOP | Graphics.LEFT);
                } else if (currentPlayer == 2) {
                    if (turnChanged) {
                        if (blinkTicks / 2 > 0) {
                            drawClippedImage(graphics, miscImages[2], 1, gridSizes[5][0], gridSizes[5][1], startX,
                                    startY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            drawClippedImage(graphics, miscImages[2], 3, gridSizes[5][0], gridSizes[5][1], startX,
                                    startY, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        drawClippedImage(graphics, miscImages[2], 1, gridSizes[5][0], gridSizes[5][1], startX,
                                startY, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else {
                drawClippedImage(graphics, miscImages[2], 1, gridSizes[5][0], gridSizes[5][1], startX, startY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        if (twoPlayer) {
            drawClippedImage(graphics, miscImages[3], 0, gridSizes[6][0], gridSizes[6][1],
                    startX + gridSizes[5][0] + 1, startY, Graphics.TOP | Graphics.LEFT);
        } else {
            drawClippedImage(graphics, miscImages[13], 0, gridSizes[16][0], gridSizes[16][1],
                    startX + gridSizes[5][0] + 1, startY, Graphics.TOP | Graphics.LEFT);
        }
        drawClippedImage(graphics, miscImages[4], 0, gridSizes[7][0], gridSizes[7][1], startX + gridSizes[5][0] + 1,
                startY + gridSizes[6][1] + 1, Graphics.TOP | Graphics.LEFT);
        drawClippedImage(graphics, miscImages[1], sMoves[0], gridSizes[4][0], gridSizes[4][1],
                startX + gridSizes[5][0] + gridSizes[6][0] + 2, digitsY, Graphics.TOP | Graphics.LEFT);
        drawClippedImage(graphics, miscImages[1], sMoves[1], gridSizes[4][0], gridSizes[4][1],
                startX + gridSizes[5][0] + gridSizes[6][0] + 2 + gridSizes[4][0] + 1, digitsY,
                Graphics.TOP | Graphics.LEFT);
        // The corner icon is hidden once the game is over.
        if (subState != 205) {
            drawClippedImage(graphics, miscImages[0], 0, gridSizes[3][0], gridSizes[3][1], 352 - gridSizes[3][0] - 2,
                    416 - gridSizes[3][1] - 2, Graphics.TOP | Graphics.LEFT);
        }
        if (miscImages[9] != null) {
            drawClippedImage(graphics, miscImages[9], 2, gridSizes[12][0], gridSizes[12][1],
                    352 - gridSizes[12][0] - 6,
                    416 - (gridSizes[12][1] + 8) + (gridSizes[12][1] + 8) / 2 - gridSizes[12][1] / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Two-player result: both counter blocks, the winner's face blinking, and a star stack above
     * each from calcSlider. Flashing ends once flashCount exceeds both stacks together.
     */
    private final void drawResult(Graphics graphics) {
        int startX = (352 - (gridSizes[5][0] + 1 + gridSizes[6][0] + 2 + gridSizes[4][0] * 2 + 1) * 2) / 4;
        int shift = (352 - (gridSizes[5][0] + 1 + gridSizes[6][0] + 2 + gridSizes[4][0] * 2 + 1) * 2) % 4;
        int startY = 416 - topBarHeight;
        int stackY = rowY;
        int digitsY = 416 - gridSizes[4][1] - 2;
        int moves;
        if ((moves = matchesP1) > 99) {
            moves = 99;
        }
        int[] sMoves = splitNumber(moves);
        if (matchesP1 > matchesP2) {
            if (blinkTicks / 2 > 0) {
                drawClippedImage(graphics, miscImages[2], 0, gridSizes[5][0], gridSizes[5][1], startX, startY,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                drawClippedImage(graphics, miscImages[2], 2, gridSizes[5][0], gridSizes[5][1], startX, startY,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else {
            drawClippedImage(graphics, miscImages[2], 0, gridSizes[5][0], gridSizes[5][1], startX, startY,
                    Graphics.TOP | Graphics.LEFT);
        }
        drawClippedImage(graphics, miscImages[3], 0, gridSizes[6][0], gridSizes[6][1], startX + gridSizes[5][0] + 1,
                startY, Graphics.TOP | Graphics.LEFT);
        drawClippedImage(graphics, miscImages[4], 0, gridSizes[7][0], gridSizes[7][1], startX + gridSizes[5][0] + 1,
                startY + gridSizes[6][1] + 1, Graphics.TOP | Graphics.LEFT);
        drawClippedImage(graphics, miscImages[1], sMoves[0], gridSizes[4][0], gridSizes[4][1],
                startX + gridSizes[5][0] + gridSizes[6][0] + 2, digitsY, Graphics.TOP | Graphics.LEFT);
        drawClippedImage(graphics, miscImages[1], sMoves[1], gridSizes[4][0], gridSizes[4][1],
                startX + gridSizes[5][0] + gridSizes[6][0] + 2 + gridSizes[4][0] + 1, digitsY,
                Graphics.TOP | Graphics.LEFT);
        int res1 = calcSlider(1);
        drawStars(graphics, res1, startX + sliderX, stackY);
        int startX2 = startX * 3 + gridSizes[5][0] + 1 + gridSizes[6][0] + gridSizes[4][0] * 2 + 2 + 1 + shift;
        int moves2;
        if ((moves2 = matchesP2) > 99) {
            moves2 = 99;
        }
        int[] sMoves2 = splitNumber(moves2);
        if (matchesP2 > matchesP1) {
            if (blinkTicks / 2 > 0) {
                drawClippedImage(graphics, miscImages[2], 1, gridSizes[5][0], gridSizes[5][1], startX2, startY,
                        Graphics.TOP | Graphics.LEFT);
            } else {
                drawClippedImage(graphics, miscImages[2], 3, gridSizes[5][0], gridSizes[5][1], startX2, startY,
                        Graphics.TOP | Graphics.LEFT);
            }
        } else {
            drawClippedImage(graphics, miscImages[2], 1, gridSizes[5][0], gridSizes[5][1], startX2, startY,
                    Graphics.TOP | Graphics.LEFT);
        }
        drawClippedImage(graphics, miscImages[3], 0, gridSizes[6][0], gridSizes[6][1], startX2 + gridSizes[5][0] + 1,
                startY, Graphics.TOP | Graphics.LEFT);
        drawClippedImage(graphics, miscImages[4], 0, gridSizes[7][0], gridSizes[7][1], startX2 + gridSizes[5][0] + 1,
                startY + gridSizes[6][1] + 1, Graphics.TOP | Graphics.LEFT);
        drawClippedImage(graphics, miscImages[1], sMoves2[0], gridSizes[4][0], gridSizes[4][1],
                startX2 + gridSizes[5][0] + gridSizes[6][0] + 2, digitsY, Graphics.TOP | Graphics.LEFT);
        drawClippedImage(graphics, miscImages[1], sMoves2[1], gridSizes[4][0], gridSizes[4][1],
                startX2 + gridSizes[5][0] + gridSizes[6][0] + 2 + gridSizes[4][0] + 1, digitsY,
                Graphics.TOP | Graphics.LEFT);
        int res2 = calcSlider(2);
        drawStars(graphics, res2, startX2 + sliderX, stackY);
        if (flashCount > res2 + res1) {
            flashing = false;
        }
    }

    /**
     * Stacks count pieces 2 pixels apart, going up from sy. While flashing, only flashCount pieces
     * show, so the stacks grow by one each frame.
     */
    private final void drawStars(Graphics graphics, int count, int sx, int sy) {
        int length;
        if (flashing) {
            if ((length = flashCount) > count) {
                length = count;
            }
        } else {
            length = count;
        }
        for (int i = 0; i < length; i++) {
            drawClippedImage(graphics, cellBack, 4, cellWidth, cellHeight, sx, sy - 2 * i,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the clock icon and mm:ss, using strip frames 0-9 as digits and frame 10 as the
     * separator; 754000 ms shows 12:34.
     */
    private final void drawTimerPanel(Graphics graphics, int x) {
        long time;
        if (timerRunning) {
            // The clock stops at 59:59.
            if ((time = elapsedTime + sessionTime) > 3599000L) {
                elapsedTime = 3599000L;
                timerRunning = false;
                sessionTime = 0L;
            }
        } else {
            time = elapsedTime;
        }
        int minutes = (int) (time % 3600000L / 60000L);
        int seconds = (int) (time % 3600000L % 60000L / 1000L);
        drawClippedImage(graphics, miscImages[14], 0, gridSizes[17][0], gridSizes[17][1], x, 414 - gridSizes[17][1],
                Graphics.TOP | Graphics.LEFT);
        int y1 = 416 - gridSizes[10][1] - 2;
        int x1 = x + gridSizes[17][0] + 1;
        int[] sMinutes = splitNumber(minutes);
        drawClippedImage(graphics, miscImages[7], sMinutes[0], gridSizes[10][0], gridSizes[10][1], x1, y1,
                Graphics.TOP | Graphics.LEFT);
        x1 += gridSizes[10][0];
        drawClippedImage(graphics, miscImages[7], sMinutes[1], gridSizes[10][0], gridSizes[10][1], x1, y1,
                Graphics.TOP | Graphics.LEFT);
        x1 += gridSizes[10][0];
        drawClippedImage(graphics, miscImages[7], 10, gridSizes[10][0], gridSizes[10][1], x1, y1,
                Graphics.TOP | Graphics.LEFT);
        int[] sSeconds = splitNumber(seconds);
        x1 += gridSizes[10][0];
        drawClippedImage(graphics, miscImages[7], sSeconds[0], gridSizes[10][0], gridSizes[10][1], x1, y1,
                Graphics.TOP | Graphics.LEFT);
        drawClippedImage(graphics, miscImages[7], sSeconds[1], gridSizes[10][0], gridSizes[10][1],
                x1 + gridSizes[10][0], y1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws rings outlines, each one pixel further out around the w x h box.
     */
    private final void drawRing(Graphics graphics, int color, int x, int y, int w, int h, int rings) {
        graphics.setColor(color);
        for (int i = 0; i < rings; i++) {
            graphics.drawRect(x - i - 1, y - i - 1, w + 1 + i * 2, h + 1 + i * 2);
        }
    }

    /**
     * Draws the board screen in order: background, cards, score bar, cursor, counters, the large
     * card once revealed, and the end-of-game results. While paused, only message 29 is drawn.
     */
    private final void drawGame(Graphics graphics) {
        if (!paused) {
            drawBackground(graphics);
            if (!boardDone) {
                for (int i = 0; i < rows; i++) {
                    for (int j = 0; j < cols; j++) {
                        // Face-down cards show back frame 0.
                        if (board[i][j] < pairCount && board[i][j] > -1) {
                            drawClippedImage(graphics, cellBack, 0, cellWidth, cellHeight, boardX + cellWidthPad * j,
                                    boardY + cellHeightPad * i, Graphics.TOP | Graphics.LEFT);
                        } else if (board[i][j] >= pairCount || animMode == -1) {
                            // The card being turned up shows the current flip frame.
                            if (cursorRow == i && cursorCol == j && animMode == 1) {
                                drawClippedImage(graphics, cellBack, animPhase, cellWidth, cellHeight,
                                        boardX + cursorCol * cellWidthPad, boardY + cursorRow * cellHeightPad,
                                        Graphics.TOP | Graphics.LEFT);
                            } else if (animMode == -1) {
                                drawClippedImage(graphics, cellBack, animPhase, cellWidth, cellHeight,
                                        boardX + cursorCol * cellWidthPad, boardY + cursorRow * cellHeightPad,
                                        Graphics.TOP | Graphics.LEFT);
                                drawClippedImage(graphics, cellBack, animPhase, cellWidth, cellHeight,
                                        boardX + pickCol * cellWidthPad, boardY + pickRow * cellHeightPad,
                                        Graphics.TOP | Graphics.LEFT);
                            } else {
                                // Face-up cards show their small image, with a blinking frame when
                                // the last pair was a match.
                                int index = board[i][j] - pairCount;
                                graphics.drawImage(smallCards[index], boardX + cellWidthPad * j + 1,
                                        boardY + cellHeightPad * i + 1, Graphics.TOP | Graphics.LEFT);
                                if (pickState == 1) {
                                    drawCellFrame(graphics, blinkTimer, boardX + cellWidthPad * j + 1,
                                            boardY + cellHeightPad * i + 1);
                                } else {
                                    drawRing(graphics, palette[43], boardX + cellWidthPad * j + 1,
                                            boardY + cellHeightPad * i + 1, cellWidth - 2, cellHeight - 2, 1);
                                }
                            }
                        }
                    }
                }
            }
            graphics.setColor(palette[47]);
            graphics.fillRect(0, 416 - (gridSizes[5][1] - 16), 352, gridSizes[5][1] - 16);
            graphics.setColor(palette[49]);
            graphics.drawLine(0, 416 - (gridSizes[5][1] - 16), 352, 416 - (gridSizes[5][1] - 16));
            graphics.setColor(palette[48]);
            graphics.fillRect(0, 407, 352, 7);
            if (!boardDone) {
                if (pickState == 1) {
                    drawCellFrame(graphics, blinkTimer, boardX + cursorCol * cellWidthPad + 1,
                            boardY + cursorRow * cellHeightPad + 1);
                } else {
                    drawCursor(graphics);
                }
                if (twoPlayer) {
                    drawCounters(graphics, 1);
                    drawCounters(graphics, 2);
                } else {
                    drawCounters(graphics, 1);
                }
            }
            if (cardsRevealed && animTimer < 1) {
                drawPreview(graphics);
            }
            if (boardDone && twoPlayer) {
                if (subState == 212) {
                    drawCounters(graphics, 1);
                    drawCounters(graphics, 2);
                    graphics.setFont(fonts[3]);
                    drawShadowText(graphics, getText(16), 176, (416 - fonts[3].getBaselinePosition()) / 2,
                            palette[46], palette[45], Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawResult(graphics);
                    drawTitle(graphics, resultKind);
                }
            }
            if (boardDone && !twoPlayer) {
                drawCounters(graphics, 1);
                drawStats(graphics);
                return;
            }
        } else {
            drawMessage(graphics, 29);
        }
    }

    /**
     * Reads the number of card faces from the first byte of resource /m.
     */
    private final void loadCardCount() {
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream("/m");
            pairTypes = (short) stream.read();
            pairCount = pairTypes;
        } catch (Exception e) {
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws the text in shadowColor at all eight one-pixel neighbours, then in color on top.
     */
    public final void drawShadowText(Graphics graphics, String text, int x, int y, int shadowColor, int color,
            int anchor) {
        graphics.setColor(shadowColor);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws frame index of a horizontal strip by clipping to the frame box and shifting the image
     * left by index * width. Frame 3 of 20-pixel frames draws the image at x - 60, so its pixels
     * 60 to 79 show. A null image draws nothing.
     */
    public final void drawClippedImage(Graphics graphics, Image image, int index, int width, int height, int x,
            int y, int anchor) {
        if (image != null) {
            graphics.setClip(x, y, width, height);
            graphics.drawImage(image, x - index * width, y, anchor);
            graphics.setClip(0, 0, 352, 416);
        }
    }

    /**
     * Reads store 3 or 4 back into the game fields, state first and then the board; on an error,
     * whatever was read so far stays. Always returns 0.
     */
    private final int loadSavedGame(int storeId) {
        byte[] data;
        if ((data = readRecord(storeId)) != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                if (storeId == 3 || storeId == 4) {
                    readState(dis);
                    readBoard(dis);
                }
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * Builds a save from the fields of writeState followed by the board, and stores it as record 1
     * of store storeId. Always returns 0.
     */
    public final int saveGame(int storeId) {
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            if (storeId == 3 || storeId == 4) {
                writeState(dos);
                writeBoard(dos);
            }
            writeRecord(storeId, baos.toByteArray());
        } catch (Exception e) {
        } finally {
            try {
                baos.close();
                dos.close();
            } catch (Exception e) {
            }
        }
        return 0;
    }

    /**
     * Twenty ints in this order, which readState must follow: turn, sub-state, grid size, picks,
     * cursor, counts, animation, card back, size slot, the reveal flag as 1 or -1, and the banked
     * time in ms stored as an int.
     */
    public final void writeState(DataOutputStream dos) throws Exception {
        dos.writeInt(currentPlayer);
        dos.writeInt(subState);
        dos.writeInt(rows);
        dos.writeInt(cols);
        dos.writeInt(pickRow);
        dos.writeInt(pickCol);
        dos.writeInt(pick2Row);
        dos.writeInt(pick2Col);
        dos.writeInt(cursorRow);
        dos.writeInt(cursorCol);
        dos.writeInt(moveCount);
        dos.writeInt(moveCountP2);
        dos.writeInt(matchesP1);
        dos.writeInt(matchesP2);
        dos.writeInt(animMode);
        dos.writeInt(pickState);
        dos.writeInt(backIndex);
        dos.writeInt(selectedSize);
        if (cardsRevealed)
            dos.writeInt(1);
        else
            dos.writeInt(-1);
        dos.writeInt((int) elapsedTime);
    }

    /**
     * Reads the fields in writeState's order; a failed read leaves the remaining fields unchanged.
     */
    public final void readState(DataInputStream dis) throws Exception {
        try {
            currentPlayer = dis.readInt();
            // The saved sub-state is read into savedSubState; the game enters it after loading.
            savedSubState = dis.readInt();
            rows = dis.readInt();
            cols = dis.readInt();
            pickRow = dis.readInt();
            pickCol = dis.readInt();
            pick2Row = dis.readInt();
            pick2Col = dis.readInt();
            cursorRow = dis.readInt();
            cursorCol = dis.readInt();
            moveCount = dis.readInt();
            moveCountP2 = dis.readInt();
            matchesP1 = dis.readInt();
            matchesP2 = dis.readInt();
            animMode = (byte) dis.readInt();
            pickState = dis.readInt();
            backIndex = dis.readInt();
            selectedSize = dis.readInt();
            if (dis.readInt() == 1)
                cardsRevealed = true;
            else
                cardsRevealed = false;
            elapsedTime = dis.readInt();
        } catch (Exception e) {
        }
    }

    /**
     * Writes rows * cols ints, row by row.
     */
    public final void writeBoard(DataOutputStream dos) throws Exception {
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                dos.writeInt(board[i][j]);
            }
        }
    }

    /**
     * Uses rows and cols from readState, so it must run after it.
     */
    public final void readBoard(DataInputStream dis) throws Exception {
        try {
            board = new int[rows][cols];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    board[i][j] = dis.readInt();
                }
            }
            cellCount = (short) (rows * cols);
        } catch (Exception e) {
        }
    }

    /**
     * Reads record 2: three 8-byte times, three 4-byte move counts and three {day, month, year}
     * triples of 4-byte ints, low byte first, 72 bytes in all. When the record is missing, the
     * arrays stay zero, meaning no result yet.
     */
    private final void loadStats() {
        scores = new long[3];
        moves = new int[3];
        dates = new int[3][3];
        byte[] data = readRecord(2);
        try {
            if (storeStatus == 0) {
                int offset = 0;
                for (int i = 0; i < scores.length; i++) {
                    scores[i] = (data[offset + 7] & 0xff) << 56 | (data[offset + 6] & 0xff) << 48
                            | (data[offset + 5] & 0xff) << 40 | (data[offset + 4] & 0xff) << 32
                            | (data[offset + 3] & 0xff) << 24 | (data[offset + 2] & 0xff) << 16
                            | (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
                    offset += 8;
                }
                for (int i = 0; i < moves.length; i++) {
                    moves[i] = (data[offset + 3] & 0xff) << 24 | (data[offset + 2] & 0xff) << 16
                            | (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
                    offset += 4;
                }
                for (int i = 0; i < dates.length; i++) {
                    dates[i][0] = (data[offset + 3] & 0xff) << 24 | (data[offset + 2] & 0xff) << 16
                            | (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
                    offset += 4;
                    dates[i][1] = (data[offset + 3] & 0xff) << 24 | (data[offset + 2] & 0xff) << 16
                            | (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
                    offset += 4;
                    dates[i][2] = (data[offset + 3] & 0xff) << 24 | (data[offset + 2] & 0xff) << 16
                            | (data[offset + 1] & 0xff) << 8 | data[offset] & 0xff;
                    offset += 4;
                }
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the same 72-byte layout that loadStats reads.
     */
    private final void saveStats() {
        if (scores == null || moves == null) {
            scores = new long[3];
            moves = new int[3];
        }
        byte[] data = new byte[scores.length * 8 + moves.length * 4 + dates.length * 4 * 3];
        int offset = 0;
        for (int i = 0; i < scores.length; i++) {
            data[offset] = (byte) (scores[i] & 0xffL);
            data[offset + 1] = (byte) (scores[i] >>> 8 & 0xffL);
            data[offset + 2] = (byte) (scores[i] >>> 16 & 0xffL);
            data[offset + 3] = (byte) (scores[i] >>> 24 & 0xffL);
            data[offset + 4] = (byte) (scores[i] >>> 32 & 0xffL);
            data[offset + 5] = (byte) (scores[i] >>> 40 & 0xffL);
            data[offset + 6] = (byte) (scores[i] >>> 48 & 0xffL);
            data[offset + 7] = (byte) (scores[i] >>> 56 & 0xffL);
            offset += 8;
        }
        for (int i = 0; i < moves.length; i++) {
            data[offset] = (byte) (moves[i] & 0xff);
            data[offset + 1] = (byte) (moves[i] >>> 8 & 0xff);
            data[offset + 2] = (byte) (moves[i] >>> 16 & 0xff);
            data[offset + 3] = (byte) (moves[i] >>> 24 & 0xff);
            offset += 4;
        }
        for (int i = 0; i < dates.length; i++) {
            data[offset] = (byte) (dates[i][0] & 0xff);
            data[offset + 1] = (byte) (dates[i][0] >>> 8 & 0xff);
            data[offset + 2] = (byte) (dates[i][0] >>> 16 & 0xff);
            data[offset + 3] = (byte) (dates[i][0] >>> 24 & 0xff);
            offset += 4;
            data[offset] = (byte) (dates[i][1] & 0xff);
            data[offset + 1] = (byte) (dates[i][1] >>> 8 & 0xff);
            data[offset + 2] = (byte) (dates[i][1] >>> 16 & 0xff);
            data[offset + 3] = (byte) (dates[i][1] >>> 24 & 0xff);
            offset += 4;
            data[offset] = (byte) (dates[i][2] & 0xff);
            data[offset + 1] = (byte) (dates[i][2] >>> 8 & 0xff);
            data[offset + 2] = (byte) (dates[i][2] >>> 16 & 0xff);
            data[offset + 3] = (byte) (dates[i][2] >>> 24 & 0xff);
            offset += 4;
        }
        writeRecord(2, data);
    }

    /**
     * Reads a count byte from /c, then three bytes per colour, low byte first: bytes 0x10, 0x20,
     * 0x30 give 0x302010.
     */
    private final void loadPalette() {
        InputStream stream = null;
        try {
            palette = new int[(stream = getClass().getResourceAsStream("/c")).read()];
            byte[] buf = new byte[3];
            for (int i = 0; i < palette.length; i++) {
                stream.read(buf);
                palette[i] = (buf[2] & 0xff) << 16 | (buf[1] & 0xff) << 8 | buf[0] & 0xff;
            }
        } catch (Exception ex) {
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads a count byte from /f, then face, style and size bytes for each font.
     */
    private final void loadFonts() {
        InputStream stream = null;
        try {
            fonts = new Font[(stream = getClass().getResourceAsStream("/f")).read()];
            for (int i = 0; i < fonts.length; i++) {
                fonts[i] = Font.getFont(stream.read()/* face */, stream.read()/* style */, stream.read()/* size */);
            }
        } catch (Exception ex) {
        }
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Loads card count, colours, fonts and language text; a failing language header or file ends
     * the MIDlet. The locale is upper-cased, so "en-US" is looked up as "EN-US". Missing settings
     * are replaced by defaults and stored.
     */
    public MemEngine() {
        state = -1;
        subState = 200;
        loadCardCount();
        loadPalette();
        loadFonts();
        random.setSeed(System.currentTimeMillis());
        exitOnFailure(loadLanguageHeader());
        String str;
        if ((str = System.getProperty("microedition.locale")) != null) {
            str = str.toUpperCase();
        }
        exitOnFailure(loadLanguage(str));
        moreGames = new MoreGamesMenu(this);
        valueStack = new Vector();
        screenPositions = new Vector();
        if (loadSettings() != 0) {
            // No saved settings yet: store the defaults.
            settings = new byte[8];
            optionEntries = new byte[8][];
            settings[0] = 1;
            settings[1] = 1;
            // settings[2] picks the sound mode: 2 plays a random background track, 1 plays event
            // sounds, 0 stays silent.
            settings[2] = 2;
            settings[3] = 0;
            settings[4] = 0;
            settings[5] = 0;
            settings[6] = 0;
            settings[7] = 0;
            saveSettings();
        }
    }

    /**
     * Returns the index of a string equal to s, appending s when there is none, so each distinct
     * text is stored once and rows share indexes.
     */
    private final int indexOfString(String s, Vector v) {
        if (v == null)
            v = new Vector();
        int i = 0;
        do {
            if ((i = v.indexOf(s, i)) == -1) {
                v.addElement(s);
                i = v.size() - 1;
                return i;
            }
        } while (((String) v.elementAt(i)).length() != s.length());
        return i;
    }

    /**
     * Finishes entering state: builds its menu, adds items that depend on saved data, and restores
     * the cursor. When a load was requested, it switches to screen 15 and starts the loader
     * thread. ready is set last.
     */
    private final void startLoader() {
        // Every scroll slot resets on the next paint.
        expireLimit = 0;
        loadThread = null;
        if (loadRequested) {
            loadThread = new Thread() {
                public final void run() {
                    synchronized (this) {
                        // busy blocks keys until the thread finishes.
                        setLoading(true);
                        setProgress(0);
                        loadRequested = false;
                        long requestTime = System.currentTimeMillis();
                        switch (pendingScreen) {
                        case 6:
                            setProgress(0);
                            // Six progress steps. gridSizes must exist before loadImages fills it.
                            setLoadStep(6);
                            gridSizes = new short[19][2];
                            incrementProgress();
                            cellTypes = countImages("cell_");
                            if (cellTypes == 0) {
                                destroyApp(true);
                            }
                            incrementProgress();
                            incrementProgress();
                            bgCount = countImages("bg_");
                            incrementProgress();
                            loadImages();
                            incrementProgress();
                            prepareBoard();
                            incrementProgress();
                            break;
                        case 13:
                            setLoadStep(2);
                            // 200 means a new game; otherwise the sub-state saved by
                            // loadContinuedGame is entered.
                            if (subState == 200) {
                                setSubState(201);
                                elapsedTime = 0L;
                                resetTimer();
                            } else {
                                setSubState(savedSubState);
                            }
                            paused = false;
                            if (subState != 205) {
                                resetTimer();
                            }
                            incrementProgress();
                            incrementProgress();
                            incrementProgress();
                            if (settings[2] == 2) {
                                sound.stopAll();
                                sound.play(randomRange(1, 3));
                            }
                            break;
                        default:
                            break;
                        }
                        long dt;
                        if ((dt = System.currentTimeMillis() - requestTime) < 0L) {
                            try {
                                Thread.sleep(0L - dt);
                            } catch (Exception e) {
                            }
                        }
                        // loadRequested is now false, so this call builds the screen itself.
                        enterState(pendingScreen);
                        setLoading(false);
                    }
                }
            };
            // The progress screen shows until the thread enters pendingScreen.
            state = 15;
        } else if (state != 13) {
            // Every screen except the board is built from menuData.
            buildMenu(state);
        }
        switch (state) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5: {
            boolean missing = false;
            try {
                // The splash image name is "/" plus 65000 + state; a missing image skips straight
                // to the next splash.
                splashImage = Image.createImage(new StringBuffer().append("/").append(65000 + state).append(".png")
                        .toString());
            } catch (Exception e) {
                missing = true;
            }
            if (missing) {
                if (state == 5) {
                    startState(6, true);
                } else {
                    enterState(state + 1);
                }
            } else {
                splashTime = System.currentTimeMillis();
            }
            // Sound 0 starts on the last splash unless sound is off.
            if (state == 5 && settings[2] != 0) {
                sound.stopAll();
                sound.play(0);
            }
            break;
        }
        case 6:
            splashImage = null;
            if (valueStack != null) {
                valueStack.removeAllElements();
            }
            break;
        // One stats item per size option, with commands 30 to 32 for slots 0 to 2.
        case 7:
            loadStats();
            if (sizeOptions.length >= 1) {
                itemTexts.addElement(new Integer(indexOfString(getText(13), stringTable)));
                valueIds.addElement(new Integer(30));
                itemTotal++;
            }
            if (sizeOptions.length >= 2) {
                itemTexts.addElement(new Integer(indexOfString(getText(47), stringTable)));
                valueIds.addElement(new Integer(31));
                itemTotal++;
            }
            if (sizeOptions.length >= 3) {
                itemTexts.addElement(new Integer(indexOfString(getText(11), stringTable)));
                valueIds.addElement(new Integer(32));
                itemTotal++;
            }
            break;
        case 8:
            if (savedSettings == null) {
                savedSettings = new byte[8];
            }
            System.arraycopy(settings, 0, savedSettings, 0, settings.length);
            break;
        case 10: {
            char[] date = "25-09-2009".toCharArray();
            String[] lines = wrapText(new StringBuffer().append("(c) 20").append(date[8]).append(date[9])
                    .append(", \n").append(getText(83)).toString(), fonts[5],
                    340 - (gridSizes[15][0] / 2 + 2 - 6) - 2 - 3 - 3, 0);
            for (int i = 0; i < lines.length; i++) {
                addWrappedLines(lines[i], -1, 0);
            }
            addWrappedLines(getText(1), -1, 0);
            // Version from the MIDlet-Version application property.
            addWrappedLines(new StringBuffer().append("v.").append(getAppProperty("MIDlet-Version")).toString(), -1,
                    0);
            String[] moreLines = wrapText(getText(9), fonts[5], 340 - (gridSizes[15][0] / 2 + 2 - 6), 0);
            for (int i = 0; i < moreLines.length; i++) {
                addWrappedLines(moreLines[i], -1, 0);
            }
            break;
        }
        case 18:
            addWrappedLines(getText(26), -1, 0);
            break;
        case 19:
            addWrappedLines(getText(18), -1, 0);
            break;
        case 20:
            addWrappedLines(new StringBuffer().append(getText(31)).append(", ").append(getText(34)).append(": ")
                    .append(getText(74)).append("\n").append("\n").append(getText(29)).append(", ")
                    .append(getText(36)).append(": ").append(getText(72)).append("\n").append("\n")
                    .append(getText(30)).append(", ").append(getText(38)).append(": ").append(getText(73))
                    .append("\n").append("\n").append(getText(28)).append(", ").append(getText(40)).append(": ")
                    .append(getText(71)).append("\n").append("\n").append(getText(27)).append(", ")
                    .append(getText(37)).append(": ").append(getText(70)).append("\n").append("\n")
                    .append(getText(32)).append(": ").append(getText(57)).append("\n").append("\n")
                    .append(getText(45)).append(": ").append(getText(6)).toString(), -1, 0);
            break;
        case 24:
            // A continue item with command 5 appears only when a saved game exists.
            if (hasRecordStore(3)) {
                itemTexts.addElement(new Integer(indexOfString(getText(7), stringTable)));
                valueIds.addElement(new Integer(5));
                itemTotal++;
            }
            break;
        case 25:
            if (hasRecordStore(4)) {
                itemTexts.addElement(new Integer(indexOfString(getText(7), stringTable)));
                valueIds.addElement(new Integer(5));
                itemTotal++;
            }
            break;
        case 28:
            // One item per size option, all with command 2, which reads the cursor to learn the
            // chosen size.
            for (int i = 0; i < sizeOptions.length; i++) {
                if (i == 0) {
                    itemTexts.addElement(new Integer(indexOfString(getText(13), stringTable)));
                    valueIds.addElement(new Integer(2));
                    itemTotal++;
                }
                if (i == 1) {
                    itemTexts.addElement(new Integer(indexOfString(getText(47), stringTable)));
                    valueIds.addElement(new Integer(2));
                    itemTotal++;
                }
                if (i == 2) {
                    itemTexts.addElement(new Integer(indexOfString(getText(11), stringTable)));
                    valueIds.addElement(new Integer(2));
                    itemTotal++;
                }
            }
            break;
        case 30:
        case 31:
        case 32: {
            addWrappedLines(getText(81), -1, 0);
            addWrappedLines(new StringBuffer().append("").append(moves[slot]).toString(), -1, 1);
            addWrappedLines(getText(80), -1, 0);
            long totalSeconds;
            // scores are in ms: 754000 gives 754 s, so 34 seconds and 12 minutes, shown as
            // "12:34".
            int seconds = (int) ((totalSeconds = scores[slot] / 1000L) % 60L);
            int minutes = (int) ((totalSeconds - seconds) / 60L);
            addWrappedLines(new StringBuffer().append("").append(minutes < 10 ? "0" : "").append(minutes).append(":")
                    .append(seconds < 10 ? "0" : "").append(seconds).toString(), -1, 1);
            addWrappedLines(getText(10), -1, 0);
            addWrappedLines(new StringBuffer().append("").append(dates[slot][0]).append(".").append(dates[slot][1])
                    .append(".").append(dates[slot][2]).toString(), -1, 1);
            break;
        }
        case 33:
            if (moreGames != null) {
                moreGames.fire();
            }
            break;
        default:
            break;
        }
        // Restores the screen's saved cursor, or 0 when it lies past the items.
        if (canvas != null) {
            cursor = savedCursor(state);
            if (itemTotal <= cursor)
                cursor = 0;
            scrollTop = savedScrollTop(state);
        }
        // Started last, after the screen fields are set.
        if (loadThread != null)
            loadThread.start();
        ready = true;
    }

    /**
     * Tears down the current screen before a change: frees the splash image, stops sound when
     * leaving screen 8 with sound off, resets the load step when leaving 15, and saves list
     * positions before dropping the lists.
     */
    private final void clearScreenState() {
        switch (state) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            splashImage = null;
            break;
        case 8:
            if (settings[2] == 0) {
                sound.stopAll();
            }
            break;
        case 15:
            loadStep = 0;
            break;
        default:
            break;
        }
        switch (screenKind & 0xf) {
        case 1:
            labels = null;
            break;
        case 2:
            saveScreenPosition(state, cursor, scrollTop);
            valueIds = null;
            itemTexts = null;
            break;
        case 5:
            saveScreenPosition(state, cursor, scrollTop);
            itemTexts = null;
            optionTexts = null;
            valueIds = null;
            break;
        default:
            break;
        }
        softKeys = null;
    }

    /**
     * Runs a packed command. With bit 0x400 set, the current screen is pushed and screen cmd &
     * 0x3ff opens; command 6 goes back to the pushed screen and forgets the position of the one it
     * leaves. Commands 12 and 13 reach the end, which stores settings and returns to screen 6: 12
     * keeps the edits, while 13 first restores the copy made on screen 8.
     */
    public final void handleCommand(int cmd, boolean back) {
        if ((cmd & 0x400) != 0) {
            pushValue(state);
            enterState(cmd & 0x3ff);
            return;
        }
        if ((cmd & 0x3ff) == 6) {
            saveScreenPosition(state, 0, 0);
            screenKind &= ~0xf0;
            enterState(popValue());
            return;
        }
        switch (cmd & 0x3ff) {
        case 1:
            destroyApp(true);
            return;
        case 2: {
            // Screen 28 lists the size options in order, so the cursor is the index.
            short size = (short) cursor;
            cellCount = (short) sizeOptions[size];
            selectedSize = size;
            subState = 200;
            resetBoard();
            startState(13, true);
            return;
        }
        case 5:
            loadContinuedGame();
            subState = savedSubState;
            if (settings[2] == 2) {
                sound.stopAll();
                sound.play(randomRange(1, 3));
            }
            startState(13, true);
            return;
        case 7:
            // Clears the best result of the shown slot, stores the stats and reopens the slot's
            // screen so it shows zeros.
            moves[slot] = 0;
            scores[slot] = 0L;
            dates[slot][0] = 0;
            dates[slot][1] = 0;
            dates[slot][2] = 0;
            saveStats();
            switch (slot) {
            case 0:
                enterState(30);
                break;
            case 1:
                enterState(31);
                break;
            case 2:
                enterState(32);
                break;
            default:
                break;
            }
            return;
        case 12:
            break;
        case 13:
            System.arraycopy(savedSettings, 0, settings, 0, settings.length);
            break;
        case 19:
            enterState(8);
            return;
        case 20:
            twoPlayer = false;
            enterState(24);
            return;
        case 21:
            twoPlayer = true;
            enterState(25);
            return;
        case 22:
            // A new game goes to screen 26 or 27 when a saved game exists, else straight to 28.
            if (state == 24) {
                if (hasRecordStore(3)) {
                    enterState(26);
                    return;
                }
                enterState(28);
                return;
            }
            if (state == 25) {
                if (hasRecordStore(4)) {
                    enterState(27);
                    return;
                }
                enterState(28);
                return;
            }
            return;
        case 30:
            slot = 0;
            enterState(30);
            return;
        case 31:
            slot = 1;
            enterState(31);
            return;
        case 32:
            slot = 2;
            enterState(32);
            return;
        case 34:
            if (twoPlayer) {
                enterState(25);
                return;
            }
            enterState(24);
            return;
        case 35:
            switch (slot) {
            case 0:
                enterState(30);
                break;
            case 1:
                enterState(31);
                break;
            case 2:
                enterState(32);
                break;
            default:
                break;
            }
            return;
        case 100:
            return;
        case 500:
            // Runs the command of the highlighted item.
            if (valueIds != null && valueIds.size() > 0) {
                handleCommand(((Integer) valueIds.elementAt(cursor)).intValue() & 0x3fff, false);
                return;
            }
            return;
        default:
            return;
        }
        writeRecord(1, settings);
        enterState(6);
    }

    // Sub-states: 201/203 pick a card, 202/204 card flips, 207 compare, 209 pair shown, 205 game over,
    // 212 retry after a two-player draw.
    private final void updateState() {
        switch (subState) {
        case 201:
            // 201 also clears the match result, then falls into 203.
            pickState = -1;
        case 203:
            cardsRevealed = false;
            // The first pick sub-state after resuming only clears the saved sub-state.
            if (savedSubState != 200) {
                savedSubState = 200;
                return;
            }
            break;
        case 202:
        case 204:
            animPhase = 1;
            updatePreview();
            // A fresh flip turns the card face up. After resuming, the saved board already holds
            // it face up.
            if (savedSubState == 200) {
                animMode = 1;
                animTimer = 1;
                turnFaceUp(cursorRow, cursorCol);
            } else {
                savedSubState = 200;
            }
            // Sound mode 1 plays event sounds: 4 on the first card, 6 on a match and 5 on a miss.
            if (subState == 202 && settings[2] == 1) {
                sound.stopAll();
                sound.play(4);
            }
            if (subState == 204) {
                if (board[pickRow][pickCol] - pairCount == board[pick2Row][pick2Col] - pairCount) {
                    if (settings[2] == 1) {
                        sound.stopAll();
                        sound.play(6);
                    }
                } else if (settings[2] == 1) {
                    sound.stopAll();
                    sound.play(5);
                }
            }
            busy = false;
            return;
        case 205:
            if (savedSubState != 200 && matchesP1 != matchesP2) {
                savedSubState = 200;
            }
            // Single player: the best result for selectedSize is replaced when there was none,
            // when moves are fewer, or when moves are equal and the time is lower. With a best of
            // 20 moves in 90 s, 20 moves in 80 s replaces it, and 22 moves does not.
            if (!twoPlayer) {
                loadStats();
                Calendar calendar;
                int day = (calendar = Calendar.getInstance()).get(Calendar.DATE);
                int month = calendar.get(Calendar.MONTH) + 1;
                int year = calendar.get(Calendar.YEAR);
                if (moves[selectedSize] == 0) {
                    moves[selectedSize] = moveCount;
                    scores[selectedSize] = elapsedTime;
                    if (scores[selectedSize] > 3599000L) {
                        scores[selectedSize] = 3599000L;
                    }
                    dates[selectedSize][0] = day;
                    dates[selectedSize][1] = month;
                    dates[selectedSize][2] = year;
                    if (settings[2] == 1) {
                        sound.stopAll();
                        sound.play(8);
                    }
                } else if (moves[selectedSize] == moveCount) {
                    if (scores[selectedSize] > elapsedTime) {
                        scores[selectedSize] = elapsedTime;
                        if (scores[selectedSize] > 3599000L) {
                            scores[selectedSize] = 3599000L;
                        }
                        dates[selectedSize][0] = day;
                        dates[selectedSize][1] = month;
                        dates[selectedSize][2] = year;
                        if (settings[2] == 1) {
                            sound.stopAll();
                            sound.play(8);
                        }
                    }
                } else if (moves[selectedSize] > moveCount) {
                    moves[selectedSize] = moveCount;
                    scores[selectedSize] = elapsedTime;
                    if (scores[selectedSize] > 3599000L) {
                        scores[selectedSize] = 3599000L;
                    }
                    dates[selectedSize][0] = day;
                    dates[selectedSize][1] = month;
                    dates[selectedSize][2] = year;
                    if (settings[2] == 1) {
                        sound.stopAll();
                        sound.play(8);
                    }
                } else if (settings[2] == 1) {
                    sound.stopAll();
                    sound.play(7);
                }
                // A finished game's save is removed.
                if (hasRecordStore(3)) {
                    deleteRecordStore(3);
                }
                saveStats();
                return;
            }
            // Title text and blinking for the two-player result.
            if (matchesP1 == matchesP2) {
                resultKind = 12;
            } else if (matchesP1 > matchesP2) {
                resultKind = 58;
                blinkTicks = 4;
                turnChanged = true;
            } else {
                resultKind = 59;
                blinkTicks = 4;
                turnChanged = true;
            }
            flashing = true;
            flashCount = 1;
            if (settings[2] == 1) {
                sound.stopAll();
                sound.play(10);
            }
            if (hasRecordStore(4)) {
                deleteRecordStore(4);
                return;
            }
            break;
        case 207:
            cardsRevealed = false;
            // A found pair ends the game when no cards remain; otherwise 209 shows the pair.
            pickState = checkMatch();
            if (boardDone) {
                animMode = 0;
                setSubState(205);
                return;
            }
            setSubState(209);
            return;
        case 209:
            if (savedSubState != 200) {
                savedSubState = 200;
            }
            blinkTicks = 4;
            blinkTimer = 6;
            break;
        default:
            break;
        }
    }

    /**
     * Per-frame update. On the board it advances the session clock, the star flash, the blink
     * counters and the flip animation; on screen 33 moreGames updates; otherwise the splash timer
     * runs.
     */
    public final void updateFrame() {
        if (state == 33 && moreGames != null) {
            moreGames.update();
            return;
        }
        if (state == 13) {
            if (timerRunning) {
                sessionTime = System.currentTimeMillis() - startTime;
            }
            if (flashing) {
                flashCount++;
            }
            if (subState == 209 && turnChanged || subState == 205 && turnChanged) {
                if (blinkTicks > 0)
                    blinkTicks--;
                else
                    blinkTicks = 4;
            }
            if (subState == 214) {
                if (blinkTicks > 0)
                    blinkTicks--;
                else
                    blinkTicks = 4;
            }
            while (animTimer > 0)
                animTimer--;
            // Turning up runs phases 1 to 3, after which the card counts as revealed.
            if (animMode == 1) {
                if (animPhase < 3) {
                    animPhase++;
                } else {
                    animMode = 0;
                    cardsRevealed = true;
                }
                animTimer = 1;
            } else if (animMode == -1) {
                // Turning down runs the phases back to 1.
                if (animPhase > 1) {
                    animPhase--;
                } else {
                    // Turn both picked cards face down again.
                    animMode = 0;
                    if (board[pickRow][pickCol] >= pairCount && board[pickRow][pickCol] > -1) {
                        board[pickRow][pickCol] -= pairCount;
                    }
                    if (board[pick2Row][pick2Col] >= pairCount && board[pick2Row][pick2Col] > -1) {
                        board[pick2Row][pick2Col] -= pairCount;
                    }
                    pickRow = -1;
                    pickCol = -1;
                    pick2Row = -1;
                    pick2Col = -1;
                    setSubState(201);
                }
                animTimer = 1;
            }
            // While a found pair is shown, blinkTimer runs from 6 to 0 and wraps.
            switch (subState) {
            case 209:
                if (pickState == 1) {
                    if (blinkTimer == 0) {
                        blinkTimer = 6;
                        break;
                    }
                    blinkTimer--;
                }
                break;
            default:
                break;
            }
            return;
        }
        updateTimer();
    }

    /**
     * Starts each frame at scroll slot 0 and applies any pending slot reset once before drawing.
     */
    public final void paint(Graphics graphics) {
        drawCount = 0;
        if (expireLimit != -1) {
            expireCells(expireLimit);
            expireLimit = -1;
        }
        if (state == 13) {
            paintMain(graphics);
            return;
        }
        if (state == 33 && moreGames != null) {
            moreGames.paint(graphics);
            return;
        }
        paintScreen(graphics);
    }

    /**
     * Sets busy, which blocks input during loads, and returns the value.
     */
    public static final boolean setLoading(boolean value) {
        MemEngine.busy = value;
        return value;
    }

    /**
     * Progress shown by the bar on screen 15.
     */
    public static final int setProgress(int value) {
        MemEngine.loadProgress = value;
        return value;
    }

    /**
     * Number of steps the progress bar is divided into.
     */
    public static final int setLoadStep(int value) {
        loadStep = value;
        return value;
    }

    /**
     * Marks one more load step done.
     */
    public static final int incrementProgress() {
        return ++loadProgress;
    }
}
