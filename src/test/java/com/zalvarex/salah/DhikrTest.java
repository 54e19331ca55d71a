/*
 * Robolectric tests of the dhikr notifications and DhikrService's on-screen strip. AdhanReceiver
 * reads a prefix in the alarm name, dk:, dm:, qm: or mk:, and posts notification 161, 160, 162 or
 * 163. Only dk: and qm: go on to start DhikrService, passing the text and a qiyam flag. The
 * service shows the strip only when the strip and the overlay are allowed and no adhan is busy. It
 * may play a clip, and it logs each choice to dkLog.
 */
package com.zalvarex.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class DhikrTest {
  Application c = RuntimeEnvironment.getApplication();
  SharedPreferences p = c.getSharedPreferences("salah", 0);

  /**
   * busy is static in AdhanService, and one test here sets it.
   */
  @After public void idle() { AdhanService.busy = false; }

  Notification fire(String name, int id) {
    c.sendBroadcast(new Intent(c, AdhanReceiver.class).putExtra("name", name));
    shadowOf(Looper.getMainLooper()).idle();
    return shadowOf(AdhanTest.nm()).getNotification(id);
  }

  static String text(Notification n) { return n.extras.getString(Notification.EXTRA_TEXT); }

  @Test public void eachKindHasItsNotificationAndOnlyDhikrAndQiyamStartTheStrip() {
    Notification n = fire("dk:سبحان الله", 161);
    assertEquals("ذكر", AdhanTest.title(n));
    assertEquals("سبحان الله", text(n));
    Intent s = shadowOf(c).getNextStartedService();
    assertEquals("سبحان الله", s.getStringExtra("text"));
    assertFalse(s.getBooleanExtra("qiyam", true));
    assertEquals("رسالة اليوم", AdhanTest.title(fire("dm:اصبر", 160)));
    assertNull(shadowOf(c).getNextStartedService());
    assertEquals("قيام الليل", AdhanTest.title(fire("qm:قم الليل", 162)));
    assertTrue(shadowOf(c).getNextStartedService().getBooleanExtra("qiyam", false));
    assertEquals("اضغط لفتح سورة الملك", text(fire("mk:x", 163)));
    assertNull(shadowOf(c).getNextStartedService());
  }

  @Test public void theMulkNotificationOpensTheSurah() {
    // The tap intent, launched as MainActivity, asks the page to open the surah once the page has
    // loaded.
    Intent open = shadowOf(fire("mk:x", 163).contentIntent).getSavedIntent();
    MainActivity a = Robolectric.buildActivity(MainActivity.class, open).setup().get();
    shadowOf(a.web).getWebViewClient().onPageFinished(a.web, "file:///android_asset/index.html");
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(a.web).getLastEvaluatedJavascript().contains("window.mulkGo(0)"));
  }

  ServiceController<DhikrService> strip(String text, boolean qiyam) {
    return Robolectric.buildService(DhikrService.class,
        new Intent().putExtra("text", text).putExtra("qiyam", qiyam)).create().startCommand(0, 1);
  }

  @Test public void theStripShowsWhenAllowedAndStepsAsideForTheAdhan() {
    // Strip on, audio off, and a Z list that holds the text.
    p.edit().putBoolean("dkStrip", true).putBoolean("dkAudio", false).putString("roll", "{\"Z\":[\"الحمد لله\"]}").apply();
    ShadowSettings.setCanDrawOverlays(true);
    ServiceController<DhikrService> sc = strip("الحمد لله", false);
    assertNotNull(sc.get().strip);
    assertTrue(p.getString("dkLog", "").contains("تمت إضافة الشريط للشاشة | لا مقطع صوتي"));
    // After 15 s the strip is gone, the service has stopped and live holds nothing.
    AdhanTest.idleFor(15000);
    assertTrue(shadowOf(sc.get()).isStoppedBySelf());
    assertTrue(DhikrService.live.isEmpty());
    AdhanService.busy = true;
    assertTrue(shadowOf(strip("الحمد لله", false).get()).isStoppedBySelf());
    // While the adhan is busy, a new strip stops at once. The log entry's first nine characters
    // come before the message.
    assertTrue(p.getString("dkLog", "").substring(9).startsWith("الأذان يعمل فلم يظهر الشريط"));
  }

  @Test public void aDhikrWithSoundPlaysTheClipOfItsPlaceInZ() {
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    // The text is third in Z, at index 2, so its clip is dk_2.
    p.edit().putString("roll", "{\"Z\":[\"سبحان الله\",\"الحمد لله\",\"الله أكبر\"]}").apply();
    MainActivity.Bridge b = LaunchTest.bridge(LaunchTest.launch());
    assertTrue(b.hasDkAudio());
    b.setDk(false, true);
    DhikrService s = strip("الله أكبر", false).get();
    assertEquals(AdhanTest.clip(c.getResources().getIdentifier("dk_2", "raw", c.getPackageName())), shadowOf(s.mediaPlayer).getDataSource());
  }

  @Test public void qiyamPlaysItsClipAndANewStartReleasesThePlayingOne() {
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    // dkStrip is unset here, so the log notes the strip is off and then the 3000 ms qiyam clip.
    ServiceController<DhikrService> sc = strip("قم الليل", true);
    MediaPlayer first = sc.get().mediaPlayer;
    assertEquals(AdhanTest.clip(R.raw.qm_ayah), shadowOf(first).getDataSource());
    assertTrue(p.getString("dkLog", "").contains("الشريط لم يظهر: مفتاح الشريط مغلق | بدأ تشغيل مقطع القيام مدته 3000ms"));
    // A second start ends the first player, which reaches state END instead of playing on beside
    // the new one.
    sc.startCommand(0, 2);
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
  }
}
