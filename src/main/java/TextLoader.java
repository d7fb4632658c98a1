/**
 * Loading step run with the trig table. The texts themselves are read from /allstr.dat by
 * FlowerGame, so there is nothing more to prepare here.
 */
public final class TextLoader {
  /**
   * Has no effect, so calling it more than once changes nothing.
   */
  public static void init() {
  }
}
