/*
 * Submits with no score site reachable and checks that the failure is shown before the link screen
 * opens.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScoreSiteDownTest {
  @Test
  public void anUnreachableSiteShowsTheFailureThenTheLinkScreen() throws Exception {
    // Nothing listens on the port that was just freed, so requests fail to connect.
    Phone.useProxy(Phone.freePort());
    Phone.firstRunToLiveScreen();
    Phone.soft("Save");
    Phone.waitState(10);
    Phone.press(Canvas.FIRE);
    Phone.waitState(8);
    Phone.press(Canvas.FIRE);
    Phone.waitState(4);
    Phone.waitFor("the failure", () -> (Boolean)Phone.get(FlowerGame.class, "siteFailed"));
    Phone.press(Canvas.FIRE);
    Phone.waitState(9);
  }
}
