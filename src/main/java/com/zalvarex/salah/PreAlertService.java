/*
 * A one-shot foreground service that plays a short spoken reminder before a prayer. Its intent
 * carries the prayer name in extra "p". It posts an ongoing alarm notification, holds a wake lock
 * and arms two timers: a 9-second fallback and a 45-second hard stop. It then asks the Arabic
 * text-to-speech engine to render the phrase into a cached WAV, which is played at a boosted
 * level. Any failure or timeout plays the recorded per-prayer clip instead. The flags ended and
 * played make sure at most one sound starts and the service stops once.
 */
package com.zalvarex.salah;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

/** تنبيه قبل الأذان بدقائق: رسالة صوتية قصيرة + إشعار. */
public class PreAlertService extends Service {
    static final String CH = "prealert_alarm"; // قناة إشعار التنبيه
    String userName = "";
    /**
     * played is claimed by whichever path starts sound first. Every later path checks it and
     * returns, so the timeout, TTS errors and synthesis completion cannot play twice.
     */
    boolean ended=false, played=false;
    /**
     * clipId stays 0 when the prayer name matched none of the five.
     */
    TextToSpeech tts; File nameFile; MediaPlayer namePlayer; LoudnessEnhancer loudnessEnhancer; MediaPlayer player; int clipId;
    /**
     * Milliseconds on the elapsedRealtime clock, compared with startTime only to fill the log
     * line.
     */
    long startTime, tTtsReady=0, tSynth=0;
    String phrase="";  // الجملة المنطوقة: "اقتربت صلاة <الصلاة> يا <الاسم>"

    /** يُرجع " يا <الاسم>" من الإعداد — فارغاً لو لا اسم أو أي خطأ (لا يُسقط التنبيه أبداً) */
    static String who(Context c) {
        // Any failure, even a missing preferences store, yields the empty suffix.
        try {
            String n = clean(c.getSharedPreferences("salah",MODE_PRIVATE).getString("uname",""));
            return n.isEmpty()? "" : " يا "+n;
        } catch (Throwable t){ return ""; }
    }
    /** حروف وعلامات ومسافات فقط، وأول 20 حرفاً كحد أقصى — يُبعد محارف التوجيه والتنسيق الغريبة */
    static String clean(String n){
        if (n==null) return "";
        // Every character that is not a letter, mark or space becomes a space, then runs of
        // whitespace collapse: "Ali_99" becomes "Ali   ", then "Ali".
        n = n.replaceAll("[^\\p{L}\\p{M} ]"," ").replaceAll("\\s+"," ").trim();
        // Trimmed again after cutting, so a cut that lands on a space leaves no trailing blank.
        return n.length()>20 ? n.substring(0,20).trim() : n;
    }

    @Override public IBinder onBind(Intent i){return null;}
    @Override public int onStartCommand(Intent i,int f,int id){
        // The notification's stop button arrives here; finish is guarded by ended, so repeated
        // stops are harmless.
        if (i!=null && "stop".equals(i.getAction())) { finish(); return START_NOT_STICKY; }
        // A missing extra gives null, and the equals checks below then leave clipId at 0.
        String prayer = i==null? "" : i.getStringExtra("p");
        // المقطع المسجّل الخاص بكل صلاة
        clipId = "fajr".equals(prayer)?R.raw.pre_fajr : "dhuhr".equals(prayer)?R.raw.pre_dhuhr
            : "asr".equals(prayer)?R.raw.pre_asr : "maghrib".equals(prayer)?R.raw.pre_maghrib
            : "isha".equals(prayer)?R.raw.pre_isha : 0;
        SharedPreferences p = getSharedPreferences("salah",MODE_PRIVATE);
        userName = clean(p.getString("uname",""));
        String label = AdhanService.label(prayer);
        // lead is used only in the notification text.
        int lead = p.getInt("lead", 15);
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        Compat.channel(nm, CH, "تنبيه قرب الأذان", NotificationManager.IMPORTANCE_HIGH, null, null, true);

        // Distinct request codes 5 and 6 keep the two pending intents separate.
        PendingIntent stopPi = PendingIntent.getService(this,5,new Intent(this,PreAlertService.class).setAction("stop"),PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(this,6,new Intent(this,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Notification n = Compat.builder(this,CH,Notification.PRIORITY_HIGH,null,null)
                .setSmallIcon(R.drawable.ic_stat).setContentTitle("اقترب أذان "+label+(userName.isEmpty()?"":" يا "+userName))
                .setContentText("باقي "+lead+" دقيقة على أذان "+label)
                .setContentIntent(open).setCategory(Notification.CATEGORY_ALARM).setOngoing(true)
                .addAction(new Notification.Action.Builder(null,"إيقاف",stopPi).build())
                .build();
        // Notification id 2 is reused, so a repeated start replaces the same notification.
        if (Build.VERSION.SDK_INT>=29) startForeground(2,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(2,n);

        // قفل إيقاظ لمدة دقيقة كحد أقصى
        try {
            wakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"salah:prealert");
            // Without reference counting, the single release in onDestroy frees it. The 60-second
            // timeout bounds it if that release never runs.
            wakeLock.setReferenceCounted(false); wakeLock.acquire(60000);
        } catch(Exception ignored){}
        // Stops the service 45 seconds after start whatever the playback state.
        handler.postDelayed(this::finish, 45000); // ضمان إيقاف أخير
        phrase = "اقتربت صلاة "+label+(userName.isEmpty()?"":" يا "+userName);
        startTime = SystemClock.elapsedRealtime();
        // إن لم تُشغَّل الجملة خلال 9 ثوانٍ يُشغَّل المقطع المسجّل
        handler.postDelayed(()-> fallbackClip("انتهت مهلة جهازية الصوت"), 9000);
        prepPhrase();
        return START_NOT_STICKY;
    }

    // سجل آخر حدث للتنبيه الصوتي مع وقته
    void plog(String s){
        // Overwrites one preference key, so only the latest event and its local time are kept.
        try { getSharedPreferences("salah",MODE_PRIVATE).edit()
            .putString("preLog", new SimpleDateFormat("HH:mm:ss").format(new Date())+" "+s).apply(); } catch(Throwable ignored){}
    }

    /**
     * TTS callbacks come from other threads and are re-posted here, so the flags and players are
     * only touched on the main thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    PowerManager.WakeLock wakeLock;

    // صوت عربي صريح يعمل بدون إنترنت ومثبّت على الجهاز
    static boolean offlineAr(Voice v){
        // A voice qualifies only if it is Arabic, needs no network, and is not flagged as not
        // installed. A null feature set is accepted.
        try { return v!=null && v.getLocale()!=null && "ar".equals(v.getLocale().getLanguage())
            && !v.isNetworkConnectionRequired()
            && (v.getFeatures()==null || !v.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)); }
        catch(Throwable t){ return false; }
    }
    /**
     * Keeps the current voice if it qualifies. Otherwise it sets the highest-quality qualifying
     * voice and reports true only if setVoice succeeded.
     */
    static boolean pickOffline(TextToSpeech t){
        try {
            Voice cur=t.getVoice();
            if (offlineAr(cur)) return true;
            Voice best=null;
            Set<Voice> vs=t.getVoices();
            if (vs!=null) for (Voice v:vs)
                if (offlineAr(v) && (best==null || v.getQuality()>best.getQuality())) best=v;
            return best!=null && t.setVoice(best)==TextToSpeech.SUCCESS;
        } catch(Throwable t2){ return false; }
    }

    void prepPhrase(){
        try{
            // A fixed cache name, so each run overwrites the previous file.
            nameFile = new File(getCacheDir(),"nm.wav");
            tts = new TextToSpeech(this, st -> handler.post(()->{
                // The init callback can arrive after the timeout or a stop has already fired, so
                // it checks the flags first.
                if(ended||played||tts==null) return; tTtsReady=SystemClock.elapsedRealtime();
                if(st!=TextToSpeech.SUCCESS){ fallbackClip("محرك النطق لم يعمل"); return; }
                int r=tts.setLanguage(new Locale("ar")); // لا نسقط للإنكليزية أبداً
                if(r==TextToSpeech.LANG_MISSING_DATA||r==TextToSpeech.LANG_NOT_SUPPORTED){ fallbackClip("العربية غير متاحة"); return; }
                // اختيار صوت عربي بدون شبكة صراحةً (لا يكفي صلاحية اللغة)
                if(!pickOffline(tts)){ fallbackClip("لا يوجد صوت عربي بدون إنترنت"); return; }
                // The listener is registered before synthesis starts, so onDone cannot be missed.
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener(){
                    @Override public void onStart(String id){}
                    @Override public void onDone(String id){ handler.post(()->{ tSynth=SystemClock.elapsedRealtime(); playName(); }); }
                    @Override public void onError(String id){ handler.post(()->fallbackClip("فشل توليد الجملة")); }
                });
                // Removing a stale file means playName reads only this run's output.
                if(nameFile.exists()) nameFile.delete();
                // A successful return only queues the job. The WAV becomes usable when onDone runs
                // playName.
                if (tts.synthesizeToFile(phrase,new Bundle(),nameFile,"nm")!=TextToSpeech.SUCCESS){ fallbackClip("فشل توليد الجملة"); }
            }));
        }catch(Exception e){ fallbackClip("تعذر تجهيز النطق"); }
    }

    // إن تعذر النطق أو توليد الجملة: يُشغَّل المقطع المسجّل وحده
    void fallbackClip(String why){
        // Setting played first turns a late onDone or the 9-second timer into a no-op.
        if(ended||played) return; played=true;
        plog("المقطع المسجل فقط ("+why+")");
        try{ if(tts!=null) tts.stop(); }catch(Throwable ig){}
        // An unknown or missing prayer leaves clipId at 0, so the service stops without sound.
        if(clipId==0){ finish(); return; }
        try{
            // The clip uses alarm usage like the phrase. create returns null when the player
            // cannot be built.
            player = MediaPlayer.create(this, clipId, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(), AudioManager.AUDIO_SESSION_ID_GENERATE);
            if(player==null){ finish(); return; }
            // The error listener returns true, which stops MediaPlayer from also calling the
            // completion listener. Either way the service finishes.
            player.setVolume(1f,1f); player.setOnCompletionListener(m->finish()); player.setOnErrorListener((m,w,e2)->{finish();return true;}); player.start();
        }catch(Exception e){ finish(); }
    }

    // ذروة عيّنات PCM 16-bit في ملف WAV بوحدة dBFS، أو NaN إن تعذّر قياسها
    static double wavPeakDb(File f){
        try(RandomAccessFile r=new RandomAccessFile(f,"r")){
            // The whole file is read into memory.
            int len=(int)r.length(); byte[] b=new byte[len]; r.readFully(b);
            if(len<48||b[0]!='R'||b[1]!='I'||b[2]!='F'||b[3]!='F') return Double.NaN;
            // Chunk scanning starts at byte 12, after the RIFF tag, total size and form type.
            int pos=12,bits=0,ds=-1,dsz=0;
            while(pos+8<=len){
                // Chunk sizes are 32-bit little-endian.
                int size=(b[pos+4]&0xff)|((b[pos+5]&0xff)<<8)|((b[pos+6]&0xff)<<16)|((b[pos+7]&0xff)<<24);
                String id=new String(b,pos,4,"US-ASCII");
                // Bits per sample sit 22 bytes into the fmt chunk: an 8-byte header plus 14 bytes.
                if(id.equals("fmt ")) bits=(b[pos+22]&0xff)|((b[pos+23]&0xff)<<8);
                // A negative size, or one that runs past the end, is replaced by the rest of the
                // file.
                if(id.equals("data")){ ds=pos+8; dsz=(size<0||ds+size>len)?(len-ds):size; break; }
                // Chunks are padded to an even length, so an odd size skips one extra byte.
                pos+=8+size+(size&1);
            }
            if(bits!=16||ds<0||dsz<2) return Double.NaN;
            int peak=0;
            // Samples are signed little-endian. The short -32768 becomes 32768 after Math.abs on
            // the int.
            for(int i=ds;i+1<ds+dsz;i+=2){ int s=Math.abs((short)((b[i+1]<<8)|(b[i]&0xff))); if(s>peak) peak=s; }
            // A peak of 16384 gives 20·log10(0.5) ≈ -6.02 dBFS. Pure silence returns NaN, so no
            // boost is applied.
            return peak==0 ? Double.NaN : 20*Math.log10(peak/32768.0);
        }catch(Exception e){ return Double.NaN; }
    }

    // يرفع المقطع إلى سقف ‎MediaPlayer‎ المضمون (1.0) ثم يُكمّل ما تبقّى حتى −1.5 dBFS عبر مُعزّز الصوت
    void playName(){
        if(ended||played) return; played=true;
        try{
            double peakDb=wavPeakDb(nameFile);
            namePlayer=new MediaPlayer();
            namePlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
            // prepare is synchronous, so a bad file throws here and goes to the catch.
            namePlayer.setDataSource(nameFile.getAbsolutePath()); namePlayer.prepare(); namePlayer.setVolume(1f,1f);
            if(!Double.isNaN(peakDb)){
                // With a peak of -6.02 dBFS the gain is 4.52 dB, passed as 452 millibels.
                double gainDb=(-1.5)-peakDb; // الهدف −1.5 dBFS
                // Gains of 0.5 dB or less are skipped and larger ones are capped at 20 dB (2000
                // mB). If the enhancer fails, playback continues without the boost.
                if(gainDb>0.5){ try{ loudnessEnhancer=new LoudnessEnhancer(namePlayer.getAudioSessionId()); loudnessEnhancer.setTargetGain((int)(Math.min(gainDb,20)*100)); loudnessEnhancer.setEnabled(true); }catch(Exception ig){} }
            }
            namePlayer.setOnCompletionListener(m->finish());
            namePlayer.setOnErrorListener((m,w,e)->{finish();return true;});
            namePlayer.start();
            plog("تم تشغيل الجملة كاملة بصوت الهاتف | جاهزية النطق "+(tTtsReady-startTime)+"ms, انتهاء التوليد "+(tSynth-startTime)+"ms, بدء الصوت "+(SystemClock.elapsedRealtime()-startTime)+"ms");
        }catch(Exception e){ played=false; fallbackClip("تعذر تشغيل الجملة"); }
    }

    /**
     * ended guards against repeated stops. stopSelf leads to onDestroy, where resources are
     * released.
     */
    void finish(){ if(ended) return; ended=true; stopSelf(); }

    @Override public void onDestroy(){
        // Removes the pending 9-second and 45-second callbacks so neither runs after teardown.
        ended=true; handler.removeCallbacksAndMessages(null);
        try{if(loudnessEnhancer!=null) loudnessEnhancer.release();}catch(Exception ig){}
        try{if(namePlayer!=null) namePlayer.release();}catch(Exception ig){}
        // Deletes the synthesized WAV from the cache.
        try{if(nameFile!=null) nameFile.delete();}catch(Exception ig){}
        try{if(tts!=null){tts.stop();tts.shutdown();}}catch(Exception ig){}
        try{if(player!=null){player.release();player=null;}}catch(Exception ig){}
        try{if(wakeLock!=null&&wakeLock.isHeld()) wakeLock.release();}catch(Exception ig){}
        super.onDestroy();
    }

}
