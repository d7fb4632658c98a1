/*
 * Runs a stub score site in a separate process, seeds it with nine scores, then saves a grown
 * flower and submits its score. It checks the token message, the site's table, and the cached
 * names and values. It also checks that scrolling the table stops at zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScoresTest {
  private static String site(String query) throws Exception {
    // The proxy set by startScoreSite routes this host to the stub.
    try (InputStream in = new URL("http://bloomsite.example/site/Scores/?" + query).openStream()) {
      return new String(in.readAllBytes(), "UTF-8");
    }
  }

  @Test
  public void theScoreIsSentTheTableShownCachedAndScrolled() throws Exception {
    Process scoreSite = Phone.startScoreSite();
    try {
      for (int n = 1; n <= 9; n++) {
        // Seeds scores 40 to 360 under sub_ids P1 to P9, so the player's submission makes the
        // tenth row.
        site("game=YOUR_GAME_ID&score=" + n * 40 + "&sub_id=P" + n);
      }
      Phone.firstRunToLiveScreen();
      Phone.saveAndQuit();
      Phone.grown(10000000L);
      Phone.relaunch();
      Phone.waitState(2);
      // The live screen measures its speed before it paces its frames; the scroll follows it.
      Phone.waitFor("paced frames", () -> (Boolean)Phone.game("rateMeasured"));
      Phone.soft("Save");
      Phone.waitState(10);
      // The stored value times 100, shifted right by 20, is the score sent; a stored 10 << 20
      // would send 1000.
      long sent = Phone.record("grcmkk").readLong() * 100 >> 20;
      Phone.press(Canvas.FIRE);
      Phone.waitState(8);
      Phone.press(Canvas.FIRE);
      Phone.waitState(4);

      Phone.waitFor("the tokens", () -> Phone.game("tokenMessage") != null);
      assertEquals("+" + sent / 100 + " tokens!", Phone.game("tokenMessage"));
      String[] rows = site("game=YOUR_GAME_ID").split("\n");
      assertEquals(10, rows.length);
      assertTrue(site("game=YOUR_GAME_ID").contains("PLAYER\t" + sent + "\n"));
      String[] names = (String[])Phone.get(FlowerGame.class, "scoreNames");
      long[] values = (long[])Phone.get(FlowerGame.class, "scoreValues");
      DataInputStream cachedNames = Phone.record("sccn");
      DataInputStream cachedValues = Phone.record("scc");
      assertEquals(10, cachedNames.readInt());
      assertEquals(10, cachedValues.readInt());
      for (int n = 0; n < 10; n++) {
        String[] row = rows[n].split("\t");
        assertEquals(row[0], names[n]);
        // Site scores are kept scaled back up, so a score of 40 is stored as (40 << 20) / 100 =
        // 419430.
        assertEquals((Long.parseLong(row[1]) << 20) / 100, values[n]);
        assertEquals(row[0], cachedNames.readUTF());
        assertEquals(values[n], cachedValues.readLong());
      }

      Phone.press(Canvas.FIRE);
      assertNull(Phone.game("tokenMessage"));
      Phone.hold(Canvas.UP, 300);
      int offset = (Integer)Phone.get(FlowerGame.class, "scoreOffset");
      assertTrue("up moves down the list: " + offset, offset > 0 && offset < 9 << 10);
      // The longer hold ends exactly at 0, so the offset stops there.
      Phone.hold(Canvas.DOWN, 1500);
      assertEquals(0, Phone.get(FlowerGame.class, "scoreOffset"));
      Phone.soft("DONE");
      Phone.waitState(9);
    } finally {
      // The stub process is stopped even when an assertion fails.
      scoreSite.destroy();
    }
  }
}
