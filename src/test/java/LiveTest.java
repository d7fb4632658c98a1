import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LiveTest {
  @Test
  public void growthFollowsTheDayTheWateringAndTheHourSlots() throws Exception {
    Phone.launch();
    Phone.waitState(5);
    // Four selects turn the instruction pages and open the live screen.
    for (int page = 0; page < 4; page++) {
      Phone.press(Canvas.FIRE);
    }
    Phone.waitState(2);
    // A first run starts after a day that is over: growth halts until a new day.
    assertEquals(0, Phone.number("growthRate"));
    // timestamps[2] is the day start, which select moves forward.
    long dayStart = ((long[])Phone.game("timestamps"))[2];

    Phone.press(Canvas.FIRE);
    assertTrue("select starts a new day", ((long[])Phone.game("timestamps"))[2] > dayStart);
    // The last watering is over 3 hours old: the flower shrinks.
    assertEquals(-1, Phone.number("growthRate"));

    Phone.press(Canvas.FIRE);
    // Watered, and the first run's two hour slots speed growth up.
    assertEquals(3, Phone.number("growthRate"));
    long total = Phone.number("totalScore");
    // With a positive rate the total rises between frames.
    Thread.sleep(300);
    assertTrue(Phone.number("totalScore") > total);
    assertEquals(0, Phone.number("scrollOffset"));

    Phone.saveAndQuit();
    // A large growth total makes the flower tall enough to scroll.
    Phone.grown(200000000L);
    Phone.relaunch();
    Phone.waitState(2);
    // Back within the hour: one more slot.
    assertEquals(4, Phone.number("growthRate"));

    Phone.hold(Canvas.UP, 500);
    long up = Phone.number("scrollOffset");
    assertTrue("up scrolls a tall flower: " + up, up > 10);
    Phone.hold(Canvas.DOWN, 300);
    assertTrue("down scrolls back", Phone.number("scrollOffset") < up);
  }
}
