/*
 * Sends at most one usage ping per day to BASE and remembers what was sent. set stores the two
 * consents and calls trySend, while state reports the consents and the last sent day to the page.
 * trySend does nothing when counting is off or when today's day and the current name were already
 * sent. Otherwise it creates the install id once and posts on a background thread.
 */
package com.zalvarex.salah;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

// عدّاد الاستخدام الذي تقرؤه صفحة المالك: مرة في اليوم (أو عند تغيّر الاسم) يُرسل
// معرّف التثبيت، والاسم إن سمح المستخدم بإظهاره، إلى BASE. أي فشل يُترك للتشغيل التالي.
final class Stats {
  static String BASE = "https://stats.example/ping";

  private static SharedPreferences sp(Context c) {
    // The application context means the same "salah" file is used whichever context calls in.
    return c.getApplicationContext().getSharedPreferences("salah", Context.MODE_PRIVATE);
  }

  // موافقتا الصفحة: c عدّ هذا التثبيت (مفعّل افتراضياً)، l إظهار اسمي (مغلق افتراضياً)
  static void set(Context c, boolean count, boolean list) {
    sp(c).edit().putBoolean("st_c", count).putBoolean("st_l", list).apply();
    trySend(c);
  }

  // {"c":…,"l":…,"last":"yyyy-MM-dd" أو ""} للصفحة
  static String state(Context c) {
    SharedPreferences p = sp(c);
    try {
      return new JSONObject().put("c", p.getBoolean("st_c", true)).put("l", p.getBoolean("st_l", false))
          .put("last", p.getString("st_last", "")).toString();
    } catch (Exception e) { return "{}"; }
  }

  static void trySend(Context c) {
    final SharedPreferences p = sp(c);
    if (!p.getBoolean("st_c", true)) return;
    final String name = p.getBoolean("st_l", false) ? PreAlertService.clean(p.getString("uname", "")) : "";
    // The day uses the device's time zone, and Locale.US keeps ASCII digits so it compares equal
    // to the stored value.
    final String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    // أُرسل اليوم بالاسم نفسه: لا شيء
    if (day.equals(p.getString("st_last", "")) && name.equals(p.getString("st_name", ""))) return;
    // The UUID is written once and reused by every later send.
    if (p.getString("st_id", "").isEmpty()) p.edit().putString("st_id", UUID.randomUUID().toString()).apply();
    final String id = p.getString("st_id", "");
    int v = 0;
    // The version code falls back to 0 if the lookup fails.
    try { v = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode; } catch (Exception ignored) {}
    final int vc = v;
    new Thread(() -> {
      try {
        HttpURLConnection u = (HttpURLConnection) new URL(BASE).openConnection();
        u.setConnectTimeout(10000); u.setReadTimeout(15000);
        u.setRequestMethod("POST"); u.setDoOutput(true);
        u.setRequestProperty("content-type", "application/x-www-form-urlencoded");
        OutputStream os = u.getOutputStream();
        os.write(("id=" + id + "&n=" + URLEncoder.encode(name, "UTF-8") + "&v=" + vc).getBytes("UTF-8"));
        os.close();
        int code = u.getResponseCode();
        // Any other code, a timeout or an exception leaves st_last and st_name as they were, so
        // the next trySend posts again.
        if (code >= 200 && code < 300) p.edit().putString("st_last", day).putString("st_name", name).apply();
      } catch (Exception ignored) {}
    }).start();
  }
}
