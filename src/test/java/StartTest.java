/*
 * Launches the game, samples its load step until the state leaves 0, and checks the recorded steps
 * rise strictly to 99 through at least five values, then waits for state 5 and expects 1 in the
 * "ttp" record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {
  @Test
  public void loadingCountsUpAndTheFirstRunOpensTheInstructions() throws Exception {
    Phone.launch();
    Phone.waitFor("the canvas", () -> Startup.instance != null && Phone.view() != null
        && Phone.display().getCurrent() == Phone.view());

    List<Integer> steps = new ArrayList<>();
    while (Phone.state() == 0) {
      // The loading screen shows at most 99.
      Integer step = Math.min(99, (Integer)Phone.game("loadStep"));
      // Keeps only changes, so samples 3, 3, 7 record as [3, 7].
      if (steps.isEmpty() || !steps.get(steps.size() - 1).equals(step)) {
        steps.add(step);
      }
      Thread.sleep(1);
    }

    assertTrue(steps.toString(), steps.size() >= 5);
    for (int n = 1; n < steps.size(); n++) {
      assertTrue(steps.toString(), steps.get(n) > steps.get(n - 1));
    }
    assertEquals(99, steps.get(steps.size() - 1).intValue());
    Phone.waitState(5);
    assertEquals(1, Phone.record("ttp").readInt());
  }
}
