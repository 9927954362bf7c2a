/*
 * Shows a full-screen catalogue of entries read from a key=value resource: the constructor parses
 * it into properties and, on success, reads colours, flags and the entry count. Each entry, game N
 * or a closing operator entry, is laid out by loadGame, which sets the image, link and wrapped
 * description that paint and paintSoftKeys draw. update advances the description and exit-text
 * scrolls, and keyPressed cycles entries, opens links or shows the exit text, leaving by returning
 * the engine to state 6. fire loads the selected entry, or with no entries opens the link at once,
 * and does nothing while enabled is false.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MoreGamesMenu
{
  /**
   * True only when the resource was read and parsed without an exception.
   */
  public boolean enabled = false;
  private MemEngine engine = null;
  private boolean forceQuit = false;

  /**
   * Holds every key=value pair from the resource; a repeated key keeps its last value.
   */
  private Hashtable properties = null;
  /**
   * Indexes 0 and 1 are game background and text, 2 and 3 operator background and text, 4 and 5
   * the operator colours used when platform requests are off.
   */
  private int[] colors = null;

  /**
   * Game entries plus the operator entry; stays 0 when moregames.url is set.
   */
  private int gameCount = 0;
  private int selected = 0;
  /**
   * Target for openLink, resolved by loadGame for the shown entry; moregames.url replaces it when
   * present.
   */
  private String link = null;
  private Image softkeyIcons = null;
  private Image gameImage = null;

  /**
   * Size of one frame in the six-frame softkey icon strip, or a font-baseline square when the
   * strip is missing.
   */
  private int softkeyWidth = 0;
  private int softkeyHeight = 0;
  private int sideWidth = 0;
  private int descTop = 0;
  private int textWidth = 0;
  private int descBoxHeight = 0;
  private int scrollOffset = 0;
  private int scrollDelay = 0;
  private String[] descLines = null;
  private int backWidth = 0;
  private int backHeight = 0;
  private int backScrollOffset = 0;
  private int backScrollDelay = 0;
  /**
   * Exit text; while non-null it replaces the description, hides the image and arrows, and
   * keyPressed uses its second key table.
   */
  private String[] backLines = null;

  private boolean platformRequestEnabled = true;

	  public MoreGamesMenu(MemEngine engine) {
		    this.engine = engine;
		    this.properties = new Hashtable();
		    this.enabled = readResource();
		    if (this.enabled) {
		      loadSettings();
		    }
	   }

  private final void loadSettings() {
    String value = null;

    this.engine.insertMenuItem(8, 6, 89, 33, 1, 255);

    // Entries are counted only without a single URL. The loop stops at the first missing
    // moregames.game.N.name, so names 1, 2 and 4 give two games, and an operator name makes three.
    if (!this.properties.containsKey("moregames.url")) {
      for (int i = 1; this.properties.containsKey(new StringBuffer().append("moregames.game.").append(i).append(".name").toString()); i++) {
        this.gameCount++;
      }
      if (this.properties.containsKey("moregames.operator.name")) {
        this.gameCount++;
      }
    }

    this.colors = new int[6];

    // Colour values are parsed as hexadecimal; a malformed one makes parseInt throw out of the
    // constructor, and a missing key takes the literal default.
    if (this.properties.containsKey("moregames.color.game.bg")) {
      this.colors[0] = Integer.parseInt((String)this.properties.get("moregames.color.game.bg"), 16);
    } else {
      this.colors[0] = 0;
    }

    if (this.properties.containsKey("moregames.color.game.desc")) {
      this.colors[1] = Integer.parseInt((String)this.properties.get("moregames.color.game.desc"), 16);
    } else {
      this.colors[1] = 16777215;
    }

    if (this.properties.containsKey("moregames.color.operator.bg")) {
      this.colors[2] = Integer.parseInt((String)this.properties.get("moregames.color.operator.bg"), 16);
    } else {
      this.colors[2] = 0;
    }

    if (this.properties.containsKey("moregames.color.operator.desc")) {
      this.colors[3] = Integer.parseInt((String)this.properties.get("moregames.color.operator.desc"), 16);
    } else {
      this.colors[3] = 16777215;
    }

    if (this.properties.containsKey("moregames.color.na.bg")) {
      this.colors[4] = Integer.parseInt((String)this.properties.get("moregames.color.na.bg"), 16);
    } else {
      this.colors[4] = 16711680;
    }

    if (this.properties.containsKey("moregames.color.na.desc")) {
      this.colors[5] = Integer.parseInt((String)this.properties.get("moregames.color.na.desc"), 16);
    } else {
      this.colors[5] = 16777215;
    }

    // Any value other than "true" clears the flag; a missing key keeps the field's initial value,
    // forceQuit off and platform requests on.
    if (this.properties.containsKey("moregames.force.quit")) {
      value = (String)this.properties.get("moregames.force.quit");
      if (value.equals("true")) {
        this.forceQuit = true;
      } else {
        this.forceQuit = false;
      }
    }

    if (this.properties.containsKey("moregames.device.platformrequest")) {
      value = (String)this.properties.get("moregames.device.platformrequest");
      if (value.equals("true")) {
        this.platformRequestEnabled = true;
      } else {
        this.platformRequestEnabled = false;
      }

    }
  }

  /**
   * Decodes the resource character by character until readUtf8Char reports -1, then parses it; any
   * exception on the way returns false and leaves the menu disabled.
   */
  private final boolean readResource() {
    try {
      StringBuffer content = new StringBuffer();
      DataInputStream dis = (new DataInputStream(getClass().getResourceAsStream("mi")));

      int codePoint = 0;
      while ((codePoint = readUtf8Char(dis)) != -1) {
        content.append((char)codePoint);
      }
      dis.close();

      parseProperties(content.toString());
      return true;
    } catch (Exception exception) {
      return false;
    }
  }

  /**
   * Returns the next decoded character, or -1 at end of stream or on a read error. A lead byte
   * puts its payload bits high in codePoint and records how many continuation bytes are owed; each
   * continuation byte fills the next six bits down. For C3 A9, C3 gives toRead 1 and codePoint
   * 0xC0, then A9 adds 0x29, returning 0xE9.
   */
  private final int readUtf8Char(InputStream is) {
    int c = -1;

    if (is == null) {
      return -1;
    }

    boolean done = false;

    try {
      int ch = 0;
      int toRead = 0;
      int codePoint = 0;

      while (!done && (ch = is.read()) != -1) {
        // A byte of the form 10xxxxxx counts only while continuation bytes are owed; after the
        // decrement, toRead*6 is its bit position.
        if (toRead > 0 && (ch & 0xC0) == 128) {
          toRead--;
          codePoint |= (ch & 0x3F) << toRead * 6;

          if (toRead == 0) {
            done = true;
            c = codePoint;
          }
        } else {

          // Any other byte restarts decoding, so a stray continuation byte or a byte from F8 up is
          // skipped and an unfinished sequence is dropped.
          codePoint = 0;
          toRead = 0;

          if ((ch & 0x80) == 0) {
            done = true;
            c = ch; continue;
          }
          if ((ch & 0xE0) == 192) {
            toRead = 1;
            codePoint = (ch & 0x1F) << 6; continue;
          }  if ((ch & 0xF0) == 224) {
            toRead = 2;
            codePoint = (ch & 0xF) << 12; continue;
          }  if ((ch & 0xF8) == 240) {
            toRead = 3;
            codePoint = (ch & 0x7) << 18;
          }
        }
      }  } catch (Exception exception) {}

    return c;
  }

  // Lines are key=value pairs, each ended by CR LF.
  private final void parseProperties(String source) {
    int start = 0;
    int div = 0;

    StringBuffer key = new StringBuffer();
    StringBuffer value = new StringBuffer();

    int index = 0;
    // Each pass takes the key before the first '=' after start and the value up to the CR, then
    // skips the CR and the LF after it; for "a=1\r\nb=2\r\n" the first pass stores a=1 and sets
    // start to 5. Text after the last CR is ignored, and if no '=' remains, substring(start, -1)
    // throws and readResource returns false.
    while ((index = source.indexOf('\r', start)) != -1) {

      div = source.indexOf('=', start);

      key.append(source.substring(start, div++));
      value.append(source.substring(div, index));
      this.properties.put(key.toString(), value.toString());

      key = new StringBuffer();
      value = new StringBuffer();

      start = index + 2;
    }
  }

  public final boolean paint(Graphics g) {
    // Layout assumes a fixed 352 by 416 screen.
    g.setClip(0, 0, 352, 416);

    g.setFont(MemEngine.fonts[1]);

    // selected is zero-based while entry keys start at 1, so the selection after the last game
    // falls to the operator branch; with neither key present nothing clears the screen.
    if (this.properties.containsKey(new StringBuffer().append("moregames.game.").append(this.selected + 1).append(".name").toString())) {

      g.setColor(this.colors[0]);
      g.fillRect(0, 0, 352, 416);

      g.setColor(this.colors[1]);
      if (this.gameImage != null && this.backLines == null) {
        // Placing the image at 176 minus half its width centres it on the 352-wide screen.
        g.drawImage(this.gameImage, 176 - (this.gameImage.getWidth() >> 1), 4, Graphics.TOP | Graphics.LEFT);
      }
    }
    else if (this.properties.containsKey("moregames.operator.name")) {

      // With platform requests off the operator entry uses colours 4 and 5, matching the jarsize1
      // text loadGame shows in place of the operator description.
      if (this.platformRequestEnabled) {
        g.setColor(this.colors[2]);
      } else {
        g.setColor(this.colors[4]);
      }
      g.fillRect(0, 0, 352, 416);

      if (this.platformRequestEnabled) {
        g.setColor(this.colors[3]);
      } else {
        g.setColor(this.colors[5]);
      }
      if (this.gameImage != null && this.backLines == null) {
        // This puts the image left of the softkey column and just above the softkey row.
        g.drawImage(this.gameImage, 352 - this.softkeyWidth, 416 - this.softkeyHeight - this.gameImage.getHeight(), Graphics.TOP | Graphics.RIGHT);
      }
    }
    // The box starts at descTop and is descBoxHeight tall. With softkey height 20 and a 100-pixel
    // image, it covers 108 to 396, ending just above the softkeys. The exit text, once set, takes
    // the whole screen in its place.
    if (this.backLines != null) {
      paintScrollingText(g, this.backLines, this.backScrollOffset, 0, 0, this.backWidth, this.backHeight);
    } else {
      paintScrollingText(g, this.descLines, this.scrollOffset, this.sideWidth, this.descTop, this.textWidth, this.descBoxHeight);
    }

    paintSoftKeys(g);

    return false;
  }

  /**
   * Draws each softkey as one frame of the softkeyIcons strip by clipping to the target cell and
   * offsetting the strip so that frame lands in it, or falls back to configured text without the
   * strip.
   */
  private final void paintSoftKeys(Graphics g) {
    boolean showLink = false;

    g.setColor(this.colors[1]);

    // The link key shows for a game with its own link or link key, or, when the game has no plain
    // link, whenever an operator link is configured; with platform requests off it stays hidden
    // until the exit text shows.
    if (this.properties.containsKey(new StringBuffer().append("moregames.game.").append(this.selected + 1).append(".link").toString()) || this.properties.containsKey(new StringBuffer().append("moregames.game.").append(this.selected + 1).append(".link.jad.key").toString()))
    {
      showLink = true;
    }

    if (!this.properties.containsKey(new StringBuffer().append("moregames.game.").append(this.selected + 1).append(".link").toString()))
    {
      if (this.properties.containsKey("moregames.operator.link") || this.properties.containsKey("moregames.operator.link.jad.key"))
      {
        showLink = true;
      }
    }

    if (!this.platformRequestEnabled && this.backLines == null) {
      showLink = false;
    }

    // Arrows appear only with two or more entries, centred on 208. With softkeyWidth 30 the left
    // strip starts at -150 so frame 5 fills 0..30, and the right one starts at 202 so frame 4
    // fills 322..352.
    if (this.softkeyIcons != null && this.gameCount > 1 && this.backLines == null) {
      g.setClip(0, 0, this.softkeyWidth, 416);
      g.drawImage(this.softkeyIcons, -(5 * this.softkeyWidth), 208 - (this.softkeyHeight >> 1), Graphics.TOP | Graphics.LEFT);

      g.setClip(352 - this.softkeyWidth, 0, this.softkeyWidth, 416);
      g.drawImage(this.softkeyIcons, 352 - this.softkeyWidth - 4 * this.softkeyWidth, 208 - (this.softkeyHeight >> 1), Graphics.TOP | Graphics.LEFT);
    }

    if (showLink) {
      // The icon needs a resolved link; without one, or without the strip, the
      // moregames.text.visit string stands in at the bottom left.
      if (this.softkeyIcons != null && this.link != null) {
        g.setClip(0, 416 - this.softkeyHeight, this.softkeyWidth, this.softkeyHeight);
        g.drawImage(this.softkeyIcons, 0 * this.softkeyWidth, 416 - this.softkeyHeight, Graphics.TOP | Graphics.LEFT);
      }
      else {

        g.setClip(0, 0, 352, 416);

        if (this.properties.containsKey("moregames.text.visit")) {
          g.drawString((String)this.properties.get("moregames.text.visit"), 0, 416 - this.softkeyHeight, Graphics.TOP | Graphics.LEFT);
        }
      }
    }

    // Frame 1 at the bottom right is the back key and is always drawn; without the strip
    // moregames.text.back is right-aligned there instead.
    if (this.softkeyIcons != null) {
      g.setClip(352 - this.softkeyWidth, 416 - this.softkeyHeight, this.softkeyWidth, this.softkeyHeight);
      g.drawImage(this.softkeyIcons, 352 - this.softkeyWidth - 1 * this.softkeyWidth, 416 - this.softkeyHeight, Graphics.TOP | Graphics.LEFT);
    }
    else {

      g.setClip(0, 0, 352, 416);

      if (this.properties.containsKey("moregames.text.back")) {
        g.drawString((String)this.properties.get("moregames.text.back"), 352, 416 - this.softkeyHeight, Graphics.TOP | Graphics.RIGHT);
      }
    }
  }
  public final void paintScrollingText(Graphics g, String[] text, int textOffset, int x, int y, int paintWidth, int paintHeight) {
    if (text == null) {
      return;
    }
    int lineY = y;
    int lineGap = MemEngine.fonts[1].getBaselinePosition();
    lineY -= textOffset % lineGap;

    // textHeight is reused below as the number of rows in one cycle, not a pixel height.
    int textHeight = lineGap * text.length;

    if (textHeight > paintHeight) {
      textHeight = text.length + 2;
    } else {
      textHeight = text.length;
    }
    int lineIndex = textOffset / lineGap % textHeight;
    g.setClip(x, y, paintWidth, paintHeight);
    for (int i = 0; i < textHeight; i++) {
      if (lineIndex < text.length) {
        g.drawString(text[lineIndex], 176, lineY, Graphics.TOP | Graphics.HCENTER);
      }
      lineY += lineGap;
      if (++lineIndex >= textHeight) {
        lineIndex = 0;
      }
    }
  }
  /**
   * Lays out the zero-based entry index for paint: sizes the softkeys, places the image and
   * description box, resolves the link, wraps the description and restarts its scroll. It always
   * returns false.
   */
  public final boolean loadGame(int index) {
    // The strip loads once and survives entry changes; only the -7 key in keyPressed drops it.
    // Each of its six frames is a sixth of its width.
    if (this.softkeyIcons == null) {
      try {
        this.softkeyIcons = Image.createImage("/mg/softkeyicons.png");
        this.softkeyWidth = this.softkeyIcons.getWidth() / 6;
        this.softkeyHeight = this.softkeyIcons.getHeight();
      } catch (Exception exception) {
        this.softkeyIcons = null;
      }
    }

    if (this.softkeyIcons == null) {
      this.softkeyHeight = MemEngine.fonts[1].getBaselinePosition();
      this.softkeyWidth = this.softkeyHeight;
    }

    this.sideWidth = this.softkeyWidth;
    // Text runs between two side columns one softkey wide: with 30-wide icons, 352 - 60 = 292.
    this.textWidth = 352 - 2 * this.sideWidth;

    this.descTop = 4;
    // Default box with no image runs from 4 down to the softkey row, 392 high with softkey height
    // 20.
    this.descBoxHeight = 416 - (this.descTop + this.softkeyHeight);
    String description = "";

    if (this.properties.containsKey(new StringBuffer().append("moregames.game.").append(index + 1).append(".name").toString())) {

      description = (String)this.properties.get(new StringBuffer().append("moregames.game.").append(index + 1).append(".desc").toString());

      try {
        this.gameImage = Image.createImage(new StringBuffer().append("/mg/game").append(index + 1).append(".png").toString());

        // A game image sits at the top, so the description starts 8 below it; a missing image
        // keeps the default box.
        this.descTop = this.gameImage.getHeight() + 8;
        this.descBoxHeight = 416 - (this.descTop + this.softkeyHeight);
      } catch (Exception exception) {
        this.gameImage = null;
      }

      // A link.jad.key entry overrides .link: its value is a key looked up through
      // engine.getAppProperty, and a null result leaves link null, which brings in the operator
      // fallback below.
      this.link = (String)this.properties.get(new StringBuffer().append("moregames.game.").append(index + 1).append(".link").toString());

      if (this.properties.containsKey(new StringBuffer().append("moregames.game.").append(index + 1).append(".link.jad.key").toString()))
      {
        this.link = (String)this.properties.get(new StringBuffer().append("moregames.game.").append(index + 1).append(".link.jad.key").toString());

        this.link = this.engine.getAppProperty(this.link);
      }

      // Without a link of its own the entry takes the operator link, which paintSoftKeys offers.
      if (this.link == null) {
        this.link = (String)this.properties.get("moregames.operator.link");
        if (this.properties.containsKey("moregames.operator.link.jad.key")) {
          this.link = this.engine.getAppProperty((String)this.properties.get("moregames.operator.link.jad.key"));
        }
      }

    } else if (this.properties.containsKey("moregames.operator.name")) {

      if (!this.platformRequestEnabled) {
        description = (String)this.properties.get("moregames.text.jarsize1");
      } else {
        description = (String)this.properties.get("moregames.operator.desc");
      }

      try {
        this.gameImage = Image.createImage("/mg/operator.png");

        // For the operator entry, descTop stays 4 and only the box height shrinks by the image
        // height.
        this.descBoxHeight = 416 - (this.descTop + this.softkeyHeight + this.gameImage.getHeight());
      } catch (Exception exception) {
        this.gameImage = null;
      }

      // The operator entry resolves its link the same way, the jad key taking precedence.
      this.link = (String)this.properties.get("moregames.operator.link");

      if (this.properties.containsKey("moregames.operator.link.jad.key"))
      {
        this.link = (String)this.properties.get("moregames.operator.link.jad.key");

        this.link = this.engine.getAppProperty(this.link);
      }

    }

    this.descLines = MemEngine.wrapText(description, MemEngine.fonts[1], this.textWidth, 0);

    this.scrollOffset = 0;
    // update counts 120 off this per call, so scrolling begins on the eighth call: 800, 680, and
    // so on down to 80, then -40.
    this.scrollDelay = 800;

    return false;
  }

  /**
   * Moves each visible text up one pixel per call once its delay has run out, and only when its
   * lines are taller than its box; until then the delay counts down by 120.
   */
  public final void update() {
    if (this.descLines != null && this.scrollDelay <= 0) {
      if (this.descLines.length * MemEngine.fonts[1].getBaselinePosition() > this.descBoxHeight) {
        this.scrollOffset++;
      }
    } else {
      this.scrollDelay -= 120;
    }

    if (this.backLines != null && this.backScrollDelay <= 0) {
      if (this.backLines.length * MemEngine.fonts[1].getBaselinePosition() > this.backHeight) {
        this.backScrollOffset++;
      }
    } else {
      this.backScrollDelay -= 120;
    }
  }

  /**
   * Codes -3/-4 are left/right and -6/-7 are the left/right softkeys. Moving past either end wraps
   * around.
   */
  public final boolean keyPressed(int key) {
    boolean result = false;

    // Two key tables: this one while browsing, the second while the exit text shows.
    if (this.backLines == null) {
      switch (key) {

        case -4:
        case Canvas.KEY_NUM6:
          if (this.selected < this.gameCount - 1) {
            this.selected++;
          } else {
            this.selected = 0;
          }
          result = loadGame(this.selected);
          break;

        case -3:
        case Canvas.KEY_NUM4:
          if (this.selected > 0) {
            this.selected--;
          } else {
            this.selected = this.gameCount - 1;
          }
          result = loadGame(this.selected);
          break;

        case -6:
        case Canvas.KEY_NUM5:
          // With forceQuit set and platform requests on, the first select shows the exitapp text,
          // and the second table's select then opens the link.
          if (this.link != null) {
            if (this.forceQuit && this.backLines == null && this.platformRequestEnabled)
            {
              setBackText((String)this.properties.get("moregames.text.exitapp"));
            }
            else
            {
              openLink(); }
          }
          break;

        // Leaving drops both images so they reload on the next visit, empties valueStack and
        // returns the engine to state 6.
        case -7:
          this.gameImage = null;
          this.softkeyIcons = null;
          this.selected = 0;
          if (MemEngine.valueStack != null) {
            MemEngine.valueStack.removeAllElements();
          }
          this.engine.enterState(6);
          break;
      }

    } else {
      switch (key) {
        case -6:
        case Canvas.KEY_NUM5:
          // With platform requests off the select key does nothing here; with moregames.url set
          // the menu also returns to state 6 after the request.
          if (this.platformRequestEnabled) {

            openLink();

            if (this.properties.containsKey("moregames.url")) {

              if (MemEngine.valueStack != null) {
                MemEngine.valueStack.removeAllElements();
              }
              this.engine.enterState(6);
            }
          }
          break;

        case -7:
          clearBackText();
          break;

        // Browsing still works under the exit text; loadGame leaves backLines alone, so the exit
        // text stays up.
        case -4:
        case Canvas.KEY_NUM6:
          if (this.selected < this.gameCount - 1) {
            this.selected++;
          } else {
            this.selected = 0;
          }
          result = loadGame(this.selected);
          break;

        case -3:
        case Canvas.KEY_NUM4:
          if (this.selected > 0) {
            this.selected--;
          } else {
            this.selected = this.gameCount - 1;
          }
          result = loadGame(this.selected);
          break;
      }

    }
    // result comes only from loadGame, which returns false, so this is false on every path.
    return result;
  }

  /**
   * moregames.url overrides the entry link. When engine.platformRequest returns true, or forceQuit
   * is set, the engine is destroyed; an exception from either call is swallowed and the menu
   * stays.
   */
  private final void openLink() {
    if (this.properties.containsKey("moregames.url")) {
      this.link = (String)this.properties.get("moregames.url");
    }

    try {
      if (this.engine.platformRequest(this.link) || this.forceQuit) {
        this.engine.destroyApp(true);
      }
    } catch (Exception exception) {}
  }

  /**
   * With entries, lays out the current one; with none, as when moregames.url is set, opens the
   * link at once and returns to state 6.
   */
  public final void fire() {
    if (this.enabled) {

      if (this.gameCount > 0) {
        loadGame(this.selected);
      } else {

        openLink();
        if (MemEngine.valueStack != null) {
          MemEngine.valueStack.removeAllElements();
        }
        this.engine.enterState(6);
      }
    }
  }

  /**
   * Shows text full screen, wrapped 20 pixels narrower than the 352 width, with the same 800
   * scroll delay as descriptions.
   */
  private final void setBackText(String text) {
    this.backWidth = 352;
    this.backHeight = 416;

    this.backLines = MemEngine.wrapText(text, MemEngine.fonts[1], this.backWidth - 20, 0);

    this.backScrollOffset = 0;
    this.backScrollDelay = 800;
  }

  /**
   * Restores the description view by clearing the lines and the box size.
   */
  private final void clearBackText() {
    this.backHeight = 0;
    this.backWidth = 0;

    this.backLines = null;
  }
}
