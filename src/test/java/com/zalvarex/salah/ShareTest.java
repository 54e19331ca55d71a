/*
 * Checks that shareApp offers the installed APK through a chooser. The test plants a file as the
 * app's sourceDir, unwraps the chooser's send intent and opens its EXTRA_STREAM through the
 * content resolver. It then checks the bytes, the type, the display name and the size.
 */
package com.zalvarex.salah;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
  @Test public void shareOffersTheInstalledApkToTheChosenApp() throws Exception {
    MainActivity a = LaunchTest.launch();
    File apk = new File(a.getFilesDir(), "installed.apk");
    Files.write(apk.toPath(), "APK bytes".getBytes("UTF-8"));
    // shareApp reads the installed package from sourceDir, so this points it at the planted file.
    a.getApplicationInfo().sourceDir = apk.getPath();
    LaunchTest.bridge(a).shareApp();
    ShadowLooper.idleMainLooper();
    Intent chooser = Shadows.shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    try (InputStream in = a.getContentResolver().openInputStream(uri)) {
      assertEquals("APK bytes", new String(in.readAllBytes(), "UTF-8"));
    }
    assertEquals("application/vnd.android.package-archive", a.getContentResolver().getType(uri));
    try (Cursor c = a.getContentResolver().query(uri, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("RisalatNour.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      // 9 is the byte length of "APK bytes".
      assertEquals(9, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
    }
    // The encoded ../ segments lead outside the shared location, so opening this URI must fail
    // with FileNotFoundException.
    Uri out = Uri.parse("content://com.zalvarex.salah.share/..%2F..%2Ffiles%2Finstalled.apk");
    assertThrows(FileNotFoundException.class, () -> a.getContentResolver().openInputStream(out));
  }
}
