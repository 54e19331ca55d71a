package com.zalvarex.salah;

import static org.junit.Assert.*;

import android.content.SharedPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MuezzinTest {
  @Test public void clearingTheFajrChoiceDropsIt() {
    MainActivity a = LaunchTest.launch();
    MainActivity.Bridge b = LaunchTest.bridge(a);
    SharedPreferences p = a.getSharedPreferences("salah", 0);
    assertTrue(b.muezzinSet("azan_fajr_a"));
    assertEquals("azan_fajr_a", p.getString("muez_fajr", null));
    b.muezzinClearFajr();
    assertFalse(p.contains("muez_fajr"));
  }
}
