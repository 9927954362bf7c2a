/*
 * Drives the menus through key presses on the shared engine and checks their lists and stores. It
 * checks that the Options screen cycles the sound mode and keeps it or restores it, that the help
 * pages open and scroll, that About shows the manifest version, and that the More games screen
 * browses and hands its link to the host. Reflection reads and writes fields of MoreGamesMenu, and
 * each test starts from the main menu through Phone.mainMenu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  /**
   * Reads byte 2 of record 1 in store BS1, the stored copy of settings[2]; opening with false
   * throws if the store is missing.
   */
  static byte storedSound() throws Exception {
    RecordStore store = RecordStore.openRecordStore("BS1", false);
    byte[] settings = store.getRecord(1);
    store.closeRecordStore();
    return settings[2];
  }

  @Test
  public void optionsCycleTheSoundModeKeepItOrRestoreIt() throws Exception {
    Phone.mainMenu();
    Phone.choose("Options", 8);
    // Starting from mode 2 shows the cycle: right wraps to 0, and left steps back to 2 and then to
    // 1.
    MemEngine.settings[2] = 2;
    Phone.keys(Phone.RIGHT);
    assertEquals(0, MemEngine.settings[2]);
    Phone.keys(Phone.LEFT);
    assertEquals(2, MemEngine.settings[2]);
    Phone.keys(Phone.LEFT);
    assertEquals(1, MemEngine.settings[2]);
    // The left soft key keeps mode 1 and returns to the main menu, with the mode written to the
    // store.
    Phone.keys(Phone.LEFT_SOFT);
    Phone.waitFor(6);
    assertEquals(1, storedSound());
    Phone.choose("Options", 8);
    Phone.keys(Phone.RIGHT);
    assertEquals(2, MemEngine.settings[2]);
    // The right soft key drops the change from 1 to 2 in memory, and the store still holds 1.
    Phone.keys(Phone.RIGHT_SOFT);
    Phone.waitFor(6);
    assertEquals(1, MemEngine.settings[2]);
    assertEquals(1, storedSound());
  }

  @Test
  public void helpPagesOpenAndALongPageScrollsToItsLastFullPage() throws Exception {
    Phone.mainMenu();
    Phone.choose("Help", 9);
    assertEquals(Arrays.asList("How to play", "Two players", "Keys"), Phone.items());
    Phone.choose("Keys", 20);
    assertEquals("Left, 4: move left", Phone.items().get(0));
    Phone.keys(Phone.RIGHT_SOFT);
    Phone.choose("Two players", 19);
    Phone.keys(Phone.RIGHT_SOFT);
    Phone.choose("How to play", 18);
    // The text has more lines than fit on the screen, as the next check requires.
    int lines = Phone.items().size(), rows = (Integer) Phone.get(null, "visibleRows");
    assertTrue(lines > rows);
    // Pressing down once per line runs past the end, so scrollTop stops at lines minus
    // visibleRows, for example 20 lines and 8 rows give 12.
    for (int i = 0; i < lines; i++) Phone.keys(Phone.DOWN);
    assertEquals(lines - rows, Phone.get(null, "scrollTop"));
    for (int i = 0; i < lines; i++) Phone.keys(Phone.UP);
    assertEquals(0, Phone.get(null, "scrollTop"));
  }

  @Test
  public void aboutShowsYearHolderNameAndVersion() throws Exception {
    Phone.mainMenu();
    Phone.choose("About", 10);
    // The same file Phone.start passes to the host as the descriptor, so the shown version follows
    // it.
    FileInputStream descriptor = new FileInputStream("src/main/resources/META-INF/MANIFEST.MF");
    String version = new Manifest(descriptor).getMainAttributes().getValue("MIDlet-Version");
    descriptor.close();
    assertEquals(Arrays.asList("(c) 2009,", "MemEngine developers", "Memory", "v." + version, "Thank you for playing!"),
        Phone.items());
  }

  @Test
  public void moreGamesBrowsesWrapsAndHandsTheLinkToTheHost() throws Exception {
    Phone.mainMenu();
    Phone.choose("More games", 33);
    // There are two entries, so one step right from the second wraps back to the first, and one
    // step left from the first goes to the second.
    assertEquals("http://localhost/games/tile-twister.jad", link());
    Phone.keys(Phone.RIGHT);
    assertEquals("http://localhost/games/cafe-rush.jad", link());
    Phone.keys(Phone.RIGHT);
    assertEquals("http://localhost/games/tile-twister.jad", link());
    Phone.keys(Phone.LEFT);
    assertEquals("http://localhost/games/cafe-rush.jad", link());
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // System.out is swapped to catch what the host prints when it is handed the link; the finally
    // block puts it back even if the key press throws.
    System.setOut(new PrintStream(printed, true));
    try {
      Phone.keys(Phone.LEFT_SOFT);
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString(), printed.toString().contains("http://localhost/games/cafe-rush.jad"));
    // Leaves More games for the main menu.
    Phone.keys(Phone.RIGHT_SOFT);
    Phone.waitFor(6);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void moreGamesWithForceQuitShowsTheExitTextBeforeTheLink() throws Exception {
    Phone.mainMenu();
    Phone.choose("More games", 33);
    // Changes the shared menu's own table, so the entry and flag are removed again below.
    Hashtable<Object, Object> properties = (Hashtable<Object, Object>) field("properties").get(MemEngine.moreGames);
    properties.put("moregames.text.exitapp", "Bye");
    field("forceQuit").set(MemEngine.moreGames, true);
    Phone.keys(Phone.LEFT_SOFT);
    // With forceQuit set, the left soft key keeps the screen at state 33.
    assertEquals(33, MemEngine.state);
    // The exit text is drawn on the cleared screen in place of the description.
    Font font = MemEngine.fonts[1];
    Image shown = Image.createImage(352, 416), expected = Image.createImage(352, 416);
    MemEngine.moreGames.paint(shown.getGraphics());
    Graphics g = expected.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 352, 416);
    g.setColor(0xffffff);
    g.setFont(font);
    g.drawString("Bye", 176, 0, Graphics.TOP | Graphics.HCENTER);
    // Only the rows above 416 minus the font baseline are compared, so the bottom band of that
    // height is not part of the check.
    int height = 416 - font.getBaselinePosition();
    int[] shownRgb = new int[352 * height], expectedRgb = new int[352 * height];
    shown.getRGB(shownRgb, 0, 352, 0, 0, 352, height);
    expected.getRGB(expectedRgb, 0, 352, 0, 0, 352, height);
    // The menu is reset before the assert, so a failed compare does not leave forceQuit and the
    // text set for later tests.
    field("forceQuit").set(MemEngine.moreGames, false);
    properties.remove("moregames.text.exitapp");
    assertTrue(Arrays.equals(expectedRgb, shownRgb));
  }

  static String link() throws Exception {
    return (String) field("link").get(MemEngine.moreGames);
  }

  /**
   * Looks the field up on MoreGamesMenu and makes it accessible even when it is private.
   */
  static Field field(String name) throws Exception {
    Field field = MoreGamesMenu.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }
}
