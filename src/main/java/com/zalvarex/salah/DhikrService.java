package com.zalvarex.salah;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import java.util.ArrayList;

// شريط الذكر: يظهر مؤقتاً فوق التطبيقات بنص الذكر (إذن الظهور فوق التطبيقات والإعداد dkStrip)،
// ويشغّل مقطعه الصوتي إن وُجد (الإعداد dkAudio، ودائماً للقيام)، ويسجّل ما حدث في dkLog.
public class DhikrService extends Service {
  static final String CH = "dhikr_strip"; // دائم منخفض الأهمية
  // كل أشرطة الذكر المضافة للنافذة، لإزالتها عند الظهور/الإلغاء
  static final ArrayList<View> live = new ArrayList<>();
  MediaPlayer mediaPlayer; // مشغّل المقطع الصوتي الحالي
  WindowManager windowManager;
  final Handler handler = new Handler(Looper.getMainLooper());
  View strip; // أحدث شريط مضاف، أو null

  /**
   * Iterates over a copy because the loop removes from live. A view the window manager no longer
   * holds still leaves live, since its removal error is ignored.
   */
  void removeAll() {
    // نسخة أولاً كي لا تُعدَّل live أثناء المرور عليها
    for (View v : new ArrayList<>(live)) {
      try { windowManager.removeViewImmediate(v); } catch (Exception ignore) {}
      live.remove(v);
    }
    strip = null;
  }
  @Override public IBinder onBind(Intent i) { return null; }

  // مقطع الذكر: القيام → qm_ayah (وإلا dk_100)؛ غيره → موضع النص في مصفوفة Z من roll
  // (الذكر i ↔ dk_i). يُرجع 0 إن لم يوجد مقطع مقابل.
  static int clipFor(android.content.Context ctx, String text, boolean qiyam) {
    try {
      int idx;
      if (qiyam) {
        int r = ctx.getResources().getIdentifier("qm_ayah", "raw", ctx.getPackageName());
        if (r != 0) return r;
        idx = 100;
      } else {
        idx = -1;
        String roll = ctx.getSharedPreferences("salah", MODE_PRIVATE).getString("roll", null);
        if (roll != null) {
          org.json.JSONArray z = new org.json.JSONObject(roll).getJSONArray("Z");
          for (int i = 0; i < z.length(); i++) if (z.getString(i).equals(text)) idx = i;
        }
        if (idx < 0) return 0;
      }
      return ctx.getResources().getIdentifier("dk_" + idx, "raw", ctx.getPackageName());
    } catch (Exception e) { return 0; }
  }
  // صلاحية الظهور فوق التطبيقات
  static boolean canOverlay(android.content.Context ctx) {
    return android.provider.Settings.canDrawOverlays(ctx);
  }

  // سجلّ تشخيصي في التفضيلات (dkLog)، الأحدث أولاً
  void log(String msg) {
    android.content.SharedPreferences p = getSharedPreferences("salah", MODE_PRIVATE);
    String old = p.getString("dkLog", "");
    String head = new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date()) + " " + msg;
    String log = head + (old.isEmpty() ? "" : " ‖ " + old);
    if (log.length() > 600) log = log.substring(0, 600); // يكفي آخر الأحداث فقط
    p.edit().putString("dkLog", log).apply();
  }

  /**
   * Catches Throwable, not only Exception. START_NOT_STICKY means the system does not recreate the
   * service after it stops here.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // شبكة أمان عامة: أي استثناء غير متوقع يُسجَّل وتتوقف الخدمة دون إسقاط العملية
    try { return start(intent); }
    catch (Throwable t) {
      log("تعذر تشغيل الشريط، حدث خطأ غير متوقع (" + t.getClass().getSimpleName() + ")");
      stopSelf();
      return START_NOT_STICKY;
    }
  }
  int start(Intent intent) {
    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    // Each start clears the previous strip, any pending dismiss timer and the previous clip's
    // player, so an old timer cannot close the new strip.
    removeAll();
    handler.removeCallbacksAndMessages(null);
    if (mediaPlayer != null) { try { mediaPlayer.release(); } catch (Exception ignore) {} mediaPlayer = null; }
    String text = intent == null ? null : intent.getStringExtra("text");
    boolean qiyam = intent != null && intent.getBooleanExtra("qiyam", false);
    android.content.SharedPreferences sp = getSharedPreferences("salah", MODE_PRIVATE);
    boolean canStrip = sp.getBoolean("dkStrip", false) && canOverlay(this);
    // صوت المقطع: بالإعداد dkAudio، ودائماً للقيام
    boolean canAudio = (sp.getBoolean("dkAudio", true) || qiyam) && text != null;
    int clipId = canAudio ? clipFor(this, text, qiyam) : 0;

    NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    Compat.channel(nm, CH, "ظهور الذكر",
        NotificationManager.IMPORTANCE_LOW, null, null, false);
    Notification n = Compat.builder(this, CH, Notification.PRIORITY_LOW, null, null)
        .setSmallIcon(R.drawable.ic_stat).setContentTitle("ذكر").setOngoing(true).build();
    // This runs before the early-exit checks, so the notification is posted even for starts that
    // stop at once. The three-argument overload with a service type needs API 29.
    if (Build.VERSION.SDK_INT >= 29)
      startForeground(2, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
    else startForeground(2, n);

    // الأذان يعمل أو لا شيء للعرض: نسجّل السبب وننتهي
    if (text == null || (!canStrip && clipId == 0) || AdhanService.cur != null || AdhanService.busy) {
      String why = "إذن الظهور فوق التطبيقات غير مسموح";
      if (AdhanService.cur == null && !AdhanService.busy) {
        if (!sp.getBoolean("dkStrip", false)) why = "مفتاح الشريط مغلق";
        else if (canOverlay(this)) why = "لا نص";
      } else why = "الأذان يعمل فلم يظهر الشريط";
      log(why);
      stopSelf();
      return START_NOT_STICKY;
    }
    String audioLog = clipId == 0 ? "لا مقطع صوتي" : "";
    // Without a clip, the strip stays 15 s. With a clip, it stays the clip length plus 4 s.
    // Example: a 6000 ms clip gives 10000 ms, and completion dismisses at 7500 ms, before that
    // timer.
    long duration = 15000;
    if (clipId != 0) {
      // القيام على قناة المنبّه، وغيره على قناة التنبيهات
      int usage = qiyam ? android.media.AudioAttributes.USAGE_ALARM
                        : android.media.AudioAttributes.USAGE_NOTIFICATION;
      int stream = qiyam ? AudioManager.STREAM_ALARM
                         : AudioManager.STREAM_NOTIFICATION;
      // لقطة مستوى الصوت والوضع تُلتقط قبل التشغيل: تبيّن إن كان المقطع لا يُسمع لأن مستوى
      // قناته صفر أو الجرس مصمت.
      String vol = "";
      // Any failure here only sets audioLog. The strip is still shown, using the 15 s default
      // unless duration was already set.
      try {
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        try { vol = " مستوى الصوت " + am.getStreamVolume(stream) + "/" + am.getStreamMaxVolume(stream)
                  + " وضع الرنين " + am.getRingerMode(); } catch (Exception e2) {}
        mediaPlayer = MediaPlayer.create(this, clipId,
            new android.media.AudioAttributes.Builder()
                .setUsage(usage).setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(), AudioManager.AUDIO_SESSION_ID_GENERATE);
        // MediaPlayer.create returns null when it cannot prepare the clip. Then only the strip
        // path remains.
        if (mediaPlayer == null) audioLog = "تعذر إنشاء المشغّل" + vol;
        else {
        // خطأ الوسائط يُسجّل؛ إرجاع false يستدعي مستمع الانتهاء
        mediaPlayer.setOnErrorListener((mp, w, x) -> {
          log("خطأ تشغيل الصوت " + w + "/" + x);
          return false;
        });
        // dismiss clears every handler callback, so the delayed completion dismiss also cancels
        // the fallback timer.
        mediaPlayer.setOnCompletionListener(mp -> handler.postDelayed(() -> dismiss("انتهى المقطع الصوتي"), 1500));
        mediaPlayer.start();
        // If getDuration reports -1 because no duration is available, the fallback timer becomes
        // 3999 ms.
        duration = mediaPlayer.getDuration() + 4000L;
        audioLog = (qiyam ? "بدأ تشغيل مقطع القيام" : "بدأ تشغيل المقطع")
                 + " مدته " + mediaPlayer.getDuration() + "ms على "
                 + (qiyam ? "قناة المنبّه" : "قناة التنبيهات") + vol;
        }
      } catch (Exception e) { audioLog = "تعذر تشغيل الصوت (" + e.getClass().getSimpleName() + ")"; }
    }
    // show leaves strip null when addView fails, which is what the log line below checks.
    if (canStrip) {
      show(text);
      log((strip != null ? "تمت إضافة الشريط للشاشة" : "فشل إضافة الشريط (النظام رفضه)")
          + " | " + audioLog);
    }
    else log("الشريط لم يظهر: "
        + (!sp.getBoolean("dkStrip", false) ? "مفتاح الشريط مغلق" : "إذن الظهور فوق التطبيقات غير مسموح")
        + " | " + audioLog);
    // This runs whether or not the strip was added, so an audio-only start still ends and stops
    // the service.
    handler.postDelayed(() -> dismiss("انتهت مدة الشريط وأُغلق تلقائيًا"), duration);
    return START_NOT_STICKY;
  }

  /**
   * Reached from the close button, a tap on the strip, clip completion or the timeout. Clearing
   * callbacks first stops the other paths from firing after stopSelf.
   */
  void dismiss(String why) {
    handler.removeCallbacksAndMessages(null);
    removeAll();
    if (why != null) log(why);
    stopSelf();
  }

  void show(String text) {
    // أي خطأ في إضافة الشريط لا يُسقط الخدمة
    try {
    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
    float d = getResources().getDisplayMetrics().density;
    LinearLayout l = new LinearLayout(this);
    l.setOrientation(LinearLayout.VERTICAL);
    // زر إغلاق فوق نص الذكر
    android.widget.TextView x = new android.widget.TextView(this);
    x.setText("✕"); x.setTextColor(0xFFE8C872); x.setTextSize(20);
    x.setGravity(Gravity.CENTER);
    x.setContentDescription("إغلاق");
    // The child consumes its own click, so tapping ✕ does not also run the strip's click listener.
    x.setOnClickListener(v -> dismiss("أُغلق الشريط بزر ×"));
    LinearLayout.LayoutParams xp = new LinearLayout.LayoutParams((int)(48*d), (int)(44*d));
    xp.gravity = Gravity.START;
    l.addView(x, xp);
    // نص الذكر بخط عارف رقعة
    android.widget.TextView t = new android.widget.TextView(this);
    t.setText(text);
    t.setTextColor(0xFFFFFFFF); t.setTextSize(18);
    t.setGravity(Gravity.CENTER);
    t.setLineSpacing(0, 1.25f);
    // If the font asset cannot load, the default typeface stays.
    try { t.setTypeface(android.graphics.Typeface.createFromAsset(getAssets(), "ArefRuqaa-Bold.ttf")); }
    catch (Exception ignore) {}
    int pad = (int)(12*d); t.setPadding(pad, 0, pad, pad);
    l.addView(t);
    GradientDrawable bg = new GradientDrawable();
    // أخضر داكن شبه شفاف
    bg.setColor(0xE6103A2E);
    float r = 18*d;
    // Radii pairs go top-left, top-right, bottom-right, bottom-left, so only the two left corners
    // are rounded.
    bg.setCornerRadii(new float[]{r,r,0,0,0,0,r,r});
    l.setBackground(bg);
    l.setOnClickListener(v -> dismiss("أُغلق الشريط بالضغط عليه"));
    float w = 170*d;
    // NOT_TOUCH_MODAL: لمسة خارج الشريط تمرّ للتطبيقات خلفه
    WindowManager.LayoutParams lp = new WindowManager.LayoutParams((int)w, WindowManager.LayoutParams.WRAP_CONTENT,
        Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        android.graphics.PixelFormat.TRANSLUCENT);
    lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL; // وسط الحافة الطرفية
    // Throws if overlay permission is missing at this moment. The view is then never added to
    // live.
    windowManager.addView(l, lp);
    strip = l;
    live.add(l);
    // Starts shifted right by its own width (170 dp) and slides to 0 over 250 ms.
    l.setTranslationX(w);
    l.animate().translationX(0).setDuration(250).start();   // ينزلق من الحافة
    } catch (Exception e) { strip = null; }
  }

  @Override public void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    // windowManager is set only in start and show, so it can still be null if the service is
    // destroyed first.
    if (windowManager != null) removeAll();
    if (mediaPlayer != null) { try { mediaPlayer.release(); } catch (Exception ignore) {} mediaPlayer = null; }
    super.onDestroy();
  }
}
