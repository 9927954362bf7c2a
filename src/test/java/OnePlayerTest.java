/*
 * Plays one-player games through key presses and reads the engine's fields to check moves, time,
 * records, pausing, saving and continuing. Phone.newGame, Phone.flip and Phone.match find the
 * cards through the private board array and steer the cursor to them. The tests share one engine,
 * and the records and saved game in its store carry from one test to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class OnePlayerTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  /** Plays a small board to its end: a pair a move. */
  static void playSmallBoard() throws Exception {
    Phone.newGame("1 Player", "Small");
    for (int[] pair : Phone.pairs()) {
      Phone.match(pair);
    }
  }

  @Test
  public void aGameIsPlayedToTheEndAndItsRecordKept() throws Exception {
    long before = System.currentTimeMillis();
    Phone.newGame("1 Player", "Small");
    // The clock starts somewhere between before and started, so those two times bound the time the
    // record may hold.
    long started = System.currentTimeMillis();
    List<int[]> pairs = Phone.pairs();
    // A small board holds 12 cards in 6 pairs.
    assertEquals(6, pairs.size());
    int[] first = pairs.get(0);
    Phone.flip(first[0], first[1]);
    // The card already face up cannot be picked again.
    Phone.flip(first[0], first[1]);
    assertEquals(203, Phone.engine.subState);
    Phone.flip(first[2], first[3]);
    // This select takes the matched first pair off the board.
    Phone.keys(Phone.FIRE);
    // Nor can a removed one.
    Phone.flip(first[0], first[1]);
    assertEquals(201, Phone.engine.subState);
    // The first pair is already off and the last is played below, so only the middle four are
    // matched here.
    for (int[] pair : pairs.subList(1, pairs.size() - 1)) {
      Phone.match(pair);
    }
    // The last pair turns its cards in frames after this, and each frame takes the time.
    long played = System.currentTimeMillis() - started;
    Phone.match(pairs.get(pairs.size() - 1));
    // Taken after the last match, so the record can be no later than this time.
    long most = System.currentTimeMillis() - before;
    assertEquals(205, Phone.engine.subState);
    // One move per pair; the selects on the open card and on the removed one did not count.
    assertEquals(6, Phone.get(Phone.engine, "moveCount"));
    Phone.keys(Phone.FIRE);
    Phone.waitFor(6);
    Phone.choose("Records", 7);
    Phone.choose("Small", 30);
    List<String> record = Phone.items();
    // The time line reads as mm:ss after a leading space, for example " 00:04".
    String[] time = record.get(3).trim().split(":");
    long seconds = Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]);
    // Whole seconds are kept, so played 4300 ms with a record of 00:04 passes: 5000 is above 4300,
    // and 4000 is at most the time since before.
    assertTrue(played + " ms played, record " + record.get(3), (seconds + 1) * 1000 > played && seconds * 1000 <= most);
    Calendar today = Calendar.getInstance();
    // The date is day, month and year without zero padding, each line led by a space.
    assertEquals(Arrays.asList("Moves", " 6", "Time", record.get(3), "Date",
        " " + today.get(Calendar.DATE) + "." + (today.get(Calendar.MONTH) + 1) + "." + today.get(Calendar.YEAR)),
        record);
  }

  @Test
  public void aRecordIsResetOnlyWhenConfirmed() throws Exception {
    playSmallBoard();
    // Leaves the results screen for the main menu.
    Phone.keys(Phone.FIRE);
    Phone.choose("Records", 7);
    Phone.choose("Small", 30);
    // The left soft key asks for confirmation at state 12, and the right soft key declines it, so
    // the record of 6 moves is kept.
    Phone.keys(Phone.LEFT_SOFT);
    Phone.waitFor(12);
    Phone.keys(Phone.RIGHT_SOFT);
    Phone.waitFor(30);
    assertEquals(" 6", Phone.items().get(1));
    Phone.keys(Phone.LEFT_SOFT);
    Phone.waitFor(12);
    // Confirmed this time, so every field goes back to zero.
    Phone.keys(Phone.LEFT_SOFT);
    Phone.waitFor(30);
    assertEquals(Arrays.asList("Moves", " 0", "Time", " 00:00", "Date", " 0.0.0"), Phone.items());
  }

  @Test
  public void pauseStopsTheTimerAndThePauseMenuSaves() throws Exception {
    Phone.newGame("1 Player", "Small");
    long started = System.currentTimeMillis();
    // The miss counts one move and leaves both cards face down again.
    Phone.miss();
    // Waits until the clock has counted the time played so far; the pause must keep it.
    long played = System.currentTimeMillis() - started;
    for (int i = 0; i < 1000 && MemEngine.sessionTime < played; i++) Thread.sleep(10);
    // The '0' key pauses the game.
    Phone.keys('0');
    assertTrue(MemEngine.paused);
    long time = MemEngine.elapsedTime;
    assertTrue(time + " ms kept of " + played, time >= played);
    Thread.sleep(300);
    // During 300 ms of pause the sum of elapsedTime and sessionTime stays at the kept value, so
    // the clock adds nothing while paused.
    assertEquals(time, MemEngine.elapsedTime + MemEngine.sessionTime);
    Phone.keys(Phone.DOWN);
    assertTrue(!MemEngine.paused && MemEngine.timerRunning);
    // The right soft key opens the pause menu at state 14, and its left soft key saves the game
    // and goes to the main menu.
    Phone.keys(Phone.RIGHT_SOFT);
    Phone.waitFor(14);
    Phone.keys(Phone.LEFT_SOFT);
    Phone.waitFor(6);
    Phone.choose("Play", 23);
    Phone.choose("1 Player", 24);
    // With a game saved, the one-player list offers Continue after New game.
    assertEquals(Arrays.asList("New game", "Continue"), Phone.items());
  }

  @Test
  public void continueRestoresTheSavedGame() throws Exception {
    Phone.newGame("1 Player", "Small");
    Phone.miss();
    // Moves the cursor off its start, so the restore of its position is checked.
    Phone.keys(Phone.DOWN, Phone.RIGHT);
    Object row = Phone.get(Phone.engine, "cursorRow"), col = Phone.get(Phone.engine, "cursorCol");
    Phone.mainMenu();
    // Copied row by row, so the next game cannot change the copy if it writes into the same
    // arrays.
    int[][] board = ((int[][]) Phone.get(Phone.engine, "board")).clone();
    for (int r = 0; r < board.length; r++) board[r] = board[r].clone();
    long time = MemEngine.elapsedTime;
    // Another game, started and left, takes the board, cursor, moves and time in memory.
    Phone.newGame("2 Players", "Small");
    Phone.mainMenu();
    Phone.choose("Play", 23);
    Phone.choose("1 Player", 24);
    Phone.choose("Continue", 13);
    assertTrue(Arrays.deepEquals(board, (int[][]) Phone.get(Phone.engine, "board")));
    assertEquals(row, Phone.get(Phone.engine, "cursorRow"));
    assertEquals(col, Phone.get(Phone.engine, "cursorCol"));
    // The only move was the miss.
    assertEquals(1, Phone.get(Phone.engine, "moveCount"));
    assertEquals(time, MemEngine.elapsedTime);
    Phone.mainMenu();
    Phone.choose("Play", 23);
    Phone.choose("1 Player", 24);
    // Ends at state 26; later tests reach the main menu through Phone.mainMenu, which presses the
    // right soft key until it gets there.
    Phone.choose("New game", 26);
  }
}
