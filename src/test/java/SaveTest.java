/*
 * Saves from the live screen and checks each record store against the game's fields. It then
 * checks that select moves on from state 10 to state 8.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest {
  @Test
  public void saveStoresTheProgressThenAsksToSubmitTheScore() throws Exception {
    Phone.firstRunToLiveScreen();
    Phone.soft("Save");
    Phone.waitState(10);

    DataInputStream times = Phone.record("allst");
    // allst holds thirteen longs, and the first is the simulated time.
    assertEquals(13, times.readInt());
    assertEquals(Phone.number("simTime"), times.readLong());
    assertEquals(Phone.number("totalScore"), Phone.record("grms").readLong());
    assertEquals(Phone.number("scoreDisplay"), Phone.record("grcmkk").readLong());
    assertEquals(7, Phone.record("leafh").readInt());
    // flowert is only checked to hold an int.
    Phone.record("flowert").readInt();
    assertEquals(1, Phone.record("ttp").readInt());

    Phone.press(Canvas.FIRE);
    Phone.waitState(8);
  }
}
