/*
 * Foreground service that shows the salat card and plays one audio clip, then shuts itself down.
 * onCreate creates the channel and calls go, which puts the service in the foreground with the
 * card. onStartCommand then calls play. play picks a bundled asset, a custom file or the default
 * notification tone and starts a MediaPlayer. The completion and error hooks of that player lead
 * to done, which releases the player and the wake lock and stops the service. The static inst lets
 * mute and volNow reach the running player from outside. stage appends timestamped trace lines to
 * salat2.txt.
 */
package com.caldarel.azkar2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SalSvc extends Service {

    /**
     * On Android 8 and later a channel's importance and sound are fixed once created, so different
     * channel settings need a different id.
     */
    static final String CH = "az5_salat_v1";
    static final String CHNAME = "الصلاة على النبي";
    static final String TITLE = "اللهم صلّ وسلم على نبينا محمد";
    static final String TEXT = "تطبيق الأذكار";
    static final int NID = 91;
    static final int ICON = R.drawable.ic_notif;
    static final int PI = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    /**
     * Set in onCreate and cleared in endNow or onDestroy, so it is non-null only while a run is in
     * progress.
     */
    static SalSvc inst;

    MediaPlayer mp;
    PowerManager.WakeLock wl;
    /**
     * A Runnable that, when run, ends this service through endNow, removing its card and stopping
     * it.
     */
    final Runnable end = new Runnable() {
        @Override
        public void run() {
            endNow();
        }
    };
    /**
     * Becomes true once go has shown a card, and onStartCommand plays sound only when it is set.
     */
    boolean live;

    static void stage(Context c, String s) {
        try {
            File f = new File(c.getFilesDir(), "salat2.txt");
            // Once the trace exceeds 20000 bytes it is deleted, and the new line starts a fresh
            // file.
            if (f.length() > 20000) f.delete();
            String line = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + s + "\n";
            // Opened in append mode, so every stage adds one line.
            try (FileOutputStream o = new FileOutputStream(f, true)) {
                o.write(line.getBytes("UTF-8"));
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        inst = this;
        stage(this, "svc create");
        try { channel(this); } catch (Throwable e) {}
        // Going foreground here, not in onStartCommand, meets the startForegroundService deadline
        // as early as possible.
        try { go(this); } catch (Throwable e) { Err.log(this, "salat svc", "start " + e); }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stage(this, "start cmd live=" + live);
        // Retries go if the attempt in onCreate failed. If it is still not live, the service
        // returns without playing.
        if (!live) { try { go(this); } catch (Throwable e) { Err.log(this, "salat svc", "start " + e); } }
        if (!live) return START_NOT_STICKY;
        // A new card is built on every start command. With the same NID it replaces the one
        // already shown.
        try { fg(this, card(this)); } catch (Throwable e) { Err.log(this, "salat svc", "fg again " + e); }
        try { play(this); } catch (Throwable e) { Err.log(this, "salat svc", "play " + e); done(this); }
        // NOT_STICKY: a killed service is not recreated, so a half-played reminder does not
        // replay.
        return START_NOT_STICKY;
    }

    void fg(Context c, Notification n) {
        try {
            // API 29 and later receive the media playback service type, and any failure retries
            // with the untyped call.
            if (Build.VERSION.SDK_INT >= 29) startForeground(NID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(NID, n);
        } catch (Throwable e) {
            Err.log(c, "salat svc", "fg " + e);
            try { startForeground(NID, n); } catch (Throwable e2) { Err.log(c, "salat svc", "fg2 " + e2); }
        }
    }

    void go(Context c) {
        stage(c, "go");
        Notification n = null;
        try { n = card(c); } catch (Throwable e) { stage(c, "fg build fail " + e); Err.log(c, "salat svc", "fg build " + e); }
        // With a card the service goes foreground. Without one it posts a plain notification and
        // asks to stop.
        if (n != null) {
            fg(c, n);
            live = true;
            stage(c, "foreground " + NID);
            return;
        }
        try {
            post(c);
            live = true;
            stage(c, "posted plain");
        } catch (Throwable e) { Err.log(c, "salat svc", "post " + e); }
        stopSelf();
    }

    void play(final Context c) {
        stage(c, "play");
        Settings st = Settings.load(c);
        // svolume is a 0..100 percentage clamped into MediaPlayer's 0..1 range: 40 gives 0.4 and
        // 150 gives 1.0.
        float vol = Math.max(0f, Math.min(1f, st.svolume / 100f));
        String key = st.salatSound == null || st.salatSound.length() == 0 ? "salat_badr" : st.salatSound;
        if ("all".equals(key)) {
            String[] all = {"salat_badr", "salat_qatami", "salat_afasy", "salat_ibrahimi", "salat_maher"};
            // Math.random() times 5 lies in [0,5), so the cast picks index 0 to 4 with equal
            // chance.
            key = all[(int) (Math.random() * all.length)];
        }
        // A new start releases the player and wake lock that an earlier one still holds.
        try { if (mp != null) { mp.release(); mp = null; } } catch (Throwable e) {}
        try { if (wl != null && wl.isHeld()) wl.release(); } catch (Throwable e) {}
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "azkar:salat");
                // The timeout of 300000 ms (five minutes) caps the wake lock if done never runs,
                // and done releases it earlier.
                wl.acquire(300000L);
            }
        } catch (Throwable e) {}
        if ("tone".equals(key)) { tone(c, vol); return; }
        if ("custom".equals(key)) {
            File f = new File(c.getFilesDir(), "custom_remind");
            // A missing custom file falls back to the default clip rather than silence.
            if (f.exists()) { file(c, f, vol); return; }
            key = "salat_badr";
        }
        stage(c, "sound " + key + " vol " + vol);
        // Tries the chosen clip, then salat_badr. Only when both fail does the service end at
        // once.
        if (!asset(c, key, vol)) {
            if (!asset(c, "salat_badr", vol)) {
                Err.log(c, "salat svc", "no sound " + key);
                done(c);
            }
        }
    }

    void file(final Context c, File f, float vol) {
        try {
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mp.setVolume(vol, vol);
            hooks(c);
            mp.setDataSource(f.getAbsolutePath());
            // prepare runs synchronously on the calling thread before start.
            mp.prepare();
            mp.start();
        } catch (Throwable e) {
            Err.log(c, "salat svc", "file " + e);
            done(c);
        }
    }

    void tone(Context c, float vol) {
        try {
            Uri u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mp.setVolume(vol, vol);
            hooks(c);
            mp.setDataSource(c, u);
            mp.prepare();
            mp.start();
        } catch (Throwable e) {
            Err.log(c, "salat svc", "tone " + e);
            done(c);
        }
    }

    boolean asset(final Context c, String key, float vol) {
        AssetFileDescriptor fd = null;
        try {
            // MainActivity.openAsset looks for .mp3 first, then .ogg. openFd only works for assets
            // stored uncompressed in the package.
            try { fd = MainActivity.openAsset(c, key); } catch (Throwable e) {}
            if (fd == null) return false;
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            mp.setVolume(vol, vol);
            hooks(c);
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // MediaPlayer keeps its own reference, so the descriptor is closed right away. It is
            // then set to null so the catch does not close it a second time.
            fd.close();
            fd = null;
            stage(c, "prepare " + key);
            mp.prepare();
            mp.start();
            stage(c, "started " + key);
            return true;
        } catch (Throwable e) {
            Err.log(c, "salat svc", "asset " + key + " " + e);
            try { if (fd != null) fd.close(); } catch (Throwable e2) {}
            try { if (mp != null) { mp.release(); mp = null; } } catch (Throwable e2) {}
            return false;
        }
    }

    /**
     * Must be attached to the current mp before start. Returning true from onError marks the error
     * handled, so onCompletion is not called as well.
     */
    void hooks(final Context c) {
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                done(c);
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int a, int b) {
                Err.log(c, "salat svc", "mp " + a + "/" + b);
                done(c);
                return true;
            }
        });
    }

    /**
     * Nulls each field after release, so a second call does not release anything twice.
     */
    void done(Context c) {
        stage(c, "done");
        try {
            if (mp != null) {
                mp.release();
                mp = null;
            }
        } catch (Throwable e) {}
        try {
            if (wl != null) {
                wl.release();
                wl = null;
            }
        } catch (Throwable e) {}
        stage(c, "card down");
        endNow();
    }

    void endNow() {
        // Passing true also removes the foreground card.
        try { stopForeground(true); } catch (Throwable e) {}
        inst = null;
        try { stopSelf(); } catch (Throwable e) {}
    }

    @Override
    public void onDestroy() {
        // Releases the player and the wake lock when the service is destroyed without done
        // having run, and clears inst if it still points here.
        try {
            if (mp != null) {
                mp.release();
                mp = null;
            }
        } catch (Throwable e) {}
        try { if (wl != null && wl.isHeld()) { wl.release(); wl = null; } } catch (Throwable e) {}
        if (inst == this) inst = null;
        super.onDestroy();
    }

    /**
     * Stops and releases only the running instance's player. It does not stop the service or
     * remove the card.
     */
    static void mute(Context c) {
        stage(c, "mute");
        try {
            if (inst != null && inst.mp != null) {
                inst.mp.stop();
                inst.mp.release();
                inst.mp = null;
            }
        } catch (Throwable e) { Err.log(c, "salat mute", "" + e); }
    }

    static void channel(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CH, CHNAME, NotificationManager.IMPORTANCE_HIGH);
        // The channel is silent because MediaPlayer provides the sound, so the card does not add a
        // second tone.
        ch.setSound(null, null);
        ch.enableVibration(false);
        ch.enableLights(false);
        // Calling this again with the same id leaves the importance and sound of an existing
        // channel unchanged.
        nm.createNotificationChannel(ch);
    }

    static Notification card(Context c) {
        Intent ci = new Intent(c, MainActivity.class);
        PendingIntent pi = PendingIntent.getActivity(c, 2, ci, PI);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) b = new Notification.Builder(c, CH);
        else b = new Notification.Builder(c);
        b.setSmallIcon(ICON);
        b.setContentTitle(TITLE);
        b.setContentText(TEXT);
        b.setAutoCancel(true);
        b.setContentIntent(pi);
        // Priority applies before API 26, where channel importance does not exist.
        b.setPriority(Notification.PRIORITY_HIGH);
        b.setCategory(Notification.CATEGORY_REMINDER);
        try {
            b.setColor(SalCard.color(c));
            if (Build.VERSION.SDK_INT >= 26) b.setColorized(true);
        } catch (Throwable e) {}
        try { Acts.add(c, b, "salat", 0); } catch (Throwable e) {}
        try {
            RemoteViews cv = SalCard.card(c, TITLE, TEXT, pi, false);
            RemoteViews big = SalCard.card(c, TITLE, TEXT, pi, true);
            // The expanded layout is set only alongside a compact one, and only on API 24 and
            // later.
            if (cv != null) {
                b.setCustomContentView(cv);
                if (Build.VERSION.SDK_INT >= 24 && big != null) b.setCustomBigContentView(big);
            }
        } catch (Throwable e) {}
        return b.build();
    }

    /**
     * Uses the same NID as the foreground card, so the two replace each other rather than
     * stacking.
     */
    static void post(Context c) {
        channel(c);
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NID, card(c));
    }

    static boolean quiet(Context c) {
        // Any failure in Sal.quiet counts as not quiet, so the sound still plays.
        try { return Sal.quiet(c); } catch (Throwable e) { return false; }
    }

    /**
     * v is passed straight to setVolume, which expects 0..1, and nothing happens while no player
     * is running.
     */
    public static void volNow(float v) {
        try {
            if (inst != null && inst.mp != null) inst.mp.setVolume(v, v);
        } catch (Throwable e) {}
    }
}
