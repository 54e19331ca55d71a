/*
 * Hosts a single-page interface, loaded from the bundled index.html in a WebView, and gives that
 * page native features through the Bridge object exposed as "Android": settings in the "salah"
 * preferences, prayer scheduling via Scheduler, adhan and voice playback, vibration, location,
 * speech and system settings screens. On a launcher start, an overlay covers the page until it has
 * loaded, and intro audio plays after loading; the overlay waits on the pageReady flag or a
 * 12-second failsafe. While the intro plays, its position is sent to the page, and it always ends
 * through finishIntro. Native results mostly go back to the page through js(), which evaluates
 * short scripts that call optional window callbacks such as onLoc, onTts, onPerm and
 * onAdhanSoloEnd. Bridge methods hand any work on views, players or the speech engine to the UI
 * thread.
 */
package com.zalvarex.salah;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class MainActivity extends Activity {

    static final boolean SHOW_TEXT = false;
    FrameLayout root;
    ImageView splashView;
    TextView splashText;
    TextToSpeech tts;
    WebView web;
    /**
     * splashOn means the overlay is showing; hideSplash removes it only when identDone and
     * pageReady are also true.
     */
    boolean pageReady = false, identDone = false, splashOn = false;
    final String[] words = {"رِسَالَةُ","نُورٍ","\n","طَرِيقُكَ","إِلَى","النُّورِ","\n",
            "تَطْوِيرُ","فُلَانٍ","الْفُلَانِيِّ"};
    /**
     * Start time in ms for each entry of words, index for index; -1 marks a line break that is
     * never highlighted. For example, at 1500 ms entries 0, 1 and 3 have started.
     */
    final int[] wordTimes = {0,1040,-1,1420,2260,2500,-1,2920,3660,4020};
    /**
     * -2 differs from every index renderWords can compute (-1 or higher), so the first call after
     * a reset always draws.
     */
    int lastWordIndex = -2;
    /**
     * Reposts itself every 40 ms on the main handler and stops on the first run after splashOn
     * turns false; showSplash removes any pending copy before posting, so only one loop runs.
     */
    final Runnable ticker = new Runnable(){ public void run(){ if(!splashOn) return; mainHandler.postDelayed(this,40); }};
    /**
     * Wall-clock time in ms of the last onStop.
     */
    long stoppedAt = 0L;

    /**
     * Colours the splash words up to the last one whose start time el (ms) has reached, and sizes
     * the three lines. For el=1500, idx is 3, so entries 0, 1 and 3 are gold and the rest dim; a
     * repeat of the same idx returns early, so the text is rebuilt only when a new word starts.
     */
    void renderWords(int el){
        int idx=-1;
        for(int i=0;i<wordTimes.length;i++) if(wordTimes[i]>=0 && el>=wordTimes[i]) idx=i;
        if(idx==lastWordIndex) return;
        lastWordIndex=idx;
        android.text.SpannableStringBuilder sb=new android.text.SpannableStringBuilder();
        for(int i=0;i<words.length;i++){ int s=sb.length(); sb.append(words[i]);
            // Line-break entries get no trailing space and no colour span, so the built string
            // holds exactly two '\n' separating three lines.
            if(!words[i].equals("\n")){ sb.append(" ");
                sb.setSpan(new android.text.style.ForegroundColorSpan(android.graphics.Color.parseColor(
                        (wordTimes[i]>=0 && i<=idx)?"#e8c872":"#2e3550")),s,sb.length(),0);}}
        // Walks line by line: each RelativeSizeSpan runs from pos to the next '\n' or the end of
        // the text, so line one is 1.26x, line two 1.08x and line three 1.00x of the 46sp base
        // size.
        String str=sb.toString(); int pos=0; float[] sz={1.26f,1.08f,1.00f};
        for(int ln=0; ln<sz.length && pos<=str.length(); ln++){int nl=str.indexOf('\n',pos); if(nl<0)nl=str.length();
            sb.setSpan(new android.text.style.RelativeSizeSpan(sz[ln]),pos,nl,0); pos=nl+1;}
        splashText.setText(sb);
    }

    MediaPlayer ident;

    /**
     * The early return keeps a second call from restarting the timers. identDone is set true right
     * away and a hideSplash is posted, so the overlay waits only on pageReady (set in
     * onPageFinished) or on the 12-second failsafe.
     */
    void showSplash(){
        if(splashOn) return;
        splashOn=true; identDone=false;
        splashView.setVisibility(View.VISIBLE); splashView.bringToFront();
        lastWordIndex=-2; splashText.setText(""); splashText.setVisibility(View.VISIBLE); splashText.bringToFront();
        mainHandler.removeCallbacks(ticker); mainHandler.post(ticker);
        mainHandler.removeCallbacks(failsafe); mainHandler.postDelayed(failsafe,12000);
        identDone=true;
        mainHandler.post(() -> hideSplash());
    }
    /**
     * Plays the bundled intro audio asynchronously. Completion leads to finishIntro; an error or
     * exception schedules introFail after 1.5 s, and a 12-second introFail caps the run if neither
     * completion nor error arrives.
     */
    void playIdent(){
        try{
            // Releases any earlier player so only one intro player exists at a time.
            stopIdent();
            android.content.res.AssetFileDescriptor afd=getAssets().openFd("ident.ogg");
            ident=new MediaPlayer();
            ident.setAudioAttributes(new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH).build());
            ident.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
            // The player has taken the descriptor through setDataSource, so the asset handle can
            // be closed before preparing.
            afd.close();
            ident.setOnCompletionListener(mp->finishIntro());
            ident.setOnErrorListener((mp,w,e)->{mainHandler.postDelayed(introFail,1500);return true;});
            // Playback and the position ticker start only once the asynchronous prepare finishes.
            ident.setOnPreparedListener(mp->{mp.start(); mainHandler.post(introTick);});
            ident.prepareAsync();
            mainHandler.removeCallbacks(introFail); mainHandler.postDelayed(introFail,12000);
        }catch(Exception e){mainHandler.postDelayed(introFail,1500);}
    }
    /**
     * Forces every condition hideSplash checks, so the overlay disappears after 12 s even if the
     * page never reports that it finished.
     */
    final Runnable failsafe=()->{identDone=true;pageReady=true;hideSplash();};
    /**
     * While a player exists, pushes its position in ms to the page's introPos every 60 ms; it ends
     * on the first run after stopIdent sets ident to null.
     */
    final Runnable introTick=new Runnable(){ public void run(){
        if(ident==null)return;
        try{ js("window.introPos&&introPos("+ident.getCurrentPosition()+")"); }catch(Exception e){}
        mainHandler.postDelayed(this,60); }};
    /**
     * True from doShareApp until the next onResume; while set, the intro is held in pause instead
     * of being ended.
     */
    boolean sharing=false;
    /**
     * While sharing, checks again every 3 s instead of ending the intro, so a paused intro
     * survives the share sheet.
     */
    final Runnable introFail=new Runnable(){ public void run(){
        if(sharing){mainHandler.postDelayed(this,3000);return;} finishIntro(); }};
    /**
     * Ends the intro from any path: cancels the pending fallback, releases the player (which also
     * halts introTick on its next run) and tells the page through introEnd.
     */
    void finishIntro(){ mainHandler.removeCallbacks(introFail); stopIdent();
                    js("try{window.introEnd&&introEnd()}catch(e){}"); }
    void stopIdent(){if(ident!=null){try{ident.release();}catch(Exception e){}ident=null;}}
    /**
     * Leaving the screen ends a running intro unless a share is in progress, and drops the overlay
     * directly without waiting for its flags.
     */
    @Override protected void onStop(){ super.onStop();
        stoppedAt=System.currentTimeMillis();
        if(ident!=null && !sharing) finishIntro();
        if(splashOn){ splashOn=false; mainHandler.removeCallbacks(failsafe);
            splashView.setVisibility(View.GONE); splashText.setVisibility(View.GONE); }}
    /**
     * Shuts down both speech engines, releases the intro player and cancels the fallback so it
     * cannot fire on a destroyed activity.
     */
    @Override protected void onDestroy(){
        if(tts!=null) tts.shutdown();
        try{ if(vtts!=null){vtts.stop();vtts.shutdown();} }catch(Exception e){}
        stopIdent(); mainHandler.removeCallbacks(introFail);
        super.onDestroy(); }

    void hideSplash(){
        if(!splashOn||!identDone||!pageReady) return;
        splashOn=false; mainHandler.removeCallbacks(failsafe);
        splashView.setVisibility(View.GONE);
        splashText.setVisibility(View.GONE);
    }

    /**
     * True only for a fresh launch from the launcher: an activity recreated with saved state, or
     * one started by any other intent, skips the intro.
     */
    static boolean introWanted(Bundle saved, Intent i){
        return saved==null && i!=null && Intent.ACTION_MAIN.equals(i.getAction())
                && i.hasCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * introPending is handed to the page once through Bridge.introPending; introRun makes
     * onPageFinished start the intro audio once.
     */
    boolean introPending=false, introRun=false;

    /**
     * ttsOk turns true only after the engine has initialised with Arabic; pending holds the latest
     * text requested before that.
     */
    boolean ttsOk=false; String pending=null;
    final android.os.Handler mainHandler=new android.os.Handler(Looper.getMainLooper());

    /**
     * WebView calls must run on the UI thread, while bridge methods and player callbacks may run
     * elsewhere. The code is evaluated exactly as given, so callers must build valid JavaScript
     * and quote any strings.
     */
    void js(String code){
        runOnUiThread(()->web.evaluateJavascript(code,null));
    }

    // Speaks the text in chunks of at most 3000 chars, split at spaces,
    // and queues all of them in one go for continuous reading.
    void doSpeak(String text){
        // Flushes anything still queued from an earlier call, so a new text replaces it.
        tts.stop();
        final int MAX=3000;
        int start=0, idx=0;
        while(start<text.length()){
            int end=Math.min(text.length(), start+MAX);
            if(end<text.length()){
                // Example: for 7000 chars with a space at index 2990, the first chunk is 0..2990
                // and the next search looks back from 5990. If no space lies after start, the
                // chunk is cut hard at 3000 chars.
                int sp=text.lastIndexOf(' ',end);
                if(sp>start) end=sp;
            }
            tts.speak(text.substring(start,end).trim(),
                    TextToSpeech.QUEUE_ADD,null,"u"+(idx++));
            start=end;
        }
        // A final blank utterance with id "end" marks completion; the listener set in speak
        // reports 'done' to the page only for this id.
        tts.speak(" ",TextToSpeech.QUEUE_ADD,null,"end");
    }

    /**
     * Builds a three-layer FrameLayout: the WebView underneath, a clickable image that covers it
     * during the intro, and the word text near the bottom edge. It then decides whether to run the
     * intro before loading the page.
     */
    @Override protected void onCreate(Bundle saved){
        super.onCreate(saved);
        web=new WebView(this);
        WebSettings s=web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        s.setAllowFileAccess(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // Every @JavascriptInterface method of Bridge becomes callable from the page as
        // Android.name(...).
        web.addJavascriptInterface(new Bridge(),"Android");
        root=new FrameLayout(this);
        root.setBackgroundColor(android.graphics.Color.parseColor("#070d22"));
        web.setBackgroundColor(android.graphics.Color.parseColor("#070d22"));
        root.addView(web,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        splashView=new ImageView(this);
        splashView.setBackgroundColor(android.graphics.Color.parseColor("#070d22"));
        splashView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Side padding is 3% of screen width and bottom padding 34% of height, which keeps the
        // image in the upper area above the splash text; that text sits 10% of the height above
        // the bottom.
        int sideP=(int)(getResources().getDisplayMetrics().widthPixels*0.03f);
        int bottomP=(int)(getResources().getDisplayMetrics().heightPixels*0.34f);
        splashView.setPadding(sideP,0,sideP,bottomP);
        // Clickable so that touches on the overlay do not reach the WebView beneath it.
        splashView.setClickable(true);
        root.addView(splashView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        splashText=new TextView(this);
        splashText.setTextColor(android.graphics.Color.parseColor("#e8c872"));
        splashText.setTextSize(46f); splashText.setLineSpacing(0,1.3f);
        splashText.setGravity(Gravity.CENTER);
        // A missing or unreadable font leaves the default typeface in place.
        try{ splashText.setTypeface(android.graphics.Typeface.createFromAsset(getAssets(),
            "ArefRuqaa-Bold.ttf")); }catch(Exception e){}
        FrameLayout.LayoutParams tlp=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM);
        tlp.bottomMargin=(int)(getResources().getDisplayMetrics().heightPixels*0.10f);
        root.addView(splashText,tlp);
        setContentView(root);
        web.setWebViewClient(new WebViewClient(){
            @Override public void onPageFinished(WebView v,String url){
                // The page counts as ready here, and intro audio starts only after loading, when
                // the page's introPos and introEnd hooks can exist.
                pageReady=true; hideSplash();
                if(introRun){ introRun=false; playIdent(); }
                Intent it=getIntent();
                if(it!=null && it.getBooleanExtra("openMulk",false)){
                    // Removing the extra keeps a later page load from opening the view again.
                    it.removeExtra("openMulk");
                    // Polls for window.mulkGo every 250 ms for up to 40 retries, about 10 s, in
                    // case the page script defines it after load.
                    js("(function r(n){try{if(window.mulkGo){window.mulkGo(0)}else if(n<40){setTimeout(function(){r(n+1)},250)}}catch(e){}})(0)");
                }
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, android.webkit.WebResourceRequest r){
                String u=r.getUrl().toString();
                // Bundled file: pages stay in the WebView; any other URL goes to an outside app,
                // and returning true stops the WebView from loading it.
                if(u.startsWith("file:")) return false;
                try{ startActivity(new Intent(Intent.ACTION_VIEW,r.getUrl()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }catch(Exception e){}
                return true;
            }
        });
        Stats.trySend(this);
        // cancel notification 163 once whenever the app's version code changes
        try{
            // The stored "nvc" defaults to 0, so the first run after install also cancels the
            // notification.
            int vc=getPackageManager().getPackageInfo(getPackageName(),0).versionCode;
            SharedPreferences ph=getSharedPreferences("salah",MODE_PRIVATE);
            if(ph.getInt("nvc",0)!=vc){
                ((NotificationManager)getSystemService(NOTIFICATION_SERVICE))
                        .cancel(163);
                ph.edit().putInt("nvc",vc).apply();
            }
        }catch(Exception e){}
        introPending=introWanted(saved,getIntent());
        introRun=introPending;
        if(introRun) showSplash();
        else { splashOn=false; pageReady=true; splashView.setVisibility(View.GONE); splashText.setVisibility(View.GONE); }
        web.loadUrl("file:///android_asset/index.html");
    }

    // ---- location ----
    void startLoc(){
        // Asks for both permissions only when neither is held; either one is enough to continue,
        // and the answer comes back in onRequestPermissionsResult under code 77.
        if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)!=PackageManager.PERMISSION_GRANTED
           && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!=PackageManager.PERMISSION_GRANTED){
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION},77);
            return;
        }
        fixLoc();
    }
    /**
     * Reports a position to the page's onLoc(lat,lng,status): status 0 is a fix, 1 is a failure or
     * timeout, and 2 means no network or GPS provider is enabled.
     */
    void fixLoc(){
        try{
            final LocationManager lm=(LocationManager)getSystemService(LOCATION_SERVICE);
            Location best=null;
            // Picks the newest last-known fix across enabled providers; a provider that throws for
            // permission is skipped.
            for(String p:lm.getProviders(true)){
                try{ Location l=lm.getLastKnownLocation(p);
                    if(l!=null && (best==null||l.getTime()>best.getTime())) best=l; }
                catch(SecurityException ignored){}
            }
            // A cached fix younger than 15 minutes (900000 ms) is used as is.
            if(best!=null && System.currentTimeMillis()-best.getTime()<15*60*1000){
                locOk(best); return;
            }
            java.util.ArrayList<String> provs=new java.util.ArrayList<>();
            if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) provs.add(LocationManager.NETWORK_PROVIDER);
            if(lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) provs.add(LocationManager.GPS_PROVIDER);
            if(provs.isEmpty()){ js("window.onLoc&&window.onLoc(0,0,2)"); return; }
            // A one-element array so the lambdas and listeners can change it; the first fix or the
            // timeout sets it, and every later result is ignored.
            final boolean[] done={false};
            final android.os.Handler h=new android.os.Handler(Looper.getMainLooper());
            final java.util.ArrayList<LocationListener> listeners=new java.util.ArrayList<>();
            final Runnable tout=new Runnable(){public void run(){
                if(done[0])return; done[0]=true;
                for(LocationListener ll:listeners){ try{lm.removeUpdates(ll);}catch(Exception e){} }
                locFail(); }};
            // After 45 s with no fix, the listeners are removed and failure is reported.
            h.postDelayed(tout,45000);
            for(String p:provs){
                if(Build.VERSION.SDK_INT>=30){
                    // On API 30 and up, each provider gets a one-shot current-location request; a
                    // null result is ignored and leaves the timeout to report failure.
                    lm.getCurrentLocation(p,null,getMainExecutor(),loc->{
                        if(done[0]||loc==null)return; done[0]=true; h.removeCallbacks(tout); locOk(loc); });
                }else{
                    LocationListener ll=new LocationListener(){
                        public void onLocationChanged(Location loc){
                            if(done[0])return; done[0]=true; h.removeCallbacks(tout);
                            // The first fix removes the listeners of all providers, not only its
                            // own.
                            for(LocationListener x:listeners){ try{lm.removeUpdates(x);}catch(Exception ex){} }
                            locOk(loc); }
                        public void onStatusChanged(String s,int s2,Bundle b){}
                        public void onProviderEnabled(String s){} public void onProviderDisabled(String s){}};
                    listeners.add(ll);
                    lm.requestSingleUpdate(p,ll,Looper.getMainLooper());
                }
            }
        }catch(Exception e){ locFail(); }
    }
    /**
     * Coordinates are joined into the script with Java's default double formatting.
     */
    void locOk(Location l){ js("window.onLoc&&window.onLoc("+l.getLatitude()+","+l.getLongitude()+",0)"); }
    void locFail(){ js("window.onLoc&&window.onLoc(0,0,1)"); }

    // JavaScript bridge exposed to the page as "Android"
    class Bridge {
        @JavascriptInterface public String getName(){
            // Returns an empty string until setName has stored a name.
            return getSharedPreferences("salah",MODE_PRIVATE).getString("uname","");
        }
        @JavascriptInterface public boolean devHas(){
            return Owner.has(MainActivity.this);
        }
        @JavascriptInterface public String statState(){
            return Stats.state(MainActivity.this);
        }
        @JavascriptInterface public void statSet(boolean c, boolean l){
            Stats.set(MainActivity.this, c, l);
        }
        /**
         * Runs Owner.login on a new thread and passes the result to window.__devCb('login', r);
         * JSONObject.quote turns r into a JavaScript string literal.
         */
        @JavascriptInterface public void devLogin(final String pw){
            new Thread(new Runnable(){
                public void run(){
                    final String r=Owner.login(MainActivity.this,pw);
                    js("window.__devCb&&window.__devCb('login',"
                            +org.json.JSONObject.quote(r)+")");
                }
            }).start();
        }
        /**
         * Same pattern as devLogin: Owner.fetch runs on a new thread, and its result reaches
         * __devCb under the tag 'data'.
         */
        @JavascriptInterface public void devFetch(){
            new Thread(new Runnable(){
                public void run(){
                    final String r=Owner.fetch(MainActivity.this);
                    js("window.__devCb&&window.__devCb('data',"
                            +org.json.JSONObject.quote(r)+")");
                }
            }).start();
        }
        @JavascriptInterface public void devLogout(){
            Owner.logout(MainActivity.this);
        }
        @JavascriptInterface public String maker(){
            // Locale.ROOT keeps the lowercasing independent of the device language.
            try{ String s=Build.MANUFACTURER;
                 return s==null?"":s.toLowerCase(Locale.ROOT);}catch(Exception e){return "";}
        }
        @JavascriptInterface public void setVibrate(boolean on){
            getSharedPreferences("salah",MODE_PRIVATE).edit().putBoolean("vib",on).apply();
        }
        // pattern is a comma-separated list of durations in ms, each clamped to 0..2000
        @JavascriptInterface public void vibrate(String pattern){
            try{
                // Vibration is on by default until setVibrate(false) is stored.
                if(!getSharedPreferences("salah",MODE_PRIVATE).getBoolean("vib",true)) return;
                String[] parts=pattern.split(",");
                // leading 0 = no initial delay
                long[] timings=new long[parts.length+1];
                // Example: "200,100,3000" gives {0,200,100,2000}; the timings alternate off and on
                // starting with the leading 0, and -1 plays once without repeating. A non-number
                // makes parseLong throw, and nothing vibrates.
                for(int i=0;i<parts.length;i++)
                    timings[i+1]=Math.max(0L,Math.min(2000L,Long.parseLong(parts[i].trim())));
                Vibrator vib;
                if(Build.VERSION.SDK_INT>=31)
                    vib=((VibratorManager)getSystemService(VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator();
                else vib=(Vibrator)getSystemService(VIBRATOR_SERVICE);
                if(vib!=null && vib.hasVibrator()){
                    if(Build.VERSION.SDK_INT>=26) vib.vibrate(VibrationEffect.createWaveform(timings,-1));
                    else vib.vibrate(timings,-1);
                }
            }catch(Exception e){}
        }
        @JavascriptInterface public String adhanHist(){
            return getSharedPreferences("salah",MODE_PRIVATE).getString("adhanHist","");
        }
        @JavascriptInterface public String preLog(){
            return getSharedPreferences("salah",MODE_PRIVATE).getString("preLog","");
        }
        @JavascriptInterface public boolean introPending(){
            // One-shot read: the first call after a launch that wanted the intro returns true, and
            // every later call returns false.
            boolean v=introPending; introPending=false; return v;
        }
        @JavascriptInterface public void introStop(){
            runOnUiThread(()->stopIdent());
        }
        @JavascriptInterface public void shareApp(){
            runOnUiThread(()->doShareApp());
        }
        @JavascriptInterface public void openWa(){
            runOnUiThread(()->{
                // Tries each listed app package in turn and stops at the first that opens; if none
                // does, the web link is opened, and if that also fails the number is shown in a
                // toast.
                final String[] pkgs={"com.whatsapp","com.whatsapp.w4b"};
                for(String p:pkgs){ try{
                    startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("whatsapp://send?phone=201000000000")).setPackage(p).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return; }catch(Exception e){}
                }
                try{ startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://wa.me/201000000000")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                catch(Exception e){ try{ Toast.makeText(MainActivity.this,"واتساب: +201000000000",Toast.LENGTH_LONG).show(); }catch(Exception ex){} }
            });
        }
        @JavascriptInterface public void openSocial(final String which){
            runOnUiThread(()->{
                String url=null;
                // Only "fb" and "tt" map to a link; any other value does nothing.
                if("fb".equals(which)) url="https://www.facebook.com/share/example/";
                else if("tt".equals(which)) url="https://www.tiktok.com/@example";
                if(url!=null){
                    try{ startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                    catch(Exception e){ try{ Toast.makeText(MainActivity.this,url,Toast.LENGTH_LONG).show(); }catch(Exception ex){} }
                }
            });
        }
        @JavascriptInterface public void setName(String n){
            n=PreAlertService.clean(n);
            // Counts only Unicode letters after cleaning, so a name needs at least two; "A1" keeps
            // one letter and is rejected. A stored name triggers another Stats.trySend.
            if(n.replaceAll("[^\\p{L}]","").length()<2) return;
            getSharedPreferences("salah",MODE_PRIVATE).edit().putString("uname",n).apply();
            Stats.trySend(MainActivity.this);
        }
        @JavascriptInterface public void setLead(int min){
            // The minutes value is stored as given.
            getSharedPreferences("salah",MODE_PRIVATE).edit().putInt("lead",min).apply();
        }
        @JavascriptInterface public void setFlip(boolean b){
            getSharedPreferences("salah",MODE_PRIVATE).edit().putBoolean("flip",b).apply();
        }
        @JavascriptInterface public void setVol(String key, int pct){
            // Only the five prayer keys are stored; pct is clamped to 5..100, so 0 becomes 5 and
            // 150 becomes 100.
            if(key!=null && key.matches("fajr|dhuhr|asr|maghrib|isha"))
                getSharedPreferences("salah",MODE_PRIVATE).edit().putInt("vol_"+key,Math.max(5,Math.min(100,pct))).apply();
        }
        @JavascriptInterface public void openFsi(){
            runOnUiThread(()->{
                // On API 34 and up, this app's full-screen-intent page is tried first, then app
                // details, then system settings.
                if(Build.VERSION.SDK_INT>=34) openFirst(
                    new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:"+getPackageName())),
                    appDetails(), new Intent(Settings.ACTION_SETTINGS));
                else openFirst(appDetails(), new Intent(Settings.ACTION_SETTINGS));
            });
        }
        @JavascriptInterface public void setDk(boolean strip, boolean snd){
            getSharedPreferences("salah",MODE_PRIVATE).edit().putBoolean("dkStrip",strip).putBoolean("dkAudio",snd).apply();
        }
        @JavascriptInterface public boolean hasDkAudio(){
            // Reports whether a raw resource named dk_0 is packaged; getIdentifier returns 0 when
            // it is not.
            return getResources().getIdentifier("dk_0","raw",getPackageName())!=0;
        }
        // ---- prayer scheduling ----
        @JavascriptInterface public void setPrayer(double lat, double lng, boolean adhan, boolean reminder){
            Scheduler.setPrayer(MainActivity.this, lat, lng, adhan, reminder); }
        @JavascriptInterface public void schedule(String timesJson, boolean enabled){
            Scheduler.save(MainActivity.this, timesJson, enabled); }
        @JavascriptInterface public void setRolling(String json){
            Scheduler.setRolling(MainActivity.this, json); }
        @JavascriptInterface public void adhanSoloStop(){ muezzinStop(); }
        @JavascriptInterface public void permissions(){
            runOnUiThread(()->{
                // Below API 33, notifications need no runtime permission, so they count as
                // granted.
                boolean granted=Build.VERSION.SDK_INT<33
                        || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED;
                if(Build.VERSION.SDK_INT>=33 && !granted)
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},1);
                else if(!((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled())
                    openNotifSettings();
                // Runs independently of the notification branch, so one call may start both a
                // permission dialog and the exact-alarm settings page.
                if(Build.VERSION.SDK_INT>=31 && !((AlarmManager)getSystemService(ALARM_SERVICE)).canScheduleExactAlarms())
                    startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:"+getPackageName())));
            });
        }
        // ---- muezzin voices ----
        @JavascriptInterface public void stopSpeak(){ runOnUiThread(()->{ pending=null; if(tts!=null&&ttsOk) tts.stop(); }); }
        /**
         * Builds a JSON array of the voices in Scheduler.MUEZZINS whose raw resource exists, using
         * entry fields 0, 1 and 2 as id, name and scope. For fajr-scope entries, sel compares with
         * the fixed id azan_fajr_a; for others, with the stored "muez" (default "azan"). Any error
         * returns "[]".
         */
        @JavascriptInterface public String muezzins(){
            try{
                String sel=getSharedPreferences("salah",MODE_PRIVATE).getString("muez","azan");
                org.json.JSONArray a=new org.json.JSONArray();
                for(String[] mz:Scheduler.MUEZZINS){
                    if(getResources().getIdentifier(mz[0],"raw",getPackageName())==0) continue;
                    boolean isFajr="fajr".equals(mz[2]);
                    a.put(new org.json.JSONObject().put("id",mz[0]).put("name",mz[1])
                        .put("fajr",isFajr).put("scope",mz[2])
                        .put("sel", isFajr? mz[0].equals("azan_fajr_a") : mz[0].equals(sel)));
                }
                return a.toString();
            }catch(Throwable t){ return "[]"; }
        }
        @JavascriptInterface public boolean muezzinSet(String id){
            if(id==null) return false;
            if(getResources().getIdentifier(id,"raw",getPackageName())==0) return false;
            // The scope comes from the matching list entry; an id with a resource that is not in
            // the list is stored as the general voice.
            boolean isFajr=false; for(String[] mz:Scheduler.MUEZZINS) if(mz[0].equals(id)) isFajr="fajr".equals(mz[2]);
            getSharedPreferences("salah",MODE_PRIVATE).edit().putString(isFajr?"muez_fajr":"muez",id).apply();
            return true;
        }
        @JavascriptInterface public void muezzinClearFajr(){
            getSharedPreferences("salah",MODE_PRIVATE).edit().remove("muez_fajr").apply();
        }
        /**
         * Shared by preview and adhanSolo; each start releases the previous player, so only one
         * plays at a time.
         */
        MediaPlayer mzp;
        @JavascriptInterface public boolean muezzinPreview(final String id){
            runOnUiThread(()->{ try{
                if(mzp!=null){ try{mzp.release();}catch(Throwable t){} mzp=null; }
                int res=getResources().getIdentifier(id,"raw",getPackageName());
                if(res==0) return;
                mzp=MediaPlayer.create(MainActivity.this,res,
                    new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC).build(),
                    android.media.AudioManager.AUDIO_SESSION_ID_GENERATE);
                if(mzp!=null){
                    final MediaPlayer me=mzp;
                    // Completion releases this player and clears mzp only if mzp still holds it,
                    // so a newer player started meanwhile is kept.
                    me.setOnCompletionListener(m2->{ try{m2.release();}catch(Throwable t){} if(mzp==m2) mzp=null; });
                    me.start();
                    // Caps a preview at 30 s; the identity check skips players that were already
                    // replaced.
                    getWindow().getDecorView().postDelayed(()->{ try{ if(mzp==me){me.release(); mzp=null;} }catch(Throwable t){} },30000);
                }
            }catch(Throwable t){} });
            // The return value comes from a fresh resource lookup on the calling thread, not from
            // whether playback started.
            return getResources().getIdentifier(id,"raw",getPackageName())!=0;
        }
        // plays the chosen adhan voice for a prayer at that prayer's saved volume
        @JavascriptInterface public boolean adhanSolo(final String prayer){
            if(prayer==null||!prayer.matches("fajr|dhuhr|asr|maghrib|isha")) return false;
            SharedPreferences p=getSharedPreferences("salah",MODE_PRIVATE);
            // MuezzinRouting.pick chooses the voice from the prayer and the stored general voice;
            // if its resource is missing, the bundled azan is used.
            String muezzin=MuezzinRouting.pick(prayer,p.getString("muez","azan"),null);
            int res=getResources().getIdentifier(muezzin,"raw",getPackageName());
            if(res==0) res=R.raw.azan;
            final int resI=res;
            // Example: a stored 40 gives 0.4f, and a missing value gives 1.0f; values outside
            // 5..100 are clamped first.
            int vp=p.getInt("vol_"+prayer,100); if(vp<5)vp=5; if(vp>100)vp=100; final float vol=vp/100f;
            runOnUiThread(()->{ try{
                if(mzp!=null){ try{mzp.release();}catch(Throwable t){} mzp=null; }
                mzp=MediaPlayer.create(MainActivity.this,resI,
                    new android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_ALARM)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC).build(),
                    android.media.AudioManager.AUDIO_SESSION_ID_GENERATE);
                // The page's onAdhanSoloEnd is called when playback cannot start, throws, or
                // completes while still current, so the page can reset its controls.
                if(mzp==null){ js("window.onAdhanSoloEnd&&onAdhanSoloEnd()"); return; }
                mzp.setVolume(vol,vol);
                mzp.setOnCompletionListener(m2->{ try{m2.release();}catch(Throwable t){} if(mzp==m2){ mzp=null; js("window.onAdhanSoloEnd&&onAdhanSoloEnd()"); } });
                mzp.start();
            }catch(Throwable t){ js("window.onAdhanSoloEnd&&onAdhanSoloEnd()"); } });
            // true means only that the prayer name was accepted; playback starts later on the UI
            // thread.
            return true;
        }
        @JavascriptInterface public void muezzinStop(){
            runOnUiThread(()->{ try{ if(mzp!=null){ mzp.release(); mzp=null; } }catch(Throwable t){} });
        }
        // ---- location ----
        // magnetic declination in degrees at this point, now
        @JavascriptInterface public double getDecl(double lat,double lng){
            // Uses sea-level altitude and the current time; NaN tells the page the value is
            // unavailable.
            try{ return new android.hardware.GeomagneticField((float)lat,(float)lng,0f,
                    System.currentTimeMillis()).getDeclination(); }catch(Exception e){ return Double.NaN; }
        }
        @JavascriptInterface public void getLoc(){ runOnUiThread(()->startLoc()); }
        // ---- diagnostics ----
        @JavascriptInterface public String permState(){
            // Returns a JSON object of booleans. Below API 31, exact alarms count as allowed, and
            // below 34, full-screen intents do too. batt is true while the app is still subject to
            // battery optimisation. If the notification query throws, notif falls back to the
            // permission check.
            boolean notif; try{ notif=((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled(); }catch(Exception e){ notif=Build.VERSION.SDK_INT<33||checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)==PackageManager.PERMISSION_GRANTED; }
            AlarmManager am=(AlarmManager)getSystemService(ALARM_SERVICE);
            boolean exact=Build.VERSION.SDK_INT<31 || am.canScheduleExactAlarms();
            boolean batt=!((PowerManager)getSystemService(POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName());
            boolean ovl=DhikrService.canOverlay(MainActivity.this);
            boolean fsi=Build.VERSION.SDK_INT<34 || ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).canUseFullScreenIntent();
            return "{\"notif\":"+notif+",\"exact\":"+exact+",\"batt\":"+batt+",\"ovl\":"+ovl+",\"fsi\":"+fsi+"}";
        }
        /**
         * Starts AdhanService in the foreground through Compat.startFg and opens AdhanActivity,
         * both with the name "test"; returns false if either start throws.
         */
        @JavascriptInterface public boolean test(){
            try{
                // starts the adhan service and opens the adhan screen with a test entry
                Intent i=new Intent(MainActivity.this, AdhanService.class).putExtra("name","test");
                Compat.startFg(MainActivity.this, i);
                startActivity(new Intent(MainActivity.this, AdhanActivity.class).putExtra("name","test"));
                return true;
            }catch(Exception e){ return false; }
        }
        @JavascriptInterface public void openNotif(){ runOnUiThread(()->openNotifSettings()); }
        @JavascriptInterface public void openOverlay(){
            runOnUiThread(()->openFirst(
                new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:"+getPackageName())),
                appDetails(), new Intent(Settings.ACTION_SETTINGS)));
        }
        @JavascriptInterface public void openBattery(){
            runOnUiThread(()->openFirst(
                new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS"),
                appDetails(), new Intent(Settings.ACTION_SETTINGS)));
        }
        @JavascriptInterface public void reqNotif(){
            runOnUiThread(()->{
                // already allowed -> just refresh status
                boolean en; try{ en=((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled(); }catch(Exception e){ en=false; }
                // The page's onPerm is asked to refresh both when nothing needs asking and, after
                // a request, from onRequestPermissionsResult.
                if(en){ js("window.onPerm&&onPerm()"); return; }
                SharedPreferences p=getSharedPreferences("salah",MODE_PRIVATE);
                // ask the system for POST_NOTIFICATIONS only once (API 33+)
                if(Build.VERSION.SDK_INT>=33 && !p.getBoolean("askedNotif",false)
                        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED){
                    // The flag is saved before asking, so the system dialog is requested at most
                    // once; after that, or if the request throws, the settings screen opens
                    // instead.
                    p.edit().putBoolean("askedNotif",true).apply();
                    try{ requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},1); return; }catch(Exception e){}
                }
                // otherwise open the notification settings screen
                openNotifSettings();
            });
        }
        @JavascriptInterface public void openExact(){
            runOnUiThread(()->{
                // Below API 31, exact alarms need no grant, so only app details or system settings
                // are offered.
                if(Build.VERSION.SDK_INT>=31) openFirst(
                    new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:"+getPackageName())),
                    appDetails(), new Intent(Settings.ACTION_SETTINGS));
                else openFirst(appDetails(), new Intent(Settings.ACTION_SETTINGS));
            });
        }
        @JavascriptInterface public void speak(final String txt){
            runOnUiThread(()->{
                // Speaks at once when the engine is ready. Otherwise it keeps only the latest text
                // in pending and creates the engine once; calls made during setup just replace
                // pending.
                if(tts!=null && ttsOk){ doSpeak(txt); return; }
                pending=txt;
                if(tts!=null) return; // init already in progress
                tts=new TextToSpeech(MainActivity.this,new TextToSpeech.OnInitListener(){
                    @Override public void onInit(int st){
                        // Results reach the page through onTts: 'err' when init fails or an
                        // utterance errors, 'nov' when Arabic voice data is missing or
                        // unsupported, and 'done' after the final "end" utterance. Setting tts to
                        // null lets a later speak call try again.
                        if(st!=TextToSpeech.SUCCESS){ tts=null; js("window.onTts&&onTts('err')"); return; }
                        int r=tts.setLanguage(new Locale("ar"));
                        if(r==TextToSpeech.LANG_MISSING_DATA || r==TextToSpeech.LANG_NOT_SUPPORTED){
                            js("window.onTts&&onTts('nov')");
                            tts.shutdown(); tts=null; return;
                        }
                        ttsOk=true;
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener(){
                            public void onStart(String id){}
                            public void onDone(String id){ if("end".equals(id)) js("window.onTts&&onTts('done')"); }
                            public void onError(String id){ js("window.onTts&&onTts('err')"); }
                        });
                        // pending may have been cleared by stopSpeak while the engine was
                        // starting.
                        if(pending!=null) doSpeak(pending);
                    }
                });
            });
        }
        @JavascriptInterface public void stop(){
            // Sends a "stop" action to AdhanService via startService.
            startService(new Intent(MainActivity.this, AdhanService.class).setAction("stop"));
        }
    }

    // Opens this app's notification settings, falling back to app details, then system settings.
    void openNotifSettings(){
        Intent n=new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        openFirst(n, appDetails(), new Intent(Settings.ACTION_SETTINGS));
    }

    // ordered-fallback opener: starts the first intent that opens, and shows a message
    // only if none of them can be opened.
    void openFirst(Intent... ints){
        // Each intent gets FLAG_ACTIVITY_NEW_TASK before it is tried; the toast appears only when
        // every start threw.
        for(Intent i:ints){ try{ i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); return; }catch(Exception e){} }
        try{ Toast.makeText(this,"تعذر فتح الإعدادات. افتحها يدويا من إعدادات الهاتف",Toast.LENGTH_LONG).show(); }catch(Exception e){}
    }
    /**
     * Opens this app's details page in system settings.
     */
    Intent appDetails(){ return new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:"+getPackageName())); }

    @Override public void onRequestPermissionsResult(int code,String[] perms,int[] res){
        super.onRequestPermissionsResult(code,perms,res);
        // Code 77 is the location request from startLoc; any granted entry is enough to try
        // fixLoc, otherwise the page is told of failure.
        if(code==77){
            boolean ok=false; for(int r:res) if(r==PackageManager.PERMISSION_GRANTED) ok=true;
            if(ok) fixLoc(); else locFail();
            return;
        }
        // notification permission denied and notifications still off -> open the settings screen;
        // in every case refresh the page's permission status
        if(perms.length>0 && Manifest.permission.POST_NOTIFICATIONS.equals(perms[0])
                && (res.length==0 || res[0]!=PackageManager.PERMISSION_GRANTED)
                && Build.VERSION.SDK_INT>=33){
            try{ if(!((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled()) openNotifSettings(); }catch(Exception e2){}
        }
        js("window.onPerm&&onPerm()");
    }

    /**
     * vtts is stopped and shut down in onDestroy; vmap maps string keys to engine voices.
     */
    boolean vttsOk=false; String vpending=null; TextToSpeech vtts;
    java.util.Map<String,Voice> vmap=new java.util.HashMap<>();

    // Opens the Mulk view when a new intent asks for it, or defers it until the page is ready
    @Override protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // setIntent makes the getIntent call in onPageFinished see this newest intent.
        setIntent(intent);
        if(intent==null || !intent.getBooleanExtra("openMulk",false)) return;
        intent.removeExtra("openMulk");
        // Before the page is ready, the extra is put back so onPageFinished runs the same polling
        // script once loading ends.
        if(pageReady) js("(function r(n){try{if(window.mulkGo){window.mulkGo(0)}else if(n<40){setTimeout(function(){r(n+1)},250)}}catch(e){}})(0)");
        else intent.putExtra("openMulk",true);
    }

    @Override public void onBackPressed(){
        try{
            // The callback receives the script's result as JSON, so only a literal true from
            // hardBack counts as handled; anything else, including a throw, sends the task to the
            // background instead of finishing the activity.
            web.evaluateJavascript("(function(){try{return window.hardBack?window.hardBack():false}catch(e){return false}})()",
                    value -> { if(!"true".equals(value)) moveTaskToBack(true); });
        }catch(Exception e){ moveTaskToBack(true); }
    }

    // Share the running app's installed APK through a content URI.
    void doShareApp(){
        try{
            // sharing makes introFail wait and keeps onStop from ending the intro until onResume
            // clears it.
            sharing=true;
            try{ if(ident!=null && ident.isPlaying()) ident.pause(); }catch(Exception e){} // pause the intro; resumed in onResume
            // The installed APK at sourceDir is copied in 64 KB blocks into cache/share,
            // overwriting any earlier copy.
            java.io.File dir=new java.io.File(getCacheDir(),"share"); dir.mkdirs();
            java.io.File out=new java.io.File(dir,"RisalatNour.apk");
            try(java.io.FileInputStream in=new java.io.FileInputStream(getApplicationInfo().sourceDir);
                java.io.FileOutputStream o=new java.io.FileOutputStream(out)){
                byte[] b=new byte[65536]; int n; while((n=in.read(b))>0) o.write(b,0,n);
            }
            Uri uri=Uri.parse("content://com.zalvarex.salah.share/RisalatNour.apk");
            Intent send=new Intent(Intent.ACTION_SEND);
            send.setType("application/vnd.android.package-archive");
            send.putExtra(Intent.EXTRA_STREAM,uri);
            send.putExtra(Intent.EXTRA_TEXT,"رسالة نور — طريقك إلى النور، تطوير فلان الفلاني");
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser=Intent.createChooser(send,"مشاركة ملف التطبيق");
            // The URI is also set as ClipData on the chooser with the read flag, so the read grant
            // reaches the target the user picks.
            chooser.setClipData(android.content.ClipData.newRawUri("",uri));
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(chooser);
        }catch(Exception e){ sharing=false; try{ Toast.makeText(this,"تعذرت المشاركة",Toast.LENGTH_LONG).show(); }catch(Exception ex){} }
    }

    // Dismiss the intro now and show the app.
    void skipSplash(){ identDone=true; pageReady=true; hideSplash(); }

    /**
     * Coming back from the share sheet restarts the paused intro and its position ticker. Every
     * resume calls Scheduler.arm and asks the page, through onPerm and setupNext, to refresh its
     * permission status and next prayer.
     */
    @Override protected void onResume(){ super.onResume();
        if(sharing){
            sharing=false;
            try{ if(ident!=null){ ident.start(); mainHandler.post(introTick); } }catch(Exception e){}
        }
        Scheduler.arm(MainActivity.this); // re-arm the scheduled alarms
        js("window.onPerm&&onPerm()"); js("window.setupNext&&setupNext()");
    }
}
