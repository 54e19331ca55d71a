/*
 * Tests alarm scheduling under Robolectric: each test configures Scheduler through the "salah"
 * preferences or its setters, then reads what the shadow AlarmManager holds. Expected trigger
 * times are rebuilt independently with Prayer.calc or Scheduler.wall. Each alarm is identified by
 * the "name" extra of the intent inside its PendingIntent.
 */
package com.zalvarex.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {
  static final double LAT = 30.04, LNG = 31.24;
  Application c = RuntimeEnvironment.getApplication();

  static ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
  }

  static String armedName() {
    return shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("name");
  }

  @Test public void armsTheEarliestComingPrayerOrReminder() {
    // A lead of 20 matches the 20 * 60000 ms subtracted below: a prayer at 12:00 gets a "pre_"
    // reminder at 11:40.
    c.getSharedPreferences("salah", 0).edit().putInt("lead", 20).apply();
    Scheduler.setPrayer(c, LAT, LNG, true, true);
    Scheduler.save(c, "[]", true);
    List<ScheduledAlarm> all = alarms().getScheduledAlarms();
    assertEquals(1, all.size());
    long now = System.currentTimeMillis(), best = Long.MAX_VALUE;
    String name = null;
    // Tomorrow is scanned too, because after the day's last prayer the next firing is tomorrow's
    // first reminder or prayer.
    for (int off = 0; off <= 1; off++) {
      Calendar day = Calendar.getInstance(); day.add(Calendar.DATE, off);
      long[] pr = Prayer.calc(day, LAT, LNG);
      for (int i = 0; i < 5; i++) {
        if (pr[i] - 20 * 60000L > now && pr[i] - 20 * 60000L < best) { best = pr[i] - 20 * 60000L; name = "pre_" + Prayer.NAMES[i]; }
        if (pr[i] > now && pr[i] < best) { best = pr[i]; name = Prayer.NAMES[i]; }
      }
    }
    assertEquals(best, all.get(0).getTriggerAtMs());
    assertEquals(name, armedName());
    // Without exact-alarm permission the alarm is inexact; once that permission is granted, arm()
    // must register it again with an exact window.
    assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, all.get(0).getWindowLengthMs());
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    Scheduler.arm(c);
    assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms().peekNextScheduledAlarm().getWindowLengthMs());
    Scheduler.save(c, "[]", false);
    assertTrue(alarms().getScheduledAlarms().isEmpty());
  }

  @Test public void bootRearms() {
    Scheduler.setPrayer(c, LAT, LNG, true, false);
    c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    // The boot broadcast is delivered on the main looper, so the looper must be idled before the
    // alarm is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(java.util.Arrays.asList(Prayer.NAMES).contains(armedName()));
  }

  @Test public void rollingConfigExpandsItsFirings() throws Exception {
    String cfg = "{\"dk\":true,\"H\":4,\"Z\":[\"a\",\"b\",\"c\"],\"dn\":true,\"hh\":9,\"M\":[\"m0\",\"m1\"],"
        + "\"qm\":true,\"qh\":3,\"qn\":30,\"qt\":\"قم\",\"mk\":true,\"mh\":22,\"mn\":15}";
    List<Object[]> r = Scheduler.rolling(cfg, 0, 1);
    Calendar d = Calendar.getInstance();
    Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    // This is midnight UTC of the local calendar date, so dividing by a day's milliseconds gives a
    // whole day number in any local zone.
    u.clear(); u.set(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DATE));
    long day = u.getTimeInMillis() / 86400000L;
    String[] z = {"a", "b", "c"};
    // There are five firings from 6:00, one every 4 hours, each picking from Z by (day * 7 + k) %
    // 3. For day 20000, k = 0 gives 140000 % 3 = 2, so "c", and k = 1 gives "a".
    for (int k = 0; k < 5; k++) {
      assertEquals(Scheduler.wall(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DATE), 6 + 4 * k, 0, false, 0), r.get(k)[0]);
      assertEquals("dk:" + z[(int) ((day * 7 + k) % 3)], r.get(k)[1]);
    }
    assertEquals("qm:قم", r.get(5)[1]);
    assertEquals("mk:قراءة سورة الملك قبل النوم", r.get(6)[1]);
    assertEquals("dm:m" + day % 2, r.get(7)[1]);
    assertEquals(Scheduler.wall(d.get(Calendar.YEAR), d.get(Calendar.MONTH), d.get(Calendar.DATE), 9, 2, false, 0), r.get(7)[0]);
  }

  @Test public void aRollingConfigReplacesTheStoredRollingEntries() {
    Scheduler.setRolling(c, "{\"dk\":true,\"Z\":[\"new\"]}");
    // The stored "dk:old" entry is only 5 s away, yet "dk:new" is armed, so the config's rolling
    // entries replace the stored ones.
    Scheduler.save(c, "[[" + (System.currentTimeMillis() + 5000) + ",\"dk:old\"]]", true);
    assertEquals("dk:new", armedName());
  }

  @Test public void anEntrysDateTimeReplacesItsTimestamp() {
    int y = Calendar.getInstance().get(Calendar.YEAR) + 1;
    // The timestamp 1 is long past and the date-time replaces it, with "|180" taken off as
    // minutes: 03:04 minus 3 hours gives 00:04 UTC. The year ahead keeps it in the future.
    Scheduler.save(c, "[[1,\"pre_test\",\"" + y + "-01-02 03:04|180\"]]", true);
    Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    u.clear(); u.set(y, 0, 2, 0, 4, 0);
    assertEquals(u.getTimeInMillis(), alarms().peekNextScheduledAlarm().getTriggerAtMs());
    assertEquals("pre_test", armedName());
    // Once this config is set, the entry saved above no longer arms anything, and the config
    // itself adds no alarm.
    Scheduler.setRolling(c, "{\"dk\":true}");
    Scheduler.arm(c);
    assertTrue(alarms().getScheduledAlarms().isEmpty());
  }

  @Test public void prayerTimesRules() {
    Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    day.clear(); day.set(2026, 2, 21);
    long[] pr = Prayer.calc(day, LAT, LNG);
    for (int i = 1; i < 5; i++) assertTrue(pr[i] > pr[i - 1]);
    // pr[1] is measured in minutes after UTC midnight. At 31.24° E, solar noon falls about 31.24 ×
    // 4 ≈ 125 minutes before 12:00, near 09:55 UTC, hence the 09:50 to 10:15 window.
    long dhuhrUtcMin = (pr[1] - day.getTimeInMillis()) / 60000;
    assertTrue(dhuhrUtcMin > 9 * 60 + 50 && dhuhrUtcMin < 10 * 60 + 15);
    day.set(2026, 5, 21);
    // At 70° N in late June the sun does not set, and pr[0] is expected exactly 12 hours (±1
    // minute) before pr[1].
    long[] north = Prayer.calc(day, 70, 20);
    assertEquals(12 * 60, (north[1] - north[0]) / 60000, 1);
  }
}
