/*
 * Robolectric tests of MainActivity.Bridge, the object the page calls as "Android". They cover
 * stored settings and their limits, vibration, and chunked read-aloud with its page callbacks.
 * They also cover qibla declination, permission state and the settings screens it opens, the test
 * adhan, outside links and back handling. Each test launches a fresh activity, and results reach
 * the page as JavaScript evaluated on a.web.
 */
package com.zalvarex.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import java.util.List;
import java.util.Locale;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  MainActivity a;
  MainActivity.Bridge b;

  @Before public void launch() { a = LaunchTest.launch(); b = LaunchTest.bridge(a); }

  /**
   * Idles first because some starts are posted. Reading the next started activity also removes it,
   * so each call sees a new one.
   */
  String started() { AdhanTest.idleFor(0); return shadowOf(a).getNextStartedActivity().getAction(); }

  @Test public void settings() {
    SharedPreferences p = a.getSharedPreferences("salah", 0);
    b.setLead(25); b.setFlip(true); b.setDk(true, false);
    assertEquals(25, p.getInt("lead", 0));
    assertTrue(p.getBoolean("flip", false) && p.getBoolean("dkStrip", false) && !p.getBoolean("dkAudio", true));
    // Volumes are clamped to 5..100, so 300 stores 100 and 0 stores 5, while sunrise stores no
    // volume at all.
    b.setVol("asr", 300); b.setVol("isha", 0); b.setVol("sunrise", 50);
    assertEquals(100, p.getInt("vol_asr", 0));
    assertEquals(5, p.getInt("vol_isha", 0));
    assertFalse(p.contains("vol_sunrise"));
    // The first name is stripped of spaces, the underscore, digits and punctuation. The second
    // cleans to a single letter and does not replace it.
    b.setName("  سارة_99! ");
    b.setName("س!");
    assertEquals("سارة", b.getName());
    Vibrator v = a.getSystemService(Vibrator.class);
    b.setVibrate(false);
    b.vibrate("40");
    assertFalse(shadowOf(v).isVibrating());
    b.setVibrate(true);
    // The pattern "30,2500" plays as {0, 30, 2000}: a zero start delay, then the values, with 2500
    // held to 2000.
    b.vibrate("30,2500");
    assertArrayEquals(new long[]{0, 30, 2000}, shadowOf(v).getPattern());
  }

  @Test public void readAloud() {
    // Without Arabic speech the page is told 'nov' instead of hearing speech.
    b.speak("نص");
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    AdhanTest.idleFor(0);
    assertEquals("window.onTts&&onTts('nov')", shadowOf(a.web).getLastEvaluatedJavascript());
    ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
    // About 7,700 characters must go out in pieces of at most 3000 that join back with spaces into
    // the text. They are followed by a single " " utterance, and the utterance "end" finishing
    // reports 'done'.
    String text = "سبحان الله ".repeat(700).trim();
    b.speak(text);
    ShadowTextToSpeech t = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    t.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    List<String> spoken = t.getSpokenTextList();
    assertEquals(" ", spoken.get(spoken.size() - 1));
    for (String s : spoken) assertTrue(s.length() <= 3000);
    assertEquals(text, String.join(" ", spoken.subList(0, spoken.size() - 1)));
    t.getUtteranceProgressListener().onDone("end");
    AdhanTest.idleFor(0);
    assertEquals("window.onTts&&onTts('done')", shadowOf(a.web).getLastEvaluatedJavascript());
  }

  @Test public void qiblaDeclination() {
    assertFalse(Double.isNaN(b.getDecl(30.04, 31.24)));
  }

  @Test public void permissionsAndChecks() throws Exception {
    JSONObject s = new JSONObject(b.permState());
    // Exact alarms are refused by default, and the state holds five keys.
    assertFalse(s.getBoolean("exact"));
    assertEquals(5, s.length());
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    assertTrue(new JSONObject(b.permState()).getBoolean("exact"));
    b.openNotif(); assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started());
    b.openOverlay(); assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started());
    b.openBattery(); assertEquals("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", started());
    b.openExact(); assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started());
    b.openFsi(); assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started());
    // Asking for notifications reports back to the page through onPerm.
    b.reqNotif(); AdhanTest.idleFor(0);
    assertEquals("window.onPerm&&onPerm()", shadowOf(a.web).getLastEvaluatedJavascript());
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    // With exact alarms refused, permissions() asks for notifications and opens the exact-alarm
    // screen.
    b.permissions();
    assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started());
    shadowOf(a).getNextStartedActivity();
    // Settings screens that can't open fall back in order, then to a message.
    shadowOf(a.getApplication()).checkActivities(true);
    // With activity checks on, none of these intents resolves, so openOverlay starts nothing and
    // only the message appears.
    b.openOverlay();
    assertNull(shadowOf(a).getNextStartedActivity());
    assertEquals("تعذر فتح الإعدادات. افتحها يدويا من إعدادات الهاتف", ShadowToast.getTextOfLatestToast());
    ResolveInfo r = new ResolveInfo();
    r.activityInfo = new ActivityInfo();
    r.activityInfo.packageName = "com.android.settings";
    r.activityInfo.name = "Settings";
    // Once the general settings screen resolves, openBattery falls back to it.
    shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), r);
    b.openBattery(); assertEquals(Settings.ACTION_SETTINGS, started());
  }

  @Test public void testAdhanStartsTheServiceAndTheScreen() {
    assertTrue(b.test());
    Intent s = shadowOf(a).getNextStartedService();
    assertEquals(AdhanService.class.getName(), s.getComponent().getClassName());
    assertEquals("test", s.getStringExtra("name"));
    Intent screen = shadowOf(a).getNextStartedActivity();
    assertEquals(AdhanActivity.class.getName(), screen.getComponent().getClassName());
    assertEquals("test", screen.getStringExtra("name"));
  }

  @Test public void contactLinksAndBack() {
    b.openWa();
    AdhanTest.idleFor(0);
    Intent wa = shadowOf(a).getNextStartedActivity();
    // The chat link opens in its own app's package.
    assertEquals("whatsapp://send?phone=201000000000", wa.getDataString());
    assertEquals("com.whatsapp", wa.getPackage());
    b.openSocial("tt");
    AdhanTest.idleFor(0);
    assertEquals("https://www.tiktok.com/@example", shadowOf(a).getNextStartedActivity().getDataString());
    // Back asks the page first: "true" means the page handled it and the task stays, while "false"
    // moves the task to the back.
    a.onBackPressed();
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(shadowOf(a).isTaskMovedToBack());
    a.onBackPressed();
    shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(shadowOf(a).isTaskMovedToBack());
  }
}
