package com.zalvarex.salah;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/* Schedules a single alarm at a time: the earliest upcoming entry among the
 * stored times, the rolling dhikr / message / pre-sleep schedule and the
 * natively computed prayer times. */
public class Scheduler {

    static final String PREFS = "salah";

    // {asset, label, scope}
    static final String[][] MUEZZINS = {
        {"azan","الأذان الحالي (الافتراضي)","all"},
        {"azan_m2","كريم ناصر","other"},
        {"azan_fajr_a","أذان الفجر (المركز الإسلامي، مالمو)","fajr"},
        {"azan_d_asr","أذان الدوحة (المؤذن الثالث)","other"}
    };

    public static void save(Context c, String timesJson, boolean enabled) {
        // apply() writes in the background, but the in-memory values are already updated, so arm()
        // below reads them.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("times", timesJson)
            .putBoolean("enabled", enabled)
            .apply();
        arm(c);
    }

    /* The coordinates + which prayer-time alerts are on, so arm() can compute
     * prayer times natively. */
    public static void setPrayer(Context c, double lat, double lng, boolean adhan, boolean reminder) {
        // SharedPreferences has no double type, so coordinates are stored as raw long bits. This
        // does not re-arm; the change takes effect on the next arm().
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("nat", adhan || reminder)
            .putLong("lat", Double.doubleToLongBits(lat))
            .putLong("lng", Double.doubleToLongBits(lng))
            .putBoolean("nad", adhan)
            .putBoolean("nrm", reminder)
            .apply();
    }

    /* The dhikr / message / pre-sleep schedule config. arm() expands it and
     * only ever arms its next firing. */
    public static void setRolling(Context c, String configJson) {
        // This does not re-arm either; the new config is used from the next arm() onwards.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("roll", configJson).apply();
    }

    // A wall-clock date and time -> epoch millis. With winterTime set, the time is read
    // against the device's standard (smaller) offset of the year, plus one hour
    // when dm is non-zero; otherwise in the device's local zone.
    static long wall(int y, int m, int d, int hour, int minute, boolean winterTime, int dm) {
        if (winterTime) {
            TimeZone dev = TimeZone.getDefault();
            Calendar a = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            a.clear(); a.set(y, 0, 1);
            Calendar b = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            b.clear(); b.set(y, 6, 1);
            // The standard offset is the smaller of the 1 January and 1 July offsets, which works
            // in either hemisphere. For a +01:00 zone with +02:00 summer time, devBase is 60
            // minutes, or 120 when dm is set, so 10:00 becomes 08:00 UTC all year.
            int devBase = Math.min(dev.getOffset(a.getTimeInMillis()), dev.getOffset(b.getTimeInMillis()));
            int offMin = devBase / 60000 + (dm !=0 ? 60 : 0);
            Calendar mc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            mc.clear(); mc.set(y, m, d, hour, minute, 0);
            return mc.getTimeInMillis() - offMin * 60000L;
        }
        Calendar c2 = Calendar.getInstance();
        c2.clear(); c2.set(y, m, d, hour, minute, 0);
        return c2.getTimeInMillis();
    }

    /* Expand the rolling (dhikr/message/pre-sleep) config into concrete
     * [epochMillis, markerName] firings for the next few days. */
    public static List<Object[]> rolling(String json, long now, int days) throws Exception {
        List<Object[]> out = new ArrayList<>();
        if (json == null || json.isEmpty()) return out;
        JSONObject cfg = new JSONObject(json);
        boolean winterTime = cfg.optBoolean("man", false);
        int dm = cfg.optInt("dm", 0);
        for (int day = 0; day < days; day++) {
            Calendar base = Calendar.getInstance(); base.add(Calendar.DATE, day);
            int y = base.get(Calendar.YEAR), m = base.get(Calendar.MONTH), d = base.get(Calendar.DATE);
            Calendar ug = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            ug.clear(); ug.set(y, m, d);
            // Days since the epoch of the local calendar date, taken at UTC midnight so the value
            // does not depend on the zone. The rotation moves on by exactly one per date.
            long dayIdx = (long) Math.floor(ug.getTimeInMillis() / 86400000.0);
            if (cfg.optBoolean("dk", false)) {            // dhikr: every H hours, 06:00-22:00
                int H = Math.max(1, cfg.optInt("H", 3));
                // A missing "Z" array throws here. arm() swallows the error after it has cancelled
                // the alarm, so a malformed config leaves nothing armed.
                JSONArray Z = cfg.getJSONArray("Z");
                int slot = 0;
                // With H = 3 the hours are 6, 9, 12, 15, 18 and 21. An H of 0 or less is raised to
                // 1 so the loop always ends.
                for (int hour = 6; hour <= 22; hour += H) {
                    if (!cfg.optBoolean("q", true) || (hour < 23 && hour >= 5)) {
                        long fire = wall(y, m, d, hour, 0, winterTime, dm);
                        if (fire > now + 1000 && Z.length() > 0)
                            out.add(new Object[]{fire, "dk:" + Z.getString((int)((dayIdx * 7 + slot) % Z.length()))});
                        slot++;
                    }
                }
            }
            // An hour of -1, which is also the value when the key is absent, turns this reminder
            // off even when "qm" is true.
            if (cfg.optBoolean("qm", false) && cfg.optInt("qh", -1) >= 0) { // daily quran
                long fire = wall(y, m, d, cfg.optInt("qh", 0), cfg.optInt("qn", 0), winterTime, dm);
                if (fire > now + 1000) out.add(new Object[]{fire, "qm:" + cfg.optString("qt", "")});
            }
            if (cfg.optBoolean("mk", false) && cfg.optInt("mh", -1) >= 0) { // al-mulk reminder
                long fire = wall(y, m, d, cfg.optInt("mh", 0), cfg.optInt("mn", 0), winterTime, dm);
                if (fire > now + 1000) out.add(new Object[]{fire, "mk:قراءة سورة الملك قبل النوم"});
            }
            if (cfg.optBoolean("dn", false)) {             // daily message at hh:02
                JSONArray M = cfg.getJSONArray("M");
                long fire = wall(y, m, d, cfg.optInt("hh", 9), 2, winterTime, dm);
                if (fire > now + 1000 && M.length() > 0)
                    out.add(new Object[]{fire, "dm:" + M.getString((int)(dayIdx % M.length()))});
            }
        }
        return out;
    }

    public static void arm(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Only one alarm is armed at a time: drop the previous one before re-arming.
        am.cancel(pending(c, "", 0L));
        if (!p.getBoolean("enabled", true)) return;   // master toggle: nothing scheduled
        try {
            JSONArray times = new JSONArray(p.getString("times", "[]"));
            long now = System.currentTimeMillis();
            String name = null;
            long when = 0;
            // Drop the cached default zone so a device time-zone change is picked up.
            TimeZone.setDefault(null);
            String roll = p.getString("roll", null);
            if (roll != null) {
                for (Object[] r : rolling(roll, now, 3)) {
                    long rt = (Long) r[0];
                    // Ties keep the earlier rolling entry. Later sources replace the current pick
                    // only when strictly earlier.
                    if (name != null && rt >= when) continue;
                    name = (String) r[1];
                    when = rt;
                }
            }
            // Prayer times computed natively from the stored coordinates: the adhan
            // itself (nad) and/or a reminder "lead" minutes before it (nrm).
            if (p.getBoolean("nat", false)) {
                double lat = Double.longBitsToDouble(p.getLong("lat", 0));
                double lng = Double.longBitsToDouble(p.getLong("lng", 0));
                boolean natAd = p.getBoolean("nad", false), natRm = p.getBoolean("nrm", false);
                // The stored value is in minutes: 15 gives 900000 ms.
                long lead = p.getInt("lead", 15) * 60000L;
                // The window runs from yesterday to three days ahead. Past times are dropped by
                // the now + 1000 check.
                for (int off = -1; off <= 3; off++) {
                    Calendar day = Calendar.getInstance(); day.add(Calendar.DATE, off);
                    long[] pr = Prayer.calc(day, lat, lng);
                    for (int i = 0; i < 5; i++) {
                        // The 1 s margin stops an alarm that is about to fire, or has just fired,
                        // from being armed again.
                        if (natAd && pr[i] > now + 1000 && (name == null || pr[i] < when)) {
                            name = Prayer.NAMES[i]; when = pr[i];
                        }
                        long pre = pr[i] - lead;
                        if (natRm && pre > now + 1000 && (name == null || pre < when)) {
                            name = "pre_" + Prayer.NAMES[i]; when = pre;
                        }
                    }
                }
            }
            for (int i = 0; i < times.length(); i++) {
                JSONArray t = times.getJSONArray(i);
                long ts = t.getLong(0);
                // Rolling entries are armed from the rolling config above.
                if (roll != null
                        && (t.getString(1).startsWith("dk:") || t.getString(1).startsWith("dm:")
                            || t.getString(1).startsWith("qm:") || t.getString(1).startsWith("mk:"))) continue;
                // Only two-element entries with prayer names are skipped, so one with an explicit
                // date-time third element still arms.
                if (p.getBoolean("nat", false) && t.length() <= 2) {
                    String prayer = t.getString(1); if (prayer.startsWith("pre_")) prayer = prayer.substring(4);
                    if (prayer.equals("fajr") || prayer.equals("dhuhr") || prayer.equals("asr") || prayer.equals("maghrib") || prayer.equals("isha")) continue; // armed natively above
                }
                // A third element holds a date-time ("yyyy-mm-dd hh:mm"), optionally
                // followed by "|offset" in minutes; it replaces the stored timestamp.
                if (t.length() > 2) {
                    String p3 = t.getString(2);
                    int bar = p3.indexOf('|');
                    String ibase = bar >= 0 ? p3.substring(0, bar) : p3;
                    // "hh:mm 04:30"-style text splits on '-', ' ' and ':' into five numbers. The
                    // month has 1 subtracted because Calendar months start at 0. A suffix of
                    // "|180" means a fixed UTC+3 zone (180 × 60000 ms).
                    String[] parts = ibase.split("[- :]");
                    Calendar ic = bar >= 0
                        ? Calendar.getInstance(new java.util.SimpleTimeZone(Integer.parseInt(p3.substring(bar + 1)) * 60000, "m"))
                        : Calendar.getInstance();
                    ic.clear();
                    ic.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]),
                           Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), 0);
                    ts = ic.getTimeInMillis();
                }
                if (ts > now + 1000 && (name == null || ts < when)) {
                    name = t.getString(1);
                    when = ts;
                }
            }
            if (name != null) {
                PendingIntent pi = pending(c, name, when);
                // On Android 12+ exact alarms need permission (canScheduleExactAlarms);
                // otherwise fall back to an inexact alarm that still fires while idle.
                boolean canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || am.canScheduleExactAlarms();
                if (canExact) {
                    try {
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
                        return;
                    } catch (SecurityException e) {
                    }
                }
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            }
        } catch (Exception ignored) {}
    }

    static PendingIntent pending(Context c, String name, long when) {
        // FLAG_UPDATE_CURRENT writes the new name and time into the existing PendingIntent.
        // FLAG_IMMUTABLE is required when targeting Android 12+.
        Intent i = new Intent(c, AdhanReceiver.class).putExtra("name", name).putExtra("t", when);
        // Fixed request code: every call yields the same PendingIntent, so arming
        // replaces the previous alarm.
        return PendingIntent.getBroadcast(c, 1, i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
