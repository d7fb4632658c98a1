// STAND-IN for the score site bloomsite.example (a game's server, not rebuilt here).
// Run: java stubs/ScoreServer.java PORT. It listens on 127.0.0.1 and is reached as the JVM's
// HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so any path on any host lands
// here. It keeps the scores it is sent in memory, per game id:
//   GET ...?game=ID&score=N[&sub_id=S&hash=H]  stores N (hundredths) under S, or PLAYER; answers
//                                             the tokens earned, one per whole point (N / 100)
//   GET ...?game=ID                            answers the best ten, "name<TAB>score" a line
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
  private static final Map<String, List<Object[]>> scoresByGame = new HashMap<>();

  public static void main(String[] args) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", ScoreServer::handle);
    server.start();
    System.out.println("ScoreServer listening on 127.0.0.1:" + args[0]);
  }

  private static synchronized void handle(HttpExchange exchange) throws IOException {
    Map<String, String> query = new HashMap<>();
    String raw = exchange.getRequestURI().getRawQuery();

    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }

    String game = query.get("game");
    StringBuilder answer = new StringBuilder();
    int status = 200;

    if (game == null) {
      status = 404;
    } else if (query.containsKey("score")) {
      int score;
      try {
        score = Integer.parseInt(query.get("score"));
      } catch (NumberFormatException e) {
        score = -1;
      }
      if (score < 0) {
        status = 400;
      } else {
        String name = query.getOrDefault("sub_id", "PLAYER");
        scoresByGame.computeIfAbsent(game, g -> new ArrayList<>()).add(new Object[] {name, score});
        System.out.println("score " + score + " for " + name + " in " + game);
        answer.append(score / 100);
      }
    } else {
      List<Object[]> scores = new ArrayList<>(scoresByGame.getOrDefault(game, new ArrayList<>()));
      scores.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
      for (int n = 0; n < scores.size() && n < 10; n++) {
        answer.append(scores.get(n)[0]).append('\t').append(scores.get(n)[1]).append('\n');
      }
    }

    byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
