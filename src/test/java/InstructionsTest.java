/*
 * Walks the instruction pages with select and Back, scrolls one page with held keys, and then
 * leaves the pages for state 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InstructionsTest {
  /**
   * scrollY is a static field, so it is read from the class.
   */
  private static int scrollY() throws Exception {
    return (Integer)Phone.get(FlowerGame.class, "scrollY");
  }

  @Test
  public void pagesTurnAndScrollThenTheLiveScreenOpens() throws Exception {
    Phone.launch();
    Phone.waitState(5);
    assertEquals(4, FlowerGame.phraseCount);

    Phone.press(Canvas.FIRE);
    assertEquals(1, FlowerGame.phraseIndex);
    Phone.soft("Back");
    assertEquals(0, FlowerGame.phraseIndex);

    Phone.hold(Canvas.DOWN, 300);
    int down = scrollY();
    assertTrue("down scrolls: " + down, down > 0);
    Phone.hold(Canvas.UP, 300);
    assertTrue("up scrolls back", scrollY() < down);

    for (int page = 1; page <= 3; page++) {
      Phone.press(Canvas.FIRE);
      assertEquals(page, FlowerGame.phraseIndex);
      // Each turned page starts at the top.
      assertEquals(0, scrollY());
    }
    // After page 3 of 4, one more select leaves the pages.
    Phone.press(Canvas.FIRE);
    Phone.waitState(2);
  }
}
