package com.zalvarex.salah;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/** Plays the adhan, and the dua after it, as a foreground service on the
 *  alarm audio stream. */
public class AdhanService extends Service {
    /**
     * Channel id for the ongoing adhan notification. On API 26 and up a channel keeps the
     * importance it was first created with, so changing it means using a new id.
     */
    static final String CH = "adhan_popup";
    /** True while this service is running. */
    static volatile boolean busy;
    /** The player currently playing and the raw resource name of the adhan it plays. */
    static volatile MediaPlayer cur;
    static volatile String curRes;

    /** Current playback position in ms, or -1 when nothing is playing. */
    static int pos() { try { MediaPlayer p = cur; return p != null ? p.getCurrentPosition() : -1; } catch (Exception e) { return -1; } }
    MediaPlayer adhanPlayer;

    // Pre-announcement: spoken line before the adhan
    java.io.File announceFile; android.speech.tts.TextToSpeech tts;
    MediaPlayer announcePlayer;
    boolean announcing, adhanStarted;

    // Flip phone to stop the adhan
    SensorManager sensorManager; SensorEventListener flipListener;

    String curName;
    /** Set only by the notification's stop action, so onDestroy knows this adhan
     *  was stopped deliberately rather than finishing on its own and leaves no
     *  record notification. */
    boolean userStopped;

    /** Flip-phone-to-silence: stops the adhan once the phone turns face down
     *  after having been face up. */
    boolean wasUp = false;
    /**
     * Runs on every adhan start. It unregisters first, so a second call never leaves two listeners
     * active. It does nothing when the "flip" preference is off or there is no accelerometer.
     */
    void watchFlip() {
        unwatch();
        if (!getSharedPreferences("salah", MODE_PRIVATE).getBoolean("flip", false)) return;
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accel = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accel == null) return;
        // The phone must be seen face up during this adhan before a face-down reading counts, so a
        // phone already lying face down never stops it.
        wasUp = false;
        flipListener = new SensorEventListener() {
            public void onSensorChanged(SensorEvent e) {
                // values[2] is acceleration along the screen axis in m/s²: about +9.8 face up and
                // -9.8 face down. The gap between 3 and -7 keeps tilted readings from toggling
                // anything.
                float z = e.values[2];
                if (z > 3f) {
                    wasUp = true;                          // face up = ready
                } else if (z < -7f && wasUp) {
                    // Ending the service runs onDestroy, which unregisters this listener.
                    // userStopped stays false, so a record notification is still left.
                    stopSelf();                            // flipped face-down from face-up = stop
                }
            }
            public void onAccuracyChanged(Sensor s, int a) {}
        };
        sensorManager.registerListener(flipListener, accel, SensorManager.SENSOR_DELAY_NORMAL);
    }
    void unwatch() {
        if (sensorManager != null && flipListener != null) sensorManager.unregisterListener(flipListener);
        flipListener = null;
    }

    /**
     * This can run several times in one service life. A repeat start refreshes the notification
     * and wake lock, but the guard at the end keeps audio from restarting.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "stop".equals(intent.getAction())) {
            userStopped = true;          // deliberate stop
            stopSelf(); return START_NOT_STICKY;
        }

        // busy is cleared only in onDestroy.
        busy = true;
        String name = intent == null ? null : intent.getStringExtra("name");
        // A later start without a name keeps the previous one for the title, the popup and the
        // record notification.
        if (name != null) curName = name;
        // An empty household line keeps the single-prayer wording.
        String title = PreAlertService.who(this).isEmpty() ? ("حان الآن موعد أذان " + label(curName))
                : ("حان وقت الأذان" + PreAlertService.who(this));

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // IMPORTANCE_HIGH is required for a notification to use a full-screen intent.
        Compat.channel(nm, CH, "الأذان", NotificationManager.IMPORTANCE_HIGH, null, null, true);

        // Request codes 2, 3 and 4 keep the stop, open and record PendingIntents distinct from
        // each other.
        PendingIntent stop = PendingIntent.getService(this, 2, new Intent(this, AdhanService.class).setAction("stop"), PendingIntent.FLAG_IMMUTABLE);
        // FLAG_UPDATE_CURRENT replaces the "name" extra of an existing request-code-3 intent, so
        // the screen shows the prayer of the latest start.
        PendingIntent open = PendingIntent.getActivity(this, 3, new Intent(this, AdhanActivity.class).putExtra("name", curName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification note = Compat.builder(this, CH, Notification.PRIORITY_HIGH, null, null)
                .setSmallIcon(R.drawable.ic_stat).setContentTitle(title)
                .setContentIntent(open)
                .setCategory(Notification.CATEGORY_ALARM)
                .setFullScreenIntent(open, true).setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "إيقاف", stop).build()).build();

        // A service started with startForegroundService must call startForeground promptly or the
        // system stops the app. From API 29 the type is passed here.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(1, note, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(1, note);
        popup(open);

        // Keep the CPU awake while the adhan plays; the lock times out after five minutes.
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "salah:adhan");
                // Not reference counted, so a repeat start's acquire only renews the timeout, and
                // the single release in onDestroy frees it.
                wakeLock.setReferenceCounted(false);
            }
            // 5 * 60 * 1000 = 300000 ms. After that the lock lapses even if playback continues.
            wakeLock.acquire(5 * 60 * 1000L);
        } catch (Exception ignored) {}

        // A start that arrives while announcing or playing leaves the audio alone.
        if (!adhanStarted && !announcing) {
            if (isPrayer(name)) announce(name); else startAdhan(name);
        }
        return START_NOT_STICKY;
    }

    /** True for the five daily prayers, which get a spoken announcement before
     *  the adhan; anything else starts the adhan at once. */
    static boolean isPrayer(String n) {
        return "fajr".equals(n) || "dhuhr".equals(n) || "asr".equals(n)
                || "maghrib".equals(n) || "isha".equals(n);
    }

    /**
     * Only the latest message is kept; each call overwrites "annLog".
     */
    void alog(String s) {
        try { getSharedPreferences("salah", MODE_PRIVATE).edit()
                .putString("annLog", new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date()) + " " + s).apply(); }
        catch (Throwable ignored) {}
    }

    /**
     * TTS and player callbacks are posted here, so the flags are read and written on the main
     * thread. removeCallbacksAndMessages(null) drops every queued task, including the 8 s timeout.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    PowerManager.WakeLock wakeLock;

    /** Per-prayer volume (0.05 to 1), shared by the announcement, the adhan and the dua. */
    float volumeGain = 1f;

    /** Speaks the prayer's name before the adhan, using an offline Arabic voice
     *  rendered to a file that is then played. */
    void announce(final String name) {
        announcing = true;
        // Clamped to 5..100 percent: a stored 0 gives 0.05, 150 gives 1.0, and a missing key gives
        // full volume.
        try { int v = getSharedPreferences("salah", MODE_PRIVATE).getInt("vol_" + name, 100);
              volumeGain = (v < 5 ? 5 : (v > 100 ? 100 : v)) / 100f; }
        catch (Exception ignored) {}
        String phrase = "حان الآن موعد أذان صلاة " + label(name);
        // A timeout guarantees the adhan begins even if TTS never calls back.
        mainHandler.postDelayed(() -> skipAnnounce(name, "timeout 8s"), 8000);
        try {
            announceFile = new java.io.File(getCacheDir(), "ann.wav");
            tts = new android.speech.tts.TextToSpeech(this, status -> mainHandler.post(() -> {
                // Once the timeout or a failure has started the adhan, a late init callback does
                // nothing.
                if (!(announcing && !adhanStarted)) return;
                if (status != android.speech.tts.TextToSpeech.SUCCESS) { skipAnnounce(name, "tts init failed"); return; }
                int lr = tts.setLanguage(new java.util.Locale("ar"));
                if (lr == android.speech.tts.TextToSpeech.LANG_MISSING_DATA
                        || lr == android.speech.tts.TextToSpeech.LANG_NOT_SUPPORTED) { skipAnnounce(name, "arabic not available"); return; }
                // Only an offline Arabic voice is used.
                if (!PreAlertService.pickOffline(tts)) { skipAnnounce(name, "no offline arabic voice"); return; }
                tts.setOnUtteranceProgressListener(new android.speech.tts.UtteranceProgressListener() {
                    public void onStart(String id) {}
                    // These listener methods may run off the main thread, hence the posts.
                    public void onDone(String id) { mainHandler.post(() -> playAnnounce(name)); }
                    public void onError(String id) { mainHandler.post(() -> skipAnnounce(name, "synthesis error")); }
                });
                // Deleting first means only this synthesis's output can be played.
                if (announceFile.exists()) announceFile.delete();
                if (tts.synthesizeToFile(phrase, new android.os.Bundle(), announceFile, "ann")
                        != android.speech.tts.TextToSpeech.SUCCESS)
                    skipAnnounce(name, "synthesis refused");
            }));
        } catch (Exception e) { skipAnnounce(name, "tts setup exception"); }
    }

    /** Starts the adhan without the announcement and logs why. */
    void skipAnnounce(String name, String reason) {
        // The timeout and every failure path can call this. After the first start it returns
        // without logging.
        if (adhanStarted) return;
        alog("no announcement (" + reason + "), adhan started directly");
        startAdhan(name);
    }

    void playAnnounce(final String name) {
        // This is the same late-callback guard as in the TTS init.
        if (!(announcing && !adhanStarted)) return;
        try {
            announcePlayer = new MediaPlayer();
            announcePlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            announcePlayer.setDataSource(announceFile.getAbsolutePath());
            announcePlayer.prepare();
            announcePlayer.setVolume(volumeGain, volumeGain);
            // A WAV that will not play must not hold up the adhan.
            announcePlayer.setOnErrorListener((mp, w, e) -> { mainHandler.post(() -> skipAnnounce(name, "playback error")); return true; });
            announcePlayer.setOnCompletionListener(mp -> {
                // Cancel the pending timeout before scheduling the adhan.
                mainHandler.removeCallbacksAndMessages(null);
                alog("announced " + label(name) + ", adhan in 1 s");
                // One second of silence between the announcement and the adhan.
                mainHandler.postDelayed(() -> startAdhan(name), 1000);
            });
            announcePlayer.start();
        } catch (Exception e) { skipAnnounce(name, "playback exception"); }
    }

    void releaseAnnounce() {
        try { if (announcePlayer != null) { announcePlayer.release(); announcePlayer = null; } } catch (Exception ignored) {}
        try { if (tts != null) { tts.stop(); tts.shutdown(); tts = null; } } catch (Exception ignored) {}
        try { if (announceFile != null) announceFile.delete(); } catch (Exception ignored) {}
    }

    void startAdhan(String name) {
        // Runs at most once per service life.
        if (adhanStarted) return;
        adhanStarted = true;
        announcing = false;
        // Drops the pending 8 s timeout and any queued announcement step.
        mainHandler.removeCallbacksAndMessages(null);
        releaseAnnounce();
        if (adhanPlayer != null) adhanPlayer.release();
        // Falls back to the default adhan when the chosen clip is not bundled;
        // the name of the clip actually played is published in curRes.
        String adhanRes = "azan"; int resId = R.raw.azan;
        try {
            SharedPreferences p = getSharedPreferences("salah", MODE_PRIVATE);
            String cand = MuezzinRouting.pick(name, p.getString("muez", "azan"), null);
            int cid = getResources().getIdentifier(cand, "raw", getPackageName());
            // getIdentifier returns 0 when no raw resource has that name, so the default clip
            // stays.
            if (cid != 0) { adhanRes = cand; resId = cid; }
        } catch (Exception ignored) {}
        // Alarm usage makes the clip follow the alarm volume rather than media volume.
        adhanPlayer = MediaPlayer.create(this, resId, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(), AudioManager.AUDIO_SESSION_ID_GENERATE);
        if (adhanPlayer == null) { stopSelf(); return; }   // missing/corrupt asset: fail gracefully rather than crash
        try {                                               // per-adhan volume
            int v = getSharedPreferences("salah", MODE_PRIVATE).getInt("vol_" + name, 100);
            // This repeats the 5 to 100 clamp from announce, because the adhan can start without
            // an announcement.
            if (v < 5) v = 5; if (v > 100) v = 100;
            volumeGain = v / 100f;
            adhanPlayer.setVolume(volumeGain, volumeGain);
        } catch (Exception ignored) {}
        // A corrupt or unreadable clip is logged and the service stops.
        adhanPlayer.setOnErrorListener((mp, w, e) -> { adhanFailed(w, e); return true; });
        adhanPlayer.setOnCompletionListener(mp -> playDua());
        // Static and volatile for readers outside the service; cleared in onDestroy.
        cur = adhanPlayer;
        curRes = adhanRes;
        adhanPlayer.start();
        // Flip detection is armed only once the adhan itself plays, not during the announcement.
        watchFlip();
    }

    /** Logs a playback error and stops the service. */
    void adhanFailed(int what, int extra) {
        try { getSharedPreferences("salah", MODE_PRIVATE).edit().putString("adhanLog",
                "تعذّر تشغيل الأذان (خطأ " + what + "/" + extra + ")").apply(); }
        catch (Throwable ignored) {}
        stopSelf();
    }

    /** Plays the dua after the adhan when one is bundled; every failure here
     *  stops the service. */
    void playDua() {
        try {
            int id = getResources().getIdentifier("dua_after", "raw", getPackageName());
            if (id == 0) { stopSelf(); return; }   // no dua bundled: nothing to play
            // The finished adhan player is released only after the dua has started.
            MediaPlayer old = adhanPlayer;
            MediaPlayer dp = MediaPlayer.create(this, id, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
            if (dp == null) { stopSelf(); return; }
            dp.setVolume(volumeGain, volumeGain);   // the dua at the same volume as the adhan
            adhanPlayer = dp;
            // curRes null marks that the dua, not an adhan clip, is playing.
            cur = dp; curRes = null;
            dp.setOnErrorListener((mp, w, e) -> { stopSelf(); return true; });   // failure ends the session, never crashes
            dp.setOnCompletionListener(mp -> stopSelf());
            dp.start();
            if (old != null) old.release();
        } catch (Exception ignored) { stopSelf(); }
    }

    /** Opens the alarm screen directly when the screen is on and overlays are
     *  allowed, and logs which path was taken. */
    void popup(PendingIntent open) {
        String state;
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            boolean screenOn = pm != null && pm.isInteractive();
            boolean overlay = android.provider.Settings.canDrawOverlays(this);
            if (!screenOn) {
                // Screen off: the full-screen-intent notification shows the alarm.
                state = "screen off: full-screen intent used";
            } else if (!overlay) {
                state = "screen on, overlay permission not granted: heads-up notification only";
            } else {
                // Screen on + overlay granted: bring the alarm screen forward.
                startActivity(new Intent(this, AdhanActivity.class).putExtra("name", curName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                state = "screen on: popup start requested (the system may still block it)";
            }
            getSharedPreferences("salah", MODE_PRIVATE).edit()
                    .putString("popLog", new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date()) + " " + state).apply();
        } catch (Throwable t) {
            try { getSharedPreferences("salah", MODE_PRIVATE).edit().putString("popLog", "popup failed " + t.getClass().getSimpleName()).apply(); } catch (Throwable ignored) {}
        }
    }

    static String label(String n) {
        if (n == null) return "";
        switch (n) {
            case "fajr": return "الفجر"; case "dhuhr": return "الظهر"; case "asr": return "العصر";
            case "maghrib": return "المغرب"; case "isha": return "العشاء"; default: return "الصلاة";
        }
    }

    /** Leaves a silent notification recording when the adhan ended, unless the
     *  user stopped it. */
    void leaveRecord() {
        try {
            // A flip stop, a playback error or the natural end of the dua still leaves a record.
            // Only the stop action or an unknown name suppresses it.
            if (userStopped || curName == null) return;
            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // LOW importance: the record must never make a sound of its own.
            Compat.channel(mgr, "adhan_rec", "سجل الأذان", NotificationManager.IMPORTANCE_LOW, null, null, true);
            // Locale.US keeps the digits Western whatever the device locale.
            String when = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.US)
                    .format(new java.util.Date());
            PendingIntent open = PendingIntent.getActivity(this, 4,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification n = Compat.builder(this, "adhan_rec", Notification.PRIORITY_LOW, null, null)
                    .setSmallIcon(R.drawable.ic_stat)
                    // same household line as the adhan notification
                    .setContentTitle(PreAlertService.who(this).isEmpty()
                            ? ("حان موعد أذان " + label(curName))
                            : ("حان وقت الأذان" + PreAlertService.who(this)))
                    .setContentText("أذان " + label(curName) + ": انتهى التنبيه الساعة " + when)
                    .setContentIntent(open).setAutoCancel(true).build();
            // Id 2 differs from the foreground id 1, so the record outlives the foreground
            // notification. Each new record replaces the previous one.
            mgr.notify(2, n);
        } catch (Throwable ignored) {}
    }

    @Override public void onDestroy() {
        // Pending posts are cleared first so a queued startAdhan cannot begin playback during
        // teardown.
        mainHandler.removeCallbacksAndMessages(null);
        releaseAnnounce();
        leaveRecord();
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Exception ignored) {}
        // After this, pos() returns -1 and busy reads false.
        cur = null; curRes = null; busy = false; unwatch();
        if (adhanPlayer != null) { adhanPlayer.release(); adhanPlayer = null; }
        // Tell the app that the adhan has finished.
        sendBroadcast(new Intent(AdhanActivity.DONE).setPackage(getPackageName()));
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent i) { return null; }
}
