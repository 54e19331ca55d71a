/*
 * Shows a full-screen activity over the lock screen while the adhan plays. A drawn Scene sits
 * under a looping muted nature video, a tinted gradient shade, a title and a centred phrase. A
 * Runnable polls AdhanService every 150 ms for the playback position and the current resource,
 * then uses them to pick both the background clip and the phrase. It reposts itself until
 * onDestroy removes it. The screen closes either from the stop button or when a DONE broadcast
 * reaches the receiver, which onCreate registers and onDestroy unregisters.
 */
package com.zalvarex.salah;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Random;

// الشاشة الكاملة عند الأذان: فيديو طبيعة تعلوه طبقة تدرج شبه شفافة، ويظهر فوقهما
// نص الأذان عبارةً عبارة متزامناً مع موضع الصوت، مع اسم الصلاة.
public class AdhanActivity extends Activity {

    /**
     * Action of the broadcast that closes this screen; on API 33 and above the receiver is
     * registered as not exported, so other apps cannot deliver it.
     */
    static final String DONE = "com.zalvarex.salah.ADHAN_DONE";
    // مواضع بدء كل عبارة بالثواني داخل مقطع الأذان الكامل
    static final double[] ADHAN_TIMES = {
        1.0, 20.3, 38.3, 53.0, 72.2, 86.5, 107.5, 119.0,
        134.2, 145.8, 161.3, 177.0};
    /**
     * Phrases are shown only up to this many seconds, after the last entry of ADHAN_TIMES; at 185
     * s the wanted index becomes -1 and the text is cleared.
     */
    static final double END = 184.0;

    /**
     * Read with the index chosen from ADHAN_TIMES, so both arrays must keep the same length
     * (twelve entries each).
     */
    static final String[] PHRASES = {
        "اللَّهُ أَكْبَرُ اللَّهُ أَكْبَرُ",
        "اللَّهُ أَكْبَرُ اللَّهُ أَكْبَرُ",
        "أَشْهَدُ أَنْ لَا إِلَهَ إِلَّا اللَّهُ",
        "أَشْهَدُ أَنْ لَا إِلَهَ إِلَّا اللَّهُ",
        "أَشْهَدُ أَنَّ مُحَمَّدًا رَسُولُ اللَّهِ",
        "أَشْهَدُ أَنَّ مُحَمَّدًا رَسُولُ اللَّهِ",
        "حَيَّ عَلَى الصَّلَاةِ",
        "حَيَّ عَلَى الصَّلَاةِ",
        "حَيَّ عَلَى الْفَلَاحِ",
        "حَيَّ عَلَى الْفَلَاحِ",
        "اللَّهُ أَكْبَرُ اللَّهُ أَكْبَرُ",
        "لَا إِلَهَ إِلَّا اللَّهُ"
    };

    TextView phrase;
    VideoView videoView;
    /**
     * Index of the selected background clip, or -1 before any; playScene compares against it to
     * skip reloading the same clip.
     */
    int scene = -1;
    /**
     * Starts at -2 so the first tick, whose wanted index is at least -1, always differs and sets
     * the text.
     */
    int shown = -2;
    /**
     * Bound to the main looper so tick runs on the UI thread, where the views may be changed.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    final BroadcastReceiver done = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) {
            finish();
        }
    };

    final Runnable tick = new Runnable() {
        public void run() {
            // pos is read as milliseconds; a negative value means no position, and it is used only
            // while the playing resource is "azan".
            int pos = AdhanService.pos();
            boolean adhan = "azan".equals(AdhanService.curRes);
            // خلفية الطبيعة: إن فاتنا بدء الحلقة نبدأ المشهد الأول ثم ندور
            // بالفيديوهات بالتناوب وفق موضع الصوت
            if (scene < 0) playScene(0);
            // Each 46.5 s block of audio selects the next clip, capped at index 3: at pos 100000
            // the index is 100000 / 46500 = 2, so nature3 plays.
            if (pos >= 0 && adhan) playScene(Math.min(3, pos / 46500));
            // العبارة الحالية حسب موضع الصوت، ولا عبارة بعد نهاية الأذان
            int want = -1;
            if (pos >= 0 && adhan) {
                // The loop keeps the last start time not after s: for s = 60.0 the entries up to
                // 53.0 match and want becomes 3; before 1.0 s nothing matches and want stays -1.
                double s = pos / 1000.0;
                if (s <= END)
                    for (int i = 0; i < ADHAN_TIMES.length; i++)
                        if (s >= ADHAN_TIMES[i]) want = i;
            }
            // Text and animation change only when the wanted phrase changes, so the fade-in plays
            // once per phrase rather than every 150 ms.
            if (want != shown) {
                shown = want;
                if (want < 0) {
                    phrase.setText("");
                } else {
                    phrase.setText(PHRASES[want]);
                    // The phrase starts invisible and 24 px lower, then rises into place while
                    // fading in over 600 ms.
                    phrase.setAlpha(0f);
                    phrase.setTranslationY(24f);
                    phrase.animate().alpha(1f).translationY(0f)
                          .setDuration(600).start();
                }
            }
            handler.postDelayed(this, 150);
        }
    };

    /**
     * Switches the background to raw resource nature1 to nature4, looked up by name. The first
     * call loads at once; later calls fade the video out over a second and load the new clip in
     * the end action, then the prepared listener fades it back in. A clip that is not found leaves
     * the current video playing, while scene still records the new index.
     */
    void playScene(int which) {
        if (which == scene) return;
        boolean first = scene < 0;
        scene = which;
        int res = getResources().getIdentifier(
            "nature" + (which + 1), "raw", getPackageName());
        if (res == 0) return;
        Runnable go = () -> {
            videoView.setVideoURI(Uri.parse(
                "android.resource://" + getPackageName() + "/" + res));
            videoView.setOnPreparedListener(mp -> {
                mp.setLooping(true);
                // Looping keeps a short clip filling the whole call, and zero volume keeps the
                // clip silent.
                mp.setVolume(0f, 0f);
                videoView.animate().alpha(1f)
                         .setDuration(first ? 0 : 1000).start();
            });
            videoView.start();
        };
        if (first) {
            go.run();
        } else {
            videoView.animate().alpha(0f).setDuration(1000)
                     .withEndAction(go).start();
        }
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // setShowWhenLocked and setTurnScreenOn exist from API 27; older versions get only the
        // keep-screen-on flag.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Prayer key that picks the shade colours, the Scene drawing and the title label; null or
        // an unmatched key gets the flat shade and the default Scene.
        String name = getIntent().getStringExtra("name");

        FrameLayout root = new FrameLayout(this);
        // FrameLayout stacks children in the order they are added, so the drawn scene is the
        // bottom layer, under the video and everything after it.
        root.addView(new Scene(this, name), new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // خلفية الطبيعة: فيديو بدون صوت يُكرَّر، يغطي الشاشة كاملة
        videoView = new VideoView(this);
        root.addView(videoView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Started here, so scene is already 0 when the first tick runs.
        playScene(0);
        // طبقة تدرج شبه شفافة فوق الفيديو، لونها حسب الصلاة
        View shade = new View(this);
        int top, bot;
        // Each prayer gets its own pair of partly transparent ARGB colours, top to bottom; any
        // other key gets a flat translucent black.
        if ("fajr".equals(name)) {
            top = 0xAA27346B; bot = 0x88D98E7A;
        } else if ("dhuhr".equals(name)) {
            top = 0x992A74B5; bot = 0x7790C8E8;
        } else if ("asr".equals(name)) {
            top = 0x99A8692A; bot = 0x88E3A94B;
        } else if ("maghrib".equals(name)) {
            top = 0xAA5B2A6E; bot = 0x99E0662F;
        } else if ("isha".equals(name)) {
            top = 0xBB080E2E; bot = 0x99142A5C;
        } else {
            top = 0x66000000; bot = 0x66000000;
        }
        shade.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[]{top, bot}));
        root.addView(shade, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        Typeface f;
        // Falls back to the default bold face if the asset font cannot be loaded, so both text
        // views still share one typeface.
        try {
            f = Typeface.createFromAsset(getAssets(), "ArefRuqaa-Bold.ttf");
        } catch (Exception e) { f = Typeface.DEFAULT_BOLD; }

        // عنوان الصلاة في الأعلى
        TextView title = new TextView(this);
        title.setText("حان الآن موعد أذان " + AdhanService.label(name));
        title.setTextColor(0xFFF5E6B8);
        title.setTextSize(22);
        title.setGravity(Gravity.CENTER);
        title.setTypeface(f);
        title.setShadowLayer(10f, 0f, 2f, 0xCC000000);
        FrameLayout.LayoutParams tl = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        // This margin and the padding below are raw pixels, so their size on screen varies with
        // density.
        tl.topMargin = 120;
        root.addView(title, tl);

        // العبارة الحالية في المركز
        phrase = new TextView(this);
        phrase.setTextColor(0xFFFFFFFF);
        phrase.setTextSize(38);
        phrase.setGravity(Gravity.CENTER);
        phrase.setTypeface(f);
        phrase.setLineSpacing(0, 1.4f);
        phrase.setShadowLayer(14f, 0f, 3f, 0xEE000000);
        phrase.setPadding(40, 0, 40, 0);
        root.addView(phrase, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // زر إيقاف في الأسفل
        Button stop = new Button(this);
        stop.setText("إيقاف الأذان");
        // Sends the "stop" action to AdhanService, then closes at once without waiting for the
        // DONE broadcast.
        stop.setOnClickListener(v -> {
            startService(new Intent(this, AdhanService.class)
                .setAction("stop"));
            finish();
        });
        FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER | Gravity.BOTTOM);
        sl.bottomMargin = 72;
        root.addView(stop, sl);

        setContentView(root);
        handler.post(tick);

        IntentFilter filter = new IntentFilter(DONE);
        // From API 33 a receiver registered at runtime must say whether it is exported.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(done, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(done, filter);
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(tick);
        // Wrapped so that an exception from unregistering cannot keep super.onDestroy from
        // running.
        try { unregisterReceiver(done); } catch (Exception e) {}
        super.onDestroy();
    }

    // مشهد طبيعي مرسوم يختلف حسب وقت الصلاة: لون السماء وموضع الشمس،
    // ونجوم في الفجر والعشاء
    static class Scene extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final String phase;
        /**
         * A null name becomes "", because a switch on a null String throws and equals is called on
         * phase.
         */
        Scene(Context c, String n) { super(c); phase = n == null ? "" : n; }

        /**
         * Three sky colours per phase; any unmatched phase, including "", uses the default set.
         */
        int[] sky() {
            switch (phase) {
                case "fajr": return new int[]{0xFF14213D, 0xFF4B5D8F, 0xFFF2B7A0};
                case "dhuhr": return new int[]{0xFF2E86C1, 0xFF6FB7E9, 0xFFDDF1FB};
                case "asr": return new int[]{0xFF3C7DB5, 0xFFA5C9DE, 0xFFF3DDA6};
                case "maghrib": return new int[]{0xFF2A1B4D, 0xFFC4545A, 0xFFF6A94B};
                case "isha": return new int[]{0xFF050B1E, 0xFF0F1D45, 0xFF28386B};
                default: return new int[]{0xFF1B3A5C, 0xFF4F86B5, 0xFFC9E3F2};
            }
        }

        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            // The gradient ends at 0.75 of the height with CLAMP, so the lower quarter repeats the
            // last colour, and the hills cover most of it.
            p.setShader(new LinearGradient(0, 0, 0, h * 0.75f, sky(),
                new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p);
            p.setShader(null);
            boolean night = phase.equals("isha") || phase.equals("fajr");
            if (night) {
                p.setColor(0xCCFFFFFF);
                // A fixed seed redraws the same 70 stars in the same places on every frame, in the
                // upper half only, each 1 to 3 px in radius.
                Random r = new Random(7);
                for (int i = 0; i < 70; i++)
                    c.drawCircle(r.nextInt(w), r.nextInt((int) (h * 0.5f)),
                        1 + r.nextInt(3), p);
            }
            // Sun position as fractions of width and height: dhuhr is high and centred, maghrib
            // low at 0.60, and every other phase sits at 0.78, 0.20.
            float sx = phase.equals("dhuhr") ? 0.5f : phase.equals("asr") ? 0.72f
                : phase.equals("maghrib") ? 0.30f : 0.78f;
            float sy = phase.equals("dhuhr") ? 0.16f : phase.equals("asr") ? 0.30f
                : phase.equals("maghrib") ? 0.60f : 0.20f;
            p.setColor(night ? 0xFFF4F1DE : 0xFFFFE9A8);
            c.drawCircle(w * sx, h * sy, w * 0.09f, p);
            // تلال مموجة في الأسفل
            int[] land = night ? new int[]{0xFF1A2548, 0xFF121A36, 0xFF0A1024}
                              : new int[]{0xFF4F7F6B, 0xFF356354, 0xFF1F4638};
            // Three bands, each 9% of the height lower than the one before, drawn in order so
            // later bands cover earlier ones; every path closes along the bottom edge.
            for (int b = 0; b < 3; b++) {
                Path path = new Path();
                float base = h * (0.62f + b * 0.09f);
                path.moveTo(0, h);
                path.lineTo(0, base);
                for (int x = 0; x <= w; x += 20) {
                    // x / (w / (2.2 + b)) runs from 0 to 2.2 + b radians across the width, so band
                    // 0 spans about a third of a sine period and band 2 about two thirds. The
                    // amplitude is 4.5% of the height, and each band shifts 1.7 radians and rises
                    // 4 px more.
                    float y = base - (float) (Math.sin(
                        x / (w / (2.2f + b)) + b * 1.7) * h * 0.045f) - b * 4;
                    path.lineTo(x, y);
                }
                path.lineTo(w, h);
                path.close();
                p.setColor(land[b]);
                c.drawPath(path, p);
            }
        }
    }
}
