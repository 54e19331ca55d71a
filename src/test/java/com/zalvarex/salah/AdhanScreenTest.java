package com.zalvarex.salah;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.ViewGroup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdhanScreenTest {
  static AdhanActivity open(String name) {
    return Robolectric.buildActivity(AdhanActivity.class, new Intent().putExtra("name", name)).setup().get();
  }

  @Test public void theDrawnSceneLiesBeneathTheVideo() {
    AdhanActivity a = open("maghrib");
    ViewGroup root = (ViewGroup) a.videoView.getParent();
    AdhanActivity.Scene s = (AdhanActivity.Scene) root.getChildAt(0);
    assertEquals("maghrib", s.phase);
    assertTrue(root.indexOfChild(a.videoView) > 0);
  }
}
