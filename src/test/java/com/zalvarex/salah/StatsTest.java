/*
 * Runs the owner and statistics code against a local StatsServer that is started before each test
 * and stopped after it. Owner.BASE and Stats.BASE are pointed at its port. The tests cover owner
 * login, throttling and logout, and the daily pings the app sends on launch and on a name change.
 * They also check how OwnerParse reads the owner page's HTML.
 */
package com.zalvarex.salah;

import static org.junit.Assert.*;

import android.content.Context;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.StatsServer;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {
  StatsServer server;
  Context c = RuntimeEnvironment.getApplication();

  @Before public void start() throws Exception {
    server = new StatsServer(0, "pw", 1000);
    // Each test gets a new server with fresh counters, so the static BASE fields are rewritten
    // with its port every time.
    Owner.BASE = "http://127.0.0.1:" + server.port() + "/owner";
    Stats.BASE = "http://127.0.0.1:" + server.port() + "/ping";
  }

  @After public void stop() { server.stop(); }

  void ping(String body) throws Exception {
    HttpURLConnection u = (HttpURLConnection) new URL(Stats.BASE).openConnection();
    u.setDoOutput(true);
    try (OutputStream o = u.getOutputStream()) { o.write(body.getBytes("UTF-8")); }
    assertEquals(204, u.getResponseCode());
  }

  @Test public void ownerLogsInReadsTheStatisticsAndLogsOut() throws Exception {
    assertEquals("كلمة السر غلط.", new JSONObject(Owner.login(c, "nope")).getString("err"));
    assertFalse(Owner.has(c));
    assertTrue(new JSONObject(Owner.login(c, "pw")).getBoolean("ok"));
    assertTrue(Owner.has(c));
    ping("id=a&n=&v=1");
    ping("id=b&n=%D8%B3%D8%A7%D8%B1%D8%A9&v=1");
    JSONObject d = new JSONObject(Owner.fetch(c));
    assertEquals("2", d.getString("total"));
    assertTrue(d.getString("safety").startsWith("حد الأمان"));
    // The first section's first row, cut after its last ": ", must count the two installs.
    assertEquals("2", d.getJSONArray("sections").getJSONObject(0).getJSONArray("rows").getString(0).replaceAll(".*: ", ""));
    assertTrue(d.getJSONArray("sections").getJSONObject(1).getJSONArray("rows").getString(0).startsWith("سارة"));
    Owner.logout(c);
    assertEquals("{\"ok\":false,\"login\":true}", Owner.fetch(c));
  }

  @Test public void wrongPasswordsAreThrottled() throws Exception {
    // After five wrong passwords, even the right one is refused with the throttle message.
    for (int i = 0; i < 5; i++) Owner.login(c, "x");
    assertEquals("محاولات كثيرة. حاول بعد قليل.", new JSONObject(Owner.login(c, "pw")).optString("err"));
  }

  /**
   * Pings go out off the test thread, so this polls the stored st_name up to 100 times, 50 ms
   * apart (5 s in all). It does not fail by itself.
   */
  void waitFor(String name) throws Exception {
    for (int i = 0; i < 100 && !name.equals(c.getSharedPreferences("salah", 0).getString("st_name", null)); i++) Thread.sleep(50);
  }

  @Test public void countsOncePerDayAndAgainWhenTheNameChanges() throws Exception {
    c.getSharedPreferences("salah", 0).edit().putString("uname", "سارة").apply();
    MainActivity a = LaunchTest.launch();
    // The launch ping records an empty name even though uname is set; the name is sent only after
    // statSet(true, true).
    waitFor("");
    assertEquals(1, server.pingsToday);
    MainActivity.Bridge b = LaunchTest.bridge(a);
    b.statSet(true, true);
    waitFor("سارة");
    assertEquals(2, server.pingsToday);
    Stats.trySend(c);
    // A second send on the same day with the same name adds no ping; the 300 ms give any
    // background send time to land.
    Thread.sleep(300);
    assertEquals(2, server.pingsToday);
    assertEquals(1, server.installs.size());
    b.setName("ليلى");
    waitFor("ليلى");
    assertEquals(3, server.pingsToday);
    assertTrue(new JSONObject(b.statState()).getBoolean("l"));
  }

  @Test public void ownerPageRules() {
    // The 34px paragraph gives the total and the #b00 one the safety line. Each h3 opens a
    // section, whose directly following p is its note and whose divs are rows. Entities, numeric
    // ones included, are decoded.
    OwnerParse p = OwnerParse.parse("<p style=\"font-size:34px\">7</p><p style=\"color:#b00\">تجاوز &amp; حد</p>"
        + "<h3>أ &lt;1&gt;</h3>\n<p>ملاحظة</p><div>&#1587;&quot;x&quot;</div>\n<h3>ب</h3><div>س</div><p>ليست ملاحظة</p>");
    assertFalse(p.loginForm);
    assertEquals("7", p.total);
    assertEquals("تجاوز & حد", p.safety);
    assertEquals("أ <1>", p.sections.get(0).title);
    assertEquals("ملاحظة", p.sections.get(0).note);
    assertEquals("س\"x\"", p.sections.get(0).rows.get(0));
    assertNull(p.sections.get(1).note);
    assertTrue(OwnerParse.parse("<form><input type=password name=p></form>").loginForm);
  }
}
