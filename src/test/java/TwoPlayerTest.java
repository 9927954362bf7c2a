/*
 * Plays two-player games through key presses on the shared engine. It checks that a miss passes
 * the turn, that a 3 to 3 draw leads to a deciding round with an odd number of pairs, and that
 * Continue brings back a saved game with its sub-state and the player whose turn it is. A
 * one-player game started in between tests that restored values come from the store and not from
 * memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TwoPlayerTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  @Test
  public void aMissPassesTheTurnADrawLeadsToADecidingRoundAndItsWinnerIsShown() throws Exception {
    Phone.newGame("2 Players", "Small");
    List<int[]> pairs = Phone.pairs();
    // Player 1 takes the first three pairs and keeps the turn after each match.
    for (int[] pair : pairs.subList(0, 3)) {
      Phone.match(pair);
    }
    assertEquals(3, Phone.get(Phone.engine, "matchesP1"));
    // The miss passes the turn to player 2.
    Phone.miss();
    assertEquals(2, Phone.get(Phone.engine, "currentPlayer"));
    for (int[] pair : pairs.subList(3, 6)) {
      Phone.match(pair);
    }
    assertEquals(3, Phone.get(Phone.engine, "matchesP2"));
    assertEquals(205, Phone.engine.subState);
    // A 3 to 3 draw gives result kind 12; fire then shows the deciding round at sub-state 212.
    assertEquals(12, Phone.get(Phone.engine, "resultKind"));
    Phone.keys(Phone.FIRE);
    assertEquals(212, Phone.engine.subState);
    // The draw is saved and left; a new game then has the size chosen, not the deciding round's.
    Phone.mainMenu();
    Phone.newGame("1 Player", "Small");
    // The new one-player game gets the 12 cards of Small, not the deciding round's board.
    assertEquals(12, (Integer) Phone.get(Phone.engine, "rows") * (Integer) Phone.get(Phone.engine, "cols"));
    Phone.mainMenu();
    Phone.choose("Play", 23);
    Phone.choose("2 Players", 25);
    Phone.choose("Continue", 13);
    // Continue comes back to the deciding round.
    assertEquals(212, Phone.engine.subState);
    Phone.keys(Phone.FIRE);
    int rows = (Integer) Phone.get(Phone.engine, "rows"), cols = (Integer) Phone.get(Phone.engine, "cols");
    // The deciding round has an odd number of pairs, so it cannot end in a draw.
    assertEquals(1, rows * cols / 2 % 2);
    for (int[] pair : Phone.pairs()) {
      Phone.match(pair);
    }
    assertEquals(205, Phone.engine.subState);
    // The deciding round ends with result kind 58, and fire then returns to the main menu.
    assertEquals(58, Phone.get(Phone.engine, "resultKind"));
    Phone.keys(Phone.FIRE);
    Phone.waitFor(6);
  }

  @Test
  public void continueRestoresWhoseTurnItIs() throws Exception {
    Phone.newGame("2 Players", "Small");
    Phone.miss();
    Phone.mainMenu();
    // A one-player game, started and left, takes the turn and the board in memory.
    Phone.newGame("1 Player", "Small");
    Phone.mainMenu();
    Phone.choose("Play", 23);
    Phone.choose("2 Players", 25);
    Phone.choose("Continue", 13);
    // The miss passed the turn to player 2, and Continue brings back that turn after the
    // one-player game was played in between.
    assertEquals(2, Phone.get(Phone.engine, "currentPlayer"));
    assertTrue(Phone.engine.twoPlayer);
  }
}
