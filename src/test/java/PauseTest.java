/*
 * Pauses the MIDlet three times from the live screen. It resumes first with Back and then with
 * select, and finally quits through the Save menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
  @Test
  public void pauseResumesOnBackOrSelectAndQuitsOnYes() throws Exception {
    Phone.firstRunToLiveScreen();
    // Calls Startup.pauseApp, which reaches FlowerGame.pause under the view's lock.
    MIDletBridge.getMIDletAccess().pauseApp();
    Phone.waitState(3);
    Phone.soft("Back");
    Phone.waitState(2);

    MIDletBridge.getMIDletAccess().pauseApp();
    Phone.waitState(3);
    Phone.press(Canvas.FIRE);
    Phone.waitState(2);

    MIDletBridge.getMIDletAccess().pauseApp();
    Phone.waitState(3);
    Phone.soft("Save");
    assertTrue((Boolean)Phone.game("menuOpen"));
    Phone.soft("Cancel");
    assertFalse((Boolean)Phone.game("menuOpen"));
    // Cancel only closes the menu, and the game stays paused.
    assertEquals(3, Phone.state());
    Phone.soft("Save");
    Phone.soft("Yes");
    Phone.waitQuit();
  }
}
