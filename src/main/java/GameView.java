import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game's canvas. It owns the FlowerGame, runs its frame loop in a thread of its own and times
 * the frames, and hands soft commands and game-action keys on to it. Updates and input take the
 * same lock, so a press is never lost between an update and its clearKeys.
 */
public final class GameView extends Canvas implements Runnable, CommandListener {
  private Startup midlet;
  private FlowerGame game;
  private Font font;
  private Object lock = new Object();
  private boolean running = false;

  /**
   * While active the loop waits out tickRate ms per frame; otherwise frames run back to back.
   */
  private boolean active = true;
  private long tickRate = 100;
  private long timingFrames = 0;
  private long timingStart = 0;

  public GameView(Startup midletIn) {
    midlet = midletIn;
    game = new FlowerGame(this);
    setCommandListener(this);
  }

  public void start() {
    running = true;
    new Thread(this).start();
  }

  public void stop() {
    running = false;
  }

  public void run() {
    long frame = 0;
    long next = System.currentTimeMillis();
    resetTiming();

    while (running) {
      synchronized (lock) {
        game.update(frame);
      }

      frame++;
      timingFrames++;
      repaint();
      // Blocks until paint has run, so each frame is drawn before the wait starts.
      serviceRepaints();

      long now = System.currentTimeMillis();

      // On time, sleep to the next tick. When late or not active, restart the schedule from now,
      // so missed ticks are not run back to back.
      if (active && next + tickRate > now) {
        next += tickRate;

        try {
          Thread.sleep(next - now);
        } catch (InterruptedException e) {}
      } else {
        next = now;
        Thread.yield();
      }
    }
  }

  protected void paint(Graphics g) {
    g.setFont(font);
    game.paint(g);
  }

  public void pause() {
    synchronized (lock) {
      game.pause();
    }
  }

  public void quit() {
    // notifyDestroyed does not call destroyApp, so the loop is stopped here.
    running = false;
    midlet.notifyDestroyed();
  }

  public int getScreenWidth() {
    return getWidth();
  }

  public int getScreenHeight() {
    return getHeight();
  }

  public void setFont(Font fontIn) {
    font = fontIn;
  }

  public void setTickRate(long rate) {
    tickRate = rate;
  }

  public void setActive(boolean activeIn) {
    active = activeIn;
  }

  /**
   * Frames since resetTiming times 1,000,000 over the milliseconds elapsed, which is 1000 times
   * the frame rate.
   */
  public long getMeasuredRate() {
    // At least 1 ms, so a call right after resetTiming does not divide by zero. E.g. 50 frames in
    // 2000 ms gives 25000.
    long elapsed = Math.max(1, System.currentTimeMillis() - timingStart);
    return timingFrames * 1000000L / elapsed;
  }

  public void resetTiming() {
    timingFrames = 0;
    timingStart = System.currentTimeMillis();
  }

  public long getFrameRate() {
    // Whole frames per second, e.g. 10 at 100 ms; tickRate must not be 0.
    return 1000 / tickRate;
  }

  /**
   * The MIDP major version from microedition.profiles, e.g. 2 for "MIDP-2.0", and 1 when it cannot
   * be read.
   */
  public int getPlatformLevel() {
    try {
      String profiles = System.getProperty("microedition.profiles");
      // E.g. "MIDP-2.0": start points past "MIDP-", and the text up to the next dot parses as 2. A
      // missing property throws and gives 1.
      int start = profiles.indexOf("MIDP-") + 5;
      return Integer.parseInt(profiles.substring(start, profiles.indexOf('.', start)));
    } catch (Exception e) {
      return 1;
    }
  }

  public MIDlet getMidlet() {
    return midlet;
  }

  public void addSoftCommand(Command command) {
    addCommand(command);
  }

  /**
   * A null command is ignored, as MIDP specifies.
   */
  public void removeCommand(Command command) {
    if (command != null) {
      super.removeCommand(command);
    }
  }

  public void commandAction(Command command, Displayable displayable) {
    synchronized (lock) {
      // Every command added to this canvas must be a MenuItem, or this cast throws.
      FlowerGame.markPressed((MenuItem)command);
    }
  }

  protected void keyPressed(int keyCode) {
    setHeld(keyCode, true);
  }

  protected void keyReleased(int keyCode) {
    setHeld(keyCode, false);
  }

  private void setHeld(int keyCode, boolean keyDown) {
    // Keys without one of the five game actions below are ignored.
    int action = getGameAction(keyCode);

    synchronized (lock) {
      if (action == UP) {
        FlowerGame.setUpHeld(keyDown);
      } else if (action == DOWN) {
        FlowerGame.setDownHeld(keyDown);
      } else if (action == LEFT) {
        FlowerGame.setLeftHeld(keyDown);
      } else if (action == RIGHT) {
        FlowerGame.setRightHeld(keyDown);
      } else if (action == FIRE) {
        FlowerGame.setSelectHeld(keyDown);
      }
    }
  }
}
