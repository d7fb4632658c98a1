import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts (MIDlet-1). It creates the game's canvas once and shows it; a pause
 * is passed on to the game.
 */
public final class Startup extends MIDlet {
  /**
   * WebClient reads descriptor properties through this.
   */
  static Startup instance = null;

  private GameView view = null;

  public Startup() {
    instance = this;
  }

  protected void startApp() {
    // startApp runs again on each resume; the view and its thread are made only once.
    if (view == null) {
      view = new GameView(this);
      view.start();
    }

    Display.getDisplay(this).setCurrent(view);
  }

  protected void pauseApp() {
    view.pause();
  }

  protected void destroyApp(boolean unconditional) {
    view.stop();
  }
}
