import javax.microedition.lcdui.Command;

/**
 * A soft-key command that carries the id FlowerGame indexes keysPressed with.
 */
public final class MenuItem extends Command {
  private int id;

  /**
   * id must fall in the range FlowerGame indexes keysPressed with.
   */
  public MenuItem(String label, int commandType, int priority, int id) {
    super(label, commandType, priority);
    this.id = id;
  }

  public int getId() {
    return id;
  }
}
