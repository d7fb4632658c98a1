/*
 * Follows a save to the account link. It checks that select quits and asks the device to open the
 * site with the descriptor's sub_id and hash.
 */
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class LinkTest {
  @Test
  public void selectOpensTheAccountPageAndQuits() throws Exception {
    List<String> requests = new Vector<>();
    // The emulator reports the MIDlet's URL request as a message, and the listener keeps it.
    Message.addListener((level, title, text, error) -> requests.add(text));
    Phone.firstRunToLiveScreen("--propertiesjad", "src/test/resources/account.jad");
    Phone.soft("Save");
    Phone.waitState(10);
    Phone.press(Canvas.FIRE);
    Phone.waitState(8);
    // No to the score question goes straight to the link screen.
    Phone.soft("No");
    Phone.waitState(9);
    Phone.press(Canvas.FIRE);
    Phone.waitQuit();
    Phone.waitFor("the browser request", () -> !requests.isEmpty());
    assertEquals("MIDlet requests that the device handle the following URL: "
        + "https://bloomsite.example/Phone/index.asp?sub_id=S123&hash=H456", requests.get(0));
  }
}
