package com.caldarel.azkar2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** What the device does around the app in the tests: settings, alarms, services, the player. */
final class Dev {
    static final List<ShadowMediaPlayer> players = new ArrayList<>();

    static Application app() { return RuntimeEnvironment.getApplication(); }

    static void settings(String json) { app().getSharedPreferences("az", 0).edit().putString("s", json).commit(); }

    static List<ScheduledAlarm> alarms() { return shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms(); }

    static ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm a : alarms()) if (shadowOf(a.operation).getRequestCode() == requestCode) return a;
        return null;
    }

    static NotificationManager nm() { return app().getSystemService(NotificationManager.class); }

    static Intent started() { return shadowOf(app()).getNextStartedService(); }

    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Fires a PendingIntent the way the system does, and lets its receiver run. */
    static void fire(PendingIntent pi) throws Exception { pi.send(); idle(0); }

    /** Every clip plays for a second; a clip is told by its place in the resource package. */
    static void media() {
        players.clear();
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
    }

    static ShadowMediaPlayer player() { return players.get(players.size() - 1); }

    static DataSource clip(String name) throws Exception {
        try (AssetFileDescriptor fd = app().getAssets().openFd("audio/" + name + ".ogg")) {
            return DataSource.toDataSource("apk@" + fd.getStartOffset());
        }
    }
}
