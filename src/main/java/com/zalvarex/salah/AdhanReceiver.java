/*
 * Dispatches alarm broadcasts by their "name" extra into three kinds of work. Names starting with
 * "pre_" give a pre-prayer alert, through PreAlertService or else a notification. Names with a
 * "dk:", "dm:", "qm:" or "mk:" prefix post a reminder notification and may start DhikrService. Any
 * other non-empty name starts AdhanService, unless isRepeat rejects it. Failures are stored as
 * short Arabic messages in the "salah" preferences, under a separate log key for each path, and
 * the next alarm is re-armed through Scheduler.arm.
 */
package com.zalvarex.salah;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Receives pre-alert, dhikr and Adhan alarms. */
public class AdhanReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any throwable from handle is caught and only its class name is kept in "adhanLog", so
        // the re-arm below still runs after a failed alert.
        try { handle(ctx, intent); }
        catch (Throwable t) {
            try { ctx.getSharedPreferences("salah", Context.MODE_PRIVATE).edit().putString("adhanLog",
                        "حدث خطأ أثناء التنبيه (" + t.getClass().getSimpleName() + ")").apply(); }
            catch (Throwable ignored) { }
        }
        // This runs even though most handle paths already called Scheduler.arm, so a later alarm
        // is still set when handle threw before reaching its own call.
        try { Scheduler.arm(ctx); }
        catch (Throwable t) {
            try { ctx.getSharedPreferences("salah", Context.MODE_PRIVATE).edit().putString("armLog",
                        "تعذّر ضبط التنبيه التالي (" + t.getClass().getSimpleName() + ")").apply(); }
            catch (Throwable ignored) { }
        }
    }

    /**
     * The order of checks matters: "pre_" names are taken first, then null or empty names, then
     * the prefixed reminders, and only what is left is treated as an Adhan name.
     */
    private void handle(Context ctx, Intent intent) {
        String name = intent.getStringExtra("name");
        if (name != null && name.startsWith("pre_")) {
            String prayer = name.substring(4);
            // Only these five names go to the foreground service, so a name like "pre_test" skips
            // straight to the plain notification below; if the service start throws, the error
            // goes to "preLog" and the same notification is used instead.
            if (prayer.equals("fajr") || prayer.equals("dhuhr") || prayer.equals("asr")
                    || prayer.equals("maghrib") || prayer.equals("isha")) {
                try {
                    Compat.startFg(ctx, new Intent(ctx, PreAlertService.class).putExtra("p", prayer));
                    Scheduler.arm(ctx);
                    return;
                } catch (Exception e) {
                    ctx.getSharedPreferences("salah", Context.MODE_PRIVATE).edit().putString("preLog",
                            "تعذّر تشغيل خدمة التنبيه (" + e.getClass().getSimpleName() + ")").apply();
                }
            }
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // voiceRaw stays 0 for any other suffix, which selects the silent "remind" channel at
            // default importance.
            int voiceRaw = 0;
            if (prayer.equals("fajr")) voiceRaw = R.raw.pre_fajr;
            else if (prayer.equals("dhuhr")) voiceRaw = R.raw.pre_dhuhr;
            else if (prayer.equals("asr")) voiceRaw = R.raw.pre_asr;
            else if (prayer.equals("maghrib")) voiceRaw = R.raw.pre_maghrib;
            else if (prayer.equals("isha")) voiceRaw = R.raw.pre_isha;
            // Each voiced prayer gets its own channel such as "rm_fajr" because the sound is set
            // on the channel, so one shared channel could not play different recordings.
            String preCh = voiceRaw != 0 ? ("rm_" + prayer) : "remind";
            Uri preUri = null;
            if (voiceRaw != 0) preUri = Uri.parse(
                    "android.resource://" + ctx.getPackageName() + "/" + voiceRaw);
            AudioAttributes preAa = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            if (voiceRaw != 0) Compat.channel(nm, preCh, "تذكير قبل الأذان (صوتي)",
                    NotificationManager.IMPORTANCE_HIGH, preUri, preAa, false);
            else Compat.channel(nm, "remind", "تذكير قبل الأذان",
                    NotificationManager.IMPORTANCE_DEFAULT, null, null, false);
            // Label resolution: "test" shows a generic word, the five known names are swapped for
            // their Arabic names from the pair table, and any other suffix is shown as it is.
            String label = prayer.equals("test") ? "الصلاة" : prayer;
            String[] names = {"fajr", "الفجر", "dhuhr", "الظهر", "asr", "العصر",
                    "maghrib", "المغرب", "isha", "العشاء"};
            for (int i = 0; i < names.length; i += 2)
                if (names[i].equals(prayer)) label = names[i + 1];
            // The lead in minutes defaults to 15 when unset; here it is only shown in the text and
            // does not change any timing.
            int lead = ctx.getSharedPreferences("salah", Context.MODE_PRIVATE).getInt("lead", 15);
            Notification.Builder pn = Compat.builder(ctx, preCh,
                    voiceRaw != 0 ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT,
                    voiceRaw != 0 ? preUri : null, preAa)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle("اقترب أذان " + label + PreAlertService.who(ctx))
                    .setContentText("باقي " + lead + " دقيقة على أذان " + label)
                    .setAutoCancel(true);
            // The id falls in 100..149, e.g. abs(hashCode % 50) plus 100, so a new alert for the
            // same prayer replaces its earlier one; two different prayers could share a slot.
            nm.notify(100 + Math.abs(prayer.hashCode() % 50), pn.build());
            Scheduler.arm(ctx);
            return;
        }
        // With no name there is nothing to show, so the receiver only re-arms.
        if (name == null || name.isEmpty()) { Scheduler.arm(ctx); return; }

        if (name.startsWith("dk:") || name.startsWith("dm:") || name.startsWith("qm:")
                || name.startsWith("mk:")) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Compat.channel(nm, "dhikr", "ذكر دوري ورسالة اليوم",
                    NotificationManager.IMPORTANCE_DEFAULT, null, null, false);
            // Every prefix is exactly three characters, so "dk:text" yields "text".
            String text = name.substring(3);
            boolean dm = name.startsWith("dm:");
            boolean qm = name.startsWith("qm:");
            boolean mk = name.startsWith("mk:");
            // The different request codes and actions (167 versus 7) keep the Mulk and general
            // PendingIntents apart, so FLAG_UPDATE_CURRENT on one does not overwrite the other's
            // openMulk extra.
            PendingIntent open = PendingIntent.getActivity(ctx, mk ? 167 : 7,
                    new Intent(ctx, MainActivity.class)
                            .setAction(mk ? "com.zalvarex.salah.OPEN_MULK" : "com.zalvarex.salah.OPEN_APP")
                            .putExtra("openMulk", mk),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Fixed ids per kind (163 mk, 160 dm, 162 qm, 161 dk) mean each kind replaces its own
            // previous notification; for mk the payload text is ignored.
            nm.notify(mk ? 163 : dm ? 160 : qm ? 162 : 161,
                    Compat.builder(ctx, "dhikr", Notification.PRIORITY_DEFAULT, null, null)
                            .setSmallIcon(R.drawable.ic_stat)
                            .setContentTitle(mk ? "قراءة سورة الملك قبل النوم"
                                    : dm ? "رسالة اليوم"
                                    : qm ? "قيام الليل" : "ذكر")
                            .setContentText(mk ? "اضغط لفتح سورة الملك" : text)
                            .setStyle(new Notification.BigTextStyle()
                                    .bigText(mk ? "اضغط لفتح سورة الملك" : text))
                            .setContentIntent(open).setAutoCancel(true).build());
            // Only "dk:" and "qm:" start the service, with qiyam set true for "qm:"; a blocked
            // start is recorded in "dkLog" and the notification above stays.
            if (!dm && !mk) {
                try {
                    Compat.startFg(ctx, new Intent(ctx, DhikrService.class)
                            .putExtra("text", text).putExtra("qiyam", qm));
                } catch (Exception e) {
                    ctx.getSharedPreferences("salah", Context.MODE_PRIVATE).edit().putString("dkLog",
                            "النظام منع تشغيل خدمة الشريط (" + e.getClass().getSimpleName() + ")")
                            .apply();
                }
            }
            Scheduler.arm(ctx);
            return;
        }

        // A repeated Adhan name inside the window is dropped without starting the service.
        if (isRepeat(ctx, name)) { Scheduler.arm(ctx); return; }
        try {
            // If the start is refused, fallbackAdhan posts a notification instead.
            Compat.startFg(ctx, new Intent(ctx, AdhanService.class).putExtra("name", name));
        } catch (Exception e) {
            // Notify instead so the prayer time is not silent.
            fallbackAdhan(ctx, name, e);
        }
        Scheduler.arm(ctx); // re-arm the next alarm
    }

    /** True only for the same prayer starting repeatedly within 30 minutes.
     *  Every callback is logged so troubleshooting can prove what happened. */
    static boolean isRepeat(Context ctx, String name) {
        try {
            SharedPreferences p = ctx.getSharedPreferences("salah", Context.MODE_PRIVATE);
            long now = System.currentTimeMillis();
            String tm = new SimpleDateFormat("HH:mm:ss").format(new Date(now));
            // Example: "fajr" recorded at 05:00:00 and fired again at 05:20 is under 1,800,000 ms,
            // so it is a repeat; "test" is never a repeat.
            boolean repeat = !"test".equals(name) && name.equals(p.getString("lastAdhan", ""))
                    && now - p.getLong("lastAdhanAt", 0L) < 30L * 60000L;
            // The history is one string joined with " ; "; the empty check avoids split turning ""
            // into one blank row.
            String old = p.getString("adhanHist", "");
            List<String> rows = new ArrayList<>(Arrays.asList(
                    old.isEmpty() ? new String[0] : old.split(" ; ")));
            rows.add(tm + (repeat ? " repeat-ignored " : " start ") + name);
            // Keep only the last five entries.
            while (rows.size() > 5) rows.remove(0);
            SharedPreferences.Editor editor = p.edit().putString("adhanHist",
                    TextUtils.join(" ; ", rows));
            // Only a real start moves lastAdhan and lastAdhanAt, so ignored repeats do not extend
            // the 30-minute window, and "test" never becomes the last Adhan.
            if (!repeat && !"test".equals(name))
                editor.putString("lastAdhan", name).putLong("lastAdhanAt", now);
            editor.apply();
            return repeat;
        } catch (Throwable t) { return false; }
    }

    static void fallbackAdhan(Context ctx, String name, Exception e) {
        try {
            // This replaces any earlier "adhanLog" message with the failure's class name.
            ctx.getSharedPreferences("salah", Context.MODE_PRIVATE).edit().putString("adhanLog",
                    "تعذّر تشغيل خدمة الأذان (" + e.getClass().getSimpleName() + ")").apply();
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Compat.channel(nm, "adhan_fb2", "تنبيه الأذان (احتياطي)",
                    NotificationManager.IMPORTANCE_HIGH, null, null, false);
            PendingIntent open = PendingIntent.getActivity(ctx, 8,
                    new Intent(ctx, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // A fixed id of 150 keeps at most one fallback notification. The title uses the prayer
            // label when who() is empty, and a general phrase with the who() suffix otherwise.
            nm.notify(150, Compat.builder(ctx, "adhan_fb2", Notification.PRIORITY_HIGH, null, null)
                    .setSmallIcon(R.drawable.ic_stat)
                    .setContentTitle((PreAlertService.who(ctx).isEmpty()
                            ? "حان موعد أذان " + AdhanService.label(name)
                            : "حان وقت الأذان" + PreAlertService.who(ctx)))
                    .setContentText("لم يعمل الأذان تلقائيًا. افتح التطبيق وراجع الأذونات.")
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setContentIntent(open).setCategory(Notification.CATEGORY_ALARM)
                    .setAutoCancel(true).build());
        } catch (Exception ignored) { }
    }
}
