/*
 * Each test starts a job the way the device does. It fires the PendingIntent from Sched.pi or an
 * armed alarm, takes the service intent the receiver started, and runs that service with run.
 * Dev.media makes every clip last one second and identifies a clip by its offset in the package.
 * So the tests can compare the player's data source with clip(name) and idle past the end to see a
 * service stop itself. Settings go in as JSON before the fire, because the service reads them when
 * it runs.
 */
package com.caldarel.azkar2;

import static com.caldarel.azkar2.Dev.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.util.DataSource;

/** Each job from its start: the alarm fires, then the service runs with the intent the receiver sent. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    @Before public void clips() { media(); }

    static <T extends android.app.Service> ServiceController<T> run(Class<T> cls) {
        // started() takes the oldest service start off the shadow's queue, so each run uses up the
        // start that the previous fire produced.
        Intent i = started();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // Flags 0 and start id 1 make this the service's first start command, like a fresh start
        // from the receiver.
        return Robolectric.buildService(cls, i).create().startCommand(0, 1);
    }

    static Notification fg(android.app.Service s) { return shadowOf(s).getLastForegroundNotification(); }

    static String title(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString(); }

    @Test public void adhanPlaysTheMuezzinWithMuteAndStopAndEndsWithIt() throws Exception {
        fire(Sched.pi(app(), "adhan", 2, 102));
        AdhanService s = run(AdhanService.class).get();
        Notification n = fg(s);
        assertEquals(Noti.FGS_ID, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("حان الآن وقت صلاة العصر — الله أكبر", title(n));
        assertEquals(NotiStrings.BTN_MUTE, n.actions[0].title);
        assertEquals(NotiStrings.BTN_STOP, n.actions[1].title);
        assertEquals(clip("mulla_n"), player().getDataSource());
        assertTrue(player().isReallyPlaying());
        // Clips last 1000 ms under Dev.media, so after 1500 ms playback has finished. The service
        // must have stopped itself and cleared the static playing flag.
        idle(1500);
        assertTrue(shadowOf(s).isStoppedBySelf());
        assertFalse(AdhanService.playing);
    }

    @Test public void fajrHasItsOwnClipCappedWhenQuiet() throws Exception {
        settings("{\"fajrQuiet\":true,\"volume\":80}");
        fire(Sched.pi(app(), "adhan", 0, 100));
        run(AdhanService.class);
        assertEquals(clip("mulla"), player().getDataSource());
        // Even with volume set to 80, the quiet-fajr setting must give the player a volume of 0.3.
        assertEquals(0.3f, player().getLeftVolume(), 1e-6);
        // Replacing the JSON drops fajrQuiet. Slot 0 with the naqshabandi muezzin must then pick
        // that muezzin's separate fajr clip.
        settings("{\"muez\":[\"naqshabandi\"]}");
        fire(Sched.pi(app(), "adhan", 0, 100));
        run(AdhanService.class);
        assertEquals(clip("naqshabandi_f"), player().getDataSource());
    }

    @Test public void downloadedMuezzinPlaysElseBundledOneWithNote() throws Exception {
        settings("{\"muez\":[\"mulla\",\"ia:zz1x\"]}");
        File f = MainActivity.mzFile(app(), "ia:zz1x");
        // A 100001-byte file under mzFile's name makes the downloaded muezzin present. The test
        // then expects the player to use that file path with no note set.
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(new byte[100001]); }
        fire(Sched.pi(app(), "adhan", 1, 101));
        run(AdhanService.class);
        assertEquals(DataSource.toDataSource(f.getAbsolutePath()), player().getDataSource());
        assertEquals("", AdhanService.netNote);
        f.delete();
        fire(Sched.pi(app(), "adhan", 1, 101));
        run(AdhanService.class);
        // Once the file is gone, the player falls back to the bundled clip of the list's first
        // entry, mulla, and netNote carries the message.
        assertEquals(clip("mulla"), player().getDataSource());
        assertEquals("لم يتم تحميل صوت المؤذن المختار", AdhanService.netNote);
    }

    @Test public void preReminderShowsTheCountdownAndPlaysItsSound() throws Exception {
        fire(Sched.pi(app(), "pre", 1, 201));
        RemService s = run(RemService.class).get();
        assertEquals(Rem.ID_PRE, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("إلا صلاتي ما أخليها — بقي 5 دقائق على صلاة الظهر", title(fg(s)));
        // Slot 1 under code 201 must show the five-minute countdown, post under Rem.ID_PRE and
        // play the bundled default pre sound.
        assertEquals(clip("ila_salati"), player().getDataSource());
        idle(1500);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void missingCustomPreSoundFallsBackToTheBundledOne() throws Exception {
        settings("{\"preSound\":\"custom\",\"preMin\":10}");
        fire(Sched.pi(app(), "pre", 4, 204));
        RemService s = run(RemService.class).get();
        assertEquals("بقي 10 دقائق على صلاة العشاء", title(fg(s)));
        // preSound is "custom" but no custom_pre file exists, so the bundled hayya_afasy clip
        // plays. The title must use the preMin of 10.
        assertEquals(clip("hayya_afasy"), player().getDataSource());
    }

    @Test public void salatReminderArmsShowsTheCardAndPlays() throws Exception {
        settings("{\"salatOn\":true,\"salatMin\":15,\"qOn\":false,\"salatSound\":\"salat_qatami\"}");
        long t0 = System.currentTimeMillis();
        Sal.plan(app());
        ScheduledAlarm a = alarm(Sal.RC);
        // Up to 5000 ms of slack covers the time between reading t0 and Sal.plan arming the alarm
        // 15 minutes later.
        assertEquals(t0 + 15 * 60000L, a.getTriggerAtMs(), 5000);
        fire(a.operation);
        SalSvc s = run(SalSvc.class).get();
        assertEquals(SalSvc.NID, shadowOf(s).getLastForegroundNotificationId());
        assertEquals(R.layout.salcard, fg(s).contentView.getLayoutId());
        assertEquals(clip("salat_qatami"), player().getDataSource());
        idle(1500);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void salatReminderIsSkippedInTheQuietWindow() throws Exception {
        int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The window runs from the current hour to the next. The % 24 wraps 23 to 0, so at 23:xx
        // the window is 23 to 0.
        settings("{\"salatOn\":true,\"qFrom\":" + h + ",\"qTo\":" + (h + 1) % 24 + "}");
        Sal.plan(app());
        fire(alarm(Sal.RC).operation);
        // Inside the quiet window the alarm's receiver must start no service at all.
        assertNull(started());
    }

    @Test public void salatAlarmOfTryNowPlaysInAdhanService() throws Exception {
        settings("{\"qOn\":false,\"salatSound\":\"salat_maher\"}");
        long t0 = System.currentTimeMillis();
        String at = Sal.tryNow(app());
        // tryNow arms request code 301 about one minute ahead and returns that trigger as
        // Sal.clock text. The alarm then plays in AdhanService, not SalSvc.
        ScheduledAlarm a = alarm(301);
        assertEquals(t0 + 60000L, a.getTriggerAtMs(), 5000);
        assertEquals(Sal.clock(a.getTriggerAtMs()), at);
        fire(a.operation);
        AdhanService s = run(AdhanService.class).get();
        assertEquals(AdhanService.text("salat", 0, new Settings()), title(fg(s)));
        assertEquals(clip("salat_maher"), player().getDataSource());
    }

    @Test public void morningAzkarAreHeldUntilDismissed() throws Exception {
        fire(Sched.pi(app(), "akmorn", 0, 610));
        RemAkService s = run(RemAkService.class).get();
        assertEquals(Rem.ID_MORN, shadowOf(s).getLastForegroundNotificationId());
        assertEquals(R.layout.noti_custom, fg(s).contentView.getLayoutId());
        // After 20 seconds the morning azkar service is still running, because it ends only when
        // its notification is gone.
        idle(20000);
        assertFalse(shadowOf(s).isStoppedBySelf());
        // Cancelling Rem.ID_MORN, as a user's dismissal would, lets the service stop within the
        // next 20 seconds.
        nm().cancel(Rem.ID_MORN);
        idle(20000);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test public void postPrayerAzkarGoThroughNotiPost() throws Exception {
        fire(Sched.pi(app(), "akpost", 2, 602));
        RemAkService s = run(RemAkService.class).get();
        // Post-prayer azkar for slot 2 must post under 602. Their tap intent carries open=post,
        // which MainActivity turns into the post list.
        assertEquals(602, shadowOf(s).getLastForegroundNotificationId());
        assertEquals(NotiStrings.CH_AKPOST, title(fg(s)));
        assertEquals("post", shadowOf(fg(s).contentIntent).getSavedIntent().getStringExtra("open"));
    }

    @Test public void salatCardButtonsMuteAndStop() throws Exception {
        settings("{\"salatOn\":true,\"qOn\":false}");
        Sal.plan(app());
        // The service is built here with no intent at all, not through a fired alarm.
        SalSvc s = Robolectric.buildService(SalSvc.class).create().startCommand(0, 1).get();
        Notification n = fg(s);
        // The first action mutes: the service must release and null its player field.
        fire(n.actions[0].actionIntent);
        assertNull(s.mp);
        // The second action must remove the card, cancel the alarm under Sal.RC and stop SalSvc.
        fire(n.actions[1].actionIntent);
        assertNull(shadowOf(nm()).getNotification(SalSvc.NID));
        assertNull(alarm(Sal.RC));
        assertEquals(SalSvc.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void preAndAzkarStopButtonsStopTheirServices() throws Exception {
        // The stop action of a pre reminder must cancel its notification and start the service
        // with ACTION_STOP. The same holds for the eve azkar notification built by Noti.build,
        // which must also stop RemAkService.
        Rem.post(app(), "pre", 3);
        fire(Rem.build(app(), "pre", 3).actions[1].actionIntent);
        assertNull(shadowOf(nm()).getNotification(Rem.ID_PRE));
        assertEquals("stop", started().getAction());
        assertEquals(RemService.ACTION_STOP, started().getAction());
        fire(Noti.build(app(), "akeve", 0).actions[1].actionIntent);
        assertEquals(RemService.ACTION_STOP, started().getAction());
        assertEquals(RemAkService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test public void adhanNotificationActionsAndLiveControlsReachThePlayer() throws Exception {
        fire(Sched.pi(app(), "adhan", 1, 101));
        ServiceController<AdhanService> c = run(AdhanService.class);
        Notification n = fg(c.get());
        // volNow is static, so it reaches the running adhan's player without a reference to the
        // service.
        AdhanService.volNow(0.5f);
        assertEquals(0.5f, player().getLeftVolume(), 1e-6);
        fire(n.actions[0].actionIntent);
        // The mute action only starts the service. Its intent goes back to the same controller as
        // start id 2, as a second command would arrive.
        c.withIntent(started()).startCommand(0, 2);
        assertTrue(AdhanService.muted);
        assertEquals(0f, player().getLeftVolume(), 1e-6);
        // A "hide" command must drop the foreground state while the clip keeps playing.
        c.withIntent(new Intent("hide")).startCommand(0, 3);
        assertTrue(shadowOf(c.get()).isForegroundStopped());
        assertTrue(player().isReallyPlaying());
        // Stop goes through the same route as mute, and must leave mediaPlayer null and the
        // service stopped.
        fire(n.actions[1].actionIntent);
        c.withIntent(started()).startCommand(0, 4);
        assertNull(c.get().mediaPlayer);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
    }

    @Test public void liveControlsReachTheSalatPlayer() throws Exception {
        settings("{\"qOn\":false}");
        Robolectric.buildService(SalSvc.class).create().startCommand(0, 1);
        SalSvc.volNow(0.4f);
        assertEquals(0.4f, player().getLeftVolume(), 1e-6);
        // player() returns the most recently created player. Once the adhan service has started,
        // muteNow is checked on the adhan's player.
        Robolectric.buildService(AdhanService.class, new Intent().putExtra("kind", "adhan").putExtra("idx", 1))
            .create().startCommand(0, 1);
        AdhanService.muteNow();
        assertEquals(0f, player().getLeftVolume(), 1e-6);
    }
}
