/*
 * Checks through the engine's player array which tracks start and stop as the sound mode, the game
 * and pausing change. Index 0 holds the title song, indexes 1 to 3 the songs that nextSong picks
 * from, and indexes 4 to 6 the card effects. Mode 2 plays music, mode 1 plays effects and mode 0
 * plays nothing, as the tests set settings[2] before each game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {
  /**
   * Written by the watcher thread and read by the test, so it is volatile.
   */
  static volatile boolean titleStarted;

  /**
   * Counts the players now started; null slots are skipped.
   */
  static int started() {
    int count = 0;
    for (Player player : MemEngine.sound.players) {
      if (player != null && player.getState() == Player.STARTED) count++;
    }
    return count;
  }

  @BeforeClass
  public static void start() throws Exception {
    // Polls until the title song is started or the main menu shows, so that song is seen even when
    // it ends before Phone.start returns.
    Thread watcher = new Thread() {
      public void run() {
        while (MemEngine.state != 6 && !titleStarted) {
          Player title = MemEngine.sound.players == null ? null : MemEngine.sound.players[0];
          titleStarted = title != null && title.getState() == Player.STARTED;
          Thread.yield();
        }
      }
    };
    watcher.start();
    Phone.start();
    watcher.join(10000);
  }

  @Test
  public void musicPlaysAtTitleAndInGameAndStopsOnPause() throws Exception {
    assertTrue(titleStarted);
    MemEngine.settings[2] = 2;
    Phone.newGame("1 Player", "Small");
    // Waits at most 1 s for the game's song to start.
    for (int i = 0; i < 100 && started() == 0; i++) Thread.sleep(10);
    assertEquals(1, started());
    Phone.keys('0');
    assertTrue(MemEngine.paused);
    assertEquals(0, started());
    // Fire ends the pause, and one song plays again.
    Phone.keys(Phone.FIRE);
    for (int i = 0; i < 100 && started() == 0; i++) Thread.sleep(10);
    assertEquals(1, started());
    // The right soft key opens the pause menu, which stops the music.
    Phone.keys(Phone.RIGHT_SOFT);
    assertEquals(0, started());
  }

  @Test
  public void effectsPlayTheFlipSoundAndOffPlaysNothing() throws Exception {
    MemEngine.settings[2] = 0;
    Phone.newGame("1 Player", "Small");
    Phone.flip(0, 0);
    Phone.flip(0, 1);
    // No flip, mismatch or match sound was made.
    assertEquals(Arrays.asList(null, null, null), Arrays.asList(MemEngine.sound.players).subList(4, 7));
    // Turns the two cards back, then switches to effects only.
    Phone.keys(Phone.FIRE);
    MemEngine.settings[2] = 1;
    Phone.flip(1, 0);
    // The flip sound plays, or has played and been closed by the host at its end.
    int flip = MemEngine.sound.players[4].getState();
    assertTrue("state " + flip, flip == Player.STARTED || flip == Player.CLOSED);
  }

  @Test
  public void endOfMediaGoesOnWithTheNextTrackInMusicMode() throws Exception {
    MemEngine.settings[2] = 2;
    Phone.mainMenu();
    // The title song plays once, and the host closes it at its end; the menu's song follows.
    MemEngine.sound.play(0);
    for (int i = 0; i < 500 && (MemEngine.sound.players[1] == null
        || MemEngine.sound.players[1].getState() != Player.STARTED); i++) Thread.sleep(10);
    assertEquals(Player.STARTED, MemEngine.sound.players[1].getState());

    Phone.newGame("1 Player", "Small");
    // A fresh prefetched player stands for the song at its end; the engine picks nextSong from 1
    // to 3 and starts it.
    MemEngine.sound.playerUpdate(prefetched(), "endOfMedia", null);
    int next = MemEngine.sound.nextSong;
    assertTrue(next >= 1 && next <= 3);
    assertEquals(Player.STARTED, MemEngine.sound.players[next].getState());

    Phone.keys('0');
    // While paused, the end of a song starts nothing.
    MemEngine.sound.playerUpdate(prefetched(), "endOfMedia", null);
    assertEquals(0, started());
  }

  /** A song at its end, as a JSR-135 host leaves it: prefetched. */
  private static Player prefetched() throws Exception {
    // Needs /1.mid on the test classpath.
    Player player = Manager.createPlayer(SoundTest.class.getResourceAsStream("/1.mid"), "audio/midi");
    player.prefetch();
    return player;
  }
}
