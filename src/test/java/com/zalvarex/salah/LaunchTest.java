/*
 * Robolectric checks that launching opens the bundled page with the bridge registered as
 * "Android". They also check that resource ids, a raw resource's name lookup and the bundled font
 * stay as the app expects. launch() and bridge() are shared by the other test classes.
 */
package com.zalvarex.salah;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Typeface;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  static MainActivity launch() {
    Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    return Robolectric.buildActivity(MainActivity.class, i).setup().get();
  }

  static MainActivity.Bridge bridge(MainActivity a) {
    // The bridge is whatever object the activity registered on the WebView under "Android".
    return (MainActivity.Bridge) Shadows.shadowOf(a.web).getJavascriptInterface("Android");
  }

  @Test public void launcherOpensThePageWithItsBridge() {
    MainActivity a = launch();
    ShadowWebView w = Shadows.shadowOf(a.web);
    assertEquals("file:///android_asset/index.html", w.getLastLoadedUrl());
    assertTrue(w.getJavascriptInterface("Android") instanceof MainActivity.Bridge);
  }

  @Test public void resourcesKeepTheirIds() throws Exception {
    android.content.Context c = RuntimeEnvironment.getApplication();
    assertEquals(R.raw.azan, c.getResources().getIdentifier("azan", "raw", c.getPackageName()));
    // These fixed numbers fail as soon as resources are added, removed or renamed in a way that
    // shifts the ids.
    assertEquals(2130968576, R.raw.azan);
    assertEquals(2130968590, R.raw.qm_ayah);
    assertEquals(2130968579, R.raw.dk_100);
    assertEquals(2130837506, R.drawable.ic_stat);
    assertNotNull(Typeface.createFromAsset(c.getAssets(), "ArefRuqaa-Bold.ttf"));
  }
}
