/*
 * Foreground service that plays the adhan, a pre-prayer reminder or a salat reminder.
 * onStartCommand first handles the control actions "mute", "hide" and "stop". Otherwise it reads
 * kind and idx, goes foreground with the notification from Noti.build, releases any earlier
 * playback, takes a wakelock and picks a sound: a downloaded muezzin file, a bundled asset, a
 * custom file, the default notification tone, or Arabic text-to-speech. The end of playback, an
 * error and the end of speech all lead to finishPlay, which releases everything and stops the
 * service. Static volatile fields publish the current state to other classes, and inst lets
 * muteNow and volNow reach the running instance.
 */
package com.caldarel.azkar2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/** خدمة تشغيل الأذان وتنبيهات الصلاة. */
public class AdhanService extends Service {
  static final String CH = "az4_adhan_v1";
  /**
   * These belong to the current playback; stopAll releases them and sets them to null.
   */
  MediaPlayer mediaPlayer; TextToSpeech textToSpeech; PowerManager.WakeLock wakeLock;
  int curIdx=0; String curKind="";
  static final String[] NAMES = {"الفجر","الظهر","العصر","المغرب","العشاء"};
  /**
   * Set on each onStartCommand and cleared in onDestroy only while it still points to this
   * instance.
   */
  static AdhanService inst;                          // مرجع للكتم اللحظي
  static volatile String netNote="";                 // ملاحظة اتصال عند مؤذن إنترنت غير محمّل
  /**
   * Set by doMute and reset to false both when a new sound starts and in stopAll.
   */
  static volatile boolean muted=false;
  static volatile String kindNow="";                 // نوع الصوت الجاري (adhan/pre/salat)
  static volatile boolean playing=false;             // هل التطبيق يُصدر صوتاً الآن
  static volatile String label="";                   // نص المحتوى الجاري
  /** يكتم الصوت الجاري إن كان يعمل الآن */
  static void muteNow(){ if(inst!=null) inst.doMute(); }
  @Override public IBinder onBind(Intent i){ return null; }

  @Override public void onCreate(){ super.onCreate(); Fg.up(this); }

  /**
   * Muting drops the player's volume to zero instead of stopping it, so the player keeps running
   * until its normal completion.
   */
  void doMute(){
    muted = true;
    try { if (mediaPlayer!=null) mediaPlayer.setVolume(0f,0f); } catch(Exception e){}
    try { if (textToSpeech!=null) textToSpeech.stop(); } catch(Exception e){}
  }

  /**
   * idx indexes NAMES and must be 0..4. For example, "pre" with preMin 10 and idx 2 gives "بقي 10
   * دقائق على صلاة العصر". Any kind other than "adhan" or "pre" gets the salat blessing text.
   */
  static String text(String kind,int idx,Settings s){
    if(kind.equals("adhan")) return "حان الآن وقت صلاة "+NAMES[idx]+" — الله أكبر";
    if(kind.equals("pre")) return (("ila_salati".equals(s.preSound))?"إلا صلاتي ما أخليها — ":"")+"بقي "+s.preMin+" دقائق على صلاة "+NAMES[idx];
    return "اللهم صلِّ وسلم على نبينا محمد";
  }

  /**
   * Called when going foreground fails. The notification id idx+500 is the one ActRec.ids returns
   * for "adhan", so a stop action cancels it.
   */
  static void fallbackNotify(Context c,String kind,int idx){
    NotificationManager nm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
    channel(c);
    Settings s=Settings.load(c);
    Notification.Builder b=new Notification.Builder(c, CH)
      .setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle("تطبيق الأذكار")
      .setContentText(text(kind,idx,s)).setAutoCancel(true).setColor(col(c)).setColorized(true);
    Intent open=new Intent(c,MainActivity.class);
    b.setContentIntent(PendingIntent.getActivity(c,0,open,PendingIntent.FLAG_IMMUTABLE));
    nm.notify(idx+500,b.build());
  }

  /** نشر إشعار تذكير عبر Noti */
  static void akNotify(Context c, String kind, int idx){ Noti.post(c, kind, idx); }

  static void channel(Context c){ Noti.channels(c); }

  /** ضبط مستوى الصوت الجاري فورًا */
  public static void volNow(float v){ try { if(inst!=null && inst.mediaPlayer!=null) inst.mediaPlayer.setVolume(v,v); } catch(Throwable t){} }

  /**
   * If Settings cannot be loaded, a fixed colour is used instead.
   */
  static int col(Context c){ try{ return Settings.load(c).notifColor; }catch(Throwable t){ return 0xFF11894D; } }

  @Override public int onStartCommand(Intent intent,int flags,int startId){ try{
    Fg.up(this);
    // A null intent means there is nothing to play, so the service stops at once.
    if(intent==null){stopSelf();return START_NOT_STICKY;}
    inst=this;
    // Control actions return before any kind is read. "mute" keeps playback running silently,
    // "hide" drops the foreground notification but keeps playing, and "stop" releases everything.
    if("mute".equals(intent.getAction())){ doMute(); return START_NOT_STICKY; }
    if("hide".equals(intent.getAction())){ stopForeground(true); return START_NOT_STICKY; }
    if("stop".equals(intent.getAction())){ stopAll(); stopForeground(true); stopSelf(); return START_NOT_STICKY; }
    String kind=intent.getStringExtra("kind"); int idx=intent.getIntExtra("idx",0);
    if(kind==null){stopSelf();return START_NOT_STICKY;}
    Settings s=Settings.load(this);
    channel(this);
    // الإشعار يُبنى عبر Noti.build أدناه
    Intent disp=new Intent(this,AdhanService.class);
    disp.setAction("stop");
    PendingIntent.getService(this,1,disp,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
    PendingIntent.getActivity(this,2,new Intent(this,MainActivity.class),
      PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);

    // مؤذن من الإنترنت غير محمّل: ملاحظة حسب حالة الاتصال
    netNote="";
    // This check applies only to an adhan whose muezzin id starts with "ia:". A file that is
    // missing or is 100000 bytes or smaller counts as not downloaded, the same threshold playAudio
    // uses before falling back to "mulla".
    if(kind.equals("adhan")){
      String ms=s.muez[idx];
      if(ms!=null && ms.startsWith("ia:")){
        File f=MainActivity.mzFile(this,ms);
        if(!f.exists()||f.length()<=100000) netNote=MainActivity.online(this)?"لم يتم تحميل صوت المؤذن المختار":"لا يوجد اتصال بالإنترنت — لم يتم تحميل صوت المؤذن";
      }
    }
    String notifText = text(kind,idx,s);
    Intent disp2=new Intent(this,AdhanService.class);
    disp2.setAction(kind.equals("adhan")?"mute":"hide");
    PendingIntent.getService(this,3,disp2,PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
    Notification n = Noti.build(this, kind, idx);
    // On API 29 and above, the foreground start declares the media-playback service type.
    if(Build.VERSION.SDK_INT>=29){
      // فشل خدمة المقدمة هنا بلا تسجيل: إشعار احتياطي
      try { startForeground(Noti.FGS_ID, n, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK); }
      catch (Exception e){ fallbackNotify(this,kind,idx); stopSelf(); return START_NOT_STICKY; }
    } else {
      try { startForeground(Noti.FGS_ID, n); }
      catch (Exception e){
        Sal.rcvErr(this, e, "service foreground");
        fallbackNotify(this,kind,idx); stopSelf(); return START_NOT_STICKY;
      }
    }
    // stopAll runs before the new sound starts, releasing any previous player, speech or wakelock.
    // Because it also resets the state fields, they are set again afterwards.
    stopAll();
    PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
    wakeLock=pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"azkar:play");
    // The ten-minute timeout bounds how long the wakelock is held if completion never arrives.
    wakeLock.acquire(10*60*1000L);

    playing = true;
    label = notifText;
    muted = false; kindNow = kind;
    // The adhan uses s.volume and the other kinds use s.avolume, both as a percent mapped to 0..1
    // and clamped. For example, 150 gives 1.0 and 80 gives 0.8.
    float vol=(kind.equals("adhan")?s.volume:s.avolume)/100f;
    vol=Math.max(0f,Math.min(1f,vol));

    try{
      if(kind.equals("adhan")){
        // الفجر الهادئ: حد أعلى للصوت 30%
        if(idx==0 && s.fajrQuiet){
          // With quiet Fajr turned on, a volume of 0.8 is lowered to 0.30, while 0.2 stays 0.2.
          float cap=0.30f;
          vol=Math.min(vol,cap);
        }
        curIdx=idx;
        String sound=s.muez[idx];
        // _f لنسخة الفجر و _n لباقي الصلوات
        List<String> fajrVersions=Arrays.asList("afasy","zahrani","eg_abdelbasit","naqshabandi");
        List<String> otherVersions=Arrays.asList("mulla","majid","eg_tobar","naqshabandi");
        List<String> mullaIds=Arrays.asList("001","003","005","007","008","009","010","012","013","014","015","016","017","018","019","021","022","023","024","025","026","029","030","031","032","033","034","038");
        List<String> fajrList=Arrays.asList("001","003","005","007","008","009","010","013","014","015","016","017","018","019","021","022","023","025","026","029","030","031","032","033","034","038");
        List<String> locals=Arrays.asList("mulla","majid","eg_tobar","afasy","zahrani","eg_abdelbasit","naqshabandi","custom");
        // For Fajr, any sound that is not a local name and is not an accepted "ia:" id is replaced
        // by "mulla". For "ia:" ids, the three characters after the prefix are checked against
        // fajrList.
        if(idx==0 && !(locals.contains(sound) || sound.startsWith("ia:iw.") || sound.startsWith("ia:jdF") || (sound.startsWith("ia:") && fajrList.contains(sound.substring(3,6))))) sound="mulla";
        // For example, "afasy" at Fajr becomes "afasy_f" and "majid" at Dhuhr becomes "majid_n".
        // "naqshabandi" is in both lists, so it gets the suffix that matches the prayer.
        if(idx==0 && fajrVersions.contains(sound)) sound=sound+"_f"; else if(idx!=0 && otherVersions.contains(sound)) sound=sound+"_n";
        // For prayers other than Fajr, "ia:" ids that match the prefixes or mullaIds are played as
        // "mulla_n" instead.
        boolean asMulla=idx!=0 && sound.startsWith("ia:") && (sound.startsWith("ia:iw.") || sound.startsWith("ia:jdF") || mullaIds.contains(sound.substring(3,6)));
        String play = asMulla ? "mulla_n" : sound;
        playAudio(play,vol,true);
      } else {
        curKind=kind;
        String sound=kind.equals("pre")?s.preSound:s.salatSound;
        // "all" picks at random from the five salat sounds, skipping the one stored last in the
        // "az" preferences, so the same sound never plays twice in a row. At first the stored
        // value is "mute", so all five can be chosen.
        if(sound.equals("all")){
          String[] sl={"salat_badr","salat_qatami","salat_afasy","salat_ibrahimi","salat_maher"};
          SharedPreferences pf=getSharedPreferences("az",MODE_PRIVATE);
          String last=pf.getString("lastSalat","mute");
          ArrayList<String> opt=new ArrayList<>();
          for(String o:sl) if(!o.equals(last)) opt.add(o);
          sound=opt.get(new Random().nextInt(opt.size()));
          pf.edit().putString("lastSalat",sound).apply();
        }
        if(sound.equals("custom")) playAudio("custom",vol,false);
        else if(sound.equals("tone")) playTone(vol);
        else if(sound.equals("hayya_afasy")||sound.equals("hayya_makkah")||sound.equals("ehab")||sound.equals("ila_salati")) playAudio(sound,vol,false);
        else if(sound.startsWith("salat_")) playAudio(sound,vol,false);
        else speak(kind.equals("pre")?"حَيَّ على الصلاة":"اللهم صلِّ وسلم على نبينا محمد",vol);
      }
    }catch(Exception e){Sal.rcvErr(this,e,"service play"); finishPlay();}
    return START_NOT_STICKY;
  }catch(Throwable t){ Fg.log(this,t); stopSelf(); return START_NOT_STICKY; } }

  /**
   * The default notification ringtone is played with music=false, so it uses the notification
   * audio usage.
   */
  void playTone(float vol) throws Exception {
    Uri uri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    mediaPlayer=new MediaPlayer(); mediaPlayer.setDataSource(this,uri); setupMp(vol,false);
  }

  void playAudio(String sound,float vol,boolean adhan) throws Exception {
    mediaPlayer=new MediaPlayer();
    // For the adhan, the custom file is chosen by curIdx. For other kinds, curKind selects
    // "custom_pre" or "custom_remind".
    File f=adhan?MainActivity.adhanFile(this,curIdx):new File(getFilesDir(), curKind.equals("pre")?"custom_pre":"custom_remind");
    if(sound.equals("custom")&&f!=null&&f.exists()){
      mediaPlayer.setDataSource(f.getAbsolutePath());
    } else {
      if(sound.startsWith("ia:")){
        File m=MainActivity.mzFile(this,sound);
        // A downloaded muezzin file larger than 100000 bytes is prepared and started here, with an
        // early return. A smaller file falls back to the bundled "mulla" sound.
        if(m.exists()&&m.length()>100000){ mediaPlayer.setDataSource(m.getAbsolutePath()); setupMp(vol,true); return; }
        else sound="mulla";                                       // مؤذن غير متاح→محلي
      }
      // A "custom" sound without its file also falls back to "mulla" from the bundled assets.
      if(sound.equals("custom")) sound="mulla";
      AssetFileDescriptor afd=MainActivity.openAdhan(this,sound,adhan);
      mediaPlayer.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
      // The asset descriptor is closed once the player has taken the data source.
      afd.close();
    }
    setupMp(vol,true);
  }

  /**
   * music=true plays through the alarm audio usage and music=false through the notification usage.
   * Both listeners are set before start, so either the end of playback or an error reaches
   * finishPlay. The error listener returns true, marking the error as handled. prepare is
   * synchronous.
   */
  void setupMp(float vol,boolean music) throws Exception {
    mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
      .setUsage(music?AudioAttributes.USAGE_ALARM:AudioAttributes.USAGE_NOTIFICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
    mediaPlayer.setVolume(vol,vol);
    mediaPlayer.setOnCompletionListener(mp->finishPlay());
    mediaPlayer.setOnErrorListener((mp,w,x)->{finishPlay();return true;});
    mediaPlayer.prepare();
    mediaPlayer.start();
  }

  void speak(final String t,final float vol){
    // The speech engine starts asynchronously; speaking happens only inside this callback, and a
    // failed start ends the service. The listener is set before speak so that onDone, onError or
    // onStop (speech stopped by a mute) always ends the service. QUEUE_FLUSH drops any queued
    // speech.
    textToSpeech=new TextToSpeech(this, st->{
      if(st!=TextToSpeech.SUCCESS){finishPlay();return;}
      textToSpeech.setLanguage(new Locale("ar"));
      Bundle params=new Bundle();
      params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME,vol);
      textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener(){
        @Override public void onStart(String id){}
        @Override public void onDone(String id){finishPlay();}
        @Override public void onError(String id){finishPlay();}
        @Override public void onStop(String id,boolean interrupted){finishPlay();}
      });
      textToSpeech.speak(t,TextToSpeech.QUEUE_FLUSH,params,"u1");
    });
  }

  /**
   * The callbacks can arrive on other threads, so the teardown and stopping of the service are
   * posted to the main looper.
   */
  void finishPlay(){ new Handler(Looper.getMainLooper()).post(()->{stopAll(); stopForeground(true); stopSelf();}); }

  /**
   * Each release has its own try and the references are set to null, so one failing release does
   * not skip the rest and repeated calls do nothing.
   */
  void stopAll(){
    playing = false; label = ""; muted = false; kindNow = "";
    try{if(mediaPlayer!=null){mediaPlayer.release();mediaPlayer=null;}}catch(Exception e){}
    try{if(textToSpeech!=null){textToSpeech.stop();textToSpeech.shutdown();textToSpeech=null;}}catch(Exception e){}
    try{if(wakeLock!=null&&wakeLock.isHeld())wakeLock.release();}catch(Exception e){}
  }

  @Override public void onDestroy(){ stopAll(); if(inst==this) inst=null; }
}
