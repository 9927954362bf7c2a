import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the MIDlet in the host, without a display, once per JVM, and drives it as a player does. */
final class Phone {
  /**
   * Key codes as this host reports them. Digit keys are sent as their characters, such as '0'.
   */
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
  static MemEngine engine;
  static GameCanvas canvas;

  /**
   * synchronized together with the null check starts the host only once per JVM, however many test
   * classes call this.
   */
  static synchronized MemEngine start() throws Exception {
    if (engine == null) {
      // Record stores are held in memory, so each JVM starts with none. The manifest supplies the
      // MIDlet properties.
      Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "352", "416",
          "MemEngine", "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF"});
      engine = (MemEngine) MIDletBridge.getCurrentMIDlet();
      // startState shows state 6 before its loader shows 15: wait for the loader to load the art,
      // then for its thread to end, which it does once the main menu is built.
      for (int i = 0; i < 2000 && !engine.gfxLoaded; i++) Thread.sleep(10);
      // Joins, for up to 10 s each, every thread whose class is declared inside MemEngine.
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
        if (thread.getClass().getEnclosingClass() == MemEngine.class) thread.join(10000);
      }
      waitFor(6);
      // Taken only once the main menu shows, when the current displayable is the game canvas.
      canvas = (GameCanvas) Display.getDisplay((MIDlet) engine).getCurrent();
    }
    return engine;
  }

  /** Waits, at most 10 s, until the MIDlet is in the state and not loading. */
  static void waitFor(int state) throws Exception {
    // busy is static. A state reached while still loading does not count. The limit is 1000 x 10
    // ms = 10 s.
    for (int i = 0; i < 1000 && (MemEngine.state != state || (Boolean) get(null, "busy")); i++) {
      Thread.sleep(10);
    }
    if (MemEngine.state != state) {
      throw new AssertionError("state " + MemEngine.state + ", not " + state);
    }
  }

  static void keys(int... codes) throws Exception {
    for (int code : codes) {
      // Keys go straight to the canvas. The 30 ms pause lets the game act on each key before the
      // next.
      canvas.keyPressed(code);
      Thread.sleep(30);
    }
  }

  /** Picks the item with this text on the current list and waits for the state (-1: no wait). */
  static void choose(String item, int state) throws Exception {
    List<String> items = items();
    int index = items.indexOf(item);
    if (index < 0) {
      throw new AssertionError(item + " not in " + items);
    }
    // Steps from the current cursor to the item. At most one of the two loops runs.
    for (int i = (Integer) get(null, "cursor"); i > index; i--) keys(UP);
    for (int i = (Integer) get(null, "cursor"); i < index; i++) keys(DOWN);
    keys(FIRE);
    if (state != -1) waitFor(state);
  }

  /** Goes back to the main menu by the game's own ways: the pause menu saves a running game. */
  static void mainMenu() throws Exception {
    // From state 13, right soft opens 14, whose left soft saves the game.
    if (MemEngine.state == 13) {
      keys(RIGHT_SOFT);
    }
    if (MemEngine.state == 14) {
      keys(LEFT_SOFT);
    }
    // Relies on right soft leading from every other screen back towards state 6. There is no limit
    // here.
    while (MemEngine.state != 6) {
      keys(RIGHT_SOFT);
    }
    waitFor(6);
  }

  /** Play, the players' item ("1 Player" or "2 Players"), New game (confirmed), and the size. */
  static void newGame(String players, String size) throws Exception {
    mainMenu();
    choose("Play", 23);
    choose(players, players.startsWith("1") ? 24 : 25);
    choose("New game", -1);
    // New game may first ask to confirm, and left soft confirms. Without that step the size list,
    // state 28, is already shown.
    if (MemEngine.state != 28) {
      keys(LEFT_SOFT);
    }
    waitFor(28);
    choose(size, 13);
  }

  /** Moves the cursor to the card and selects it, waits for it to turn, then selects again. */
  static void flip(int row, int col) throws Exception {
    // Waits for any turning card before moving the cursor.
    settle();
    for (int r = (Integer) get(engine, "cursorRow"); r < row; r++) keys(DOWN);
    for (int r = (Integer) get(engine, "cursorRow"); r > row; r--) keys(UP);
    for (int c = (Integer) get(engine, "cursorCol"); c < col; c++) keys(RIGHT);
    for (int c = (Integer) get(engine, "cursorCol"); c > col; c--) keys(LEFT);
    keys(FIRE);
    // Waits up to 1 s for the cards to show before the second select.
    for (int i = 0; i < 100 && !engine.cardsRevealed; i++) Thread.sleep(10);
    keys(FIRE);
  }

  /** The two cells of each face-down kind on the board: {row1, col1, row2, col2}. */
  static List<int[]> pairs() throws Exception {
    int[][] board = (int[][]) get(engine, "board");
    List<int[]> result = new ArrayList<int[]>();
    // Kinds run from 0 to pairCount - 1. Other cell values, such as -1, are never collected.
    for (int kind = 0; kind < engine.pairCount; kind++) {
      int[] cells = new int[4];
      int found = 0;
      for (int r = 0; r < board.length; r++) {
        for (int c = 0; c < board[r].length; c++) {
          // found < 4 keeps only the first two cells of a kind, in row order.
          if (board[r][c] == kind && found < 4) {
            cells[found++] = r;
            cells[found++] = c;
          }
        }
      }
      // A kind found on fewer than two cells is left out.
      if (found == 4) result.add(cells);
    }
    return result;
  }

  /** Turns both cards of a pair and takes them off with the next select. */
  static void match(int[] pair) throws Exception {
    flip(pair[0], pair[1]);
    flip(pair[2], pair[3]);
    // Only subState 209 needs the extra select.
    if (engine.subState == 209) keys(FIRE);
  }

  /** Turns two cards of different kinds; the next select turns them back. */
  static void miss() throws Exception {
    List<int[]> pairs = pairs();
    flip(pairs.get(0)[0], pairs.get(0)[1]);
    flip(pairs.get(1)[0], pairs.get(1)[1]);
    keys(FIRE);
    settle();
  }

  /** Waits until no card is turning. */
  static void settle() throws Exception {
    for (int i = 0; i < 100 && ((Byte) get(engine, "animMode") != 0 || (Boolean) get(null, "busy")); i++) {
      Thread.sleep(10);
    }
  }

  /** The items of the current list screen, or the lines of the current text screen, without the title. */
  static List<String> items() throws Exception {
    // A list screen keeps its entries in itemTexts and a text screen in labels. Both hold indexes
    // into stringTable, with the title at 0.
    Vector indexes = (Vector) get(engine, "itemTexts");
    if (indexes == null) indexes = (Vector) get(engine, "labels");
    Vector table = (Vector) get(null, "stringTable");
    List<String> result = new ArrayList<String>();
    for (int i = 1; i < indexes.size(); i++) {
      result.add((String) table.elementAt((Integer) indexes.elementAt(i)));
    }
    return result;
  }

  static Object get(Object owner, String name) throws Exception {
    return field(name).get(owner);
  }

  static void set(Object owner, String name, Object value) throws Exception {
    field(name).set(owner, value);
  }

  /**
   * Looks up fields on MemEngine only. A null owner reads a static field.
   */
  private static Field field(String name) throws Exception {
    Field field = MemEngine.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }
}
