/*
 * Plays the pre-prayer reminder sound while holding the reminder as its foreground notification.
 * Rem.run starts it for the pre kind. The sound comes from Settings.preSound and tries a chain of
 * fallbacks, ending in done() when nothing plays. The current MediaPlayer or TextToSpeech is held
 * in a field so that stopAll can release it on a new start, mute, stop or destroy. Completion,
 * error or a silent choice all end in done(), which stops the service but leaves the notification
 * shown.
 */
package com.caldarel.azkar2;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.util.Locale;

/** Foreground service that plays the pre-prayer reminder sound. */
public class RemService extends Service {
    public static final String ACTION_STOP = "com.caldarel.azkar2.REM_STOP";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_IDX = "idx";

    private MediaPlayer mp;
    private TextToSpeech tts;
    /** Speech callbacks arrive on another thread; done runs on the main thread through end. */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable end = new Runnable() { @Override public void run() { done(); } };

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Mute only silences playback, and the service and notification stay. ACTION_STOP also
            // removes the foreground notification and ends the service.
            if (intent != null && "com.caldarel.azkar2.REM_MUTE".equals(intent.getAction())) { stopAll(); return START_NOT_STICKY; }
            if (intent != null && ACTION_STOP.equals(intent.getAction())) { stopAll(); stopForeground(true); stopSelf(); return START_NOT_STICKY; }
            String kind = intent == null ? null : intent.getStringExtra(EXTRA_KIND);
            int idx = intent == null ? 0 : intent.getIntExtra(EXTRA_IDX, 0);
            if (!Rem.isRem(kind)) { stopSelf(); return START_NOT_STICKY; }
            Rem.ensure(this);
            // startForeground comes before any sound. startForegroundService requires it, and the
            // notification must show even if playback fails.
            startForeground(Rem.nid(kind), Rem.build(this, kind, idx));
            startSound(kind, idx);
        } catch (Throwable e) { try { Sal.rcvErr(this, e, "rem service"); } catch (Throwable ignored) {} stopSelf(); }
        return START_NOT_STICKY;
    }

    private void startSound(String kind, int idx) {
        // Anything already playing is stopped first, so a repeated start never overlaps two
        // players.
        stopAll();
        Settings s = Rem.load(this);
        // An unset or empty choice defaults to hayya_afasy. Volume is clamped, so 150 becomes 100
        // and then a level of 1.0.
        String sound = s == null || s.preSound == null || s.preSound.length() == 0 ? "hayya_afasy" : s.preSound;
        int vol = s == null ? 100 : s.volume;
        if (vol < 0) vol = 0; if (vol > 100) vol = 100;
        float level = vol / 100f;
        try { Sal.mark(this, "rem sound " + sound); } catch (Throwable ignored) {}
        if ("tts".equals(sound)) { speak(level); return; }
        // The "tone" choice plays nothing and ends at once, so only the notification remains.
        if ("tone".equals(sound)) { done(); return; }
        // A missing or empty custom file falls through to the asset chain: the asset named by
        // sound, then hayya_afasy if it was not already tried, then ila_salati, then done.
        if ("custom".equals(sound)) { File f = new File(getFilesDir(), "custom_pre"); if (f.exists() && f.length() > 0 && playPath(f.getAbsolutePath(), level)) return; }
        if (playAsset(sound, level)) return;
        if (!"hayya_afasy".equals(sound) && playAsset("hayya_afasy", level)) return;
        if (playAsset("ila_salati", level)) return;
        done();
    }

    /**
     * Media usage makes playback follow the media volume stream. Null means the attributes are
     * skipped and the player defaults apply.
     */
    private static AudioAttributes attrs() {
        try { return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(); }
        catch (Throwable e) { return null; }
    }

    private MediaPlayer newPlayer() {
        MediaPlayer p = new MediaPlayer();
        try { AudioAttributes a = attrs(); if (a != null) p.setAudioAttributes(a); } catch (Throwable ignored) {}
        return p;
    }

    private boolean playPath(String path, float level) {
        MediaPlayer p = null;
        try { p = newPlayer(); p.setDataSource(path); return start(p, level); }
        catch (Throwable e) { try { if (p != null) p.release(); } catch (Throwable ignored) {} try { Sal.rcvErr(this, e, "rem path"); } catch (Throwable ignored) {} return false; }
    }

    /**
     * The descriptor is closed whether or not start succeeded. The player doesn't need it kept
     * open once setDataSource has returned.
     */
    private boolean playAsset(String name, float level) {
        AssetFileDescriptor afd = null;
        MediaPlayer p = null;
        boolean ok = false;
        try {
            afd = MainActivity.openAsset(this, name);
            p = newPlayer();
            p.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ok = start(p, level);
        } catch (Throwable e) { try { if (p != null) p.release(); } catch (Throwable ignored) {} try { Sal.rcvErr(this, e, "rem asset " + name); } catch (Throwable ignored) {} }
        try { if (afd != null) afd.close(); } catch (Throwable ignored) {}
        return ok;
    }

    /**
     * prepare() is synchronous, so a failure shows up here. The player is then released and false
     * is returned so the caller tries the next source. mp is assigned only after a successful
     * start.
     */
    private boolean start(MediaPlayer p, float level) {
        try {
            p.setVolume(level, level);
            p.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
            p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { @Override public void onCompletion(MediaPlayer ignored) { done(); } });
            p.setOnErrorListener(new MediaPlayer.OnErrorListener() { @Override public boolean onError(MediaPlayer ignored, int w, int ex) { done(); return true; } });
            p.prepare(); p.start(); mp = p; return true;
        } catch (Throwable e) { try { p.release(); } catch (Throwable ignored) {} try { Sal.rcvErr(this, e, "rem start"); } catch (Throwable ignored) {} return false; }
    }

    /**
     * Engine setup is asynchronous, so speaking happens in onInit. Init failure, a thrown error,
     * and utterance completion or error all call done. Volume is passed per utterance through the
     * params bundle.
     */
    private void speak(final float level) {
        try {
            tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                @Override public void onInit(int status) {
                    if (status != TextToSpeech.SUCCESS) { done(); return; }
                    try {
                        tts.setLanguage(new Locale("ar"));
                        AudioAttributes a = attrs(); if (a != null) tts.setAudioAttributes(a);
                        Bundle params = new Bundle(); params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, level);
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override public void onStart(String id) {}
                            @Override public void onDone(String id) { main.post(end); }
                            @Override public void onError(String id) { main.post(end); }
                        });
                        tts.speak("\u062d\u064e\u064a\u064e\u0651 \u0639\u0644\u0649 \u0627\u0644\u0635\u0644\u0627\u0629", TextToSpeech.QUEUE_FLUSH, params, "u1");
                    } catch (Throwable e) { done(); }
                }
            });
        } catch (Throwable e) { done(); }
    }

    /**
     * The fields are nulled after release, so repeated calls, such as done() followed by
     * onDestroy, do nothing.
     */
    private void stopAll() {
        try { if (mp != null) { mp.stop(); mp.release(); mp = null; } } catch (Throwable ignored) {}
        try { if (tts != null) { tts.stop(); tts.shutdown(); tts = null; } } catch (Throwable ignored) {}
    }

    /**
     * stopForeground(false) keeps the reminder visible after the sound ends and the service stops.
     */
    private void done() { stopAll(); try { stopForeground(false); } catch (Throwable ignored) {} stopSelf(); }
    @Override public void onDestroy() { stopAll(); super.onDestroy(); }
}
