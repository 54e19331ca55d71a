/*
 * Robolectric tests of the pre-adhan reminder in PreAlertService. They cover the fired reminder
 * alarm and its title with the user's name, and speaking the phrase with an offline Arabic voice
 * or falling back to the prayer's recorded clip. They also cover the voice choice, the plain test
 * reminder and the WAV peak measure. Progress notes are read back through the bridge's preLog, and
 * the static helpers here are reused by AdhanTest.
 */
package com.zalvarex.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
  Application c = RuntimeEnvironment.getApplication();

  @Test public void reminderPlaysThePrayersClipWhenSpeechIsMissing() throws Exception {
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    c.getSharedPreferences("salah", 0).edit().putString("uname", "سارة").apply();
    // These flags arm the reminder, so the fired alarm starts PreAlertService with the prayer in
    // "p".
    Scheduler.setPrayer(c, SchedulerTest.LAT, SchedulerTest.LNG, false, true);
    Scheduler.arm(c);
    SchedulerTest.alarms().peekNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    Intent start = shadowOf(c).getNextStartedService();
    String prayer = start.getStringExtra("p");
    ServiceController<PreAlertService> sc = Robolectric.buildService(PreAlertService.class, start).create().startCommand(0, 1);
    assertEquals("اقترب أذان " + AdhanService.label(prayer) + " يا سارة",
        AdhanTest.title(shadowOf(sc.get()).getLastForegroundNotification()));
    // Speech starts without Arabic, so the service plays the raw clip pre_<prayer> and logs that
    // only the recording played.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    shadowOf(Looper.getMainLooper()).idle();
    int raw = c.getResources().getIdentifier("pre_" + prayer, "raw", c.getPackageName());
    assertEquals(AdhanTest.clip(raw), shadowOf(sc.get().player).getDataSource());
    assertTrue(LaunchTest.bridge(LaunchTest.launch()).preLog().endsWith("المقطع المسجل فقط (العربية غير متاحة)"));
    // After the 3000 ms clip ends, the service stops itself.
    AdhanTest.idleFor(3100);
    assertTrue(shadowOf(sc.get()).isStoppedBySelf());
  }

  /** A phone with Arabic speech installed: the language and one offline Arabic voice. */
  static void arabicVoice() {
    ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
    // requiresNetwork is false and the feature set is empty, which is the kind of voice
    // pickOffline accepts.
    ShadowTextToSpeech.addVoice(new Voice("ar", new Locale("ar"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, new HashSet<>()));
  }

  /** The engine starts and writes each file it is asked to speak. */
  static void speechReady(TextToSpeech t) {
    // Sets the result synthesizeToFile will report, then starts the engine and runs whatever it
    // posts.
    shadowOf(t).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
    shadowOf(t).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void reminderSpeaksThePhraseInTheOfflineArabicVoice() {
    arabicVoice();
    c.getSharedPreferences("salah", 0).edit().putString("uname", "سارة").apply();
    ServiceController<PreAlertService> sc = Robolectric.buildService(PreAlertService.class,
        new Intent().putExtra("p", "asr")).create().startCommand(0, 1);
    speechReady(sc.get().tts);
    // The phrase is synthesized to nameFile and played from there, and the recorded-clip player is
    // never created.
    assertEquals("اقتربت صلاة العصر يا سارة", shadowOf(sc.get().tts).getLastSynthesizeToFileText());
    assertEquals(DataSource.toDataSource(sc.get().nameFile.getAbsolutePath()), shadowOf(sc.get().namePlayer).getDataSource());
    assertTrue(sc.get().namePlayer.isPlaying());
    assertNull(sc.get().player);
    assertTrue(LaunchTest.bridge(LaunchTest.launch()).preLog().contains("تم تشغيل الجملة كاملة بصوت الهاتف"));
  }

  @Test public void onlyAnInstalledOfflineArabicVoiceIsPicked() {
    Set<String> notInstalled = new HashSet<>();
    notInstalled.add(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED);
    ShadowTextToSpeech.addVoice(new Voice("net", new Locale("ar"), Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, true, new HashSet<>()));
    ShadowTextToSpeech.addVoice(new Voice("missing", new Locale("ar"), Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, false, notInstalled));
    ShadowTextToSpeech.addVoice(new Voice("en", Locale.ENGLISH, Voice.QUALITY_VERY_HIGH, Voice.LATENCY_NORMAL, false, new HashSet<>()));
    TextToSpeech t = new TextToSpeech(c, s -> {});
    // The network voice, the not-installed one and the English one are all refused, so pickOffline
    // returns false.
    assertFalse(PreAlertService.pickOffline(t));
    ShadowTextToSpeech.addVoice(new Voice("low", new Locale("ar"), Voice.QUALITY_LOW, Voice.LATENCY_NORMAL, false, new HashSet<>()));
    ShadowTextToSpeech.addVoice(new Voice("high", new Locale("ar"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, new HashSet<>()));
    // Among offline Arabic voices the higher quality wins, so high is picked over low.
    assertTrue(PreAlertService.pickOffline(t));
    assertEquals("high", t.getVoice().getName());
  }

  @Test public void aTestReminderIsAPlainNotification() {
    // pre_test posts a plain notification on the "remind" channel and starts no service.
    c.sendBroadcast(new Intent(c, AdhanReceiver.class).putExtra("name", "pre_test"));
    shadowOf(Looper.getMainLooper()).idle();
    Notification n = shadowOf(AdhanTest.nm()).getAllNotifications().get(0);
    assertEquals("remind", n.getChannelId());
    assertEquals("اقترب أذان الصلاة", AdhanTest.title(n));
    assertNull(shadowOf(c).getNextStartedService());
  }

  @Test public void wavPeak() throws Exception {
    // 44 header bytes plus 6 data bytes: mono 16-bit PCM at 8000 Hz with the samples 0, -16384 and
    // 100.
    ByteBuffer b = ByteBuffer.allocate(50).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes()).putInt(42).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes()).putInt(6).putShort((short) 0).putShort((short) -16384).putShort((short) 100);
    File f = new File(c.getCacheDir(), "p.wav");
    Files.write(f.toPath(), b.array());
    // The largest magnitude, 16384, against the full scale of 32768 gives 20·log10(0.5) ≈ -6.0206
    // dB.
    assertEquals(-6.0206, PreAlertService.wavPeakDb(f), 0.001);
    // Sixty zero bytes carry no RIFF header, and the result is NaN.
    Files.write(f.toPath(), new byte[60]);
    assertTrue(Double.isNaN(PreAlertService.wavPeakDb(f)));
  }
}
