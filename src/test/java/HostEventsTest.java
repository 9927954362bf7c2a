/*
 * Calls the host's callbacks on the shared canvas. During a game, hideNotify must pause play, stop
 * the timer and keep the counted session time in elapsedTime, and showNotify must start the timer
 * again. On the main menu, a repeated key must move the cursor as a press does, and sizeChanged
 * must build a new item list without moving the cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class HostEventsTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  @Test
  public void hidingPausesTheGameAndKeepsItsTimeShowingRestartsTheTimer() throws Exception {
    Phone.newGame("1 Player", "Small");
    // Waits until the clock has counted some time; hiding must keep what it counted.
    for (int i = 0; i < 1000 && MemEngine.sessionTime == 0; i++) Thread.sleep(10);
    // Read before hiding, so elapsedTime may only be equal or larger once the pause keeps it.
    long played = MemEngine.sessionTime;
    Phone.canvas.hideNotify();
    assertTrue(MemEngine.paused);
    assertFalse(MemEngine.timerRunning);
    assertTrue(MemEngine.elapsedTime + " ms kept of " + played, played > 0 && MemEngine.elapsedTime >= played);
    Phone.canvas.showNotify();
    assertTrue(MemEngine.timerRunning);
  }

  @Test
  public void aHeldKeyMovesTheMenuAndANewSizeRebuildsIt() throws Exception {
    Phone.mainMenu();
    Phone.canvas.keyRepeated(Phone.DOWN);
    // A null owner reads a static field.
    assertEquals(1, Phone.get(null, "cursor"));
    Object menu = Phone.get(Phone.engine, "itemTexts");
    // This is the size the host was started with, so the new list comes from the call itself.
    Phone.canvas.sizeChanged(352, 416);
    assertNotSame(menu, Phone.get(Phone.engine, "itemTexts"));
    assertEquals(Arrays.asList("Play", "More games", "Records", "Options", "Help", "About", "Exit"), Phone.items());
    assertEquals(1, Phone.get(null, "cursor"));
  }
}
