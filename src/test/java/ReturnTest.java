import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class ReturnTest {
  private static final long DAY = 24L * 60 * 60 * 1000;

  @Test
  public void theTimeAwayIsReplayedThenTheLiveScreenOpens() throws Exception {
    Phone.firstRunToLiveScreen();
    Phone.saveAndQuit();
    DataInputStream saved = Phone.record("allst");
    saved.readInt();
    long savedAt = saved.readLong();

    // Moves every saved time back 100 days, so the relaunch has that much to replay.
    Phone.awayFor(100 * DAY);
    Phone.relaunch();
    Phone.waitState(6);
    // Holding the frame lock keeps the replay still while it is checked.
    Phone.betweenFrames(() -> {
      assertEquals(6, Phone.state());
      // More than a day is still left to replay.
      assertTrue(Phone.number("nowMs") - Phone.number("simTime") > DAY);
      Phone.soft("Info:ON");
      Phone.soft("Save");
    });
    // Save on the catch-up screen stores the time replayed so far and quits.
    Phone.waitQuit();
    assertFalse((Boolean)Phone.game("infoOn"));
    DataInputStream replayed = Phone.record("allst");
    replayed.readInt();
    long replayedTo = replayed.readLong();
    // The replay went forward from the moved-back time but stopped over a day short.
    assertTrue(replayedTo > savedAt - 100 * DAY && replayedTo < savedAt - DAY);

    Phone.relaunch();
    Phone.waitState(6);
    Phone.waitState(2);
    // The day ended while away: growth halts until select starts a new one.
    assertEquals(0, Phone.number("growthRate"));
  }
}
