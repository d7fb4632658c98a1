/*
 * Checks WebClient and ScoreStore against a local HTTP server and the emulator's in-memory record
 * stores. The server starts once for the class, HTTP is routed to it as a proxy, and the MIDlet is
 * launched with an account descriptor before any test runs, since WebClient reads sub_id and hash
 * through Startup.instance in its constructor.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.DataInputStream;
import java.net.InetSocketAddress;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClientRulesTest {
  private static HttpServer site;
  private static String lastQuery;

  /** A site whose answer is chosen by the path: /table, /junk, /status (7 with status 203), else 7. */
  @BeforeClass
  public static void start() throws Exception {
    // Port 0 lets the system pick a free port, which is read back for the proxy setting.
    site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    site.createContext("/", exchange -> {
      // Kept so each test can compare the exact query string that WebClient built.
      lastQuery = exchange.getRequestURI().getRawQuery();
      String path = exchange.getRequestURI().getPath();
      // "many" cannot be parsed as a number, and " 7\n" parses to 7 only because submitScore trims
      // it.
      String body = path.equals("/junk") ? "many" : path.equals("/table") ? "A\t300\nB\t200\n" : " 7\n";
      // 203 is a success status but not HTTP_OK, so get throws on it even though the body is
      // readable.
      exchange.sendResponseHeaders(path.equals("/status") ? 203 : 200, body.length());
      exchange.getResponseBody().write(body.getBytes("UTF-8"));
      exchange.close();
    });
    site.start();
    Phone.useProxy(site.getAddress().getPort());
    Phone.launch("--propertiesjad", "src/test/resources/account.jad");
    // Waiting for a state makes sure Startup.instance is set before a test creates a WebClient.
    Phone.waitState(5);
  }

  @AfterClass
  public static void stop() {
    site.stop(0);
  }

  @Test
  public void theClientSendsTheAccountAndReadsTokensAndRows() throws Exception {
    WebClient client = new WebClient();
    client.submitScore("http://bloomsite.example/tokens", "G", 250);
    assertEquals(7, client.tokens);
    assertEquals("game=G&score=250&sub_id=S123&hash=H456", lastQuery);
    client.fetchScores("http://bloomsite.example/table", "G");
    assertEquals("game=G", lastQuery);
    assertArrayEquals(new String[] {"A", "B"}, client.names);
    assertArrayEquals(new int[] {300, 200}, client.scores);
  }

  @Test
  public void theClientThrowsOnAnErrorStatusOrAnUnreadableAnswer() {
    WebClient client = new WebClient();
    assertThrows(Exception.class, () -> client.submitScore("http://bloomsite.example/status", "G", 1));
    assertThrows(Exception.class, () -> client.submitScore("http://bloomsite.example/junk", "G", 1));
    // The single line "many" has no tab, so substring(0, -1) throws.
    assertThrows(Exception.class, () -> client.fetchScores("http://bloomsite.example/junk", "G"));
  }

  @Test
  public void theStoreReadsItsLayoutsThrowsWhenMissingAndDeletesAFailedWrite() throws Exception {
    assertThrows(Exception.class, () -> ScoreStore.readInt("uid"));
    assertThrows(Exception.class, () -> ScoreStore.readString("uname"));

    ScoreStore.writeLongs(new long[] {5, -1}, "scc", -1);
    long[] values = new long[2];
    ScoreStore.readLongs(values, "scc");
    assertArrayEquals(new long[] {5, -1}, values);

    ScoreStore.writeStrings(new String[] {"A", "B"}, "sccn");
    DataInputStream names = Phone.record("sccn");
    assertEquals(2, names.readInt());
    assertEquals("A", names.readUTF());
    assertEquals("B", names.readUTF());
    // writeUTF throws on the null, and the catch deletes the whole store, which also loses the
    // record written above.
    ScoreStore.writeStrings(new String[] {"A", null}, "sccn");
    assertThrows(RecordStoreNotFoundException.class, () -> RecordStore.openRecordStore("sccn", false));
  }
}
