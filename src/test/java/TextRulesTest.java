/*
 * Checks the text rules of the engine's static helpers and of MoreGamesMenu. It checks how
 * wrapText breaks lines, how getText reads each encoding of a language table that the test swaps
 * in for a moment, and how a MoreGamesMenu reads its mi properties file. To hand the menu a file
 * of its own, a child class loader defines a fresh copy of MoreGamesMenu whose resource lookup for
 * mi returns a temporary file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRulesTest {
  static Font font;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
    // The width checks below are all measured in this font.
    font = MemEngine.fonts[5];
  }

  @Test
  public void wrapBreaksAfterSeparatorsAtForcedBreaksInsideLongWordsAndIndents() {
    // Two pixels wider than "one two", so the break falls after the space and "three" goes to the
    // next line.
    assertArrayEquals(new String[] {"one two", "three"},
        MemEngine.wrapText("one two three", font, font.stringWidth("one two") + 2, 0));
    // One pixel narrower than the whole word, so the break falls after the hyphen, which stays on
    // the first line.
    assertArrayEquals(new String[] {"one-", "two"},
        MemEngine.wrapText("one-two", font, font.stringWidth("one-two") - 1, 0));
    assertArrayEquals(new String[] {"one", "two"}, MemEngine.wrapText("one\ntwo", font, 300, 0));
    // Just over four W wide, so the word has to be split inside; the joined pieces must equal the
    // input, so no character is lost or added.
    int width = font.stringWidth("WWWW") + 1;
    String[] pieces = MemEngine.wrapText("WWWWWWWWWW", font, width, 0);
    StringBuffer joined = new StringBuffer();
    for (String piece : pieces) {
      assertTrue(font.stringWidth(piece) < width);
      joined.append(piece);
    }
    assertEquals("WWWWWWWWWW", joined.toString());
    // An indent of 2 puts two spaces before the line.
    assertArrayEquals(new String[] {"  one two"}, MemEngine.wrapText("one two", font, 300, 2));
  }

  /** A language table holding text 0 only, in the given encoding. */
  static String text0(int encoding, byte[] text) {
    // The table starts with 7 header bytes: byte 0 holds the encoding, byte 3 the offset 7 where
    // the text is copied, and byte 5 the offset where it ends, equal to the table length. Both
    // offsets fit in one byte, so the text can be at most 248 bytes.
    byte[] table = new byte[7 + text.length];
    table[0] = (byte) encoding;
    table[3] = 7;
    table[5] = (byte) (7 + text.length);
    System.arraycopy(text, 0, table, 7, text.length);
    // The shipped table is put back in the finally block, so later tests read their normal texts.
    byte[] shipped = MemEngine.langData;
    MemEngine.langData = table;
    try {
      return MemEngine.getText(0);
    } finally {
      MemEngine.langData = shipped;
    }
  }

  @Test
  public void textsAreReadInEachEncodingOfTheFormat() {
    // In encoding 0 a carriage return comes back as a newline.
    assertEquals("Go\non", text0(0, new byte[] {'G', 'o', '\r', 'o', 'n'}));
    // Encoding 1 takes two bytes per character, low byte first: 0xe9 then 0 gives é.
    assertEquals("Caf\u00e9\n", text0(1, new byte[] {'C', 0, 'a', 0, 'f', 0, (byte) 0xe9, 0, '\r', 0}));
    // Encoding 2 is UTF-8: é takes two bytes and € takes three.
    assertEquals("Caf\u00e9 \u20ac", text0(2, new byte[] {'C', 'a', 'f', (byte) 0xc3, (byte) 0xa9, ' ',
        (byte) 0xe2, (byte) 0x82, (byte) 0xac}));
  }

  /** A MoreGamesMenu that reads the given text as its "mi". */
  static Object moreGames(String mi) throws Exception {
    // Holds the text as UTF-8, and is deleted when the JVM exits.
    final File file = File.createTempFile("more-games", null);
    file.deleteOnExit();
    FileOutputStream out = new FileOutputStream(file);
    out.write(mi.getBytes("UTF-8"));
    out.close();
    // Defines MoreGamesMenu again from the parent's class file, so the class belongs to this
    // loader, and every other class, MemEngine among them, comes from the parent.
    ClassLoader loader = new ClassLoader(MoreGamesMenu.class.getClassLoader()) {
      protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.equals("MoreGamesMenu")) return super.loadClass(name, resolve);
        // A second request returns the class already defined, since defining the same name twice
        // in one loader fails.
        Class<?> loaded = findLoadedClass(name);
        if (loaded != null) return loaded;
        try {
          InputStream in = getParent().getResourceAsStream("MoreGamesMenu.class");
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          for (int b; (b = in.read()) != -1;) bytes.write(b);
          return defineClass(name, bytes.toByteArray(), 0, bytes.size());
        } catch (java.io.IOException e) {
          throw new ClassNotFoundException(name, e);
        }
      }

      public URL getResource(String name) {
        try {
          // The name mi is answered with the temporary file, and any other name goes to the
          // parent.
          return name.equals("mi") ? file.toURI().toURL() : super.getResource(name);
        } catch (java.net.MalformedURLException e) {
          throw new IllegalStateException(e);
        }
      }
    };
    // MemEngine is shared with the parent, so the running engine fits the constructor.
    return loader.loadClass("MoreGamesMenu").getConstructor(MemEngine.class).newInstance(Phone.engine);
  }

  static Object field(Object menu, String name) throws Exception {
    // Looks the field up on the menu's own class, which differs from the MoreGamesMenu the test
    // itself sees.
    Field field = menu.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(menu);
  }

  @Test
  public void moreGamesDecodesUtf8KeepsEqualsInValuesLetsLaterKeysWinAndRefusesALineWithoutEquals()
      throws Exception {
    // The link keeps the = after its first one, and the second name line replaces the first.
    Object menu = moreGames("moregames.game.1.name=A\r\nmoregames.game.1.desc=Caf\u00e9 \u20ac5\r\n"
        + "moregames.game.1.link=http://localhost/a?b=c\r\nmoregames.game.1.name=B\r\n");
    assertTrue((Boolean) field(menu, "enabled"));
    Hashtable properties = (Hashtable) field(menu, "properties");
    assertEquals("http://localhost/a?b=c", properties.get("moregames.game.1.link"));
    assertEquals("B", properties.get("moregames.game.1.name"));
    // fire fills descLines from the chosen game's description.
    menu.getClass().getMethod("fire").invoke(menu);
    assertEquals("Caf\u00e9 \u20ac5", ((String[]) field(menu, "descLines"))[0]);
    // A line without = leaves the menu disabled.
    assertFalse((Boolean) field(moreGames("moregames.game.1.name=A\r\nno value\r\n"), "enabled"));
  }
}
