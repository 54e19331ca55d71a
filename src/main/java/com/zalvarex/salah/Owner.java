/*
 * Logs in and fetches an owner stats page over HTTP, returning each outcome as a JSON string
 * rather than throwing. login posts the password as a form; on a 303 reply it keeps the ot cookie
 * value in the dev_session preferences. fetch sends that value back as a cookie, reads the page,
 * hands it to OwnerParse and repackages the result as JSON. has reports whether a token is stored;
 * login sets it, and logout and fetch clear it.
 */
package com.zalvarex.salah;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

// مسار المالك: كلمة السر تُرسل إلى BASE، وتُحفظ جلسة ot من الكوكي في dev_session،
// ثم تُجلب الصفحة وتُعاد محلّلة كبيانات JSON.
final class Owner {
  static String BASE = "https://stats.example/owner";

  private static SharedPreferences sp(Context c) {
    return c.getApplicationContext().getSharedPreferences("dev_session", Context.MODE_PRIVATE);
  }
  /**
   * True only for a non-empty stored token, so a missing or cleared token reads the same.
   */
  static boolean has(Context c) { return sp(c).getString("ot", "").length() > 0; }
  static void logout(Context c) { sp(c).edit().remove("ot").apply(); }

  // يعيد JSON: {ok:true} نجاح، أو {ok:false,err}
  static String login(Context c, String pass) {
    try {
      HttpURLConnection u = (HttpURLConnection) new URL(BASE).openConnection();
      // Redirects are not followed, so the 303 and its set-cookie headers arrive here rather than
      // on the next page.
      u.setInstanceFollowRedirects(false); u.setConnectTimeout(10000); u.setReadTimeout(15000);
      u.setRequestMethod("POST"); u.setDoOutput(true);
      u.setRequestProperty("content-type", "application/x-www-form-urlencoded");
      OutputStream os = u.getOutputStream();
      // A null password is sent as empty; the body is p= plus the URL-encoded text.
      os.write(("p=" + URLEncoder.encode(pass == null ? "" : pass, "UTF-8")).getBytes("UTF-8"));
      os.close();
      int code = u.getResponseCode();
      if (code == 303) {
        // أول set-cookie يبدأ بـ ot= يحمل الجلسة
        for (int i = 0; i < 40; i++) {
          String key = u.getHeaderFieldKey(i), val = u.getHeaderField(i);
          if (key != null && key.equalsIgnoreCase("set-cookie") && val != null && val.startsWith("ot=")) {
            int e = val.indexOf(';');
            // Example: "ot=abc; Path=/" has ';' at 6, giving substring(3,6) = "abc"; with no ';'
            // the rest is kept.
            sp(c).edit().putString("ot", val.substring(3, e > 0 ? e : val.length())).apply();
            return "{\"ok\":true}";
          }
        }
      }
      String err = code == 401 ? "كلمة السر غلط."
                 : code == 429 ? "محاولات كثيرة. حاول بعد قليل."
                 : "تعذر الدخول.";
      return new JSONObject().put("ok", false).put("err", err).toString();
    } catch (Exception e) {
      return "{\"ok\":false,\"err\":\"تعذر الاتصال. تأكد من الإنترنت.\"}";
    }
  }

  // يعيد JSON: {ok:true,total,safety,sections[...]} / {ok:false,login:true} عند
  // انتهاء الجلسة / {ok:false,err}
  static String fetch(Context c) {
    try {
      HttpURLConnection u = (HttpURLConnection) new URL(BASE).openConnection();
      u.setInstanceFollowRedirects(false); u.setConnectTimeout(10000); u.setReadTimeout(15000);
      // With no stored token an empty ot= is still sent, and the server answers with its login
      // form.
      u.setRequestProperty("Cookie", "ot=" + sp(c).getString("ot", ""));
      if (u.getResponseCode() != 200)
        return "{\"ok\":false,\"err\":\"الخدمة ردّت بخطأ.\"}";
      BufferedReader r = new BufferedReader(new InputStreamReader(u.getInputStream(), "UTF-8"));
      StringBuilder sb = new StringBuilder(); String ln;
      while ((ln = r.readLine()) != null) sb.append(ln).append('\n');
      OwnerParse p = OwnerParse.parse(sb.toString());
      // A login form means the session was rejected, so the token is dropped and has() turns
      // false.
      if (p.loginForm) { logout(c); return "{\"ok\":false,\"login\":true}"; }
      if (p.total.length() == 0) return "{\"ok\":false,\"err\":\"تعذر قراءة البيانات.\"}";
      org.json.JSONArray secs = new org.json.JSONArray();
      for (OwnerParse.Section s : p.sections) {
        secs.put(new JSONObject().put("title", s.title)
            .put("note", s.note == null ? "" : s.note)
            .put("rows", new org.json.JSONArray(s.rows)));
      }
      return new JSONObject().put("ok", true).put("total", p.total)
          .put("safety", p.safety).put("sections", secs).toString();
    } catch (Exception e) {
      return "{\"ok\":false,\"err\":\"تعذر الاتصال. تأكد من الإنترنت.\"}";
    }
  }
}
