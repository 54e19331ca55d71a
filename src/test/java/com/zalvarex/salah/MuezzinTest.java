/*
 * Robolectric tests of choosing a muezzin through the bridge and of MuezzinRouting.pick. pick
 * turns a prayer name, the chosen general voice and a third argument, null here, into a raw clip
 * name.
 */
package com.zalvarex.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MuezzinTest {
  @Test public void choosingListingAndClearingVoices() throws Exception {
    MainActivity a = LaunchTest.launch();
    MainActivity.Bridge b = LaunchTest.bridge(a);
    SharedPreferences p = a.getSharedPreferences("salah", 0);
    // An unknown id is refused and stores nothing.
    assertFalse(b.muezzinSet("nobody"));
    assertTrue(b.muezzinSet("azan_d_asr"));
    assertEquals("azan_d_asr", p.getString("muez", null));
    assertTrue(b.muezzinSet("azan_m2"));
    // A fajr voice goes to muez_fajr and leaves the general choice alone; setting azan_m2 had
    // already replaced azan_d_asr there.
    assertTrue(b.muezzinSet("azan_fajr_a"));
    assertEquals("azan_fajr_a", p.getString("muez_fajr", null));
    assertEquals("azan_m2", p.getString("muez", null));
    JSONArray l = new JSONArray(b.muezzins());
    // The list holds four voices, and exactly the general choice and the fajr choice carry sel.
    assertEquals(4, l.length());
    StringBuilder sel = new StringBuilder();
    for (int i = 0; i < l.length(); i++) if (l.getJSONObject(i).getBoolean("sel")) sel.append(l.getJSONObject(i).getString("id")).append(' ');
    assertEquals("azan_m2 azan_fajr_a ", sel.toString());
    b.muezzinClearFajr();
    assertFalse(p.contains("muez_fajr"));
  }

  @Test public void aPrayersVoicePlaysAtItsVolumeAndTellsThePageItEnded() {
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    MainActivity a = LaunchTest.launch();
    MainActivity.Bridge b = LaunchTest.bridge(a);
    b.muezzinSet("azan_m2");
    b.setVol("asr", 30);
    // Sunrise has no adhan to play, so the call returns false.
    assertFalse(b.adhanSolo("sunrise"));
    assertTrue(b.adhanSolo("asr"));
    AdhanTest.idleFor(0);
    assertEquals(AdhanTest.clip(R.raw.azan_m2), shadowOf(b.mzp).getDataSource());
    // Volume 30 plays at 0.3f, and when the 3000 ms clip ends the page is told.
    assertEquals(0.3f, shadowOf(b.mzp).getLeftVolume(), 0.001);
    AdhanTest.idleFor(3100);
    assertEquals("window.onAdhanSoloEnd&&onAdhanSoloEnd()", shadowOf(a.web).getLastEvaluatedJavascript());
  }

  @Test public void routingRules() {
    // Fajr uses the fajr voice even when another voice is general. For other prayers, a fajr
    // voice, an unknown id or null as the general choice all give the default azan.
    assertEquals("azan_fajr_a", MuezzinRouting.pick("fajr", "azan_m2", null));
    assertEquals("azan_m2", MuezzinRouting.pick("asr", "azan_m2", null));
    assertEquals("azan", MuezzinRouting.pick("asr", "azan_fajr_a", null));
    assertEquals("azan", MuezzinRouting.pick("asr", "nobody", null));
    assertEquals("azan", MuezzinRouting.pick("isha", null, null));
  }
}
