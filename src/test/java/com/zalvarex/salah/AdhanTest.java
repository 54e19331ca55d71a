/*
 * Robolectric tests of the adhan alarm path. They cover arming and firing the next prayer,
 * AdhanReceiver starting AdhanService, and the optional Arabic announcement. They also cover the
 * routed adhan clip at the prayer's volume, the closing dua, and what is logged or notified when
 * the service ends, is flipped, is stopped, or cannot start. Every clip is faked to 3000 ms, so
 * idleFor(3100) carries playback past one clip. The static helpers here are reused by the other
 * test classes.
 */
package com.zalvarex.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
  Application c = RuntimeEnvironment.getApplication();
  SharedPreferences p = c.getSharedPreferences("salah", 0);

  @Before public void clips() {
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
  }

  /**
   * AdhanService keeps busy, cur and curRes in static fields, which would leak into the next test
   * without this reset.
   */
  @After public void idle() { AdhanService.busy = false; AdhanService.cur = null; AdhanService.curRes = null; }

  /**
   * Builds the same form the service's player reports for a raw resource, so data sources compare
   * equal.
   */
  static DataSource clip(int id) { return DataSource.toDataSource("android.resource://com.zalvarex.salah/" + id); }

  /**
   * Advances the main looper's clock by ms, running every callback due by then.
   */
  static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  static NotificationManager nm() {
    return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  static String title(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }

  /** Arms the next prayer and fires its alarm as the phone does; returns the service start. */
  Intent fireNextPrayer() throws Exception {
    // With these flags the fired alarm starts AdhanService; ReminderTest's opposite pair starts
    // PreAlertService instead.
    Scheduler.setPrayer(c, SchedulerTest.LAT, SchedulerTest.LNG, true, false);
    Scheduler.arm(c);
    // Sends the pending intent as the alarm manager would, then idles so the receiver runs.
    SchedulerTest.alarms().peekNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(c).getNextStartedService();
  }

  @Test public void prayerAlarmPlaysTheRoutedAdhanThenTheDuaAndLeavesARecord() throws Exception {
    p.edit().putString("muez", "azan_m2").apply();
    // A volume of 40 for every prayer shows up as player volume 0.4f below.
    for (String n : Prayer.NAMES) p.edit().putInt("vol_" + n, 40).apply();
    Intent start = fireNextPrayer();
    String name = start.getStringExtra("name");
    assertEquals(AdhanService.class.getName(), start.getComponent().getClassName());
    ServiceController<AdhanService> sc = Robolectric.buildService(AdhanService.class, start).create().startCommand(0, 1);
    assertEquals("حان الآن موعد أذان " + AdhanService.label(name), title(shadowOf(sc.get()).getLastForegroundNotification()));
    // Speech starts but no Arabic language was added, so the service skips the announcement and
    // plays the adhan at once.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(p.getString("annLog", "").endsWith("no announcement (arabic not available), adhan started directly"));
    String clip = MuezzinRouting.pick(name, "azan_m2", null);
    assertEquals(clip, AdhanService.curRes);
    assertEquals(clip(c.getResources().getIdentifier(clip, "raw", c.getPackageName())), shadowOf(AdhanService.cur).getDataSource());
    assertEquals(0.4f, shadowOf(AdhanService.cur).getLeftVolume(), 0.001);
    // The 3000 ms adhan ends and the dua follows; when the dua ends, the service stops itself.
    idleFor(3100);
    assertEquals(clip(R.raw.dua_after), shadowOf(AdhanService.cur).getDataSource());
    idleFor(3100);
    assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    sc.destroy();
    // Notification 2 is the record left after a natural end.
    assertTrue(shadowOf(nm()).getNotification(2).extras.getString(Notification.EXTRA_TEXT).contains("انتهى التنبيه"));
    assertFalse(AdhanService.busy);

    // The same prayer again within 30 minutes is a repeat and starts nothing.
    c.sendBroadcast(new Intent(c, AdhanReceiver.class).putExtra("name", name));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(c).getNextStartedService());
    // The repeat is written to the adhan history, which is read back through the page bridge.
    assertTrue(LaunchTest.bridge(LaunchTest.launch()).adhanHist().endsWith(" repeat-ignored " + name));
  }

  @Test public void anOfflineArabicVoiceAnnouncesThePrayerAndTheAdhanFollowsASecondLater() {
    ReminderTest.arabicVoice();
    ServiceController<AdhanService> sc = Robolectric.buildService(AdhanService.class,
        new Intent().putExtra("name", "asr")).create().startCommand(0, 1);
    ReminderTest.speechReady(sc.get().tts);
    // With an offline Arabic voice the announcement is synthesized to a file and played first, and
    // no adhan player exists yet.
    assertEquals("حان الآن موعد أذان صلاة العصر", shadowOf(sc.get().tts).getLastSynthesizeToFileText());
    assertEquals(DataSource.toDataSource(sc.get().announceFile.getAbsolutePath()), shadowOf(sc.get().announcePlayer).getDataSource());
    assertNull(AdhanService.cur);
    idleFor(1000);   // the stock engine's file plays for a second
    assertTrue(p.getString("annLog", "").endsWith("announced العصر, adhan in 1 s"));
    assertNull(AdhanService.cur);
    idleFor(1000);
    assertEquals(clip(R.raw.azan), shadowOf(AdhanService.cur).getDataSource());
  }

  @Test public void turningThePhoneFaceDownStopsTheAdhanOnlyOnceItWasSeenFaceUp() {
    p.edit().putBoolean("flip", true).apply();
    SensorManager sm = c.getSystemService(SensorManager.class);
    Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sm).addSensor(accel);
    ServiceController<AdhanService> sc = Robolectric.buildService(AdhanService.class,
        new Intent().putExtra("name", "test")).create().startCommand(0, 1);
    // The first face-down reading is ignored because no face-up reading came before it; face-up
    // then face-down stops the service. The assert runs before each event, so a stop that comes
    // too early fails the test.
    for (float z : new float[]{-9.8f, 9.8f, -9.8f}) {
      assertFalse(shadowOf(sc.get()).isStoppedBySelf());
      shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel).setValues(new float[]{0, 0, z}).setTimestamp(1).build());
    }
    assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    sc.destroy();
    // Unlike the stop action, a flip stop still leaves record 2.
    assertNotNull(shadowOf(nm()).getNotification(2));
  }

  @Test public void theStopActionLeavesNoRecord() {
    ServiceController<AdhanService> sc = Robolectric.buildService(AdhanService.class,
        new Intent().putExtra("name", "asr")).create().startCommand(0, 1);
    sc.withIntent(new Intent(c, AdhanService.class).setAction("stop")).startCommand(0, 2);
    assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    sc.destroy();
    assertNull(shadowOf(nm()).getNotification(2));
  }

  @Test public void aServiceThatCannotStartGivesTheFallbackNotification() {
    // A context whose startForegroundService throws, as the system does when a foreground start is
    // not allowed.
    Context refusing = new ContextWrapper(c) {
      @Override public android.content.ComponentName startForegroundService(Intent i) {
        throw new IllegalStateException("not allowed");
      }
    };
    new AdhanReceiver().onReceive(refusing, new Intent().putExtra("name", "isha"));
    // The receiver then posts notification 150 itself and logs the exception's class name.
    assertEquals("حان موعد أذان العشاء", title(shadowOf(nm()).getNotification(150)));
    assertTrue(p.getString("adhanLog", "").contains("IllegalStateException"));
  }
}
