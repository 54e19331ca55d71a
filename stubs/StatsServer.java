// Stand-in for the app maker's statistics server, which can't be had here: it records the app's
// pings (Stats.trySend) and serves the owner's statistics page (Owner.login / Owner.fetch) in the
// shape OwnerParse reads. Plain JDK; start it on its own with
//   STATS_PASSWORD=... java stubs/StatsServer.java 8091
// (STATS_DAILY_LIMIT sets the daily safety limit, 1000 by default), or in-process from tests.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.*;

public class StatsServer {
  static final class Install { String first, last, name = ""; final Set<String> days = new TreeSet<>(); }

  final String password;
  final int dailyLimit;
  final HttpServer http;
  public final Map<String, Install> installs = new LinkedHashMap<>();
  final Set<String> tokens = new HashSet<>();
  final Deque<Long> wrong = new ArrayDeque<>();
  public int pingsToday;
  String pingDay = "";

  public StatsServer(int port, String password, int dailyLimit) throws IOException {
    this.password = password;
    this.dailyLimit = dailyLimit;
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/ping", this::ping);
    http.createContext("/owner", this::owner);
    http.start();
  }

  public int port() { return http.getAddress().getPort(); }
  public void stop() { http.stop(0); }

  static Map<String, String> form(HttpExchange x) throws IOException {
    Map<String, String> m = new HashMap<>();
    for (String kv : new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
      int e = kv.indexOf('=');
      if (e > 0) m.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
    }
    return m;
  }

  static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  static void send(HttpExchange x, int code, String html) throws IOException {
    byte[] b = html == null ? new byte[0] : html.getBytes(StandardCharsets.UTF_8);
    if (html != null) x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
    x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    try (OutputStream o = x.getResponseBody()) { o.write(b); }
  }

  synchronized void ping(HttpExchange x) throws IOException {
    if (!"POST".equals(x.getRequestMethod())) { send(x, 405, null); return; }
    Map<String, String> f = form(x);
    String id = f.getOrDefault("id", ""), today = LocalDate.now().toString();
    if (id.isEmpty()) { send(x, 400, null); return; }
    if (!today.equals(pingDay)) { pingDay = today; pingsToday = 0; }
    pingsToday++;
    Install i = installs.computeIfAbsent(id, k -> new Install());
    if (i.first == null) i.first = today;
    i.last = today;
    i.days.add(today);
    i.name = f.getOrDefault("n", "");
    send(x, 204, null);
  }

  synchronized void owner(HttpExchange x) throws IOException {
    if ("POST".equals(x.getRequestMethod())) {
      long now = System.currentTimeMillis();
      while (!wrong.isEmpty() && now - wrong.peekFirst() > 10 * 60000L) wrong.pollFirst();
      if (wrong.size() >= 5) { send(x, 429, null); return; }
      if (password == null || password.isEmpty() || !password.equals(form(x).get("p"))) {
        wrong.addLast(now); send(x, 401, null); return;
      }
      byte[] r = new byte[24]; new SecureRandom().nextBytes(r);
      String t = HexFormat.of().formatHex(r);
      tokens.add(t);
      x.getResponseHeaders().add("Set-Cookie", "ot=" + t + "; HttpOnly; Path=/owner");
      x.getResponseHeaders().set("Location", "/owner");
      send(x, 303, null);
      return;
    }
    String cookie = String.join(";", x.getRequestHeaders().getOrDefault("Cookie", List.of()));
    boolean live = false;
    for (String c : cookie.split(";")) if (c.trim().startsWith("ot=") && tokens.contains(c.trim().substring(3))) live = true;
    send(x, 200, live ? page() : "<html dir=rtl><body><form method=post action=/owner>"
        + "<input type=password name=p><button>دخول</button></form></body></html>");
  }

  String page() {
    StringBuilder h = new StringBuilder("<html dir=rtl><body>\n<p style=\"font-size:34px\">")
        .append(installs.size()).append("</p>\n");
    int today = LocalDate.now().toString().equals(pingDay) ? pingsToday : 0;
    if (today < dailyLimit) h.append("<p>حد الأمان: ").append(today).append(" من ").append(dailyLimit).append(" اليوم</p>\n");
    else h.append("<p style=\"color:#b00\">بلغت طلبات اليوم حد الأمان (").append(dailyLimit).append(")</p>\n");
    h.append("<h3>النشطون يومياً</h3>\n<p>عدد التثبيتات التي أرسلت في كل يوم من آخر 7 أيام</p>\n");
    for (int d = 0; d < 7; d++) {
      String day = LocalDate.now().minusDays(d).toString();
      int n = 0;
      for (Install i : installs.values()) if (i.days.contains(day)) n++;
      h.append("<div>").append(day).append(": ").append(n).append("</div>\n");
    }
    h.append("<h3>الأسماء</h3>\n<p>أسماء من سمحوا بإظهارها</p>\n");
    for (Install i : installs.values())
      if (!i.name.isEmpty()) h.append("<div>").append(esc(i.name)).append(" (منذ ").append(i.first).append(")</div>\n");
    return h.append("</body></html>\n").toString();
  }

  public static void main(String[] a) throws Exception {
    String lim = System.getenv("STATS_DAILY_LIMIT");
    StatsServer s = new StatsServer(Integer.parseInt(a[0]), System.getenv("STATS_PASSWORD"),
        lim == null ? 1000 : Integer.parseInt(lim));
    System.out.println("statistics stand-in on http://127.0.0.1:" + s.port() + " (/ping, /owner)");
  }
}
