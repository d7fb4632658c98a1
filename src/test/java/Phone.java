import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

/**
 * Test helper: runs the MIDlet in MicroEmulator, headless and in-process, presses its keys and
 * reads the game's state and record stores.
 */
final class Phone {
  /** Starts the game by its class name, as the host does for MIDlet-1. */
  static void launch(String... options) throws Exception {
    // What a MIDP 2.0 phone reports; MicroEmulator's window sets it, its headless start does not.
    System.setProperty("microedition.profiles", "MIDP-2.0");
    // Three fixed options, then the caller's options, then the MIDlet class last.
    String[] args = new String[options.length + 4];
    args[0] = "--usesystemclassloader";
    // Record stores are kept in memory, not in files.
    args[1] = "--rms";
    args[2] = "memory";
    System.arraycopy(options, 0, args, 3, options.length);
    args[args.length - 1] = "Startup";
    Headless.main(args);
    // relaunch picks the game from the launcher's list, which needs this entry.
    Launcher.addMIDletEntry(new MIDletEntry("FlowerGame", Startup.class));
  }

  /**
   * Starts the game again from the phone's menu after it quit. A phone gives each start a fresh
   * VM; in-process the classes stay loaded, so the loaded flag is cleared as a fresh VM would.
   */
  static void relaunch() throws Exception {
    // The launcher's list must be showing before its select can start the game.
    waitQuit();
    FlowerGame.gameLoaded = false;
    display().commandAction(List.SELECT_COMMAND, display().getCurrent());
  }

  static void waitQuit() throws Exception {
    // After a quit the emulator shows the launcher's List.
    waitFor("the game to quit", () -> MIDletBridge.getMIDletAccess() != null && display() != null
        && display().getCurrent() instanceof List);
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static GameView view() throws Exception {
    return (GameView)get(Startup.instance, "view");
  }

  static Object game(String field) throws Exception {
    return get(get(view(), "game"), field);
  }

  static Object get(Object owner, String field) throws Exception {
    // A Class owner reads a static field; getDeclaredField does not search superclasses.
    Class<?> type = owner instanceof Class ? (Class<?>)owner : owner.getClass();
    Field f = type.getDeclaredField(field);
    f.setAccessible(true);
    return f.get(owner instanceof Class ? null : owner);
  }

  static int state() throws Exception {
    return ((Integer)game("state")).intValue();
  }

  static long number(String field) throws Exception {
    return ((Number)game(field)).longValue();
  }

  static void waitState(int state) throws Exception {
    // The null checks come first, so polling before the game exists does not throw.
    waitFor("state " + state, () -> Startup.instance != null && view() != null && state() == state);
  }

  interface Check {
    boolean met() throws Exception;
  }

  static void waitFor(String what, Check check) throws Exception {
    // Polls every millisecond for up to 20 seconds.
    long end = System.currentTimeMillis() + 20000;

    while (!check.met()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(1);
    }
  }

  interface Action {
    void run() throws Exception;
  }

  /** Runs the action while the frame loop waits between two updates. */
  static void betweenFrames(Action action) throws Exception {
    // The frame loop updates under this lock, so no update runs until the action returns.
    synchronized (get(view(), "lock")) {
      action.run();
    }
  }

  /** Presses and releases the key of a game action (Canvas.UP, FIRE, ...). */
  static void press(int action) throws Exception {
    hold(action, 50);
  }

  static void hold(int action, long ms) throws Exception {
    // The view maps the game action to a key code, which the canvas maps back.
    int key = view().getKeyCode(action);
    display().keyPressed(key);
    Thread.sleep(ms);
    display().keyReleased(key);
    // Gives the frame loop time to run after the release before the next step.
    Thread.sleep(150);
  }

  /** Presses the soft key that shows the label, and fails when no soft key shows it. */
  static void soft(String label) throws Exception {
    for (String side : new String[] {"softLeft", "softRight"}) {
      // softLeft and softRight are static fields of FlowerGame.
      Command command = (Command)get(FlowerGame.class, side);
      if (command != null && command.getLabel().equals(label)) {
        display().commandAction(command, (Displayable)view());
        Thread.sleep(150);
        return;
      }
    }
    throw new AssertionError("no soft key " + label);
  }

  static DataInputStream record(String name) throws Exception {
    // create is false, so a missing store throws RecordStoreNotFoundException.
    RecordStore store = RecordStore.openRecordStore(name, false);
    byte[] record = store.getRecord(1);
    store.closeRecordStore();
    return new DataInputStream(new ByteArrayInputStream(record));
  }

  static void setRecord(String name, ByteArrayOutputStream bytes) throws Exception {
    RecordStore store = RecordStore.openRecordStore(name, false);
    // Replaces record 1 of a store that must already exist.
    store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
    store.closeRecordStore();
  }

  /** Moves every saved time back, as if the player had been away that long since saving. */
  static void awayFor(long ms) throws Exception {
    DataInputStream in = record("allst");
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The layout is a count followed by that many longs.
    int count = in.readInt();
    out.writeInt(count);
    for (int n = 0; n < count; n++) {
      out.writeLong(in.readLong() - ms);
    }
    setRecord("allst", bytes);
  }

  /** Replaces the saved growth total, as if the flower had grown that much. */
  static void grown(long total) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // The store holds one long, the layout grms is read with.
    new DataOutputStream(bytes).writeLong(total);
    setRecord("grms", bytes);
  }

  /** A first run from the start to the live screen, with the day started and the flower watered. */
  static void firstRunToLiveScreen(String... options) throws Exception {
    launch(options);
    waitState(5);
    for (int page = 0; page < 4; page++) {
      press(Canvas.FIRE);
    }
    waitState(2);
    press(Canvas.FIRE);
    press(Canvas.FIRE);
  }

  /** From the live screen: Save, then No to the score question and No to the account link. */
  static void saveAndQuit() throws Exception {
    soft("Save");
    waitState(10);
    press(Canvas.FIRE);
    waitState(8);
    soft("No");
    waitState(9);
    soft("No");
    waitQuit();
  }

  /** Starts stubs/ScoreServer.java on a free port and points HTTP at it as the proxy. */
  static Process startScoreSite() throws Exception {
    int port = freePort();
    Process site = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "stubs/ScoreServer.java", String.valueOf(port)).redirectErrorStream(true).start();
    // Blocks until the server prints its first line, so it is listening before use.
    new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
    useProxy(port);
    return site;
  }

  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      // The port is released on close, so nothing listens there unless something binds it later.
      return socket.getLocalPort();
    }
  }

  static void useProxy(int port) {
    // java.net sends every HTTP request through this proxy, whatever the host.
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(port));
  }
}
