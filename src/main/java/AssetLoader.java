/**
 * Loading step before the images. FlowerGame loads its images itself, so this step only marks
 * itself done and lets loading go on.
 */
public final class AssetLoader {
  private static boolean loaded = false;

  public static boolean isLoaded() {
    return loaded;
  }

  public static void load() {
    // Nothing is loaded here; setting the flag lets loading move on.
    loaded = true;
  }
}
