/*
 * Checks that sin and cos wrap angles of either sign and interpolate between the whole-degree
 * table entries.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FixedTrigTest {
  @Test
  public void anglesInFixedPointDegreesWrapAndInterpolate() {
    FixedTrig.load();
    assertEquals(0, FixedTrig.sin(0));
    assertEquals(1024, FixedTrig.sin(90 << 10));
    assertEquals(-1024, FixedTrig.sin(-90 << 10));
    assertEquals(1024, FixedTrig.sin((720 + 90) << 10));
    assertEquals(-1024, FixedTrig.cos(180 << 10));
    // -360 << 10 leaves remainder 0, and adding 90 degrees reads sin 90, which is 1024.
    assertEquals(1024, FixedTrig.cos(-360 << 10));
    assertEquals(512, FixedTrig.sin(30 << 10));
    // Half a degree past 30 lies between the table's 30 and 31 degree entries.
    assertEquals((512 + 527) / 2, FixedTrig.sin((30 << 10) + 512));
    assertEquals(FixedTrig.sin(60 << 10), FixedTrig.cos(30 << 10));
  }
}
