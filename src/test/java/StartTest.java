/*
 * Watches the state while the first Phone.start boots the MIDlet. It checks that the splash at
 * state 5 shows before the main menu, that the art is loaded, that at least 3 s pass, and that the
 * menu lists its seven items and moves with the keys. Phone.start boots only once per JVM, so
 * these checks hold only when this test makes that first start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
  @Test
  public void splashThenLoadingThenMainMenu() throws Exception {
    long started = System.currentTimeMillis();
    Thread watcher = new Thread() {
      public void run() {
        // Notes the title splash before the main menu.
        while (MemEngine.state != 6 || Phone.engine == null) {
          if (MemEngine.state == 5) seenSplash = true;
          Thread.yield();
        }
      }
    };
    watcher.start();
    Phone.start();
    watcher.join(10000);
    assertTrue(seenSplash);
    assertTrue(Phone.engine.gfxLoaded);
    assertTrue(System.currentTimeMillis() - started >= 3000);
    assertEquals(Arrays.asList("Play", "More games", "Records", "Options", "Help", "About", "Exit"), Phone.items());
    Phone.keys(Phone.DOWN, Phone.DOWN);
    assertEquals(2, Phone.get(null, "cursor"));
    Phone.keys(Phone.UP);
    // The cursor rests on More games, and the left soft key opens it at state 33.
    Phone.keys(Phone.LEFT_SOFT);
    Phone.waitFor(33);
  }

  static volatile boolean seenSplash;
}
