/**
 * Sine and cosine in 10-bit fixed point. Angles are degrees shifted left by 10 (180 << 10 is 180
 * degrees), results are scaled by 1024. load() builds a table of whole degrees, and values in
 * between are interpolated.
 */
public final class FixedTrig {
  private static int[] sines = null;

  public static boolean isLoaded() {
    return sines != null;
  }

  public static void load() {
    // One extra entry for 360 degrees, so sin can read d + 1 when d is 359.
    int[] table = new int[360 + 1];

    for (int d = 0; d <= 360; d++) {
      table[d] = (int)Math.floor(Math.sin(Math.toRadians(d)) * 1024 + 0.5);
    }

    sines = table;
  }

  public static int sin(int a) {
    a %= 360 << 10;

    if (a < 0) {
      a += 360 << 10;
    }

    int d = a >> 10;
    int fraction = a & 1023;
    // E.g. 30.5 degrees: 512 + (527 - 512) * 512 >> 10 = 519.
    return sines[d] + ((sines[d + 1] - sines[d]) * fraction >> 10);
  }

  public static int cos(int a) {
    return sin(a % (360 << 10) + (90 << 10));
  }
}
