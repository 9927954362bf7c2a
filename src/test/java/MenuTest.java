import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.jar.Manifest;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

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
    MemEngine.stats[2] = 2;
    Phone.keys(Phone.RIGHT);
    assertEquals(0, MemEngine.stats[2]);
    Phone.keys(Phone.LEFT);
    assertEquals(2, MemEngine.stats[2]);
    Phone.keys(Phone.LEFT);
    assertEquals(1, MemEngine.stats[2]);
    Phone.keys(Phone.LEFT_SOFT);
    Phone.waitFor(6);
    assertEquals(1, storedSound());
    Phone.choose("Options", 8);
    Phone.keys(Phone.RIGHT);
    assertEquals(2, MemEngine.stats[2]);
    Phone.keys(Phone.RIGHT_SOFT);
    Phone.waitFor(6);
    assertEquals(1, MemEngine.stats[2]);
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
    int lines = Phone.items().size(), rows = (Integer) Phone.get(null, "visibleRows");
    assertTrue(lines > rows);
    for (int i = 0; i < lines; i++) Phone.keys(Phone.DOWN);
    assertEquals(lines - rows, Phone.get(null, "scrollTop"));
    for (int i = 0; i < lines; i++) Phone.keys(Phone.UP);
    assertEquals(0, Phone.get(null, "scrollTop"));
  }

  @Test
  public void aboutShowsYearHolderNameAndVersion() throws Exception {
    Phone.mainMenu();
    Phone.choose("About", 10);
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
    assertEquals("http://localhost/games/tile-twister.jad", link());
    Phone.keys(Phone.RIGHT);
    assertEquals("http://localhost/games/cafe-rush.jad", link());
    Phone.keys(Phone.RIGHT);
    assertEquals("http://localhost/games/tile-twister.jad", link());
    Phone.keys(Phone.LEFT);
    assertEquals("http://localhost/games/cafe-rush.jad", link());
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      Phone.keys(Phone.LEFT_SOFT);
    } finally {
      System.setOut(out);
    }
    assertTrue(printed.toString(), printed.toString().contains("http://localhost/games/cafe-rush.jad"));
    Phone.keys(Phone.RIGHT_SOFT);
    Phone.waitFor(6);
  }

  static String link() throws Exception {
    java.lang.reflect.Field link = MoreGamesMenu.class.getDeclaredField("link");
    link.setAccessible(true);
    return (String) link.get(MemEngine.game);
  }
}
