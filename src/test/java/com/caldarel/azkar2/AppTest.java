/*
 * Robolectric tests of what happens at app start: the notification channels, the
 * uncaught-exception handler and its crash files, and the alarms armed by a boot broadcast. The
 * helper first repeats the search for the next time still ahead, so the expected alarm triggers
 * come from Calc with default Settings rather than from fixed numbers.
 */
package com.caldarel.azkar2;

import static com.caldarel.azkar2.Dev.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.util.Calendar;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test public void startCreatesChannelsAndInstallsCrashHandler() {
        for (String ch : new String[]{Noti.CH_ADHAN, Noti.CH_SALAT, Noti.CH_AKPOST, Noti.CH_PRE})
            assertEquals(Noti.nm(ch), nm().getNotificationChannel(ch).getName());
        // The check passes only if the handler's class is nested inside App, for example an
        // anonymous or inner class declared there.
        assertEquals(App.class, Thread.getDefaultUncaughtExceptionHandler().getClass().getEnclosingClass());
    }

    @Test public void crashReportKeepsThePreviousOne() {
        App.save(app(), Thread.currentThread(), new IllegalStateException("first"));
        // The second save must not wipe the first report: the test expects it in crash.old.txt,
        // and the newer one in crash.txt with the "app: 1.0" line.
        App.save(app(), Thread.currentThread(), new IllegalStateException("second"));
        String now = Sal.read(new File(app().getFilesDir(), "crash.txt"));
        assertTrue(now.contains("second") && now.contains("app: 1.0"));
        assertTrue(Sal.read(new File(app().getFilesDir(), "crash.old.txt")).contains("first"));
    }

    /** The first time still ahead on today's or the next two days' list: where Sched puts an alarm. */
    static long first(int slot, long before, long now) {
        // Today, tomorrow and the day after are tried in that order. A time counts only if it is
        // more than one second after now, and -1 means none of the three days had one. With before
        // = 5 * 60000, a 12:40 prayer gives 12:35.
        for (int d = 0; d < 3; d++) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, d);
            long t = Calc.times(new Settings(), c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))[slot] - before;
            if (t > now + 1000) return t;
        }
        return -1;
    }

    @Test public void bootArmsPrayerAndRefreshAlarms() {
        long now = System.currentTimeMillis();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(0);
        TreeSet<Integer> codes = new TreeSet<>();
        for (ScheduledAlarm a : alarms()) codes.add(shadowOf(a.operation).getRequestCode());
        // A TreeSet sorts the codes and drops repeats, so the order of arming does not matter. The
        // test demands exactly these eleven distinct request codes: 100 to 104, 200 to 204, and
        // 400.
        assertEquals("[100, 101, 102, 103, 104, 200, 201, 202, 203, 204, 400]", codes.toString());
        for (int k = 0; k < 5; k++) {
            assertEquals(first(Sched.IDX[k], 0, now), alarm(100 + k).getTriggerAtMs());
            assertEquals(first(Sched.IDX[k], 5 * 60000L, now), alarm(200 + k).getTriggerAtMs());
            assertEquals("adhan", shadowOf(alarm(100 + k).operation).getSavedIntent().getStringExtra("kind"));
        }
    }
}
