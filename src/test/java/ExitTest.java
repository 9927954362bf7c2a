/*
 * Chooses Exit on the main menu and checks that the canvas stops running and the host no longer
 * holds the engine as its MIDlet.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void exitEndsTheMidlet() throws Exception {
    Phone.start();
    Phone.choose("Exit", -1);
    assertFalse(GameCanvas.running);
    assertNotSame(Phone.engine, MIDletBridge.getCurrentMIDlet());
  }
}
