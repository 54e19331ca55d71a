// Stand-in for the phone and its WebView: runs the real app in its host (Robolectric) until
// stopped, serves src/main/assets to a browser with window.Android reaching the app's bridge,
// runs each script the app evaluates in that page, fires alarms, runs started services and the
// app's activities, prints notifications and other started screens, serves the top native
// screen with the app's overlay windows at /screen.png, and gives the phone's parts: location,
// an accelerometer (/flip), notification taps (/tap), an offline Arabic voice (espeak-ng) and
// the app a chooser hands a share to. Start (see README):
//   mvn -q test -Dtest=AppHost -Dport=8090 -Dstats=http://127.0.0.1:8091 -Dlat=30.04 -Dlng=31.24
package com.zalvarex.salah;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.service.notification.StatusBarNotification;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {AppHost.PageWebView.class, AppHost.PhoneVoice.class})
public class AppHost {
  /** Every script the app evaluates, in order, with its callback (the stock shadow keeps the last). */
  static final BlockingQueue<Object[]> SCRIPTS = new LinkedBlockingQueue<>();

  @Implements(WebView.class)
  public static class PageWebView extends ShadowWebView {
    @Implementation protected void evaluateJavascript(String script, ValueCallback<String> cb) {
      super.evaluateJavascript(script, cb);
      SCRIPTS.add(new Object[]{script, cb});
    }
  }

  /** The phone's offline Arabic voice: espeak-ng speaks the text into the file, whose length the player then knows. */
  @Implements(TextToSpeech.class)
  public static class PhoneVoice extends ShadowTextToSpeech {
    /**
     * On Android, synthesizeToFile only queues the text and returns. This blocks until espeak-ng
     * has written the file, and returns ERROR if the process fails or cannot start.
     */
    @Implementation protected int synthesizeToFile(CharSequence text, Bundle params, File file, String id) throws java.io.IOException {
      try {
        if (new ProcessBuilder("espeak-ng", "-v", "ar", "-w", file.getPath(), text.toString()).start().waitFor() != 0) return TextToSpeech.ERROR;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(lengthMs(file), 0));
      } catch (Exception e) { return TextToSpeech.ERROR; }
      simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
      return super.synthesizeToFile(text, params, file, id);   // written above, so the stock shadow only reports it done
    }
  }

  final Queue<Runnable> onMain = new ConcurrentLinkedQueue<>();
  final Map<Integer, ValueCallback<String>> callbacks = new ConcurrentHashMap<>();
  final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
  final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
  final Set<Notification> printed = Collections.newSetFromMap(new IdentityHashMap<>());
  final Map<Activity, ShadowActivity.PermissionsRequest> asked = new HashMap<>();
  Application app;
  Object bridge;
  int scriptId, starts;

  @Test public void run() throws Exception {
    app = RuntimeEnvironment.getApplication();
    String stats = System.getProperty("stats", "");
    if (!stats.isEmpty()) { Owner.BASE = stats + "/owner"; Stats.BASE = stats + "/ping"; }
    ShadowSettings.setCanDrawOverlays(true);
    ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
    ShadowTextToSpeech.addVoice(new Voice("ar-xa-espeak", new Locale("ar"), Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, new HashSet<>()));
    System.setProperty("robolectric.enableShadowTtsSynthesisToFileWriteToFileSuppression", "true");
    ShadowMediaPlayer.setMediaInfoProvider(clips());
    DataSource.setFileDescriptorTransform(AppHost::fdClip);
    SensorManager sensors = app.getSystemService(SensorManager.class);
    Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(accel);
    locate();
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class)).setup();
    activities.add(main);
    WebView web = main.get().web;
    bridge = shadowOf(web).getJavascriptInterface("Android");
    int port = Integer.parseInt(System.getProperty("port", "8090"));
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.setExecutor(Executors.newCachedThreadPool());
    http.createContext("/", x -> {
      try { serve(x, main, web, sensors, accel); }
      catch (java.io.IOException e) { x.close(); }   // the browser went away
      catch (Exception e) { e.printStackTrace(); reply(x, 500, "text/plain", e.toString().getBytes()); }
    });
    http.start();
    System.out.println("AppHost: open http://127.0.0.1:" + port + "/ (native screen: /screen.png, back button: /back,"
        + " POST /tap?id=N[&action=I] taps a notification, POST /flip turns the phone face down)");
    long last = System.nanoTime(), located = System.currentTimeMillis();
    TextToSpeech tts = null;
    while (true) {
      long now = System.nanoTime();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
      last = now;
      for (Runnable r; (r = onMain.poll()) != null; ) r.run();
      if (System.currentTimeMillis() - located > 60000) { locate(); located = System.currentTimeMillis(); }
      AlarmManager am = app.getSystemService(AlarmManager.class);
      // Every alarm whose trigger time has passed fires on the next pass, whatever its window;
      // Android may deliver an inexact alarm anywhere within its window.
      for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(shadowOf(am).getScheduledAlarms()))
        if (a.triggerAtTime <= System.currentTimeMillis()) shadowOf(am).fireAlarm(a);
      TextToSpeech t = ShadowTextToSpeech.getLastTextToSpeechInstance();
      // Each new TextToSpeech is told SUCCESS on the first pass that sees it, whereas a real
      // engine reports its own init result, which can be ERROR.
      if (t != null && t != tts) { tts = t; shadowOf(t).getOnInitListener().onInit(TextToSpeech.SUCCESS); }
      runServices();
      runActivities();
      for (StatusBarNotification s : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
        Notification n = s.getNotification();
        if (!printed.add(n)) continue;
        StringBuilder actions = new StringBuilder();
        for (int i = 0; n.actions != null && i < n.actions.length; i++) actions.append(" [action ").append(i).append(": ").append(n.actions[i].title).append("]");
        System.out.println("notification " + s.getId() + ": " + n.extras.get(Notification.EXTRA_TITLE) + " | " + n.extras.get(Notification.EXTRA_TEXT) + actions);
      }
      Thread.sleep(20);
    }
  }

  /** The phone's location, fresh, from the network and GPS providers. */
  void locate() {
    String lat = System.getProperty("lat", ""), lng = System.getProperty("lng", "");
    if (lat.isEmpty() || lng.isEmpty()) return;
    LocationManager lm = app.getSystemService(LocationManager.class);
    for (String p : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
      shadowOf(lm).setProviderEnabled(p, true);
      Location l = new Location(p);
      l.setLatitude(Double.parseDouble(lat)); l.setLongitude(Double.parseDouble(lng)); l.setAccuracy(20);
      l.setTime(System.currentTimeMillis()); l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
      shadowOf(lm).simulateLocation(l);
    }
  }

  /** Each raw clip's length, read from the clip file. */
  ShadowMediaPlayer.MediaInfoProvider clips() throws Exception {
    Map<DataSource, ShadowMediaPlayer.MediaInfo> m = new HashMap<>();
    for (File f : new File("src/main/res/raw").listFiles()) {
      int id = app.getResources().getIdentifier(f.getName().replaceFirst("\\..*", ""), "raw", app.getPackageName());
      m.put(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + id),
          new ShadowMediaPlayer.MediaInfo(lengthMs(f), 0));
    }
    return m::get;
  }

  /** A descriptor's clip: its file (from /proc/self/fd) and offset, with the length of the Ogg clip there. */
  static String fdClip(FileDescriptor fd, long offset) {
    try {
      java.lang.reflect.Field n = FileDescriptor.class.getDeclaredField("fd");
      n.setAccessible(true);
      File f = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + n.getInt(fd))).toFile();
      String key = f + "@" + offset;
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), new ShadowMediaPlayer.MediaInfo(oggMs(Files.readAllBytes(f.toPath()), (int) offset), 0));
      return key;
    } catch (Exception e) { return fd + "@" + offset; }
  }

  /** Ogg Vorbis: the sample rate in the first page's header packet, the samples in the last page's granule position. */
  static int oggMs(byte[] b, int i) {
    ByteBuffer h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    int rate = h.getInt(i + 27 + (b[i + 26] & 0xff) + 12);
    long samples = 0;
    while (i + 27 <= b.length && b[i] == 'O' && b[i + 1] == 'g' && b[i + 2] == 'g' && b[i + 3] == 'S') {
      samples = h.getLong(i + 6);
      int segments = b[i + 26] & 0xff, size = 27 + segments;
      for (int s = 0; s < segments; s++) size += b[i + 27 + s] & 0xff;
      i += size;
    }
    return (int) (samples * 1000 / rate);
  }

  static int lengthMs(File f) throws Exception {
    if (f.getName().endsWith(".wav")) {
      AudioFileFormat a = AudioSystem.getAudioFileFormat(f);
      return (int) (a.getFrameLength() * 1000L / (long) a.getFormat().getFrameRate());
    }
    byte[] b = Files.readAllBytes(f.toPath());   // mp4: the movie header holds time scale and duration
    for (int i = 0; i + 24 < b.length; i++)
      if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd') {
        ByteBuffer h = ByteBuffer.wrap(b, i + 16, 8);
        int scale = h.getInt();
        return (int) (h.getInt() * 1000L / scale);
      }
    return 0;
  }

  void runServices() throws Exception {
    services.values().removeIf(s -> {
      if (!shadowOf(s.get()).isStoppedBySelf()) return false;
      s.destroy();
      return true;
    });
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
      @SuppressWarnings("unchecked") Class<? extends Service> c = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
      ServiceController<? extends Service> s = services.get(c);
      if (s == null) services.put(c, s = Robolectric.buildService(c, i).create());
      s.withIntent(i).startCommand(0, ++starts);
    }
  }

  void runActivities() throws Exception {
    for (ActivityController<? extends Activity> c : activities) {   // a user who taps allow
      ShadowActivity.PermissionsRequest r = shadowOf(c.get()).getLastRequestedPermission();
      if (r == null || asked.get(c.get()) == r) continue;
      asked.put(c.get(), r);
      // Every request is granted at once, with every result 0 (PERMISSION_GRANTED), while Android
      // shows a dialog and the user may deny it. A request already answered is not answered again.
      shadowOf(app).grantPermissions(r.requestedPermissions);
      int[] ok = new int[r.requestedPermissions.length];
      c.get().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, ok);
    }
    for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
      ComponentName cn = i.getComponent();
      ActivityController<? extends Activity> top = activities.get(activities.size() - 1);
      if (cn != null && cn.getPackageName().equals(app.getPackageName())) {
        System.out.println("opened: " + cn.getShortClassName());
        if (app.getPackageManager().getActivityInfo(cn, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
            && top.get().getComponentName().equals(cn)) top.newIntent(i);   // singleTop: the activity on top takes it
        else activities.add(Robolectric.buildActivity(Class.forName(cn.getClassName()).asSubclass(Activity.class), i).setup());
      } else if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
        System.out.println("started: " + i);
        // No chooser is shown here: the share goes straight to one reading app, while Android lets
        // the user pick a target or cancel.
        if (Intent.ACTION_CHOOSER.equals(i.getAction())) share(i, top);
      }
    }
    activities.removeIf(c -> {
      if (!c.get().isFinishing()) return false;
      c.pause().stop().destroy();
      return true;
    });
  }

  /** The app the user picks in the chooser reads the shared stream, as a receiving app does; then the user is back. */
  void share(Intent chooser, ActivityController<? extends Activity> top) throws Exception {
    top.pause();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    try (Cursor c = app.getContentResolver().query(uri, null, null, null, null);
         InputStream in = app.getContentResolver().openInputStream(uri)) {
      c.moveToFirst();
      System.out.println("shared " + uri + ": " + c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)) + ", "
          + c.getLong(c.getColumnIndex(OpenableColumns.SIZE)) + " bytes (" + in.readAllBytes().length + " read)");
    }
    top.resume();
  }

  /** The user taps notification id, or its action'th action; a tapped auto-cancel notification goes. */
  boolean tap(int id, String action) throws Exception {
    NotificationManager nm = app.getSystemService(NotificationManager.class);
    for (StatusBarNotification s : nm.getActiveNotifications()) {
      if (s.getId() != id) continue;
      Notification n = s.getNotification();
      if (action != null) { n.actions[Integer.parseInt(action)].actionIntent.send(); return true; }
      if (n.contentIntent != null) n.contentIntent.send();   // a notification without one only goes away
      if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) nm.cancel(s.getTag(), id);
      return true;
    }
    return false;
  }

  void serve(HttpExchange x, ActivityController<MainActivity> main, WebView web, SensorManager sensors, Sensor accel) throws Exception {
    String path = x.getRequestURI().getPath();
    byte[] body = x.getRequestBody().readAllBytes();
    if (path.startsWith("/call/")) {
      reply(x, 200, "text/plain", call(path.substring(6), new JSONArray(new String(body, StandardCharsets.UTF_8))).getBytes(StandardCharsets.UTF_8));
    } else if (path.equals("/js")) {
      List<Object[]> l = new ArrayList<>();
      SCRIPTS.drainTo(l);
      JSONArray a = new JSONArray();
      for (Object[] e : l) {
        int id = ++scriptId;
        if (e[1] != null) { @SuppressWarnings("unchecked") ValueCallback<String> cb = (ValueCallback<String>) e[1]; callbacks.put(id, cb); }
        a.put(new JSONObject().put("id", id).put("code", e[0]).put("cb", e[1] != null));
      }
      reply(x, 200, "application/json", a.toString().getBytes(StandardCharsets.UTF_8));
    } else if (path.equals("/js-result")) {
      ValueCallback<String> cb = callbacks.remove(Integer.parseInt(x.getRequestURI().getQuery().substring(3)));
      String v = new String(body, StandardCharsets.UTF_8);
      if (cb != null) onMain.add(() -> cb.onReceiveValue(v));
      reply(x, 204, null, new byte[0]);
    } else if (path.equals("/loaded")) {
      onMain.add(() -> shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index.html"));
      reply(x, 204, null, new byte[0]);
    } else if (path.equals("/tap")) {
      Map<String, String> q = new HashMap<>();
      for (String kv : x.getRequestURI().getQuery().split("&")) q.put(kv.split("=")[0], kv.split("=")[1]);
      FutureTask<Boolean> f = new FutureTask<>(() -> tap(Integer.parseInt(q.get("id")), q.get("action")));
      onMain.add(f);
      reply(x, f.get(10, TimeUnit.SECONDS) ? 204 : 404, null, new byte[0]);
    } else if (path.equals("/flip")) {   // face up, then face down
      onMain.add(() -> {
        for (float z : new float[]{9.8f, -9.8f})
          shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
              .setValues(new float[]{0, 0, z}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
      });
      reply(x, 204, null, new byte[0]);
    } else if (path.equals("/back")) {
      onMain.add(() -> main.get().onBackPressed());
      reply(x, 204, null, new byte[0]);
    } else if (path.equals("/screen.png")) {
      FutureTask<byte[]> f = new FutureTask<>(() -> {
        View v = activities.get(activities.size() - 1).get().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        v.draw(canvas);
        for (View o : Shadow.<ShadowWindowManagerImpl>extract(app.getSystemService(WindowManager.class)).getViews()) {   // the app's overlay windows, where their gravity puts them
          WindowManager.LayoutParams lp = (WindowManager.LayoutParams) o.getLayoutParams();
          if (lp.type < WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW) continue;
          Rect at = new Rect();
          Gravity.apply(lp.gravity, o.getWidth(), o.getHeight(), new Rect(0, 0, b.getWidth(), b.getHeight()), lp.x, lp.y, at, v.getLayoutDirection());
          canvas.save();
          canvas.translate(at.left + o.getTranslationX(), at.top + o.getTranslationY());
          o.draw(canvas);
          canvas.restore();
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, o);
        return o.toByteArray();
      });
      onMain.add(f);
      reply(x, 200, "image/png", f.get(10, TimeUnit.SECONDS));
    } else {
      File f = new File("src/main/assets", path.equals("/") ? "index.html" : path.substring(1));
      if (!f.getCanonicalPath().startsWith(new File("src/main/assets").getCanonicalPath()) || !f.isFile()) { reply(x, 404, "text/plain", new byte[0]); return; }
      byte[] b = Files.readAllBytes(f.toPath());
      if (f.getName().equals("index.html")) {
        String page = new String(b, StandardCharsets.UTF_8), host = "<script>" + hostScript() + "</script>";
        int h = page.indexOf("<head>");
        b = (h < 0 ? host + page : page.substring(0, h + 6) + host + page.substring(h + 6)).getBytes(StandardCharsets.UTF_8);
      }
      reply(x, 200, f.getName().endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream", b);
    }
  }

  /** window.Android: each method calls the bridge synchronously; then the app's scripts run here in order. */
  String hostScript() {
    JSONArray names = new JSONArray();
    for (Method m : bridge.getClass().getMethods()) if (m.isAnnotationPresent(JavascriptInterface.class)) names.put(m.getName());
    return "(function(){window.Android={};" + names + ".forEach(function(m){Android[m]=function(){"
        + "var x=new XMLHttpRequest();x.open('POST','/call/'+m,false);x.send(JSON.stringify([].slice.call(arguments)));"
        + "return (0,eval)('('+x.responseText+')')}});"
        + "function poll(){fetch('/js').then(function(r){return r.json()}).then(function(l){l.forEach(function(s){"
        + "var v=null;try{v=(0,eval)(s.code)}catch(e){console.error(e)}"
        + "if(s.cb)fetch('/js-result?id='+s.id,{method:'POST',body:JSON.stringify(v===undefined?null:v)})});setTimeout(poll,100)},"
        + "function(){setTimeout(poll,1000)})}"
        + "addEventListener('load',function(){fetch('/loaded',{method:'POST'}).then(poll)})})();";
  }

  /** One bridge call, with the page's values converted as a WebView converts them. */
  String call(String name, JSONArray args) throws Exception {
    for (Method m : bridge.getClass().getMethods()) {
      if (!m.getName().equals(name) || !m.isAnnotationPresent(JavascriptInterface.class) || m.getParameterCount() != args.length()) continue;
      Class<?>[] t = m.getParameterTypes();
      Object[] v = new Object[t.length];
      for (int i = 0; i < t.length; i++) {
        Object a = args.isNull(i) ? null : args.get(i);
        v[i] = t[i] == String.class ? (a == null ? null : String.valueOf(a))
             : t[i] == boolean.class ? Boolean.TRUE.equals(a)
             : t[i] == int.class ? (Object) (a instanceof Number ? ((Number) a).intValue() : 0)
             : (a instanceof Number ? ((Number) a).doubleValue() : 0d);
      }
      Object r = m.invoke(bridge, v);
      return m.getReturnType() == void.class ? "undefined" : r instanceof String ? JSONObject.quote((String) r) : String.valueOf(r);
    }
    System.out.println("bridge: no method " + name + "/" + args.length());
    return "undefined";
  }

  static void reply(HttpExchange x, int code, String type, byte[] b) throws java.io.IOException {
    if (type != null) x.getResponseHeaders().set("Content-Type", type);
    x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    x.getResponseBody().write(b);
    x.close();
  }
}
