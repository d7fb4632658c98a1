import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Talks to the score site over HTTP GET. The player's account, sub_id and hash, comes from the
 * MIDlet's descriptor and is null when it is not given there. Any failure throws.
 */
public final class WebClient {
  public int tokens = 0;
  public String[] names = null;
  public int[] scores = null;
  public String subscriberId;
  public String hash;

  public WebClient() {
    // Startup.instance must already be set, so build clients only after the MIDlet exists.
    subscriberId = Startup.instance.getAppProperty("sub_id");
    hash = Startup.instance.getAppProperty("hash");
  }

  /**
   * Sends the score; the answer is the number of tokens it earned.
   */
  public void submitScore(String url, String gameId, int score) throws Exception {
    StringBuffer query = new StringBuffer(url);
    query.append("?game=").append(gameId).append("&score=").append(score);

    if (subscriberId != null) {
      query.append("&sub_id=").append(subscriberId);
    }

    if (hash != null) {
      query.append("&hash=").append(hash);
    }

    // E.g. a body of " 7\n" gives 7. Anything but a number throws NumberFormatException and leaves
    // tokens unchanged.
    tokens = Integer.parseInt(get(query.toString()).trim());
  }

  /**
   * Reads the site's best ten, one "name TAB score" line each, best first.
   */
  public void fetchScores(String url, String gameId) throws Exception {
    String body = get(url + "?game=" + gameId);
    Vector lines = new Vector();
    int start = 0;

    while (start < body.length()) {
      int end = body.indexOf('\n', start);

      if (end == -1) {
        end = body.length();
      }

      // trim drops a trailing '\r', and blank lines are skipped.
      String line = body.substring(start, end).trim();

      if (line.length() > 0) {
        lines.addElement(line);
      }

      start = end + 1;
    }

    names = new String[lines.size()];
    scores = new int[lines.size()];

    for (int n = 0; n < names.length; n++) {
      String line = (String)lines.elementAt(n);
      // E.g. "A\t300" gives name "A" and score 300; a line with no tab throws.
      int tab = line.indexOf('\t');
      names[n] = line.substring(0, tab);
      scores[n] = Integer.parseInt(line.substring(tab + 1).trim());
    }
  }

  private static String get(String url) throws Exception {
    HttpConnection connection = (HttpConnection)Connector.open(url);
    InputStream stream = null;

    try {
      connection.setRequestMethod(HttpConnection.GET);

      // Only 200 counts as success; any other status, 203 too, throws.
      if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
        throw new Exception("HTTP " + connection.getResponseCode());
      }

      stream = connection.openInputStream();
      StringBuffer body = new StringBuffer();
      int c;

      while ((c = stream.read()) != -1) {
        // Each byte becomes one char; the body is not decoded as UTF-8.
        body.append((char)c);
      }

      return body.toString();
    } finally {
      // Runs on every exit, so the connection is closed when a read throws as well.
      if (stream != null) {
        stream.close();
      }

      connection.close();
    }
  }
}
