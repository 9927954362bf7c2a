/*
 * Runs the game on a full-screen canvas: run loops while running is true, asking the MemEngine to
 * update, then repainting and waiting for that paint, and the engine also receives paint and key
 * calls. Hiding the canvas stops sound and the timer; a size change rebuilds layout in states 6
 * and 13.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas
  extends FullCanvas
  implements Runnable {
  private MemEngine engine;
  private static long elapsed;
  private static long lastFrameTime;
  public static Thread gameThread = null;
  public static boolean running = true;

	public GameCanvas(MemEngine engine) {
		this.engine = engine;
	}

  public final void paint(Graphics g) {
    synchronized (this) {
      this.engine.paint(g);
    }
  }

  public final void run() {
    while (running) {
      this.engine.updateFrame();
      repaint();
      serviceRepaints();
      // lastFrameTime is stamped after the sleep, so a pass whose update and paint take 70 ms
      // sleeps 50 and each pass lasts about 120 ms; the first pass sees lastFrameTime 0 and never
      // sleeps.
      elapsed = (System.currentTimeMillis() - lastFrameTime);
      if (elapsed < 120L) {
        try {
          Thread.sleep(120L - elapsed);
        } catch (Exception exception) {}
      }

      lastFrameTime = System.currentTimeMillis();
    }
  }

  public final void keyPressed(int keyCode) {
    this.engine.handleKey(keyCode);
  }

  public final void keyReleased(int keyCode) {}

  public final void keyRepeated(int keyCode) {
    this.engine.handleKeyRepeat(keyCode);
  }

  /**
   * The session time is added to elapsedTime before the timer is stopped.
   */
  public final void hideNotify() {
    MemEngine.sound.stopAll();
    MemEngine.elapsedTime += MemEngine.sessionTime;
    this.engine.stopTimer();
    MemEngine.paused = true;
  }

  public final void showNotify() {
    if (this.engine.subState != 205) {
      this.engine.resetTimer();
    }
  }

  public final void sizeChanged(int w, int h) {
    if (MemEngine.state == 6) {
      this.engine.enterState(6);
    }

    if (MemEngine.state == 13)
      this.engine.pickBackground();
  }
}
