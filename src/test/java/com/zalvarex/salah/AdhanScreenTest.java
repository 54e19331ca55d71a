/*
 * Robolectric tests of the full-screen adhan activity. They check that the drawn scene lies under
 * the video, that the phrase shown follows the playing adhan's position, and that the screen
 * closes on the DONE broadcast or its stop button. The activity reads AdhanService's static player
 * and clip name, so the tests set them and the @After hook clears them.
 */
package com.zalvarex.salah;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.Button;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AdhanScreenTest {
  static AdhanActivity open(String name) {
    return Robolectric.buildActivity(AdhanActivity.class, new Intent().putExtra("name", name)).setup().get();
  }

  @After public void idle() { AdhanService.cur = null; AdhanService.curRes = null; }

  @Test public void theDrawnSceneLiesBeneathTheVideo() {
    AdhanActivity a = open("maghrib");
    ViewGroup root = (ViewGroup) a.videoView.getParent();
    // The scene is the root's first child, so the video, at a later index, draws over it.
    AdhanActivity.Scene s = (AdhanActivity.Scene) root.getChildAt(0);
    assertEquals("maghrib", s.phase);
    assertTrue(root.indexOfChild(a.videoView) > 0);
  }

  @Test public void phrasesFollowTheAdhanAndTheScreenClosesWithIt() {
    // A 200-second clip: at 40 s the screen shows the third phrase, and at 185 s, after 150 ms of
    // looper time, it shows no phrase.
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200000, 0));
    MediaPlayer mp = MediaPlayer.create(RuntimeEnvironment.getApplication(), R.raw.azan);
    mp.start();
    shadowOf(mp).setCurrentPosition(40000);
    AdhanService.cur = mp;
    AdhanService.curRes = "azan";
    AdhanActivity a = open("dhuhr");
    assertEquals(AdhanActivity.PHRASES[2], a.phrase.getText().toString());
    shadowOf(mp).setCurrentPosition(185000);
    AdhanTest.idleFor(150);
    assertEquals("", a.phrase.getText().toString());
    a.sendBroadcast(new Intent(AdhanActivity.DONE).setPackage(a.getPackageName()));
    AdhanTest.idleFor(0);
    assertTrue(a.isFinishing());
  }

  @Test public void theStopButtonStopsTheService() {
    AdhanActivity a = open("fajr");
    // The stop button is the root's last child; clicking it sends a "stop" start to the service
    // and finishes the screen.
    ViewGroup root = (ViewGroup) a.videoView.getParent();
    ((Button) root.getChildAt(root.getChildCount() - 1)).performClick();
    assertEquals("stop", shadowOf(a).getNextStartedService().getAction());
    assertTrue(a.isFinishing());
  }
}
