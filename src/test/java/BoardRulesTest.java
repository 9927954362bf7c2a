/*
 * Calls engine methods directly, without keys, to pin the numbers behind board size options, grid
 * fitting, the two-player result stacks, and the game and record stores. Each test writes private
 * fields with Phone.set, runs one method and reads fields back with Phone.get. All tests share one
 * engine and leave their values in it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the game jobs, on the engine the host started, from its main menu. */
public class BoardRulesTest {
  /**
   * The same instance as Phone.engine, because Phone.start boots the MIDlet only once per JVM.
   */
  static MemEngine engine;

  @BeforeClass
  public static void start() throws Exception {
    engine = Phone.start();
  }

  /**
   * Picks the first declared method with this name and argument count; parameter types are not
   * compared, and boxed ints are unboxed by invoke. It throws NoSuchMethodException when no method
   * matches.
   */
  static Object call(String name, Object... args) throws Exception {
    for (Method method : MemEngine.class.getDeclaredMethods()) {
      if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
        method.setAccessible(true);
        return method.invoke(engine, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  @Test
  public void cardCountsGiveUpToThreeEvenBoardSizes() throws Exception {
    engine.computeSizeOptions((short) 37);
    // With 37 cards the options are 12, 24 and 36; with 20 cards they are only 12 and 20.
    assertArrayEquals(new int[] {12, 24, 36}, (int[]) Phone.get(engine, "sizeOptions"));
    engine.computeSizeOptions((short) 20);
    assertArrayEquals(new int[] {12, 20}, (int[]) Phone.get(engine, "sizeOptions"));
  }

  @Test
  public void aGridThatOvershootsDropsALineAndThenItsOddLine() throws Exception {
    // 18 cells of 53x59 under the 40-pixel top bar grow to 4x5, drop a row to 3x5, then the odd row.
    engine.fitGrid((short) 18, (short) 53, (short) 59);
    // The grid ends at 2 rows by 5 columns, that is 10 cells for the 18 asked.
    assertEquals(2, Phone.get(engine, "rows"));
    assertEquals(5, Phone.get(engine, "cols"));
  }

  @Test
  public void resultStacksScaleTheLeaderToTheRange() throws Exception {
    // The counts stay at 8 and 4, so only the range changes between the two pairs of checks.
    Phone.set(engine, "sliderRange", 10);
    Phone.set(engine, "matchesP1", 8);
    Phone.set(engine, "matchesP2", 4);
    assertEquals(10, engine.calcSlider(1));
    assertEquals(4, engine.calcSlider(2));
    Phone.set(engine, "sliderRange", 20);
    assertEquals(16, engine.calcSlider(1));
    assertEquals(8, engine.calcSlider(2));
  }

  @Test
  public void aSavedGameAndTheRecordsComeBackFromTheirStores() throws Exception {
    // Two rows of three with negative cells and values of several sizes, so the round trip has to
    // keep each value and sign.
    int[][] board = {{3, -1, 21}, {-1, 3, 2}};
    Phone.set(engine, "board", board);
    Phone.set(engine, "rows", 2);
    Phone.set(engine, "cols", 3);
    Phone.set(engine, "cursorCol", 2);
    Phone.set(engine, "moveCount", 7);
    Phone.set(engine, "currentPlayer", 2);
    engine.subState = 203;
    // Slot 3 is both written here and read back by loadSavedGame below.
    engine.saveGame(3);
    // The fields are reset first, so the checks can pass only from the loaded copy.
    Phone.set(engine, "board", null);
    Phone.set(engine, "cursorCol", 0);
    Phone.set(engine, "moveCount", 0);
    Phone.set(engine, "currentPlayer", 1);
    call("loadSavedGame", 3);
    assertArrayEquals(board, (int[][]) Phone.get(engine, "board"));
    assertEquals(2, Phone.get(engine, "cursorCol"));
    assertEquals(7, Phone.get(engine, "moveCount"));
    assertEquals(2, Phone.get(engine, "currentPlayer"));
    // The sub-state set before saving comes back in savedSubState, not in subState.
    assertEquals(203, engine.savedSubState);

    // Three entries with an all-zero middle one; scores is nulled before loadStats, so its array
    // must come from the store.
    Phone.set(engine, "scores", new long[] {61000L, 0L, 3599000L});
    Phone.set(engine, "moves", new int[] {9, 0, 40});
    Phone.set(engine, "dates", new int[][] {{12, 12, 2026}, {0, 0, 0}, {1, 2, 2027}});
    call("saveStats");
    Phone.set(engine, "scores", null);
    call("loadStats");
    assertArrayEquals(new long[] {61000L, 0L, 3599000L}, (long[]) Phone.get(engine, "scores"));
    assertArrayEquals(new int[] {9, 0, 40}, (int[]) Phone.get(engine, "moves"));
    assertArrayEquals(new int[][] {{12, 12, 2026}, {0, 0, 0}, {1, 2, 2027}}, (int[][]) Phone.get(engine, "dates"));
  }
}
